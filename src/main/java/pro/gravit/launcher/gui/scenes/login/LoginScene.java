/*
 * Runs sign-in as a chain of asynchronous steps whose callbacks come back to the FX thread through
 * Platform::runLater. start asks the server for its auth methods and keeps the chosen one in
 * availability; present then collects the form's steps, or autoAuth tries the saved token, and
 * both end in onSuccess, which saves settings, loads profiles and opens the server menu. Failures
 * reshow the form, an error, or both. doInit must run before reset does anything, since authFlow
 * is built there.
 */
package pro.gravit.launcher.gui.scenes.login;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;

import pro.gravit.launcher.base.events.request.AuthRequestEvent;
import pro.gravit.launcher.base.events.request.GetAvailabilityAuthRequestEvent;
import pro.gravit.launcher.base.events.request.ProfilesRequestEvent;
import pro.gravit.launcher.base.request.Request;
import pro.gravit.launcher.base.request.update.ProfilesRequest;
import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.helper.LookupHelper;
import pro.gravit.launcher.gui.pc.PcIntro;
import pro.gravit.launcher.gui.pc.PcPasswordSkin;
import pro.gravit.launcher.gui.scenes.AbstractScene;
import pro.gravit.launcher.gui.scenes.disco.LoginFormSupport;
import pro.gravit.launcher.gui.scenes.login.methods.AbstractAuthMethod;

/**
 * Sign-in: asks the server for its auth methods, signs in with the saved token when auto-auth is on,
 * otherwise shows the form; on success loads the profiles and opens the server menu.
 */
public class LoginScene extends AbstractScene {
    /**
     * Built in doInit from the loaded layout; still null before the first show, which reset
     * checks.
     */
    private AuthFlow authFlow;
    private Button authButton;
    /**
     * The method picked from the server's answer. It is null when the request failed or no method
     * fitted, and authorize and authorizeWithToken take their method name from it.
     */
    private GetAvailabilityAuthRequestEvent.AuthAvailability availability;

    public LoginScene(JavaFXApplication application) {
        super("scenes/login/login.fxml", application);
    }

    @Override
    protected void doInit() {
        authButton = LookupHelper.lookup(layout, "#authButton");
        authFlow = new AuthFlow(layout);
        // Every node with the password-field class must be a PasswordField, as each one is cast.
        for (Node field : layout.lookupAll(".password-field")) PcPasswordSkin.apply((PasswordField) field);
        // The intro plays on the view's first show: the brand, the form's title and its fields.
        PcIntro.play(layout, layout, LookupHelper.lookup(layout, "#header", ".brand"),
                LookupHelper.lookup(layout, "#loginFormPane", ".title"), LookupHelper.lookup(layout, "#createAccount").getParent(),
                List.of(LookupHelper.lookup(layout, "#login"), LookupHelper.lookup(layout, "#passwordBox"), authButton),
                List.of(LookupHelper.lookup(layout, "#modeFooter")));
        start();
    }

    @Override
    public void reset() {
        // Before the first show there is no form to clear.
        if (authFlow == null) return;
        authFlow.reset();
        // Starts over with a new availability request rather than reusing the old answer.
        start();
    }

    @Override
    public String getName() {
        return "login";
    }

    /** Shows an error of the sign-in in the form. */
    public void showError(String message) {
        form().showError(message);
    }

    private AbstractAuthMethod<?> form() {
        AbstractAuthMethod<?> shown = authFlow.getAuthMethodOnShow();
        // Before any step has been shown, errors go to the login-and-password form that AuthFlow's
        // constructor registers under AuthPasswordDetails.
        return shown != null ? shown : authFlow.authMethods.get(pro.gravit.launcher.base.request.auth.details.AuthPasswordDetails.class);
    }

    /** The form shows at once with the button off until the server's methods arrive. */
    private void start() {
        LoginFormSupport.showPending(authFlow, layout);
        // Platform::runLater as the executor puts the callback on the FX thread, where the form's
        // nodes may be changed.
        AuthFlow.requestAvailability().whenCompleteAsync((event, error) -> {
            LoginFormSupport.ready(layout);
            if (error != null) {
                // Without the methods the form still takes the input; they are asked for again on submit.
                availability = null;
                showError(message(error));
                waitForForm();
                return;
            }
            availability = AuthFlow.pickAvailability(event);
            // shouldPresent is checked first, so when it holds, the form is shown even if a token
            // is saved; auto-auth needs both a picked method and a saved token.
            if (LoginFormSupport.shouldPresent(availability, application)) {
                present();
            } else if (availability != null && application.runtimeSettings.oauthAccessToken != null
                    && LoginFormSupport.shouldRunAutoAuth(authFlow)) {
                autoAuth();
            } else {
                showError("Нет доступного способа входа");
            }
        }, Platform::runLater);
    }

