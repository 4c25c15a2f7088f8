package pro.gravit.launcher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.LoggerFactory;

import pro.gravit.launcher.base.profiles.PlayerProfile;

/** Tells the runtime's listeners about sign-in and sign-out that the LaunchServer reports. */
public final class ClientService {
    public static final ClientService INSTANCE = new ClientService();

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private ClientService() {
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** A failing listener is logged and does not stop the others. */
    public void notifyListeners(Consumer<Listener> action) {
        for (Listener listener : listeners) {
            try {
                action.accept(listener);
            } catch (RuntimeException e) {
                LoggerFactory.getLogger(ClientService.class).error("Client listener failed", e);
            }
        }
    }

    public static UserProfile toProfile(PlayerProfile profile) {
        return new UserProfile(profile.uuid, profile.username);
    }

    public interface Listener {
        /** The player signed in, or signed out when profile is null. */
        void onAuthorized(UserProfile profile);
    }
}
