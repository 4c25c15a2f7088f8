/*
 * Shows a single-server menu: doInit looks up the FXML controls and wires the play,
 * profile-settings and global-settings buttons, then reset picks one profile from the profiles
 * service and fills the title, version, availability marker and launch status. The launching flag
 * is the shared state: launchSelectedProfile sets it and disables the controls, the launch futures
 * lead to startClient, and every failure path goes through launchFailed, which clears the flag and
 * shows the error. selectProfile runs before opening settings or launching, so the profiles
 * service, theme and saved last profile all match the chosen profile.
 */
package pro.gravit.launcher.gui.scenes.servermenu;

import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.shape.Circle;

import pro.gravit.launcher.base.profiles.ClientProfile;
import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.components.UserBlock;
import pro.gravit.launcher.gui.helper.LookupHelper;
import pro.gravit.launcher.gui.pc.PcTheme;
import pro.gravit.launcher.gui.scenes.AbstractScene;
import pro.gravit.launcher.gui.scenes.disco.DiscoSettingsScene;
import pro.gravit.launcher.gui.scenes.disco.DiscoUpdateScene;
import pro.gravit.launcher.gui.scenes.interfaces.SceneSupportUserBlock;
import pro.gravit.launcher.gui.service.LaunchService;
import pro.gravit.utils.helper.LogHelper;

/**
 * getUserBlock returns the block built in doInit, so it is null until doInit has run.
 */
public class ServerMenuScene extends AbstractScene implements SceneSupportUserBlock {
    private UserBlock userBlock;
    private Button playButton;
    private Button profileSettingsButton;
    private Label title;
    private Label version;
    private ClientProfile selectedProfile;
    /**
     * True from a play click until a launch failure or the next reset; while it is set, both
     * action buttons are disabled and repeated clicks return early.
     */
    private boolean launching;

    public ServerMenuScene(JavaFXApplication application) {
        super("scenes/servermenu/servermenu.fxml", application);
    }

    @Override
    public void doInit() {
        title = (Label) LookupHelper.lookup(layout, "#serverTitle");
        version = (Label) LookupHelper.lookup(layout, "#serverVersion");
        playButton = (Button) LookupHelper.lookup(layout, "#play");
        profileSettingsButton = (Button) LookupHelper.lookup(layout, "#profileSettings");

        // As the default button, the play button also fires when Enter is pressed.
        playButton.setDefaultButton(true);
        playButton.setOnAction(event -> launchSelectedProfile());
        profileSettingsButton.setOnAction(event -> openProfileSettings());
        ((Button) LookupHelper.lookup(header, "#settings")).setOnAction(event -> {
            try {
                switchScene(application.gui.globalSettingsScene);
            } catch (Exception e) {
                errorHandle(e);
            }
        });

        ImageView view = (ImageView) LookupHelper.lookup(layout, "#avatar");
        // The avatar is fixed at 26 by 26, and the role label is hidden and unmanaged so it takes
        // no layout space.
        view.setFitWidth(26);
        view.setFitHeight(26);
        Label label = (Label) LookupHelper.lookup(layout, "#role");
        label.setManaged(false);
        label.setVisible(false);
        userBlock = new UserBlock(layout, new SceneAccessor());
        isResetOnShow = true;
        // Calling reset here fills the controls as soon as init ends.
        reset();
    }

    @Override
    public void reset() {
        // For example, with no "DiscoTowns" title and profiles A (sort index 5) and B (sort index
        // 2), B is chosen; a null or empty list leaves selectedProfile null.
        List<ClientProfile> profiles = application.profilesService.getProfiles();
        // Prefer the "DiscoTowns" profile, otherwise fall back to the one with the lowest sort index
        selectedProfile = profiles == null ? null : profiles.stream()
                .filter(profile -> "DiscoTowns".equals(profile.getTitle()))
                .findFirst()
                .orElseGet(() -> profiles.stream()
                        .min(Comparator.comparingInt(ClientProfile::getSortIndex))
                        .orElse(null));
        // Clearing the flag here means a reset during a launch re-enables the buttons.
        launching = false;
        if (selectedProfile != null) {
            // Every reset with a profile re-applies the service selection, the theme and
            // lastProfile.
            selectProfile();
            title.setText(selectedProfile.getTitle());
            version.setText("Minecraft " + selectedProfile.getVersion() + " · NeoForge");
        } else {
            title.setText("Сервер недоступен");
            version.setText("Обновите список серверов");
        }
        title.setContentDisplay(ContentDisplay.TEXT_ONLY);
        ((Label) LookupHelper.lookup(layout, "#serverAvailability")).setText(selectedProfile != null ? "Сервер доступен" : "Сервер недоступен");
        ((Circle) LookupHelper.lookup(layout, "#availabilityDot")).setStyle(selectedProfile != null ? "-fx-fill: #62df8b;" : "-fx-fill: #e67b7b;");
        updateControls();
        // The guard covers a reset that runs before doInit has built the user block.
        if (userBlock != null) {
            userBlock.reset();
        }
    }

