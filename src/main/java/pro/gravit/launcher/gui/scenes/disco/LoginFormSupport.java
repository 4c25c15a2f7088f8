/*
 * Static helpers that decide whether the login form applies and toggle its submit button.
 * shouldPresent inspects the server's first auth detail, and shouldRunAutoAuth checks that no auth
 * method is already showing. showPending shows the password method with empty details and disables
 * the button until ready re-enables it. Both button helpers find the button by the id
 * "#authButton" in the given root.
 */
package pro.gravit.launcher.gui.scenes.disco;

import javafx.scene.control.Button;
import javafx.scene.layout.Pane;

import pro.gravit.launcher.base.events.request.GetAvailabilityAuthRequestEvent;
import pro.gravit.launcher.base.request.auth.details.AuthLoginOnlyDetails;
import pro.gravit.launcher.base.request.auth.details.AuthPasswordDetails;
import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.scenes.login.AuthFlow;
import pro.gravit.launcher.gui.scenes.login.methods.LoginAndPasswordAuthMethod;

public final class LoginFormSupport {
    public static void showPending(AuthFlow authFlow, Pane root) {
        ((LoginAndPasswordAuthMethod) authFlow.authMethods.get(AuthPasswordDetails.class)).show(new AuthPasswordDetails());
        ((Button) root.lookup("#authButton")).setDisable(true);
    }

    public static void ready(Pane root) {
        ((Button) root.lookup("#authButton")).setDisable(false);
    }

    public static boolean shouldRunAutoAuth(AuthFlow authFlow) {
        return authFlow.getAuthMethodOnShow() == null;
    }

    public static boolean shouldPresent(GetAvailabilityAuthRequestEvent.AuthAvailability availability,
                                  JavaFXApplication application) {
        // Empty or missing availability means no form is presented.
        if (availability == null || availability.details == null || availability.details.isEmpty()) {
            return false;
        }
        // A stored OAuth token with auto-auth enabled in either the runtime settings or the module
        // config skips the form.
        if (application.runtimeSettings.oauthAccessToken != null
                && (application.runtimeSettings.autoAuth || application.guiModuleConfig.autoAuth)) {
            return false;
        }
        // Only the first offered detail counts, and only password or login-only details qualify.
        GetAvailabilityAuthRequestEvent.AuthAvailabilityDetails details = availability.details.getFirst();
        return details instanceof AuthPasswordDetails || details instanceof AuthLoginOnlyDetails;
    }
}
