/*
 * Checks profile settings and global settings, both opened from the server menu, and confirms that
 * they are written to the settings file on disk. Before each test the settings file is deleted and
 * launcher() builds a fresh application, then logs in up to the server menu. Calling launcher()
 * again in the middle of a test closes the current window and starts over, which reads the file
 * the way a restart would. stored() re-reads the file from disk, so the assertions can compare
 * what was saved with the in-memory app.runtimeSettings. UI work runs inside call, so each fire()
 * and the scene switch it causes finish before the next assertion.
 */
package pro.gravit.launcher.gui.scenes.settings;

import static org.junit.jupiter.api.Assertions.*;
import static pro.gravit.launcher.FxTestSupport.call;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pro.gravit.launcher.FxTestSupport;
import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.config.RuntimeSettings;
import pro.gravit.launcher.gui.helper.LookupHelper;
import pro.gravit.launcher.gui.scenes.AbstractScene;
import pro.gravit.launcher.gui.scenes.disco.DiscoSettingsScene;
import pro.gravit.launcher.gui.stage.PrimaryStage;
import stubs.launchserver.LaunchServerStub;

/** Profile and global settings opened from the server menu, with the settings file read back as a restart would. */
class SettingsSceneTest {
    /**
     * A static TempDir is created once for the whole class, before startServer runs, so it can be
     * used to set the data directory property.
     */
    @TempDir
    static Path dataDir;
    static LaunchServerStub server;
    /**
     * This is static, and launcher() rewrites it on every start with the UUID of the selected
     * profile; stored() uses it.
     */
    static UUID profile;

    JavaFXApplication app;
    PrimaryStage stage;
    AbstractScene menu;

    @BeforeAll
    static void startServer() throws Exception {
        // The data directory is set before any JavaFXApplication is created, so getSettingsFile
        // resolves inside the temporary directory.
        System.setProperty("launcher.dataDir", dataDir.toString());
        server = new LaunchServerStub(FxTestSupport.serverData("discotowns")).start(0);
        FxTestSupport.useLaunchServer("ws://127.0.0.1:" + server.port() + "/api");
        FxTestSupport.startFx();
    }

    @AfterAll
    static void stop() {
        server.stop();
        System.clearProperty("launcher.dataDir");
    }

    @BeforeEach
    void firstStart() throws Exception {
        // Deleting the file makes every test begin as a first start with default settings.
        Files.deleteIfExists(JavaFXApplication.getSettingsFile());
        launcher();
    }

    @AfterEach
    void close() throws Exception {
        // Closes the window after each test; launcher() also calls this before a restart.
        FxTestSupport.run(() -> stage.getStage().close());
    }

    /** The launcher's start, as the program makes it: settings from the file, the window, login up to the server menu. */
    void launcher() throws Exception {
        // JUnit makes a new instance for each test, so stage is null on the first call in a test
        // and set on any later restart.
        if (stage != null) close();
        app = new JavaFXApplication();
        app.init();
        FxTestSupport.run(() -> app.start(new Stage()));
        stage = app.getMainStage();
        // The second argument names what is being waited for.
        FxTestSupport.await(() -> !LookupHelper.lookup(stage.getScene().getLayout(), "#authButton").isDisabled(), "login form");
        FxTestSupport.run(() -> {
            ((TextField) LookupHelper.lookup(stage.getScene().getLayout(), "#login")).setText("test");
            ((TextField) LookupHelper.lookup(stage.getScene().getLayout(), "#password")).setText("test123");
            ((Button) LookupHelper.lookup(stage.getScene().getLayout(), "#authButton")).fire();
        });
        FxTestSupport.await(() -> stage.getScene() == app.gui.serverMenuScene, "server menu");
        menu = app.gui.serverMenuScene;
        // Records the UUID of the profile selected after login, which stored() and the tests use
        // as the settings key.
        profile = app.profilesService.getProfile().getUUID();
    }

    /** The server menu's profile settings button. */
    DiscoSettingsScene openProfileSettings() {
        ((Button) LookupHelper.lookup(menu.getLayout(), "#profileSettings")).fire();
        // Casts the stage's current scene, which assumes the button switched scenes during fire().
        return (DiscoSettingsScene) stage.getScene();
    }

    RuntimeSettings.ProfileSettings stored() {
        // Loads the file again instead of reading app.runtimeSettings, so it shows what a restart
        // would see.
        return RuntimeSettings.load(JavaFXApplication.getSettingsFile()).getProfileSettings(profile);
    }

