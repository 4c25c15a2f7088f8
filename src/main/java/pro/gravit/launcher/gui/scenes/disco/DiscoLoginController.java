/*
 * Drives the inline sign-up form. initialize wires the reveal toggles, the switching between forms
 * and Enter-key navigation. handleRegister validates the fields in order and posts a JSON body
 * asynchronously, and handleServerResponse, on the FX thread, either moves the login into the
 * login form or shows the server's message. The disabled state of registerButton, set through
 * setLoading, is the shared busy flag that blocks a second submit while a request is pending. Node
 * accesses are mostly null-guarded, so the controller tolerates FXML that omits some of the
 * injected nodes.
 */
package pro.gravit.launcher.gui.scenes.disco;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import pro.gravit.launcher.base.Launcher;

/**
 * Controller for the inline register UI.
 * Handles:
 *   - switching between login and register sub-forms
 *   - client-side validation (delegated to {@link AccountValidator})
 *   - submitting the registration request to the /webapi/register endpoint
 *   - transferring the login back to the login form after a successful signup
 *
 * The HttpClient is static and shared by all instances.
 */
public final class DiscoLoginController {
    @FXML
    private Pane loginPane;
    @FXML
    private VBox loginFormPane;
    @FXML
    private VBox registerFormPane;
    @FXML
    private Text createAccount;

    @FXML
    private TextField regLogin;
    @FXML
    private PasswordField regPassword;
    @FXML
    private TextField regPasswordVisible;
    @FXML
    private ToggleButton regRevealPassword;
    @FXML
    private PasswordField regPasswordConfirm;
    @FXML
    private TextField regPasswordConfirmVisible;
    @FXML
    private ToggleButton regRevealPasswordConfirm;
    @FXML
    private Button registerButton;
    @FXML
    private Button backToLogin;
    @FXML
    private Label registerErrorLabel;

    /**
     * The 6-second connect timeout applies to every request, separately from the 10-second
     * per-request timeout set in handleRegister that bounds waiting for the response.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6))
            .build();

    @FXML
    private void initialize() {
    // Wire the reveal-password toggles
    if (regRevealPassword != null && regPasswordVisible != null && regPassword != null) {
        // A toggle is wired only when all three of its nodes were injected, because
        // setupPasswordToggle binds them to each other without null checks.
        setupPasswordToggle(regPassword, regPasswordVisible, regRevealPassword);
    }
    if (regRevealPasswordConfirm != null && regPasswordConfirmVisible != null && regPasswordConfirm != null) {
        setupPasswordToggle(regPasswordConfirm, regPasswordConfirmVisible, regRevealPasswordConfirm);
    }
        // Link on login -> switch to register form
    if (createAccount != null) {
        // An event filter runs before any handler on the Text node, and consuming the click keeps
        // it from reaching those handlers.
        createAccount.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            event.consume();
            showRegisterForm();
        });
    }
        // Back button on register -> switch back to login form
        if (backToLogin != null) backToLogin.setOnAction(e -> showLoginForm());

        // Submit on register button
        if (registerButton != null) registerButton.setOnAction(e -> handleRegister());

        // Enter in register fields -> next field / submit
        if (regLogin != null) {
            // Enter in the login field only moves focus; only the confirmation field submits.
            regLogin.setOnAction(e -> { if (regPassword != null) regPassword.requestFocus(); });
            // Any edit hides a stale validation or server error.
            regLogin.textProperty().addListener((obs, o, n) -> clearError());
        }
        if (regPassword != null) {
            regPassword.setOnAction(e -> { if (regPasswordConfirm != null) regPasswordConfirm.requestFocus(); });
            // getOnAction is read after the previous line set it, so the revealed twin gets the
            // same focus move; swapping the two lines would copy no action.
            if (regPasswordVisible != null) regPasswordVisible.setOnAction(regPassword.getOnAction());
            regPassword.textProperty().addListener((obs, o, n) -> clearError());
        }
        if (regPasswordConfirm != null) {
            // Enter here goes through the same busy guard and validation as the button.
            regPasswordConfirm.setOnAction(e -> handleRegister());
            // The revealed field submits too.
            if (regPasswordConfirmVisible != null) regPasswordConfirmVisible.setOnAction(e -> handleRegister());
            regPasswordConfirm.textProperty().addListener((obs, o, n) -> clearError());
        }
    }

    /**
     * Hiding and unmanaging the login form removes it from layout, so the register form takes its
     * place without a gap.
     */
    public void showRegisterForm() {
        if (loginFormPane != null) {
            loginFormPane.setVisible(false);
            loginFormPane.setManaged(false);
        }
        if (registerFormPane != null) {
            registerFormPane.setVisible(true);
            registerFormPane.setManaged(true);
        }
        clearError();
        if (regLogin != null) regLogin.requestFocus();
    }

