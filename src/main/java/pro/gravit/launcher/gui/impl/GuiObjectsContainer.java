package pro.gravit.launcher.gui.impl;

import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.scenes.AbstractScene;
import pro.gravit.launcher.gui.scenes.login.LoginScene;

/** The scenes of the launcher window, created once at start; each loads its view on first show. */
public class GuiObjectsContainer {
    private final JavaFXApplication application;
    public LoginScene loginScene;
    public AbstractScene serverMenuScene;
    public AbstractScene updateScene;
    public AbstractScene settingsScene;
    public AbstractScene globalSettingsScene;
    public AbstractScene debugScene;

    public GuiObjectsContainer(JavaFXApplication application) {
        this.application = application;
    }

    public void init() {
        loginScene = new LoginScene(application);
    }
}