    private void present() {
        // collect sets the shown form synchronously before its future is returned; a failure in
        // any step lands in inputFailed, while errors of the sign-in itself are handled inside
        // login.
        authFlow.collect(availability).thenAccept(this::login).exceptionally(this::inputFailed);
    }

    /** Used while the server's methods are unknown: the input waits, the methods are asked for on submit. */
    private void waitForForm() {
        @SuppressWarnings("unchecked")
        var form = (AbstractAuthMethod<pro.gravit.launcher.core.api.method.AuthMethodDetails>) form();
        // A fresh AuthPasswordDetails stands as the step, so the form takes input without knowing
        // the server's methods.
        form.auth(new pro.gravit.launcher.base.request.auth.details.AuthPasswordDetails()).thenAccept(credentials -> {
            setBusy(true);
            AuthFlow.requestAvailability().whenCompleteAsync((event, error) -> {
                setBusy(false);
                availability = error == null ? AuthFlow.pickAvailability(event) : null;
                if (availability == null) {
                    showError(error != null ? message(error) : "Нет доступного способа входа");
                    // Recursion arms the form again after each failed retry, so the player can
                    // submit again.
                    waitForForm();
                    return;
                }
                login(credentials);
            }, Platform::runLater);
        }).exceptionally(this::inputFailed);
    }

    private void autoAuth() {
        setBusy(true);
        authFlow.authorizeWithToken(availability, application.runtimeSettings.oauthAccessToken)
                .whenCompleteAsync((event, error) -> {
                    setBusy(false);
                    if (error != null) {
                        // A token the server no longer takes is dropped and the form is shown.
                        application.runtimeSettings.oauthAccessToken = null;
                        // present reuses the methods already picked, instead of asking the server
                        // again as start would.
                        present();
                        return;
                    }
                    onSuccess(event);
                }, Platform::runLater);
    }

    private void login(AbstractAuthMethod.Credentials credentials) {
        setBusy(true);
        authFlow.authorize(availability, credentials).whenCompleteAsync((event, error) -> {
            setBusy(false);
            if (error != null) {
                // present runs before showError so that form() already returns the newly shown
                // form when the message is set.
                present();
                showError(message(error));
                return;
            }
            onSuccess(event);
        }, Platform::runLater);
    }

    private void onSuccess(AuthRequestEvent event) {
        // Only an answer with OAuth data stores a token; it is handed to Request under the
        // method's name with its expiry.
        if (event.oauth != null) {
            application.runtimeSettings.oauthAccessToken = event.oauth.accessToken;
            Request.setOAuth(availability.name, event.oauth, event.oauth.expire);
        }
        // Settings are saved on every successful sign-in, whether or not a token came back.
        application.saveSettings();
        setBusy(true);
        // Any failure is wrapped in CompletionException, which message() unwraps to the real
        // cause.
        java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                return new ProfilesRequest().request();
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }).whenCompleteAsync((ProfilesRequestEvent profiles, Throwable error) -> {
            setBusy(false);
            if (error != null) {
                present();
                showError(message(error));
                return;
            }
            // The profiles are set before the switch so the server menu has them, and the flow is
            // reset so the form starts clean on a later return.
            application.profilesService.setProfiles(profiles.profiles);
            authFlow.reset();
            try {
                switchScene(application.gui.serverMenuScene);
            } catch (Exception e) {
                errorHandle(e);
            }
        }, Platform::runLater);
    }

    /**
     * Returns Void to fit exceptionally. The callback may run on any thread, hence runLater, and a
     * cancelled input shows no error.
     */
    private Void inputFailed(Throwable e) {
        if (!(unwrap(e) instanceof CancellationException)) {
            Platform.runLater(() -> showError(message(e)));
        }
        return null;
    }

    private void setBusy(boolean busy) {
        // Only the button is toggled; each setBusy(true) is paired with setBusy(false) in the
        // matching callback.
        authButton.setDisable(busy);
    }

    private static Throwable unwrap(Throwable e) {
        while (e instanceof CompletionException && e.getCause() != null) e = e.getCause();
        return e;
    }

    private static String message(Throwable e) {
        Throwable cause = unwrap(e);
        // A cause with a null or blank message shows its class name instead, for example
        // "NullPointerException".
        return cause.getMessage() == null || cause.getMessage().isBlank() ? cause.getClass().getSimpleName() : cause.getMessage();
    }
}
