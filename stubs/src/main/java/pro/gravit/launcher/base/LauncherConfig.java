// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base;

/**
 * Stand-in for the launcher core API (the host that loads this runtime): the launcher's config. Each value comes from a system property or, failing that, an
 * environment variable.
 */
public final class LauncherConfig {
    /** LaunchServer WebSocket address: {@code launcher.address} / {@code LAUNCHER_ADDRESS}. */
    public final String address;
    /** {@code launcher.projectName} / {@code LAUNCHER_PROJECT_NAME}. */
    public final String projectName;
    /** {@code launcher.authType} / {@code LAUNCHER_AUTH_TYPE}; "OFFLINE" means a launcher without server. */
    public final String authType;

    public LauncherConfig(String address, String projectName, String authType) {
        this.address = address;
        this.projectName = projectName;
        this.authType = authType;
    }

    static LauncherConfig fromSettings() {
        return new LauncherConfig(setting("launcher.address", "LAUNCHER_ADDRESS", "ws://localhost:9274/api"),
                setting("launcher.projectName", "LAUNCHER_PROJECT_NAME", "DiscoTowns"),
                setting("launcher.authType", "LAUNCHER_AUTH_TYPE", "std"));
    }

    private static String setting(String property, String env, String fallback) {
        String value = System.getProperty(property);
        if (value == null || value.isBlank()) value = System.getenv(env);
        return value == null || value.isBlank() ? fallback : value;
    }
}
