/*
 * Runs a background thread that every two seconds reloads peer settings into the transfer stats
 * when the settings file's modification time changes, and on every third tick publishes upload and
 * download counters to a status file. Call start once after construction; close stops the
 * scheduler and removes the status file. The fields lastSettingsModified and tickCount are read
 * and written only by refreshSettings, which runs only on the one scheduler thread, so they need
 * no locking.
 */
package pro.gravit.launcher;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Periodically reloads p2p-settings.json when it changes and writes
 * p2p-status.json atomically (temp file + move).
 */
final class P2pStatusWriter implements AutoCloseable {
    static final String STATUS_FILE = "p2p-status.json";

    private final Path dir;
    private final SettingsSource settings;
    private final TransferStats stats;
    /**
     * One thread means ticks never overlap, and as a daemon it does not keep the JVM alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "P2P-Settings");
        thread.setDaemon(true);
        thread.setPriority(2);
        return thread;
    });
    /**
     * Starts at -1 so that it differs from the 0 recorded for an absent file, and the first tick
     * always attempts a load.
     */
    private long lastSettingsModified = -1;
    private int tickCount;

    P2pStatusWriter(Path dir, SettingsSource settings, TransferStats stats) {
        this.dir = dir;
        this.settings = settings;
        this.stats = stats;
    }

    void start() {
        executor.scheduleWithFixedDelay(this::refreshSettings, 2, 2, TimeUnit.SECONDS);
    }

    private void refreshSettings() {
        try {
            Path settingsFile = dir.resolve("p2p-settings.json");
            // A missing settings file reads as 0, so deleting the file also counts as a change and
            // triggers a reload.
            long modified = Files.isRegularFile(settingsFile) ? Files.getLastModifiedTime(settingsFile).toMillis() : 0;
            if (modified != lastSettingsModified) {
                try {
                    PeerSettings peerSettings = PeerSettings.load(dir, settings);
                    stats.setUploadLimit(peerSettings.uploadLimit());
                    stats.setSeedingEnabled(peerSettings.seedingEnabled);
                    // Recorded only once applied, so a failed load is tried again on the next tick.
                    lastSettingsModified = modified;
                } catch (Throwable ignore) {
                    // The status below is still written while the settings file does not load.
                }
            }
            // Ticks 0, 3, 6 and so on write the status, about every six seconds, starting with the
            // first tick.
            if (tickCount++ % 3 == 0) writeStatus();
        } catch (Throwable ignore) {
        }
    }

    private void writeStatus() throws IOException {
        JsonObject status = new JsonObject();
        status.addProperty("uploadedBytes", stats.snapshot().uploaded.get());
        status.addProperty("downloadedFromPeersBytes", stats.snapshot().downloaded.get());
        status.addProperty("seeding", stats.isSeeding());
        status.addProperty("updatedAt", System.currentTimeMillis());
        // The status is written to a temp file and then atomically moved over the real one, so
        // readers never see a half-written status.
        Path temp = dir.resolve(STATUS_FILE + ".tmp");
        Files.writeString(temp, status.toString(), StandardCharsets.UTF_8);
        Files.move(temp, dir.resolve(STATUS_FILE), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    @Override
    public void close() {
        // Stops further ticks; the status file is then deleted so no stale status is left behind.
        executor.shutdownNow();
        try {
            Files.deleteIfExists(dir.resolve(STATUS_FILE));
        } catch (Throwable ignore) {
        }
    }
}
