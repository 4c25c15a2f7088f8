/*
 * Runs one client-folder update per sendUpdateRequest on a daemon thread. update fetches the
 * listing, checks each listed file with isCurrent and sums the sizes of the rest. It then
 * downloads each of these into a ".download" sibling and moves it over the target. The worker
 * never touches controls directly; setProgress, Progress and errorHandle post their changes to the
 * FX thread. Cancellation uses one AtomicBoolean per update, published in cancelled so that onHide
 * can set it. checkCancelled then throws CancellationException between files and between buffer
 * reads.
 */
package pro.gravit.launcher.gui.scenes.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Pane;

import pro.gravit.launcher.base.events.request.UpdateListRequestEvent;
import pro.gravit.launcher.base.request.update.UpdateListRequest;
import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.helper.LookupHelper;
import pro.gravit.launcher.gui.scenes.AbstractScene;
import pro.gravit.utils.helper.LogHelper;

/**
 * Brings a client folder up to the LaunchServer's listing of the profile's files: a file that is
 * missing or differs in size or SHA-1 is downloaded over HTTP, with progress, speed (Mbit/s) and
 * volume shown.
 */
public class UpdateScene extends AbstractScene {
    /**
     * 250 ms in nanoseconds: Progress redraws no more often than this, except for its final call.
     */
    private static final long UI_INTERVAL_NANOS = 250_000_000L;
    /**
     * One client shared by all downloads. NORMAL follows redirects except from HTTPS to HTTP, and
     * the 15 s limit applies only to connecting.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    private ProgressBar progressBar;
    private Label speed;
    private Label volume;
    private Pane speedOn;
    private Label speedErr;
    /** Set to stop the running update; a new update gets a new flag. */
    private volatile AtomicBoolean cancelled = new AtomicBoolean();

    public UpdateScene(JavaFXApplication application) {
        super("scenes/update/update.fxml", application);
        // Each show runs reset, clearing the bar, speed, volume and error row from the last
        // update.
        isResetOnShow = true;
    }

    @Override
    protected void doInit() {
        progressBar = LookupHelper.lookup(layout, "#progress");
        speed = LookupHelper.lookup(layout, "#speed");
        volume = LookupHelper.lookup(layout, "#volume");
        speedOn = LookupHelper.lookup(layout, "#speedOn");
        speedErr = LookupHelper.lookup(layout, "#speedErr");
    }

    @Override
    public void reset() {
        progressBar.setProgress(0);
        speed.setText("0");
        volume.setText("");
        speedOn.setVisible(true);
        speedErr.setVisible(false);
        speedErr.setText("");
    }

    @Override
    public String getName() {
        return "update";
    }

    /** A line of the update's progress; the base writes it to the launcher log. */
    public void addLog(String text) {
        LogHelper.info(text);
    }

