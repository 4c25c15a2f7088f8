package pro.gravit.launcher.runtime;

import java.util.List;

import javax.swing.SwingUtilities;

import javafx.application.Application;

import pro.gravit.launcher.RestartState;
import pro.gravit.launcher.ShellBootstrap;
import pro.gravit.launcher.ShellConfig;
import pro.gravit.launcher.StartScreen;
import pro.gravit.launcher.base.Launcher;
import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.pc.PcFonts;
import pro.gravit.launcher.gui.pc.PcSingleInstance;
import pro.gravit.launcher.utils.JavaFxUiProfiler;

/**
 * The launcher's start: one instance only, the shell bootstrap, the splash, the fonts, the UI
 * profiler when asked for, then the JavaFX window; the splash closes when the window shows.
 */
public final class JavaRuntimeLauncher {
    private static volatile StartScreen splash;

    private JavaRuntimeLauncher() {
    }

    public static void main(String[] args) {
        // A second start asks the running launcher to show its window and ends here.
        if (!PcSingleInstance.startOrSignal(args)) {
            exit(0);
            return;
        }
        ShellBootstrap.start(ShellConfig.fromSettings());
        showSplash();
        PcFonts.load();
        JavaFxUiProfiler.start();
        Application.launch(JavaFXApplication.class, args);
        restartIfRequested();
    }

    /** Starts the launcher again when it exited to restart (RestartState.restartCommand). */
    private static void restartIfRequested() {
        List<String> command = RestartState.restartCommand;
        if (command == null) return;
        try {
            // The single-instance lock is freed first, so the new launcher does not find this one.
            PcSingleInstance.release();
            new ProcessBuilder(command).inheritIO().start();
        } catch (Exception e) {
            JavaFXApplication.logger.error("Cannot restart the launcher: {}", command, e);
        }
        exit(0);
    }

    private static void showSplash() {
        try {
            SwingUtilities.invokeAndWait(() -> splash = new StartScreen(Launcher.getConfig().projectName, "Лаунчер", "Загрузка…"));
        } catch (Exception | Error e) {
            // Without a display for Swing the launcher starts without its splash.
            JavaFXApplication.logger.warn("Start screen is not shown: {}", e.toString());
        }
    }

    /** Called when the launcher window has shown. */
    public static void closeSplash() {
        StartScreen screen = splash;
        splash = null;
        if (screen != null) {
            SwingUtilities.invokeLater(screen::close);
        }
    }

    /** Ends the launcher with the code. */
    public static void exit(int code) {
        closeSplash();
        PcSingleInstance.release();
        System.exit(code);
    }
}
