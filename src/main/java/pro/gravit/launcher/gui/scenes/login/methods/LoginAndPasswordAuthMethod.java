/*
 * Collects a login and, unless the step is login-only, a password, and hands them to whoever is
 * waiting on the future from auth. show hides or shows the password row and sets the button text
 * from the step's details type. auth creates a fresh pending future, and submit completes it.
 * submit is reached from the button or from Enter in a field, and runs the form's checks first.
 * The two fields loginOnly and pending carry the step's state between these calls, so show and
 * auth must run before a submit can send anything.
 */
package pro.gravit.launcher.gui.scenes.login.methods;

import java.util.concurrent.CompletableFuture;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

import pro.gravit.launcher.core.api.method.AuthMethodDetails;
import pro.gravit.launcher.core.api.method.details.AuthLoginOnlyDetails;
import pro.gravit.launcher.core.api.method.password.AuthPlainPassword;
import pro.gravit.launcher.gui.helper.LookupHelper;

/**
 * The login form ({@code #login}, {@code #password} in {@code #passwordBox}, {@code #authButton},
 * {@code #authError}). For a login-only step the password row is hidden.
 */
public class LoginAndPasswordAuthMethod extends AbstractAuthMethod<AuthMethodDetails> {
    private final Pane form;
    private final TextField login;
    private final TextField password;
    private final Node passwordBox;
    private final Button authButton;
    private final Label error;
    /**
     * Set by show. It decides whether Enter in the login field submits or moves focus to the
     * password field, and whether submit requires a password.
     */
    private boolean loginOnly;
    /**
     * The future from the latest auth call. submit completes it at most once; with no pending
     * future, or a done one, a submit sends nothing.
     */
    private CompletableFuture<Credentials> pending;

    public LoginAndPasswordAuthMethod(Pane layout) {
        form = LookupHelper.lookup(layout, "#loginFormPane");
        login = LookupHelper.lookup(layout, "#login");
        password = LookupHelper.lookup(layout, "#password");
        passwordBox = LookupHelper.lookup(layout, "#passwordBox");
        authButton = LookupHelper.lookup(layout, "#authButton");
        error = LookupHelper.lookup(layout, "#authError");
        authButton.setOnAction(event -> submit());
        login.setOnAction(event -> {
            if (loginOnly) submit();
            else password.requestFocus();
        });
        password.setOnAction(event -> submit());
        ((TextField) LookupHelper.lookup(layout, "#passwordVisible")).setOnAction(password.getOnAction());
        // Any edit of either field hides the error shown before.
        login.textProperty().addListener((obs, o, n) -> showError(null));
        password.textProperty().addListener((obs, o, n) -> showError(null));
    }

    @Override
    public CompletableFuture<Void> show(AuthMethodDetails details) {
        loginOnly = details instanceof AuthLoginOnlyDetails;
        passwordBox.setVisible(!loginOnly);
        // Unmanaged as well as hidden, so the password row takes no space in a login-only form.
        passwordBox.setManaged(!loginOnly);
        authButton.setText(loginOnly ? "Продолжить" : "Войти");
        form.setVisible(true);
        form.setManaged(true);
        login.requestFocus();
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Credentials> auth(AuthMethodDetails details) {
        // A newer auth cancels (without interrupting) an earlier future still unsettled, so its
        // waiter gets a cancellation and the next submit goes only to the new caller.
        if (pending != null && !pending.isDone()) pending.cancel(false);
        pending = new CompletableFuture<>();
        return pending;
    }

    /** The form's own checks come first: an empty login or password sends nothing. */
    private void submit() {
        // Null text counts as empty, and the login is trimmed, so "   " is rejected; the password
        // below is not trimmed.
        String name = login.getText() == null ? "" : login.getText().trim();
        if (name.isEmpty()) {
            showError("Введите логин");
            login.requestFocus();
            return;
        }
        String secret = password.getText();
        if (!loginOnly && (secret == null || secret.isEmpty())) {
            showError("Введите пароль");
            password.requestFocus();
            return;
        }
        CompletableFuture<Credentials> current = pending;
        if (current == null || current.isDone()) return;
        // A login-only step sends a null credential; otherwise the password text as entered.
        current.complete(new Credentials(name, loginOnly ? null : new AuthPlainPassword(secret)));
    }

    @Override
    public void showError(String message) {
        // Null or "" hides the label and frees its space; any other text is shown.
        boolean shown = message != null && !message.isEmpty();
        error.setText(shown ? message : "");
        error.setVisible(shown);
        error.setManaged(shown);
    }

    @Override
    public void reset() {
        // Keeps the login, so only the password has to be entered again.
        password.clear();
        showError(null);
    }
}
