package pro.gravit.launcher.gui.scenes.settings;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import pro.gravit.launcher.MemoryInfo;
import pro.gravit.launcher.base.profiles.ClientProfile;
import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.config.RuntimeSettings;
import pro.gravit.launcher.gui.helper.LookupHelper;
import pro.gravit.launcher.gui.scenes.AbstractScene;

/**
 * Settings of the selected profile: client memory and debug mode. The player edits a
 * {@link RuntimeSettings.ProfileSettingsView}; Save applies it and goes back.
 */
public class SettingsScene extends AbstractScene {
    /** The profile's setting rows: the memory slider and the debug switch. */
    protected Pane componentList;
    private HBox serverButton;
    private HBox settingsActions;
    private Button resetButton;
    private Button saveButton;
    private Slider ramSlider;
    private Label ramValue;
    private CheckBox debugBox;
    private Label profileTitle;
    /** The edited copy of the profile's settings; a new one on each reset. */
    private RuntimeSettings.ProfileSettingsView profileSettings;

    public SettingsScene(JavaFXApplication application) {
        super("scenes/settings/settings.fxml", application);
    }

    @Override
    protected void doInit() {
        componentList = LookupHelper.lookup(layout, "#componentList");
        serverButton = LookupHelper.lookup(layout, "#serverButton");
        settingsActions = LookupHelper.lookup(layout, "#settingsActions");
        resetButton = LookupHelper.lookup(serverButton, "#reset");
        saveButton = LookupHelper.lookup(serverButton, "#save");
        ramSlider = LookupHelper.lookup(componentList, "#ramSlider");
        ramValue = LookupHelper.lookup(componentList, "#ramValue");
        debugBox = LookupHelper.lookup(componentList, "#debug");
        profileTitle = LookupHelper.lookup(layout, "#profileTitle");
        // Memory in MiB, up to the machine's physical memory.
        ramSlider.setMin(0);
        ramSlider.setMax(MemoryInfo.totalMemory() / (1024 * 1024));
        ramSlider.setSnapToTicks(true);
        ramSlider.valueProperty().addListener((o, old, value) -> {
            int ram = (int) Math.round(value.doubleValue());
            if (profileSettings != null) profileSettings.ram = ram;
            ramValue.setText(ram == 0 ? "Авто" : ram + " МБ");
        });
        debugBox.selectedProperty().addListener((o, old, value) -> {
            if (profileSettings != null) profileSettings.debug = value;
        });
        // Reset returns the controls to the defaults; nothing is stored before Save.
        resetButton.setOnAction(event -> {
            ramSlider.setValue(0);
            debugBox.setSelected(false);
        });
        ((Button) LookupHelper.lookup(header, "#back")).setOnAction(event -> goBack());
        reset();
    }

    /**
     * Reads the selected profile's settings into a new view and puts the view back in its first
     * form: #reset and #save in #serverButton, #settingsActions empty, the slider's own ticks.
     */
    @Override
    public void reset() {
        ClientProfile profile = application.profilesService.getProfile();
        profileSettings = null;
        ramSlider.setMajorTickUnit(1024);
        ramSlider.setMinorTickCount(3);
        ramSlider.setValue(0);
        debugBox.setSelected(false);
        if (profile != null) {
            RuntimeSettings.ProfileSettingsView view = application.runtimeSettings.new ProfileSettingsView(profile.getUUID());
            // Set first, so the slider's value (clamped to its range) reaches the view.
            profileSettings = view;
            ramSlider.setValue(view.ram);
            debugBox.setSelected(view.debug);
        }
        profileTitle.setText(profile == null ? "" : profile.getTitle());
        settingsActions.getChildren().clear();
        serverButton.getChildren().setAll(resetButton, saveButton);
        saveButton.setOnAction(event -> save());
    }

    private void save() {
        if (profileSettings != null) {
            profileSettings.apply();
        }
        ClientProfile profile = application.profilesService.getProfile();
        if (profile != null) {
            application.triggerManager.process(profile, application.profilesService.getOptionalView());
        }
        goBack();
    }

    /** Back to the scene shown before, or to the server menu when there is none. */
    private void goBack() {
        try {
            if (currentStage != null && currentStage.back() != null) {
                return;
            }
            switchScene(application.gui.serverMenuScene);
        } catch (Exception e) {
            errorHandle(e);
        }
    }

    /** Leaving the settings writes the settings file, so what was saved outlives the launcher. */
    @Override
    public void onHide() {
        application.saveSettings();
    }

    @Override
    public String getName() {
        return "settings";
    }
}
