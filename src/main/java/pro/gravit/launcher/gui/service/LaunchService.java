package pro.gravit.launcher.gui.service;

import java.util.concurrent.CompletableFuture;

import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.config.RuntimeSettings;

/** Starts the selected profile's client: update, then launch (PLACEHOLDER: filled by the Play issue). */
public class LaunchService {
    private final JavaFXApplication application;

    public LaunchService(JavaFXApplication application) {
        this.application = application;
    }

    public CompletableFuture<ClientInstance> launchClient() {
        return CompletableFuture.failedFuture(new UnsupportedOperationException("Запуск клиента ещё не подключён"));
    }

    /** A prepared client process. */
    public static class ClientInstance {
        private final RuntimeSettings.ProfileSettings settings;
        private final CompletableFuture<Void> onWriteParams = new CompletableFuture<>();

        public ClientInstance(RuntimeSettings.ProfileSettings settings) {
            this.settings = settings;
        }

        public RuntimeSettings.ProfileSettings getSettings() {
            return settings;
        }

        public CompletableFuture<Void> start() {
            return CompletableFuture.failedFuture(new UnsupportedOperationException("Запуск клиента ещё не подключён"));
        }

        /** Completes once the client has read its parameters. */
        public CompletableFuture<Void> getOnWriteParamsFuture() {
            return onWriteParams;
        }
    }
}
