package pro.gravit.launcher;

/** Where the shell bootstrap takes its signed manifest from; no URL means no shell. */
public final class ShellConfig {
    /** Manifest URL: {@code launcher.shellUrl} / {@code LAUNCHER_SHELL_URL}; null when not set. */
    public final String shellUrl;

    public ShellConfig(String shellUrl) {
        this.shellUrl = shellUrl;
    }

    public static ShellConfig fromSettings() {
        String url = System.getProperty("launcher.shellUrl");
        if (url == null || url.isBlank()) url = System.getenv("LAUNCHER_SHELL_URL");
        return new ShellConfig(url == null || url.isBlank() ? null : url);
    }
}
