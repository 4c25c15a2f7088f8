package pro.gravit.launcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import pro.gravit.launcher.runtime.JavaRuntimeLauncher;
import pro.gravit.utils.helper.IOHelper;
import pro.gravit.utils.helper.LogHelper;

/**
 * Установка и запуск шелла FINEMINE при старте лаунчера.
 *
 * <p>Качает манифест с {@code shellUrl}, сверяет его подпись ключом Ed25519, скачивает сборку
 * шелла под текущую платформу, проверяет её размер и SHA-256 и запускает шелл отдельным процессом.
 *
 * <p>Если лаунчер сам запущен не из {@code .exe}, смотрится файл рядом с jar
 * ({@code FINEMINE.exe}, на Linux {@code FINEMINE}):
 * <ul>
 * <li>файла нет — свежий шелл кладётся под этим именем и запускается;</li>
 * <li>там уже шелл — он просто запускается;</li>
 * <li>там старый jar-лаунчер — скачанный шелл запускается с {@code --adopt};</li>
 * <li>там что-то другое — файл не трогается, бутстрап отказывается.</li>
 * </ul>
 *
 * <p>Любая ошибка оставляет лаунчер в обычном JavaFX-окне.
 */
public final class ShellBootstrap {

    /** Публичный ключ подписи манифеста. */
    private static final String PUBLIC_KEY_HEX = "9c0933a2250d908cf8116c776449b9495fefde9607139646b0971f638c76741f";

    /** X.509-SubjectPublicKeyInfo Ed25519: 12-байтный префикс перед сырыми 32 байтами ключа. */
    private static final String SPKI_PREFIX_HEX = "302a300506032b6570032100";

    /** Строка, по которой исполняемый файл распознаётся как шелл FINEMINE. */
    private static final byte[] SHELL_MARKER = "su.finemine.shell".getBytes(StandardCharsets.US_ASCII);

    /** Файл рядом с jar: версия шелла, не прошедшая {@code --probe} на этой системе, и причина. */
    static final String UNSUPPORTED_MARKER = ".FINEMINE-unsupported";

    private ShellBootstrap() {
    }

    /**
     * Главная точка бутстрапа: ставит/запускает шелл и на успехе завершает лаунчер, на любой
     * ошибке молча возвращается и продолжается обычный запуск JavaFX-окна.
     *
     * @param config конфиг лаунчера (источник {@link ShellConfig#shellUrl})
     */
    public static void start(ShellConfig config) {
        // Every early return below leaves the normal JavaFX launch untouched; no progress window
        // exists yet.
        String shellUrl = config.shellUrl;
        if (shellUrl == null || shellUrl.isBlank())
            return;
        if (Boolean.getBoolean("finemine.noShell")) // свойство отключает шелл, остаётся обычный лаунчер
            return;
        String platform = currentPlatform();
        if (platform == null)
            return;
        Path jar;
        try {
            jar = IOHelper.getCodeSource(ShellBootstrap.class).toAbsolutePath();
        } catch (Throwable e) {
            return; // нет пути к jar: бутстрапить нечем
        }
        // The progress window is created only once a bootstrap is actually attempted, after all
        // the cheap checks have passed.
        ShellProgress progress = ShellProgress.create();
        try {
            bootstrap(shellUrl, platform, jar, progress);
            LogHelper.info("FINEMINE shell started, the JavaFX launcher exits");
            // Reached only if bootstrap returned normally; any exception, including a missing
            // manifest field, lands in the catch below.
            JavaRuntimeLauncher.exit(0); // шелл стартовал, окно лаунчера закрываем
        } catch (Throwable e) {
            LogHelper.error("FINEMINE shell bootstrap failed, staying with the JavaFX window: " + e);
            progress.close(); // окно прогресса закрываем, дальше уходит обычное окно
        }
    }