    @Test
    void profileSettingsSavedAndKeptAfterRestart() throws Exception {
        call(() -> {
            var scene = openProfileSettings();
            Slider ram = LookupHelper.lookup(scene.getLayout(), "#ramSlider");
            // DiscoSettingsScene's ticks: 4096 split in 8, so the slider stops every 512 MiB.
            ram.adjustValue(1300);
            // 1300 is 276 above 1024 and 236 below 1536, so adjustValue snaps it to 1536.
            assertEquals(1536, ram.getValue());
            ((CheckBox) LookupHelper.lookup(scene.getLayout(), "#debug")).fire();
            ((Button) LookupHelper.lookup(scene.getLayout(), "#settingsActions", "#save")).fire();
            // Save returns the stage to the server menu.
            assertSame(menu, stage.getScene());
            assertEquals(1536, stored().ram);
            assertTrue(stored().debug);
            // Save updates the in-memory settings as well as the file.
            assertEquals(1536, app.runtimeSettings.getProfileSettings(profile).ram);

            // A second opening rebuilds the view: the slider shows the stored value and Save works again.
            scene = openProfileSettings();
            ram = LookupHelper.lookup(scene.getLayout(), "#ramSlider");
            assertEquals(1536, ram.getValue());
            ram.adjustValue(2000);
            ((Button) LookupHelper.lookup(scene.getLayout(), "#settingsActions", "#save")).fire();
            assertSame(menu, stage.getScene());
            // 2000 is 48 below 2048 and 464 above 1536, so the stored value is 2048.
            assertEquals(2048, stored().ram);
            return null;
        });
    }

    @Test
    void globalSwitchKeptAfterRestart() throws Exception {
        call(() -> {
            ((Button) LookupHelper.lookup(menu.getLayout(), "#header", "#settings")).fire();
            // The header's settings button opens the global settings scene, not the profile scene.
            assertSame(app.gui.globalSettingsScene, stage.getScene());
            ((CheckBox) LookupHelper.lookup(app.gui.globalSettingsScene.getLayout(), "#closeToTray")).fire();
            ((Button) LookupHelper.lookup(app.gui.globalSettingsScene.getLayout(), "#header", "#back")).fire();
            assertSame(menu, stage.getScene());
            return null;
        });
        // Restarts: closes the window and builds a new application that reads the settings file
        // saved above.
        launcher();
        call(() -> {
            // The switch that was toggled survives the restart, while autoAuth, which was never
            // touched, stays off.
            assertTrue(app.runtimeSettings.globalSettings.closeToTray);
            stage.setScene(app.gui.globalSettingsScene);
            assertTrue(((CheckBox) LookupHelper.lookup(app.gui.globalSettingsScene.getLayout(), "#closeToTray")).isSelected());
            assertFalse(((CheckBox) LookupHelper.lookup(app.gui.globalSettingsScene.getLayout(), "#autoAuth")).isSelected());
            return null;
        });
    }

    @Test
    void onlySaveStoresAndResetGivesDefaults() throws Exception {
        call(() -> {
            // Changes the in-memory settings directly, and the view opened next shows them.
            var settings = app.runtimeSettings.getProfileSettings(profile);
            settings.ram = 2048;
            settings.debug = true;

            // Back without Save leaves the stored value.
            var scene = openProfileSettings();
            ((Slider) LookupHelper.lookup(scene.getLayout(), "#ramSlider")).adjustValue(512);
            ((Button) LookupHelper.lookup(scene.getLayout(), "#header", "#back")).fire();
            assertSame(menu, stage.getScene());
            // Back discards the slider's change to 512.
            assertEquals(2048, settings.ram);

            // Reset puts the defaults in the view; they are stored on Save only.
            scene = openProfileSettings();
            assertEquals(2048, ((Slider) LookupHelper.lookup(scene.getLayout(), "#ramSlider")).getValue());
            ((Button) LookupHelper.lookup(scene.getLayout(), "#settingsActions", "#reset")).fire();
            // Reset changes only the view, and the stored 2048 stays until Save.
            assertEquals(2048, settings.ram);
            ((Button) LookupHelper.lookup(scene.getLayout(), "#settingsActions", "#save")).fire();
            // After Reset and then Save, ram is 0 and debug is off.
            assertEquals(0, settings.ram);
            assertFalse(settings.debug);

            // A stored value above the machine's memory: Save stores the slider's, as the launch takes it.
            settings.ram = 10_000_000;
            scene = openProfileSettings();
            ((Button) LookupHelper.lookup(scene.getLayout(), "#settingsActions", "#save")).fire();
            // The stored value of 10,000,000 is beyond the slider's range, so Save writes the
            // slider's maximum.
            assertEquals((int) ((Slider) LookupHelper.lookup(scene.getLayout(), "#ramSlider")).getMax(), settings.ram);

            // Without a selected profile the settings open and Save just goes back.
            app.profilesService.setProfile(null);
            stage.setScene(scene);
            // reset() rebuilds the view with no profile selected before Save is pressed.
            scene.reset();
            ((Button) LookupHelper.lookup(scene.getLayout(), "#settingsActions", "#save")).fire();
            assertSame(menu, stage.getScene());
            return null;
        });
        // A settings file from before the global settings existed gives their defaults.
        Files.writeString(JavaFXApplication.getSettingsFile(), "{\"autoAuth\":true}");
        // A file containing only autoAuth still loads, and the global settings it lacks get their
        // default values.
        RuntimeSettings old = RuntimeSettings.load(JavaFXApplication.getSettingsFile());
        assertTrue(old.autoAuth);
        assertFalse(old.globalSettings.closeToTray);
    }
}
