package pro.gravit.launcher.gui.pc;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.gravit.launcher.base.Launcher;
import pro.gravit.utils.helper.IOHelper;

/// Автозапуск под Windows (опция Настроек): запись в ключе Run текущего пользователя,
/// лаунчер стартует с флагом `--tray`.
public final class PcAutostart {
    private static final Logger logger = LoggerFactory.getLogger(PcAutostart.class);

    private static final String RUN_KEY =
        "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";
    /// Аргумент, с которым лаунчер запускается из автозапуска.
    public static final String TRAY_ARG = "--tray";
    /// Один поток: записи и удаления выполняются в порядке вызовов apply.
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread worker = new Thread(task, "PcAutostart");
        worker.setDaemon(true);
        return worker;
    });

    private PcAutostart() {
    }

    public static boolean supported() {
        // Matches any os.name containing "win". A missing property yields false.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /// Приводит запись автозапуска в соответствие настройке; фоново, без UI.
    public static void apply(boolean enabled) {
        if (!supported()) return;
        // The reg.exe call can wait up to 15 s, so it runs off the calling thread, on one worker that
        // keeps the calls in order. The daemon flag keeps it from holding the JVM open on exit.
        WORKER.execute(() -> {
            try {
                if (enabled) register();
                else unregister();
            } catch (Throwable e) {
                // Failures are only logged; the setting itself is not reverted.
                logger.warn("Autostart {} failed", enabled ? "register" : "unregister", e);
            }
        });
    }

    private static String valueName() {
        String project;
        try {
            // Any failure here falls back to the default name. Characters other than letters,
            // digits, '_' and '-' are stripped, e.g. "My Cube!" becomes "MyCubeLauncher".
            project = Launcher.getConfig().projectName;
        } catch (Throwable e) {
            project = "PolitCubes";
        }
        return project.replaceAll("[^A-Za-z0-9_-]", "") + "Launcher";
    }

    /// Команда запуска лаунчера: `.exe` запускается напрямую, иначе `-jar` через `javaw.exe`
    /// рядом с текущей java (без консоли), если он есть, либо через саму java.
    public static List<String> commandLine(boolean tray) {
        List<String> cmd = new ArrayList<>();
        Path self = IOHelper.getCodeSource(PcAutostart.class).toAbsolutePath();
        boolean nativeBundle = self.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".exe");
        if (!nativeBundle) {
            Path java = IOHelper.resolveJavaBin(null).toAbsolutePath();
            Path javaw = java.resolveSibling("javaw.exe");
            if (Files.isRegularFile(javaw)) java = javaw;
            cmd.add(java.toString());
            // Started from a classes folder rather than a jar: the same JVM settings, class path and main class.
            if (Files.isDirectory(self)) {
                cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
                cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), "pro.gravit.launcher.runtime.JavaRuntimeLauncher"));
                if (tray) cmd.add(TRAY_ARG);
                return cmd;
            }
            cmd.add("-jar");
        }
        cmd.add(self.toString());
        if (tray) cmd.add(TRAY_ARG);
        return cmd;
    }

    static String command() {
        StringBuilder sb = new StringBuilder();
        for (String part : commandLine(true)) {
            if (sb.length() > 0) sb.append(' ');
            // Flags like -jar and --tray stay bare and paths are quoted, e.g. "C:\j\javaw.exe"
            // -jar "C:\l.jar" --tray.
            if (part.startsWith("-")) {
                sb.append(part);
            } else {
                sb.append('"').append(part).append('"');
            }
        }
        return sb.toString();
    }

    private static void register() throws IOException, InterruptedException {
        // Backslashes must be doubled before quotes are escaped. Otherwise the backslashes added
        // for quotes would be doubled too.
        String cmd = command().replace("\\", "\\\\").replace("\"", "\\\"");
        String reg = "Windows Registry Editor Version 5.00\r\n\r\n[" + RUN_KEY + "]\r\n"
            + "\"" + valueName() + "\"=\"" + cmd + "\"\r\n";
        Path file = Files.createTempFile("pc-autostart", ".reg");
        try {
            // .reg-файл пишем в UTF-16LE с BOM — пути с кириллицей не зависят от локали
            byte[] body = reg.getBytes(StandardCharsets.UTF_16LE);
            byte[] out = new byte[body.length + 2];
            // UTF-16LE byte order mark written ahead of the body.
            out[0] = (byte) 0xFF;
            out[1] = (byte) 0xFE;
            System.arraycopy(body, 0, out, 2, body.length);
            Files.write(file, out);
            run("reg", "import", file.toString());
        } finally {
            // The temp file is removed even if writing or the import fails.
            Files.deleteIfExists(file);
        }
    }

    private static void unregister() throws IOException, InterruptedException {
        // /f suppresses the confirmation prompt, which would otherwise wait on input with no
        // console.
        run("reg", "delete", RUN_KEY, "/v", valueName(), "/f");
    }

    private static void run(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start();
        // After 15 s the process is killed, and the call returns without error.
        if (!p.waitFor(15, TimeUnit.SECONDS)) p.destroyForcibly();
    }
}
