package pro.gravit.launcher.gui.service;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import pro.gravit.launcher.FxTasks;
import pro.gravit.launcher.UserProfile;
import pro.gravit.launcher.base.events.request.AuthRequestEvent;
import pro.gravit.launcher.base.profiles.ClientProfile;
import pro.gravit.launcher.base.request.Request;
import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.config.RuntimeSettings;
import pro.gravit.launcher.gui.scenes.update.UpdateScene;
import pro.gravit.utils.helper.IOHelper;

/** Starts the selected profile's client: the update scene brings its files up to date, then the client is ready to start. */
public class LaunchService {
    /** The client's parameters, written into its folder before it starts. */
    public static final String PARAMS_FILE = "params.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final JavaFXApplication application;

    public LaunchService(JavaFXApplication application) {
        this.application = application;
    }

    /** The profile's client folder under the launcher's data dir. */
    public static Path getClientDir(ClientProfile profile) {
        return JavaFXApplication.getDataDir().resolve("clients").resolve(profile.getDir());
    }

    /**
     * Shows the update scene and updates the selected profile's client folder; the future gives the
     * client ready to start. A failed update is reported by the update scene, which goes back to the
     * server menu (its reset on show ends the launch state there), so the future then stays
     * incomplete rather than reporting the error a second time.
     */
    public CompletableFuture<ClientInstance> launchClient() {
        ClientProfile profile = application.profilesService.getProfile();
        RuntimeSettings.ProfileSettings stored = application.runtimeSettings.getProfileSettings(profile.getUUID());
        // The launch's copy: debug also when the global settings debug every client.
        RuntimeSettings.ProfileSettings settings = new RuntimeSettings.ProfileSettings();
        settings.ram = stored.ram;
        settings.debug = stored.debug || application.runtimeSettings.globalSettings.debugAllClients;
        Map<String, Object> params = params(profile, settings);
        Path dir = getClientDir(profile);
        UpdateScene updateScene = application.gui.updateScene;
        CompletableFuture<ClientInstance> result = new CompletableFuture<>();
        FxTasks.runAsync(() -> {
            application.getMainStage().setScene(updateScene);
            updateScene.sendUpdateRequest(profile.getDir(), dir)
                    .thenRun(() -> result.complete(new ClientInstance(profile, settings, dir, params)));
        }).exceptionally(e -> {
            result.completeExceptionally(e);
            return null;
        });
        return result;
    }

    private Map<String, Object> params(ClientProfile profile, RuntimeSettings.ProfileSettings settings) {
        Map<String, Object> params = new LinkedHashMap<>();
        UserProfile user = application.authService.getUser();
        AuthRequestEvent.OAuthRequestEvent oauth = Request.getOAuth();
        params.put("username", user == null ? null : user.username());
        params.put("uuid", user == null ? null : user.uuid());
        params.put("accessToken", oauth == null ? null : oauth.accessToken);
        params.put("profile", profile.getTitle());
        params.put("version", profile.getVersion());
        params.put("ram", settings.ram);
        return params;
    }

    /** A client whose files are up to date, ready to start as a process of its own. */
    public static class ClientInstance {
        private final ClientProfile profile;
        private final RuntimeSettings.ProfileSettings settings;
        private final Path dir;
        private final Map<String, Object> params;
        private final CompletableFuture<Void> onWriteParams = new CompletableFuture<>();

        public ClientInstance(ClientProfile profile, RuntimeSettings.ProfileSettings settings, Path dir, Map<String, Object> params) {
            this.profile = profile;
            this.settings = settings;
            this.dir = dir;
            this.params = params;
        }

        public RuntimeSettings.ProfileSettings getSettings() {
            return settings;
        }

        /** Starts the client with its output on the launcher's console; the launcher may exit then. */
        public CompletableFuture<Void> start() {
            return CompletableFuture.runAsync(() -> {
                try {
                    startProcess(ProcessBuilder.Redirect.INHERIT);
                } catch (IOException e) {
                    throw new CompletionException(e);
                }
            });
        }

        /**
         * Writes the parameters file into the client folder and starts the client in it: the
         * launcher's Java with {@code -Xmx} from the profile's RAM (none when 0), the launcher's
         * class path and the profile's main class. Output and errors go to {@code output}.
         */
        public Process startProcess(ProcessBuilder.Redirect output) throws IOException {
            try {
                Files.createDirectories(dir);
                try (Writer writer = Files.newBufferedWriter(dir.resolve(PARAMS_FILE), StandardCharsets.UTF_8)) {
                    GSON.toJson(params, writer);
                }
                List<String> command = new ArrayList<>();
                command.add(IOHelper.resolveJavaBin(null).toString());
                if (settings.ram > 0) {
                    command.add("-Xmx" + settings.ram + "M");
                }
                command.add("-cp");
                command.add(System.getProperty("java.class.path"));
                command.add(profile.getMainClass());
                Process process = new ProcessBuilder(command).directory(dir.toFile())
                        .redirectErrorStream(true).redirectOutput(output).start();
                onWriteParams.complete(null);
                return process;
            } catch (IOException | RuntimeException e) {
                onWriteParams.completeExceptionally(e);
                throw e;
            }
        }

        /** Completes once the parameters are written and the client is started. */
        public CompletableFuture<Void> getOnWriteParamsFuture() {
            return onWriteParams;
        }
    }
}
