/*
 * Binds four check boxes to runtime settings: three fields of globalSettings and autoAuth on the
 * runtime settings themselves. Each box writes its field as soon as it is toggled. Because
 * isResetOnShow is set, reset runs whenever the scene is shown and reads the stored values back
 * into the boxes. The settings file is written only in onHide, so toggles reach disk when the
 * scene is left. The back button returns to the previous scene of the stage, or to the server
 * menu.
 */
package pro.gravit.launcher.gui.scenes.settings;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;

import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.config.RuntimeSettings;
import pro.gravit.launcher.gui.helper.LookupHelper;
import pro.gravit.launcher.gui.pc.PcAutostart;
import pro.gravit.launcher.gui.scenes.AbstractScene;

/** Settings of the launcher itself; each switch is stored in the runtime settings as it changes. */
public class GlobalSettingsScene extends AbstractScene {
    private CheckBox debugAllClients;
    private CheckBox closeToTray;
    private CheckBox autoAuth;
    private CheckBox autostart;

    public GlobalSettingsScene(JavaFXApplication application) {
        super("scenes/settings/globalsettings.fxml", application);
    }

    @Override
    protected void doInit() {
        debugAllClients = LookupHelper.lookup(layout, "#debugAllClients");
        closeToTray = LookupHelper.lookup(layout, "#closeToTray");
        autoAuth = LookupHelper.lookup(layout, "#autoAuth");
        autostart = LookupHelper.lookup(layout, "#autostart");
        // Reads the box after the toggle, so the field always matches what is ticked.
        debugAllClients.setOnAction(event -> global().debugAllClients = debugAllClients.isSelected());
        closeToTray.setOnAction(event -> global().closeToTray = closeToTray.isSelected());
        autoAuth.setOnAction(event -> application.runtimeSettings.autoAuth = autoAuth.isSelected());
        autostart.setOnAction(event -> {
            global().autostart = autostart.isSelected();
            // Autostart is both stored and passed at once to PcAutostart with the same value.
            PcAutostart.apply(autostart.isSelected());
        });
        ((Button) LookupHelper.lookup(header, "#back")).setOnAction(event -> {
            try {
                // A non-null result of back() means a previous scene was shown. With no stage or
                // no history, the server menu is shown instead. Any exception from either path
                // goes to errorHandle.
                if (currentStage != null && currentStage.back() != null) {
                    return;
                }
                switchScene(application.gui.serverMenuScene);
            } catch (Exception e) {
                errorHandle(e);
            }
        });
        // Makes every later show call reset, so the boxes reflect settings changed elsewhere.
        isResetOnShow = true;
    }

    private RuntimeSettings.GlobalSettings global() {
        return application.runtimeSettings.globalSettings;
    }

    /** Shows the stored values. */
    @Override
    public void reset() {
        debugAllClients.setSelected(global().debugAllClients);
        closeToTray.setSelected(global().closeToTray);
        autoAuth.setSelected(application.runtimeSettings.autoAuth);
        autostart.setSelected(global().autostart);
    }

    /** Leaving the settings writes the settings file. */
    @Override
    public void onHide() {
        application.saveSettings();
    }

    @Override
    public String getName() {
        return "globalSettings";
    }
}