    /**
     * The login field is not injected here, so it is found by the id #login inside loginPane; if
     * it is not found, focus stays where it was.
     */
    public void showLoginForm() {
        if (registerFormPane != null) {
            registerFormPane.setVisible(false);
            registerFormPane.setManaged(false);
        }
        if (loginFormPane != null) {
            loginFormPane.setVisible(true);
            loginFormPane.setManaged(true);
        }
        clearError();
        // Give focus back to the login field so the user can type immediately
        if (loginPane != null) {
            var loginField = (TextField) loginPane.lookup("#login");
            if (loginField != null) loginField.requestFocus();
        }
    }

    private void handleRegister() {
        // A pending request keeps the button disabled; Enter then sends no second one.
        if (registerButton != null && registerButton.isDisabled()) return;
        // A missing field yields null, which is passed to AccountValidator as is; a non-null
        // result from a validator is the message to show. The checks run username, password,
        // confirmation, and the first failure focuses its field and stops.
        String login = regLogin != null ? regLogin.getText() : null;
        String password = regPassword != null ? regPassword.getText() : null;
        String confirm = regPasswordConfirm != null ? regPasswordConfirm.getText() : null;

        // Client-side validation via AccountValidator
        String err = AccountValidator.validateUsername(login);
        if (err != null) {
            showError(err);
            if (regLogin != null) regLogin.requestFocus();
            return;
        }
        err = AccountValidator.validatePassword(password);
        if (err != null) {
            showError(err);
            if (regPassword != null) regPassword.requestFocus();
            return;
        }
        err = AccountValidator.validatePasswordConfirmation(password, confirm);
        if (err != null) {
            showError(err);
            if (regPasswordConfirm != null) regPasswordConfirm.requestFocus();
            return;
        }

        // The button is disabled before the request is built, so a repeated Enter hits the guard
        // above; the response handler, the async failure path and the catch below each re-enable
        // it.
        setLoading(true);
        // The login is trimmed here and again for the response handler, so the server and the
        // login form get the same value (" bob " is sent as "bob"); the password is sent
        // untrimmed.
        String body = String.format(
                "{\"username\":\"%s\",\"password\":\"%s\"}",
                escapeJson(login.trim()),
                escapeJson(password)
        );

        String url = getRegisterEndpointUrl();
        try {
            var req = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .timeout(Duration.ofSeconds(10))
                    .build();

            // Passing Platform::runLater as the executor runs handleServerResponse on the FX
            // thread; exceptionally catches failures of the send and of that stage, and hops to
            // the FX thread itself before touching controls.
            httpClient.sendAsync(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                    .thenAcceptAsync(resp -> handleServerResponse(resp, login.trim()), Platform::runLater)
                    .exceptionally(throwable -> {
                        Platform.runLater(() -> {
                            setLoading(false);
                            showError("Не удалось подключиться к серверу (" + throwable.getMessage() + ")");
                        });
                        return null;
                    });
        } catch (Exception ex) {
            // Reached when the request cannot be built or started, for example when URI.create
            // rejects the address; no async stage exists to re-enable the button, so it happens
            // here.
            setLoading(false);
            showError("Ошибка отправки запроса: " + ex.getMessage());
        }
    }

    /**
     * Any 2xx status counts as success. Otherwise the body's message value is shown if present,
     * else a generic text with the code; a 409 with no message shows code 409.
     */
    private void handleServerResponse(HttpResponse<String> resp, String login) {
        setLoading(false);
        int code = resp.statusCode();
        String bodyText = extractJsonMessage(resp.body());

        // Successful registration
        if (code >= 200 && code < 300) {
            // The fields are cleared before switching, so a later return to the register form
            // starts empty.
            if (regPassword != null) regPassword.clear();
            if (regPasswordConfirm != null) regPasswordConfirm.clear();
            if (regLogin != null) regLogin.clear();

            // showLoginForm focuses the login field first; the lines below then prefill it with
            // the trimmed login and move focus to the password field.
            showLoginForm();

            if (loginPane != null) {
                var loginField = (TextField) loginPane.lookup("#login");
                if (loginField != null) loginField.setText(login);
                var pwField = (PasswordField) loginPane.lookup("#password");
                if (pwField != null) pwField.requestFocus();
            }
            return;
        }

        if (bodyText != null && !bodyText.isEmpty()) showError(bodyText);
        else showError("Ошибка регистрации (код " + code + ")");
    }

    private String getRegisterEndpointUrl() {
        String base = "http://localhost:9274";
        try {
            if (Launcher.getConfig() != null && Launcher.getConfig().address != null) {
                String address = Launcher.getConfig().address;
                if (address.startsWith("ws://")) address = "http://" + address.substring(5);
                else if (address.startsWith("wss://")) address = "https://" + address.substring(6);
                if (address.endsWith("/")) address = address.substring(0, address.length() - 1);
                if (address.endsWith("/api")) address = address.substring(0, address.length() - 4);
                base = address;
            }
        } catch (Throwable ignored) {
        }
        return base + "/webapi/register";
    }

    private void showError(String text) {
        if (registerErrorLabel != null) {
            registerErrorLabel.setText(text);
            registerErrorLabel.setVisible(true);
            registerErrorLabel.setManaged(true);
        }
    }

    /**
     * Visibility and managed move together, so the hidden label takes no layout space.
     */
    private void clearError() {
        if (registerErrorLabel != null) {
            registerErrorLabel.setText("");
            registerErrorLabel.setVisible(false);
            registerErrorLabel.setManaged(false);
        }
    }

    /**
     * The back button is locked too, so the form cannot be left while a request is pending; the
     * button text switches between busy and idle labels.
     */
    private void setLoading(boolean busy) {
        if (registerButton != null) {
            registerButton.setDisable(busy);
            registerButton.setText(busy ? "Регистрация..." : "Создать аккаунт");
        }
        if (backToLogin != null) backToLogin.setDisable(busy);
    }

    /**
     * Bind the reveal toggle and the two fields so that:
     *   - the toggle state decides which of the two fields is visible and managed
     *   - both fields share the same text and prompt text
     *   - emptying the password resets the toggle
     *   - the accessible text of the toggle follows its state
     */
    private static void setupPasswordToggle(PasswordField pwField, TextField plainField, ToggleButton toggle) {
        // bidirectional binding so both fields stay in sync
        plainField.textProperty().bindBidirectional(pwField.textProperty());
        plainField.promptTextProperty().bind(pwField.promptTextProperty());
        // visibility == toggle state
        plainField.visibleProperty().bind(toggle.selectedProperty());
        // Both fields derive from the same selected property, so exactly one of them is shown, and
        // the hidden one takes no space.
        plainField.managedProperty().bind(plainField.visibleProperty());
        pwField.visibleProperty().bind(toggle.selectedProperty().not());
        pwField.managedProperty().bind(pwField.visibleProperty());
        // when field empties -> hide text
        pwField.textProperty().addListener((obs, o, n) -> {
            // Emptying the text, including the clear() after a successful signup, unselects the
            // toggle, which through the bindings hides the plain field again.
            if (n == null || n.isEmpty()) {
                toggle.setSelected(false);
                toggle.setAccessibleText("Показать пароль");
            }
        });
        toggle.setOnAction(e -> {
            if (toggle.isSelected()) {
                // The caret goes to the end of the field now shown, so typing continues after the
                // existing text.
                plainField.requestFocus();
                plainField.positionCaret(plainField.getText().length());
            } else {
                pwField.requestFocus();
                pwField.positionCaret(pwField.getText().length());
            }
            toggle.setAccessibleText(toggle.isSelected() ? "Скрыть пароль" : "Показать пароль");
        });
    }

    /**
     * Backslash is replaced first so the backslashes added for the other characters are not
     * doubled; null becomes an empty string. For example, a"b becomes a\"b.
     */
    private static String escapeJson(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\b", "\\b")
                .replace("\f", "\\f")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    /**
     * Poor-man JSON extractor: avoids pulling in a JSON library just for this.
     * Looks for "message":"..." and returns null if it is not found or parsing fails.
     */
    private static String extractJsonMessage(String body) {
        if (body == null) return null;
        try {
            // The value starts at the first double quote after the 10-character key text and ends
            // at the next one, so {"message":"Taken"} gives Taken; a missing key or quote gives
            // null.
            int idx = body.indexOf("\"message\":");
            if (idx < 0) return null;
            int valueStart = body.indexOf("\"", idx + 10);
            if (valueStart < 0) return null;
            int valueEnd = body.indexOf("\"", valueStart + 1);
            if (valueEnd <= valueStart) return null;
            return body.substring(valueStart + 1, valueEnd);
        } catch (Exception ignored) {
            return null;
        }
    }
}
