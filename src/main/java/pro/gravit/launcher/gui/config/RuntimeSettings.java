package pro.gravit.launcher.gui.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

/** The player's settings, kept as JSON in the launcher's data directory. */
public class RuntimeSettings {
    public static final String FILE_NAME = "settings.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The profile selected last. */
    public UUID lastProfile;
    /** OAuth access token of the last sign-in; null when signed out. */
    public String oauthAccessToken;
    /** Sign in with the saved token at start. */
    public boolean autoAuth;
    /** The language the player picked; null follows the system language. */
    public pro.gravit.launcher.UiLocale locale;
    /** Per-profile settings by profile UUID. */
    public Map<UUID, ProfileSettings> profileSettings = new HashMap<>();
    /** Settings of the launcher itself, shown in the global settings. */
    public GlobalSettings globalSettings = new GlobalSettings();

    public ProfileSettings getProfileSettings(UUID profile) {
        return profileSettings.computeIfAbsent(profile, uuid -> new ProfileSettings());
    }

    /** A missing or unreadable file gives the defaults. */
    public static RuntimeSettings load(Path file) {
        if (file != null && Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                RuntimeSettings settings = GSON.fromJson(reader, RuntimeSettings.class);
                if (settings != null) {
                    return settings;
                }
            } catch (IOException | JsonParseException e) {
                org.slf4j.LoggerFactory.getLogger(RuntimeSettings.class).warn("Settings {} are not readable, using defaults", file, e);
            }
        }
        return new RuntimeSettings();
    }

    public void save(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            GSON.toJson(this, writer);
        }
        Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** Settings of one profile. */
    public static class ProfileSettings {
        /** Start the client with the debug scene showing its log. */
        public boolean debug;
        /** Client memory (-Xmx) in MiB; 0 leaves the client's default. */
        public int ram;
    }

    /**
     * A copy of one profile's settings that the settings scene edits; {@link #apply()} stores it
     * into these runtime settings.
     */
    public class ProfileSettingsView {
        private final UUID profile;
        public int ram;
        public boolean debug;

        public ProfileSettingsView(UUID profile) {
            this.profile = profile;
            ProfileSettings settings = getProfileSettings(profile);
            ram = settings.ram;
            debug = settings.debug;
        }

        public void apply() {
            ProfileSettings settings = getProfileSettings(profile);
            settings.ram = ram;
            settings.debug = debug;
        }
    }

    /** Settings of the launcher itself. */
    public static class GlobalSettings {
        /** Debug mode for every client, whatever its profile says. */
        public boolean debugAllClients;
        /** Closing the window hides the launcher to the system tray. */
        public boolean closeToTray;
        /** The tray hint was shown once already. */
        public boolean trayHintShown;
        /** Start the launcher with Windows. */
        public boolean autostart;
    }
}
