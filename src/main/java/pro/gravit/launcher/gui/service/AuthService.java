/*
 * Keeps the signed-in player in a volatile field set by the onAuthorized callback. A null profile
 * means signed out, and clear then drops the player, the stored OAuth token and the request's
 * OAuth data. The login scene is shown on the FX thread only when a player was signed in before,
 * so a repeated null shows it once.
 */
package pro.gravit.launcher.gui.service;

import javafx.application.Platform;

import pro.gravit.launcher.ClientService;
import pro.gravit.launcher.UserProfile;
import pro.gravit.launcher.base.request.Request;
import pro.gravit.launcher.gui.JavaFXApplication;

/** The signed-in player; a sign-out reported by the server drops the session and shows the login scene. */
public class AuthService implements ClientService.Listener {
    private final JavaFXApplication application;
    private volatile UserProfile user;

    public AuthService(JavaFXApplication application) {
        this.application = application;
    }

    public UserProfile getUser() {
        return user;
    }

    public String getUsername() {
        // Reads the field once, so a concurrent sign-out cannot null it between the check and the
        // use.
        UserProfile current = user;
        return current == null ? null : current.username();
    }

    public boolean isAuthorized() {
        return user != null;
    }

    @Override
    public void onAuthorized(UserProfile profile) {
        // Read before the overwrite, so the login scene appears only on a transition from signed
        // in to signed out.
        boolean wasAuthorized = user != null;
        user = profile;
        if (profile == null) {
            clear();
            if (wasAuthorized) {
                Platform.runLater(application::showLogin);
            }
        }
    }

    /** Forgets the session and the saved token. */
    public void clear() {
        user = null;
        application.runtimeSettings.oauthAccessToken = null;
        Request.setOAuth(null, null, 0);
    }
}
