package pro.gravit.launcher.gui.pc;

import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.gravit.launcher.base.Launcher;
import pro.gravit.launcher.gui.JavaFXApplication;

/**
 * System-tray integration for the desktop launcher: keeps the launcher alive after the window is
 * hidden to the tray, shows this session's P2P upload in the tooltip and live speeds in the menu,
 * and quits on "Exit".
 * <p>
 * The tray is best-effort: if the tray is unsupported or cannot be created, installation reports
 * failure and the launcher keeps its classic close-to-exit behavior.
 */
public final class PcTray {
    private static final Logger logger = LoggerFactory.getLogger(PcTray.class);
    /**
     * Read outside the lock by hideToTray, so the write in install must be visible across threads.
     */
    private static volatile PcTray instance;

    private final JavaFXApplication app;
    private TrayIcon icon;
    private ScheduledExecutorService ticker;
    private MenuItem uploadItem;
    private MenuItem downloadItem;
    private java.awt.image.BufferedImage idleImage;
    private java.awt.image.BufferedImage[] uploadFrames;
    /** Milliseconds between speedometer ticks; labels are rebuilt every 4th tick (~1 s). */
    private static final long FRAME_MS = 250;
    private static final int LABEL_EVERY = 4;
    private int speedTick;
    /** Whether the icon currently holds a glow frame; lets the idle image be restored once. */
    private boolean animating;

    private PcTray(JavaFXApplication app) {
        this.app = app;
    }

    public static boolean supported() {
        try {
            // The tray is offered on Windows only.
            return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")
                    && SystemTray.isSupported();
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean enabled(JavaFXApplication app) {
        return app.runtimeSettings.globalSettings.closeToTray && supported();
    }

    /** Installs the tray icon. No-op when unsupported or already running. */
    public static synchronized boolean install(JavaFXApplication app) {
        if (instance != null) return true;
        if (!supported()) return false;
        PcTray tray = new PcTray(app);
        try {
            // The tray icon is built on the AWT event thread and waited for, so a failed
            // SystemTray.add surfaces here and install reports false.
            EventQueue.invokeAndWait(tray::create);
        } catch (Throwable e) {
            logger.warn("Tray is unavailable", e);
            return false;
        }
        // Keep JavaFX running while the window is hidden; exit is driven explicitly instead.
        Platform.setImplicitExit(false);
        instance = tray;
        return true;
    }

    /** Removes the tray icon and returns the process to its default quit-on-close lifecycle. */
    public static synchronized void uninstall() {
        PcTray tray = instance;
        // Cleared first so a second uninstall is a no-op.
        instance = null;
        if (tray == null) return;
        tray.dispose();
        Platform.setImplicitExit(true);
    }

    /** Hides the launcher window to the tray; returns false when the tray is disabled or unavailable. */
    public static boolean hideToTray(JavaFXApplication app) {
        // install returns true at once when the tray already exists.
        if (!enabled(app) || !install(app)) return false;
        app.getMainStage().getStage().hide();
        // The flag is set before the balloon, so the hint is shown at most once.
        if (!app.runtimeSettings.globalSettings.trayHintShown) {
            app.runtimeSettings.globalSettings.trayHintShown = true;
            PcTray tray = instance;
            if (tray != null) tray.balloon(PcI18n.t("runtime.pc.tray.hint"));
        }
        return true;
    }

    private void create() {
        PopupMenu menu = new PopupMenu();
        uploadItem = new MenuItem(speedLabel("runtime.pc.tray.upload", 0));
        uploadItem.setEnabled(false); // informational row, not clickable
        downloadItem = new MenuItem(speedLabel("runtime.pc.tray.download", 0));
        downloadItem.setEnabled(false);
        MenuItem open = new MenuItem(PcI18n.t("runtime.pc.tray.open"));
        open.addActionListener(e -> showWindow());
        MenuItem exit = new MenuItem(PcI18n.t("runtime.pc.tray.exit"));
        exit.addActionListener(e -> exitLauncher());
        menu.add(uploadItem);
        menu.add(downloadItem);
        menu.addSeparator();
        menu.add(open);
        menu.addSeparator();
        menu.add(exit);

        java.awt.image.BufferedImage base = image();
        idleImage = PcTrayFrames.idle(base);
        uploadFrames = PcTrayFrames.upload(base);
        icon = new TrayIcon(idleImage, title(), menu);
        icon.setImageAutoSize(true);
        icon.addActionListener(e -> showWindow()); // activating the icon opens the window
        try {
            SystemTray.getSystemTray().add(icon);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Daemon thread, so the ticker never keeps the JVM alive on its own.
        ticker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "PcTray");
            t.setDaemon(true);
            return t;
        });
        // Tooltip every 5 s after a 1 s delay; speed frames every 250 ms.
        ticker.scheduleWithFixedDelay(this::updateTooltip, 1, 5, TimeUnit.SECONDS);
        ticker.scheduleWithFixedDelay(this::updateSpeed, FRAME_MS, FRAME_MS, TimeUnit.MILLISECONDS);
    }

