package pro.gravit.launcher.gui.config;

/** Settings of the runtime given by the launcher build (system properties here). */
public class GuiModuleConfig {
    /** Sign in with the saved OAuth token without showing the form. */
    public boolean autoAuth = Boolean.parseBoolean(System.getProperty("launcher.autoAuth", "false"));
}
