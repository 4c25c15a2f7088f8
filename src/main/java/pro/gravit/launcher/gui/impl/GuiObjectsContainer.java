/*
 * Holds one instance of each launcher scene for the application. The constructor only stores the
 * application, so every scene field stays null until init() runs. findScene searches those fields
 * by getName(), and refresh rebuilds whichever scene the main stage is currently showing.
 */
package pro.gravit.launcher.gui.impl;

import pro.gravit.launcher.DebugScene;
import pro.gravit.launcher.MaintenanceScene;
import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.scenes.AbstractScene;
import pro.gravit.launcher.gui.scenes.login.LoginScene;
import pro.gravit.launcher.gui.scenes.servermenu.ServerMenuScene;
import pro.gravit.launcher.gui.scenes.settings.GlobalSettingsScene;
import pro.gravit.launcher.gui.scenes.settings.SettingsScene;
import pro.gravit.launcher.gui.scenes.update.UpdateScene;

/** The scenes of the launcher window, created once at start; each loads its view on first show. */
public class GuiObjectsContainer {
    private final JavaFXApplication application;
    public LoginScene loginScene;
    public ServerMenuScene serverMenuScene;
    public UpdateScene updateScene;
    public SettingsScene settingsScene;
    public GlobalSettingsScene globalSettingsScene;
    public DebugScene debugScene;
    public MaintenanceScene maintenanceScene;

    public GuiObjectsContainer(JavaFXApplication application) {
        this.application = application;
    }

    /**
     * Must run before findScene or refresh can find anything; each call builds new scene objects
     * and replaces any earlier ones.
     */
    public void init() {
        loginScene = new LoginScene(application);
        serverMenuScene = new ServerMenuScene(application);
        updateScene = new UpdateScene(application);
        debugScene = new DebugScene(application);
        settingsScene = new SettingsScene(application);
        globalSettingsScene = new GlobalSettingsScene(application);
        maintenanceScene = new MaintenanceScene(application);
    }

    /** The scene with this name ({@code getName()}), or null. */
    public AbstractScene findScene(String name) {
        // The array is rebuilt from the public fields on every call, so a reassigned field is
        // seen, and null fields are skipped, so before init every name gives null.
        for (AbstractScene scene : new AbstractScene[]{loginScene, serverMenuScene, updateScene, settingsScene,
                globalSettingsScene, debugScene, maintenanceScene}) {
            // The first match in this fixed order wins if two scenes report the same name.
            if (scene != null && scene.getName().equals(name)) return scene;
        }
        return null;
    }

    /** Loads the visible view again, e.g. with the texts of a newly picked language. */
    public void refresh() throws Exception {
        AbstractStage stage = application.getMainStage();
        // With no main stage, or no scene shown yet, there is nothing to reload and the method
        // returns quietly.
        AbstractScene scene = stage == null ? null : stage.getScene();
        if (scene == null) return;
        // init() loads the FXML again through loadLayout, which takes the current PcI18n bundle,
        // and runs doInit again; the stage is then handed the scene with its newly built layout.
        scene.init();
        stage.setScene(scene, false);
    }
}
