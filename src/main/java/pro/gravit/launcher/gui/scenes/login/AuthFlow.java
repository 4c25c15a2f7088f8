package pro.gravit.launcher.gui.scenes.login;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javafx.scene.layout.Pane;

import pro.gravit.launcher.base.events.request.AuthRequestEvent;
import pro.gravit.launcher.base.events.request.GetAvailabilityAuthRequestEvent;
import pro.gravit.launcher.base.request.Request;
import pro.gravit.launcher.base.request.auth.AuthRequest;
import pro.gravit.launcher.base.request.auth.GetAvailabilityAuthRequest;
import pro.gravit.launcher.base.request.auth.details.AuthPasswordDetails;
import pro.gravit.launcher.core.api.method.AuthMethod;
import pro.gravit.launcher.core.api.method.AuthMethodDetails;
import pro.gravit.launcher.core.api.method.details.AuthLoginOnlyDetails;
import pro.gravit.launcher.core.api.method.password.AuthOAuthPassword;
import pro.gravit.launcher.gui.scenes.login.methods.AbstractAuthMethod;
import pro.gravit.launcher.gui.scenes.login.methods.LoginAndPasswordAuthMethod;

/**
 * The steps of signing in: the server's auth methods, the form of each step (found by the step's
 * details class), and the auth request built from what the player entered.
 */
public class AuthFlow {
    /** Forms by the details class they serve; a details object is served by the first key it is an instance of. */
    public final Map<Class<?>, AbstractAuthMethod<?>> authMethods = new HashMap<>();
    private AbstractAuthMethod<AuthMethodDetails> authMethodOnShow;

    public AuthFlow(Pane layout) {
        LoginAndPasswordAuthMethod loginAndPassword = new LoginAndPasswordAuthMethod(layout);
        authMethods.put(AuthPasswordDetails.class, loginAndPassword);
        authMethods.put(AuthLoginOnlyDetails.class, loginAndPassword);
    }

    /** The form shown for the current auth method; null until the flow shows one. */
    public AbstractAuthMethod<AuthMethodDetails> getAuthMethodOnShow() {
        return authMethodOnShow;
    }

    @SuppressWarnings("unchecked")
    public AbstractAuthMethod<AuthMethodDetails> findMethod(AuthMethodDetails details) {
        if (details == null) return null;
        for (Map.Entry<Class<?>, AbstractAuthMethod<?>> entry : authMethods.entrySet()) {
            if (entry.getKey().isInstance(details)) return (AbstractAuthMethod<AuthMethodDetails>) entry.getValue();
        }
        return null;
    }

    /** The server's auth methods; runs the request off the FX thread. */
    public static CompletableFuture<GetAvailabilityAuthRequestEvent> requestAvailability() {
        return send(new GetAvailabilityAuthRequest());
    }

    /** The first visible method that has steps; null when there is none. */
    public static GetAvailabilityAuthRequestEvent.AuthAvailability pickAvailability(GetAvailabilityAuthRequestEvent event) {
        if (event == null || event.list == null) return null;
        return event.list.stream()
                .filter(a -> a.visible && a.details != null && !a.details.isEmpty())
                .findFirst().orElse(null);
    }

    /**
     * Shows the steps of the method one after another and completes with the login of the first
     * step and the credential of the last one.
     */
    public CompletableFuture<AbstractAuthMethod.Credentials> collect(AuthMethod method) {
        return collect(method, 0, null);
    }

    private CompletableFuture<AbstractAuthMethod.Credentials> collect(AuthMethod method, int step, String login) {
        List<AuthMethodDetails> steps = method.getDetails();
        AuthMethodDetails details = steps.get(step);
        AbstractAuthMethod<AuthMethodDetails> form = findMethod(details);
        if (form == null) {
            return CompletableFuture.failedFuture(new UnsupportedOperationException(
                    "Способ входа " + details.getClass().getSimpleName() + " не поддерживается"));
        }
        authMethodOnShow = form;
        if (step == 0 && details instanceof AuthLoginOnlyDetails) {
            KultLoginForm.showFirstStep(this, method);
        } else {
            form.show(details);
        }
        return form.auth(details).thenCompose(credentials -> {
            String name = login != null ? login : credentials.login();
            if (step + 1 < steps.size()) return collect(method, step + 1, name);
            return CompletableFuture.completedFuture(new AbstractAuthMethod.Credentials(name, credentials.password()));
        });
    }

    public CompletableFuture<AuthRequestEvent> authorize(AuthMethod method, AbstractAuthMethod.Credentials credentials) {
        return send(new AuthRequest(credentials.login(), credentials.password(), method.getName(), true,
                AuthRequest.ConnectTypes.CLIENT));
    }

    /** Signs in with a saved OAuth access token instead of the form. */
    public CompletableFuture<AuthRequestEvent> authorizeWithToken(AuthMethod method, String accessToken) {
        return send(new AuthRequest(null, new AuthOAuthPassword(accessToken), method.getName(), true,
                AuthRequest.ConnectTypes.CLIENT));
    }

    public void reset() {
        if (authMethodOnShow != null) authMethodOnShow.reset();
        authMethodOnShow = null;
    }

    private static <R extends pro.gravit.launcher.base.request.WebSocketEvent> CompletableFuture<R> send(Request<R> request) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return request.request();
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }
}
