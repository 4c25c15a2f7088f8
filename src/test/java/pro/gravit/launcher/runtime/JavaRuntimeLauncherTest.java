/*
 * Starts the launcher twice as separate JVM processes, using the same classpath and data
 * directory, against a LaunchServerStub. The first process must print its window-shown line within
 * 60 seconds. After that, the second must exit with code 0 within 30 seconds, having reported that
 * it asked the first to show its window, and the first must still be running. The first process
 * and the server are cleaned up even when an assertion fails.
 */
package pro.gravit.launcher.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import pro.gravit.launcher.FxTestSupport;
import stubs.launchserver.LaunchServerStub;

/** The launcher started as a user starts it, against the LaunchServer stand-in on loopback. */
class JavaRuntimeLauncherTest {
    @Test
    void startShowsTheWindowAndASecondStartSignalsTheFirstAndExits() throws Exception {
        LaunchServerStub server = new LaunchServerStub(FxTestSupport.serverData()).start(0);
        Path dataDir = Files.createTempDirectory("launcher");
        // Reuses the current JVM's executable, falling back to "java" on the PATH.
        List<String> command = List.of(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"),
                "-Dlauncher.address=ws://127.0.0.1:" + server.port() + "/api",
                "-Dlauncher.dataDir=" + dataDir,
                JavaRuntimeLauncher.class.getName());
        // Error output is merged into standard output, so both are read from one stream.
        Process first = new ProcessBuilder(command).redirectErrorStream(true).start();
        try {
            // readLine blocks, so the wait runs on another thread and the get timeout limits how
            // long the test waits.
            CompletableFuture<Boolean> shown = CompletableFuture.supplyAsync(() -> waitForLine(first, "Launcher window shown"));
            assertTrue(shown.get(60, TimeUnit.SECONDS), "the first launcher shows its window");

            Process second = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Reading to the end of the stream blocks until the second process closes its output,
            // which normally means it is exiting.
            String output = new String(second.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(second.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, second.exitValue());
            assertTrue(output.contains("asked to show its window"), output);
            assertTrue(first.isAlive(), "the first launcher keeps running");
        } finally {
            // Runs even after a failed assertion, so neither the launcher process nor the server
            // is left running.
            first.destroy();
            first.waitFor(10, TimeUnit.SECONDS);
            server.stop();
        }
    }

    /**
     * Returns true on the first line that contains text, and false at the end of the stream or on
     * a read error.
     */
    private static boolean waitForLine(Process process, String text) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.contains(text)) {
                    // Keep draining so the launcher never blocks on a full pipe.
                    Thread drain = new Thread(() -> {
                        try {
                            reader.transferTo(java.io.Writer.nullWriter());
                        } catch (Exception ignored) {
                        }
                    });
                    // A daemon thread, so the drain cannot keep the test JVM alive after the test
                    // ends.
                    drain.setDaemon(true);
                    drain.start();
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
