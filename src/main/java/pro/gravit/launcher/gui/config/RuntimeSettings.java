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
    /** Per-profile settings by profile UUID. */
    public Map<UUID, ProfileSettings> profileSettings = new HashMap<>();

    public ProfileSettings getProfileSettings(UUID profile) {
        return profileSettings.computeIfAbsent(profile, uuid -> new ProfileSettings());
    }

    /** A missing or unreadable file gives the defaults. */
    public static RuntimeSettings load(Path file) {
        if (file != null && Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                RuntimeSettings settings = GSON.fromJson(reader, RuntimeSettings.class);
                if (settings != null) {
                    if (settings.profileSettings == null) settings.profileSettings = new HashMap<>();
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
    }
}
