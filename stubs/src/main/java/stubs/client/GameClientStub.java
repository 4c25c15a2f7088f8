// Stand-in for the game client: the launcher starts it as a real process. It prints a game-like log
// (INFO, WARN, ERROR and a stack trace), echoes its memory limit and arguments, may run for a while
// (--seconds N, else client.seconds / CLIENT_SECONDS) and exits with the code from --exit-code N, client.exitCode / CLIENT_EXIT_CODE, else 0.
package stubs.client;

import java.lang.management.ManagementFactory;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

public final class GameClientStub {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    public static void main(String[] args) throws InterruptedException {
        String secondsSetting = System.getProperty("client.seconds", System.getenv("CLIENT_SECONDS"));
        int seconds = secondsSetting == null || secondsSetting.isBlank() ? 0 : Integer.parseInt(secondsSetting.trim());
        String exitCode = System.getProperty("client.exitCode", System.getenv("CLIENT_EXIT_CODE"));
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--seconds")) seconds = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--exit-code")) exitCode = args[i + 1];
        }
        int code = exitCode == null || exitCode.isBlank() ? 0 : Integer.parseInt(exitCode.trim());

        log("main", "INFO", "Game client stand-in starting");
        log("main", "INFO", "Arguments: " + Arrays.toString(args));
        String xmx = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(a -> a.startsWith("-Xmx")).reduce((a, b) -> b).orElse("(none)");
        log("main", "INFO", "Max memory: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB, " + xmx);
        log("main", "WARN", "Resource pack not found, using the default one");
        try {
            throw new IllegalStateException("Failed to load texture: textures/block/missing.png");
        } catch (IllegalStateException e) {
            log("Render thread", "ERROR", "Error while loading a texture");
            e.printStackTrace(System.out);
        }
        for (int i = 1; i <= seconds; i++) {
            Thread.sleep(1000);
            log("Server thread", "INFO", "Running, " + i + "/" + seconds + " s");
        }
        log("main", "INFO", "Stopping, exit code " + code);
        System.out.flush();
        System.exit(code);
    }

    private static void log(String thread, String level, String message) {
        System.out.println("[" + LocalTime.now().format(TIME) + "] [" + thread + "/" + level + "]: " + message);
    }
}
