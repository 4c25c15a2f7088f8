package pro.gravit.launcher;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.application.Platform;

import pro.gravit.launcher.base.Launcher;

/** What the JavaFX tests share: the FX thread, waiting, folders, the LaunchServer stand-in's data, child processes. */
public final class FxTestSupport {
    public static final long TIMEOUT_SECONDS = 20;
    private static volatile boolean started;

    private FxTestSupport() {
    }

    public interface FxCall<T> {
        T call() throws Exception;
    }

    public interface FxAction {
        void run() throws Exception;
    }

    /** Starts the JavaFX toolkit once per JVM; it stays up when the tests close their windows. */
    public static synchronized void startFx() {
        if (started) return;
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started in this JVM before
        }
        Platform.setImplicitExit(false);
        started = true;
    }

    public static void run(FxAction code) throws Exception {
        call(() -> {
            code.run();
            return null;
        });
    }

    /** Runs code on the FX thread (directly when already there) and gives its result or rethrows its failure. */
    public static <T> T call(FxCall<T> code) throws Exception {
        startFx();
        if (Platform.isFxApplicationThread()) return code.call();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(code.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception cause) throw cause;
            throw (Error) e.getCause();
        }
    }

    public static void await(FxCall<Boolean> condition) throws Exception {
        await(condition, "the condition");
    }

    /** Checks condition on the FX thread until it holds. */
    public static void await(FxCall<Boolean> condition, String what) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
        while (!call(condition)) {
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    public static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (var files = Files.walk(dir)) {
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
            }
        }
    }

    /** A temp copy of the LaunchServer stand-in's accounts and of the named profiles, for a server the test may change. */
    public static Path serverData(String... profiles) throws IOException {
        Path source = Path.of("stubs/launchserver-data");
        Path data = Files.createTempDirectory("launchserver");
        Files.copy(source.resolve("accounts.json"), data.resolve("accounts.json"));
        Files.createDirectories(data.resolve("profiles"));
        for (String profile : profiles) {
            Files.copy(source.resolve("profiles/" + profile + ".json"), data.resolve("profiles/" + profile + ".json"));
        }
        return data;
    }

    /** Points the launcher at address; Launcher keeps the config it read first, so that one is dropped. */
    public static void useLaunchServer(String address) throws ReflectiveOperationException {
        System.setProperty("launcher.address", address);
        Field config = Launcher.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(null, null);
    }

    /** Waits for the processes this JVM started (game clients) to end, stopping those still running after the timeout. */
    public static void awaitChildProcesses() throws Exception {
        for (ProcessHandle child : ProcessHandle.current().descendants().toList()) {
            try {
                child.onExit().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (TimeoutException stillRunning) {
                child.destroyForcibly();
                child.onExit().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            }
        }
    }
}
