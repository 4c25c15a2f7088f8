package pro.gravit.launcher.gui.scenes.login.methods;

import java.util.concurrent.CompletableFuture;

import pro.gravit.launcher.core.api.method.AuthMethodDetails;
import pro.gravit.launcher.core.api.method.AuthMethodPassword;

/** The form of one auth step: shows itself for the step's details and hands back what the player entered. */
public abstract class AbstractAuthMethod<T extends AuthMethodDetails> {
    /** Shows the form for the step; completes once it is shown. */
    public abstract CompletableFuture<Void> show(T details);

    /** Completes with the entered login and credential when the player submits the form. */
    public abstract CompletableFuture<Credentials> auth(T details);

    /** Shows an error of the step (wrong password, empty field) in the form. */
    public abstract void showError(String message);

    /** Clears the entered values. */
    public abstract void reset();

    /** The player's input: the login and, for a step with a secret, its credential (else null). */
    public record Credentials(String login, AuthMethodPassword password) {
    }
}