    /** Платформа сборки шелла для этой системы либо {@code null}, если шелл здесь не ставится. */
    static String currentPlatform() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        if (!arch.equals("amd64") && !arch.equals("x86_64"))
            return null; // только x86_64
        if (os.startsWith("windows")) {
            int major;
            try {
                // Takes the part before the first dot: "10.0" gives 10 and "6.1" gives 6. A
                // non-numeric value counts as 0 and disables the shell.
                major = Integer.parseInt(System.getProperty("os.version", "0").split("\\.")[0]);
            } catch (NumberFormatException e) {
                major = 0;
            }
            // на Windows ниже 10 шелл не ставим
            return major >= 10 ? "windows-x86_64" : null;
        }
        if (os.startsWith("linux"))
            return "linux-x86_64";
        return null;
    }

    private static void bootstrap(String shellUrl, String platform, Path jar, ShellProgress progress)
            throws IOException, InterruptedException, NoSuchAlgorithmException {
        boolean windows = platform.startsWith("windows");
        Path folder = jar.getParent();
        String jarName = jar.getFileName().toString();
        /* Если лаунчер сам запущен как .exe, шелл адоптирует этот файл; иначе рядом с jar
         * ищем FINEMINE.exe (на Linux — FINEMINE). */
        boolean adoptJarFile = jarName.toLowerCase(Locale.ROOT).endsWith(".exe");
        // When the launcher itself is an .exe, local is that same file, so the state probe is
        // skipped and the shell always adopts it.
        Path local = adoptJarFile ? jar : folder.resolve(windows ? "FINEMINE.exe" : "FINEMINE");

        if (!adoptJarFile) {
            // NONE falls through to a download that is later moved onto local. OLD_LAUNCHER keeps
            // the old file and passes its path to --adopt.
            ShellFileState state = probeFileState(local);
            LogHelper.info("FINEMINE shell bootstrap: next to the jar " + local.getFileName() + ": " + state);
            switch (state) {
                case SHELL -> { // рядом уже шелл: только запускаем его
                    progress.status("Запускаем лаунчер…");
                    runProcess(List.of(local.toString()), folder);
                    return;
                }
                case OLD_LAUNCHER -> adoptJarFile = true; // старый лаунчер: шелл адоптирует его
                case OTHER -> throw new IOException(
                        local + " is not a FINEMINE launcher: left as it is");
                case NONE -> { // файла нет: шелл ляжет под этим именем
                }
            }
        }

        // Redirects are followed, so content is checked by signature and SHA-256 rather than by
        // host.
        HttpClient http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        /* Манифест принимается только с верной подписью; url, размер и SHA-256 сборки берутся из него. */
        byte[] manifestBytes = readSmallBody(http, URI.create(shellUrl), 1 << 20);
        // The signature is hex text of at most 1024 bytes, found at the manifest URL plus ".sig".
        // trim drops a trailing newline.
        String signatureHex = new String(readSmallBody(http, URI.create(shellUrl + ".sig"), 1024),
                StandardCharsets.US_ASCII).trim();
        // Verified over the exact downloaded bytes before any JSON parsing, so an unsigned
        // manifest is never interpreted.
        if (!verifySignature(manifestBytes, signatureHex))
            throw new IOException("manifest signature is not valid");

        JsonObject manifest = JsonParser.parseString(
                new String(manifestBytes, StandardCharsets.UTF_8)).getAsJsonObject();
        // A missing "format" field throws here; start's catch treats it like any other failure.
        if (manifest.get("format").getAsInt() != 1)
            throw new IOException("manifest format is not supported");
        JsonObject shellSection = manifest.getAsJsonObject("shell");
        JsonObject build = shellSection.getAsJsonObject("files").getAsJsonObject(platform);
        if (build == null)
            throw new IOException("no shell build for " + platform);
        // A relative url is resolved against the manifest URL; the scheme check keeps out file:
        // and other non-HTTP schemes.
        URI buildUrl = URI.create(shellUrl).resolve(build.get("url").getAsString());
        if (!"http".equals(buildUrl.getScheme()) && !"https".equals(buildUrl.getScheme()))
            throw new IOException("bad URL " + buildUrl);

        String version = shellSection.get("version").getAsString();
        // The marker's first line is a version. readFirstLine returns null for a missing file, so
        // having no marker never blocks the install.
        Path marker = folder.resolve(UNSUPPORTED_MARKER);

        /* Не на Windows: версия, уже не прошедшая --probe на этой системе, повторно не ставится. */
        if (!windows && version.equals(readFirstLine(marker)))
            throw new IOException("shell " + version
                    + " does not run on this system (" + marker + ")");

        /* Остатки прежних скачиваний удаляем. */
        deleteStaleShells(folder, jarName);

        // The name must keep the jarName + ".shell-" prefix so that deleteStaleShells finds
        // leftovers, and the pid keeps two launchers from sharing one file. Stale files are
        // removed before this file exists, and files of running launchers are kept, so no current
        // download is deleted.
        Path download = folder.resolve(jarName + ".shell-" + ProcessHandle.current().pid());
        progress.status("Скачиваем новый лаунчер " + version + "…");
        // Size and SHA-256 come from the signed manifest; that is what binds the build to the key.
        download(http, buildUrl, build.get("size").getAsLong(), build.get("sha256").getAsString(),
                download, progress);
        if (!windows) {
            /* Делаем скачанный файл исполняемым. */
            download.toFile().setExecutable(true);
            // проверяем шелл до запуска
            String probeError = probeShell(download);
            if (probeError != null) {
                Files.deleteIfExists(download);
                // The version goes on the first line and the probe error after it. The check above
                // compares only the first line.
                Files.writeString(marker, version + "\n" + probeError + "\n", StandardCharsets.UTF_8);
                throw new IOException("shell " + version
                        + " does not run on this system: " + probeError);
            }
            /* Шелл работает: маркер больше не нужен. */
            Files.deleteIfExists(marker);
        }
        progress.status("Запускаем новый лаунчер…");
        if (adoptJarFile) {
            // The download is not moved here; the shell receives the old file's path and takes it
            // over itself.
            runProcess(List.of(download.toString(), "--adopt", local.toString()), folder);
        } else {
            // Reached only when nothing was at local during the probe. REPLACE_EXISTING covers a
            // file that appeared there since.
            Files.move(download, local, StandardCopyOption.REPLACE_EXISTING);
            runProcess(List.of(local.toString()), folder);
        }
    }

    /**
     * Определяет, что лежит по пути: ничего, шелл, старый jar-лаунчер или что-то другое.
     */
    static ShellFileState probeFileState(Path file) {
        // Order matters: a zip with pro/gravit/launcher/ entries is an old launcher even if it
        // also contains the marker text.
        if (!Files.exists(file))
            return ShellFileState.NONE;
        // Directories and other non-regular paths count as OTHER, so they are never replaced.
        if (!Files.isRegularFile(file))
            return ShellFileState.OTHER;
        try (ZipFile zip = new ZipFile(file.toFile())) {
            if (zip.stream().anyMatch(e -> e.getName().startsWith("pro/gravit/launcher/")))
                return ShellFileState.OLD_LAUNCHER;
        } catch (IOException ignored) {
            // не zip — пробуем как шелл
        }
        try {
            // Scans at most the first 256 MiB (1 << 28 bytes); an unreadable file counts as OTHER.
            return containsMarker(file, SHELL_MARKER, 1L << 28) ? ShellFileState.SHELL : ShellFileState.OTHER;
        } catch (IOException e) {
            return ShellFileState.OTHER;
        }
    }

    /** Поиск маркера в первых {@code limit} байтах файла с перекрытием границ чтения, чтобы маркер, разрезанный на двух блоках, тоже нашёлся */
    static boolean containsMarker(Path file, byte[] marker, long limit) throws IOException {
        // One extra marker length of room, so the kept tail plus a full 1 MiB read both fit.
        byte[] buf = new byte[(1 << 20) + marker.length];
        int filled = 0;
        long read = 0;
        try (InputStream in = Files.newInputStream(file)) {
            // limit is checked only between reads, so up to one buffer past limit may be examined.
            while (read < limit) {
                int n = in.read(buf, filled, buf.length - filled);
                if (n < 0)
                    break;
                read += n;
                int end = filled + n;
                outer: for (int i = 0; i + marker.length <= end; i++) {
                    for (int j = 0; j < marker.length; j++) {
                        if (buf[i + j] != marker[j])
                            continue outer;
                    }
                    return true;
                }
                // Keeps the last marker.length - 1 bytes. For the 17-byte shell marker, 16 bytes
                // carry over: enough to complete a split match, never a whole one, so no hit is
                // counted twice.
                filled = Math.min(marker.length - 1, end);
                System.arraycopy(buf, end - filled, buf, 0, filled);
            }
            return false;
        }
    }

    /** Запускает {@code exe --probe}: {@code null}, если шелл ответил как надо, иначе описание ошибки. */
    static String probeShell(Path exe) {
        // Output and stderr go to a temp file so the process cannot stall on a full pipe; finally
        // always removes the file.
        Path answer = null;
        try {
            answer = Files.createTempFile("finemine-probe", ".txt");
            Process p = new ProcessBuilder(exe.toString(), "--probe")
                    .redirectErrorStream(true)
                    .redirectOutput(answer.toFile())
                    .start();
            // A hung probe is killed after 10 s and reported as a failure.
            if (!p.waitFor(10, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return "no answer to --probe in 10 s";
            }
            String first = readFirstLine(answer);
            // Success needs both exit code 0 and a first line starting with "FINEMINE ".
            if (p.exitValue() == 0 && first != null && first.startsWith("FINEMINE "))
                return null;
            return "exit code " + p.exitValue() + (first == null ? "" : ": " + first);
        } catch (Exception e) {
            return e.toString();
        } finally {
            if (answer != null)
                try {
                    Files.deleteIfExists(answer);
                } catch (IOException ignored) {
                }
        }
    }

    /**
     * Returns null for a missing, unreadable or blank file. It reads at most 4096 bytes and cuts
     * the first line to 300 chars, so a huge file stays cheap.
     */
    static String readFirstLine(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            String text = new String(in.readNBytes(4096), StandardCharsets.UTF_8).strip();
            if (text.isEmpty())
                return null;
            String line = text.lines().findFirst().orElse("").strip();
            return line.length() > 300 ? line.substring(0, 300) : line;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Failures are ignored; a leftover file only costs disk space.
     */
    private static void deleteStaleShells(Path folder, String jarName) {
        try (var stale = Files.newDirectoryStream(folder, jarName + ".shell-*")) {
            for (Path file : stale)
                try {
                    // The pid in the name keeps the download of a launcher that is still running.
                    String pid = file.getFileName().toString().substring(jarName.length() + ".shell-".length());
                    if (ProcessHandle.allProcesses().anyMatch(p -> String.valueOf(p.pid()).equals(pid)))
                        continue;
                    Files.deleteIfExists(file);
                } catch (IOException ignored) {
                }
        } catch (IOException ignored) {
            // мусор не мешает
        }
    }

    /**
     * Запускает шелл и ждёт полторы секунды: если процесс за это время вышел с ненулевым кодом,
     * бросает {@link IOException}.
     */
    private static void runProcess(List<String> command, Path folder)
            throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command)
                .directory(folder.toFile())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        // A process still running after 1.5 s, or one that exited with 0, counts as started; only
        // an early non-zero exit fails.
        if (p.waitFor(1500, TimeUnit.MILLISECONDS) && p.exitValue() != 0)
            throw new IOException("the shell exited with code " + p.exitValue());
    }

    private static byte[] readSmallBody(HttpClient http, URI url, int limit)
            throws IOException, InterruptedException {
        HttpResponse<InputStream> response = http.send(HttpRequest.newBuilder(url)
                .timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream in = response.body()) {
            // The status is checked inside try so that the body stream is closed on an error too.
            if (response.statusCode() != 200)
                throw new IOException(url + ": HTTP " + response.statusCode());
            // Reads one byte past limit to detect an oversized body without reading all of it;
            // with limit 1024, at most 1025 bytes are read.
            byte[] data = in.readNBytes(limit + 1);
            if (data.length > limit)
                throw new IOException(url + ": too large");
            return data;
        }
    }

    private static void download(HttpClient http, URI url, long size, String sha256, Path target,
                                 ShellProgress progress)
            throws IOException, InterruptedException, NoSuchAlgorithmException {
        HttpResponse<InputStream> response = http.send(HttpRequest.newBuilder(url).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(target)) {
            if (response.statusCode() != 200)
                throw new IOException(url + ": HTTP " + response.statusCode());
            byte[] buf = new byte[1 << 16];
            int n;
            // A negative return ends the stream; zero cannot occur with a non-empty buffer.
            while ((n = in.read(buf)) > 0) {
                total += n;
                // Aborts as soon as the body exceeds the manifest size, before the extra bytes are
                // written.
                if (total > size)
                    throw new IOException(url + ": larger than the manifest says");
                digest.update(buf, 0, n);
                out.write(buf, 0, n);
                progress.onProgress(total, size);
            }
        } catch (Exception e) {
            // Covers HTTP errors and oversize alike; the exception is rethrown unchanged.
            Files.deleteIfExists(target); // битый файл подчищаем сразу
            throw e;
        }
        // A short body passes the loop, so the exact size is checked here. Hex case is ignored.
        if (total != size || !HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(sha256)) {
            Files.deleteIfExists(target);
            throw new IOException(url + ": size or checksum does not match the manifest");
        }
    }

    static boolean verifySignature(byte[] data, String signatureHex) {
        try {
            HexFormat hex = HexFormat.of();
            // The X.509 encoding is the fixed prefix followed by the raw 32-byte key.
            PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(
                    new X509EncodedKeySpec(hex.parseHex(SPKI_PREFIX_HEX + PUBLIC_KEY_HEX)));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(hex.parseHex(signatureHex));
        } catch (Exception e) {
            // Bad hex, a wrong signature length or a missing Ed25519 provider all count as an
            // invalid signature.
            return false;
        }
    }
}
