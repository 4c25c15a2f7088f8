/*
 * Reworks the inherited settings screen after each reset. The reset and save buttons are moved
 * from the server panel into the #settingsActions row with fixed sizes, and the server panel is
 * then emptied. The new save action applies the profile settings read by reflection from
 * SettingsScene, runs the trigger manager for the current profile, and returns to the previous
 * scene of the stage if there is one, else to the server menu.
 */
package pro.gravit.launcher.gui.scenes.disco;

import javafx.scene.control.Button;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.config.RuntimeSettings;
import pro.gravit.launcher.gui.helper.LookupHelper;
import pro.gravit.launcher.gui.scenes.settings.SettingsScene;

public class DiscoSettingsScene extends SettingsScene {

    public DiscoSettingsScene(JavaFXApplication application) {
        super(application);
    }

    @Override
    public void reset() {
        super.reset();
        var serverButton = (Pane) LookupHelper.lookup(layout, "#serverButton");
        var reset = (Button) LookupHelper.lookup(serverButton, "#reset");
        var save = (Button) LookupHelper.lookup(serverButton, "#save");
        ((Pane) reset.getParent()).getChildren().remove(reset);
        ((Pane) save.getParent()).getChildren().remove(save);

        reset.setMinWidth(120);
        reset.setPrefWidth(120);
        reset.setMaxWidth(Double.MAX_VALUE);

        save.setMinWidth(160);
        save.setPrefWidth(160);
        save.setPrefHeight(44);
        save.setOnAction(event -> {
            try {
                // profileSettings is private in SettingsScene, so it is read via reflection
                var profileSettingsField = SettingsScene.class.getDeclaredField("profileSettings");
                profileSettingsField.setAccessible(true);
                var profileSettings = (RuntimeSettings.ProfileSettingsView) profileSettingsField.get(this);
                if (profileSettings != null) {
                    profileSettings.apply();
                }
                var profile = application.profilesService.getProfile();
                if (profile != null) {
                    application.triggerManager.process(profile, application.profilesService.getOptionalView());
                }
                if (currentStage != null) {
                    try {
                        // A non-null result from back() is taken as having navigated, so the
                        // server-menu switch is skipped; if back() throws, the server menu is
                        // shown.
                        if (currentStage.back() != null) {
                            return;
                        }
                    } catch (Throwable ignored) {
                    }
                }
                switchScene(application.gui.serverMenuScene);
            } catch (Throwable e) {
                errorHandle(e);
            }
        });

        ((HBox) LookupHelper.lookup(layout, "#settingsActions")).getChildren().setAll(reset, save);
        serverButton.getChildren().clear();

        // RAM slider: more tick marks
        var ram = (Slider) LookupHelper.lookup(componentList, "#ramSlider");
        // A major unit of 4096 with 7 minor ticks puts a minor mark every 512.
        ram.setMajorTickUnit(4096);
        ram.setMinorTickCount(7);
    }
}