    /** Marks the update as failed on the progress bar and in the speed row, then logs the error. */
    @Override
    public void errorHandle(Throwable e) {
        // Called from the worker thread by sendUpdateRequest, so it reposts itself to the FX
        // thread before touching controls.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> errorHandle(e));
            return;
        }
        LogHelper.error(e);
        progressBar.getStyleClass().add("progressError");
        speedOn.setVisible(false);
        speedErr.setText("Ошибка загрузки");
        speedErr.setVisible(true);
    }

    /** Back to the scene shown before this one (the server menu). */
    public void switchToBackScene() throws Exception {
        currentStage.back();
    }

    /** Leaving the scene stops its update. */
    @Override
    public void onHide() {
        // Sets only the flag of the latest update; its worker throws at its next checkCancelled.
        cancelled.set(true);
    }

    /**
     * Fetches the listing of {@code dirName}, compares it with {@code dir} and downloads what is
     * missing or changed. Runs on a worker thread; a failure goes to {@link #errorHandle(Throwable)}
     * and fails the future, a cancelled update just fails it.
     */
    public CompletableFuture<Void> sendUpdateRequest(String dirName, Path dir) {
        AtomicBoolean stop = new AtomicBoolean();
        // The worker keeps its own flag. A later update replacing the field therefore gives the
        // new update a fresh flag without clearing this one.
        cancelled = stop;
        CompletableFuture<Void> future = new CompletableFuture<>();
        Thread.ofPlatform().daemon().name("update-" + dirName).start(() -> {
            try {
                update(dirName, dir, stop);
                future.complete(null);
            } catch (Throwable e) {
                // Cancellation is not shown as an error, but the future still fails with the
                // CancellationException.
                if (!(e instanceof CancellationException)) {
                    errorHandle(e);
                }
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    private void update(String dirName, Path dir, AtomicBoolean stop) throws Exception {
        addLog("Получение списка файлов " + dirName);
        // The bar spins while the listing is fetched, since the total is not known yet.
        setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        UpdateListRequestEvent listing = new UpdateListRequest(dirName).request();
        Path root = dir.toAbsolutePath().normalize();
        List<UpdateListRequestEvent.FileEntry> missing = new ArrayList<>();
        long total = 0;
        for (UpdateListRequestEvent.FileEntry entry : listing.files) {
            Path file = root.resolve(entry.path);
            // total counts only files to download. For example, three 10 MB entries with one
            // already current give a total of 20 MB, so the bar measures just those bytes.
            if (!isCurrent(file, entry)) {
                missing.add(entry);
                total += entry.size;
            }
        }
        // With nothing to fetch, the bar is filled and no Progress is created.
        if (missing.isEmpty()) {
            setProgress(1);
            addLog("Файлы клиента актуальны");
            return;
        }
        addLog("Загрузка файлов: " + missing.size() + " (" + megabytes(total) + " MB)");
        Progress progress = new Progress(total);
        byte[] buffer = new byte[64 * 1024];
        for (UpdateListRequestEvent.FileEntry entry : missing) {
            checkCancelled(stop);
            // The listing's url is joined directly to the encoded path; no separator is added
            // between them.
            String url = listing.url + encodePath(entry.path);
            addLog("Загрузка " + entry.path);
            Path file = root.resolve(entry.path);
            Files.createDirectories(file.getParent());
            // The data goes to "name.download" first, so an interrupted download never takes the
            // place of the existing file.
            Path tmp = file.resolveSibling(file.getFileName() + ".download");
            HttpResponse<InputStream> response = HTTP.send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // The body stream is closed even when the status is not 200. Only 200 counts as
            // success.
            try (InputStream in = response.body()) {
                if (response.statusCode() != 200) {
                    throw new IOException("Failed to download " + url + ": code " + response.statusCode());
                }
                try (OutputStream out = Files.newOutputStream(tmp)) {
                    int read;
                    while ((read = in.read(buffer)) >= 0) {
                        // Checked per chunk, so a cancel stops the copy within one 64 KiB read.
                        checkCancelled(stop);
                        out.write(buffer, 0, read);
                        progress.add(read);
                    }
                }
            } catch (Exception e) {
                // Any failure, including cancellation, removes the partial file and rethrows; the
                // target is left as it was.
                Files.deleteIfExists(tmp);
                throw e;
            }
            // Replaces the old version only after the whole body was written.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
        // Forces a final redraw past the throttle; it shows the average speed of the whole
        // download.
        progress.show(true);
        addLog("Загрузка завершена");
    }


    /** Present with the listed size and SHA-1. */
    private static boolean isCurrent(Path file, UpdateListRequestEvent.FileEntry entry) throws IOException {
        // The size check comes first, so files of the wrong size are never hashed.
        if (!Files.isRegularFile(file) || Files.size(file) != entry.size) {
            return false;
        }
        MessageDigest sha1 = sha1();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                sha1.update(buffer, 0, read);
            }
        }
        // A listing entry without a SHA-1 accepts any file of the listed size. The hex comparison
        // ignores case.
        return entry.sha1 == null || entry.sha1.equalsIgnoreCase(HexFormat.of().formatHex(sha1.digest()));
    }

    private static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-1, so this wraps a case that is not
            // expected.
            throw new IllegalStateException(e);
        }
    }

    private static String encodePath(String path) {
        List<String> parts = new ArrayList<>();
        // Each segment is encoded on its own so the slashes survive. URLEncoder writes spaces as
        // "+", which is replaced by "%20" for a path, so "mods/My Mod.jar" becomes
        // "mods/My%20Mod.jar".
        for (String part : path.split("/")) {
            parts.add(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return String.join("/", parts);
    }

    private static void checkCancelled(AtomicBoolean stop) {
        if (stop.get()) {
            throw new CancellationException("Update cancelled");
        }
    }

    private static String megabytes(long bytes) {
        // Divides by 1024 × 1024; Locale.ROOT keeps "." as the decimal mark. For example, 1572864
        // bytes gives "1.5".
        return String.format(Locale.ROOT, "%.1f", bytes / 1048576.0);
    }

    private void setProgress(double value) {
        // Called from the worker thread, so the change is posted to the FX thread.
        Platform.runLater(() -> progressBar.setProgress(value));
    }

    /** Bytes done of the total; shows progress, speed and volume at most every 250 ms. */
    private final class Progress {
        /**
         * Touched only by the worker thread. Only the computed fraction and strings cross to the
         * FX thread.
         */
        private final long total;
        private final long started = System.nanoTime();
        private long done;
        private long shownAt = started;
        private long shownBytes;
        private double mbitPerSecond;

        Progress(long total) {
            this.total = total;
        }

        void add(long bytes) {
            done += bytes;
            show(false);
        }

        void show(boolean last) {
            long now = System.nanoTime();
            if (!last && now - shownAt < UI_INTERVAL_NANOS) {
                return;
            }
            // A throttled call measures bytes since the last redraw over the time since then. The
            // last call uses everything since the start. For example, 4,000,000 bytes in 0.25 s
            // gives 4e6 × 8 / 1e6 / 0.25 = 128 Mbit/s.
            long interval = now - (last ? started : shownAt);
            long bytes = last ? done : done - shownBytes;
            // A zero interval keeps the previous speed instead of dividing by zero.
            if (interval > 0) {
                mbitPerSecond = bytes * 8.0 / 1_000_000.0 / (interval / 1e9);
            }
            shownAt = now;
            shownBytes = done;
            // An empty or zero total shows the bar full.
            double fraction = total <= 0 ? 1 : (double) done / total;
            String speedText = String.format(Locale.ROOT, "%.1f", mbitPerSecond);
            String volumeText = megabytes(done) + " / " + megabytes(total) + " MB";
            Platform.runLater(() -> {
                progressBar.setProgress(fraction);
                speed.setText(speedText);
                volume.setText(volumeText);
            });
        }
    }
}