    private static String speedLabel(String key, double mbps) {
        return PcI18n.f(key, String.format(Locale.ROOT, "%.1f", mbps));
    }

    /** Swaps the glow frame and periodically rebuilds the menu rows from current samples. */
    private void updateSpeed() {
        try {
            double up = PcDownloadEvents.uploadMbPerSecond();
            boolean serving = up > 0;
            // Labels are rebuilt on ticks 0, 4, 8, …, which is about once per second at 250 ms per
            // tick.
            int tick = speedTick++;
            String uploadLabel = null;
            String downloadLabel = null;
            if (tick % LABEL_EVERY == 0) {
                uploadLabel = speedLabel("runtime.pc.tray.upload", up);
                downloadLabel = speedLabel("runtime.pc.tray.download", PcDownloadEvents.downloadMbPerSecond());
            }
            // While uploading, cycle the glow frames. On the first idle tick after serving,
            // restore the idle image once. Otherwise post no image.
            java.awt.image.BufferedImage frame = serving
                    ? uploadFrames[tick % uploadFrames.length]
                    : animating ? idleImage : null;
            animating = serving;
            // Nothing changed on this tick, so nothing is posted to the event thread.
            if (frame == null && uploadLabel == null) return;
            final String finalUpload = uploadLabel;
            final String finalDownload = downloadLabel;
            // AWT tray objects are touched only on the event thread.
            EventQueue.invokeLater(() -> {
                if (icon == null) return;
                if (frame != null) {
                    icon.setImage(frame);
                }
                // Touch the menu only when the text changed.
                if (finalUpload != null && !finalUpload.equals(uploadItem.getLabel())) {
                    uploadItem.setLabel(finalUpload);
                }
                if (finalDownload != null && !finalDownload.equals(downloadItem.getLabel())) {
                    downloadItem.setLabel(finalDownload);
                }
            });
        } catch (Throwable ignored) {
            // The speedometer is cosmetic; never let it take the ticker thread down.
        }
    }

    private String title() {
        try {
            return Launcher.getConfig().projectName + " Launcher";
        } catch (Throwable e) {
            return "Launcher";
        }
    }

    /** Shows how many MiB this session has uploaded (P2P seeding). */
    private void updateTooltip() {
        try {
            long megabytes = PcP2P.uploadedMiB();
            // A negative value means no upload figure, and only the title is shown.
            String tip = megabytes < 0
                    ? title()
                    : PcI18n.f("runtime.pc.tray.tooltip", title(), megabytes);
            // Capped at 120 characters.
            if (tip.length() > 120) tip = tip.substring(0, 120); // keep the tooltip short
            String text = tip;
            EventQueue.invokeLater(() -> {
                if (icon != null) icon.setToolTip(text);
            });
        } catch (Throwable ignored) {
            // A broken tray tooltip must never take the ticker thread down.
        }
    }

    private void balloon(String text) {
        EventQueue.invokeLater(() -> {
            if (icon != null) icon.displayMessage(title(), text, TrayIcon.MessageType.INFO);
        });
    }

    private void showWindow() {
        showMainWindow(app);
    }

    /** Restores, shows and brings the launcher window to the front on the JavaFX thread. */
    public static void showMainWindow(JavaFXApplication app) {
        Platform.runLater(() -> {
            try {
                Stage primary = app.getMainStage().getStage();
                primary.setIconified(false);
                primary.show();
                // Temporarily forcing always-on-top lifts the window above others. The previous
                // setting is then restored.
                boolean onTop = primary.isAlwaysOnTop();
                primary.setAlwaysOnTop(true);
                primary.toFront();
                primary.requestFocus();
                primary.setAlwaysOnTop(onTop);
            } catch (Throwable e) {
                logger.warn("Cannot show launcher window", e);
            }
        });
    }

    private void exitLauncher() {
        Platform.runLater(() -> {
            // Uninstall first, so the icon is removed and implicit exit is restored before JavaFX
            // exits.
            uninstall();
            Platform.exit();
        });
    }

    private void dispose() {
        // Stop ticks before removal; the icon itself is removed on the event thread.
        if (ticker != null) ticker.shutdownNow();
        EventQueue.invokeLater(() -> {
            try {
                if (icon != null) SystemTray.getSystemTray().remove(icon);
            } catch (Throwable ignored) {
                // Removing the tray icon is best-effort teardown.
            }
        });
    }

    /** The launcher favicon with a flat-colored fallback when the resource is missing. */
    private static java.awt.image.BufferedImage image() {
        try {
            try (InputStream in = JavaFXApplication.getResourceURL("favicon.png").openStream()) {
                java.awt.image.BufferedImage img = ImageIO.read(in);
                if (img != null) return img;
            }
        } catch (Throwable ignored) {
            // Fall through to the generated placeholder.
        }
        // Fallback image: a 16×16 solid, fully opaque fill.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(16, 16,
                java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                img.setRGB(x, y, 0xFF2E7D32);
            }
        }
        return img;
    }
}