    private void selectProfile() {
        application.profilesService.setProfile(selectedProfile);
        PcTheme.apply(application, PcTheme.themeFor(selectedProfile));
        application.runtimeSettings.lastProfile = selectedProfile.getUUID();
    }

    private void updateControls() {
        // With no profile, or while a launch is running, both buttons are disabled; the status
        // reads "preparing" while launching and "no profiles" when selectedProfile is null.
        playButton.setDisable(selectedProfile == null || launching);
        profileSettingsButton.setDisable(selectedProfile == null || launching);
        playButton.setText(launching ? "Запуск…" : "Играть");
        ((Label) LookupHelper.lookup(layout, "#launchStatus")).setText(
                launching ? "Подготовка к запуску…" : selectedProfile == null ? "Нет доступных профилей" : "Готов к запуску"
        );
    }

    private void openProfileSettings() {
        if (selectedProfile == null || launching) {
            return;
        }
        try {
            selectProfile();
            // The settings scene is replaced only if it is not already a DiscoSettingsScene, so
            // one instance is reused; reset runs after the switch so it reads the profile just
            // set.
            if (!(application.gui.settingsScene instanceof DiscoSettingsScene)) {
                application.gui.settingsScene = new DiscoSettingsScene(application);
            }
            switchScene(application.gui.settingsScene);
            application.gui.settingsScene.reset();
        } catch (Exception e) {
            errorHandle(e);
        }
    }

    private void launchSelectedProfile() {
        if (selectedProfile == null || launching) {
            return;
        }
        // The flag is set and the controls updated before any async work, so a second click hits
        // the early return.
        launching = true;
        updateControls();
        try {
            selectProfile();
            if (!(application.gui.updateScene instanceof DiscoUpdateScene)) {
                application.gui.updateScene = new DiscoUpdateScene(application);
            }
            // Because exceptionally follows thenAccept, it catches both a failed launch and an
            // exception thrown inside startClient.
            application.launchService.launchClient()
                    .thenAccept(this::startClient)
                    .exceptionally(e -> {
                        launchFailed(e);
                        return null;
                    });
        } catch (Exception e) {
            // Synchronous errors, for example from selectProfile or scene creation, take the same
            // recovery path.
            launchFailed(e);
        }
    }

    private void startClient(LaunchService.ClientInstance instance) {
        // In debug mode the launcher switches to the debug scene and hands it the instance.
        // Otherwise it starts the client and exits the launcher once the params have been written.
        if (instance.getSettings().debug) {
            contextHelper.runAsyncLogged(() -> {
                switchScene(application.gui.debugScene);
                application.gui.debugScene.onClientInstance(instance);
            });
        } else {
            // A start failure resets the controls; on success launching stays true, since the
            // launcher then exits.
            instance.start().exceptionally(e -> {
                launchFailed(e);
                return null;
            });
            instance.getOnWriteParamsFuture()
                    .thenAccept(v -> {
                        LogHelper.info("Params write successful. Exit...");
                        Platform.exit();
                    })
                    .exceptionally(e -> {
                        launchFailed(e);
                        return null;
                    });
        }
    }

    private void launchFailed(Throwable e) {
        // Failures arrive from future callbacks, so the flag and control updates are run through
        // contextHelper.runAsyncLogged, the same way the debug scene switch is run.
        contextHelper.runAsyncLogged(() -> {
            launching = false;
            updateControls();
            errorHandle(e);
        });
    }

    @Override
    public UserBlock getUserBlock() {
        return userBlock;
    }

    @Override
    public String getName() {
        return "serverMenu";
    }

    static class ServerButtonCache {
        public Button serverButton;
        public int position;
    }
}
