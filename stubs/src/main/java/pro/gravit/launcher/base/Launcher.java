// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base;

/** Stand-in for the launcher core API (the host that loads this runtime): gives the launcher's config. */
public final class Launcher {
    private static volatile LauncherConfig config;

    private Launcher() {
    }

    public static LauncherConfig getConfig() {
        LauncherConfig c = config;
        if (c == null) {
            synchronized (Launcher.class) {
                if (config == null) config = LauncherConfig.fromSettings();
                c = config;
            }
        }
        return c;
    }
}
