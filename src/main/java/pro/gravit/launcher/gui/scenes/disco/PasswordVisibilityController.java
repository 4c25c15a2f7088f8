/*
 * Pairs a password field with a plain text field that shares its text and prompt, showing exactly
 * one of them according to the reveal toggle. Managed follows visible, so the hidden field takes
 * no layout space.
 */
package pro.gravit.launcher.gui.scenes.disco;

import javafx.fxml.FXML;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

public final class PasswordVisibilityController {
    @FXML private PasswordField password;
    @FXML private TextField passwordVisible;
    @FXML private ToggleButton revealPassword;

    @FXML
    private void initialize() {
        passwordVisible.textProperty().bindBidirectional(password.textProperty());
        passwordVisible.promptTextProperty().bind(password.promptTextProperty());
        passwordVisible.visibleProperty().bind(revealPassword.selectedProperty());
        passwordVisible.managedProperty().bind(passwordVisible.visibleProperty());
        password.visibleProperty().bind(revealPassword.selectedProperty().not());
        password.managedProperty().bind(password.visibleProperty());
        // Clearing the password resets the toggle to hidden. setSelected does not fire onAction,
        // so the accessible text is reset here as well.
        password.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null || newValue.isEmpty()) {
                revealPassword.setSelected(false);
                revealPassword.setAccessibleText("Показать пароль");
            }
        });
        revealPassword.setOnAction(event -> {
            if (revealPassword.isSelected()) focusField(passwordVisible);
            else focusField(password);
            revealPassword.setAccessibleText(revealPassword.isSelected() ? "Скрыть пароль" : "Показать пароль");
        });
    }

    /**
     * Moves the caret to the end so that typing after a switch continues after the existing text.
     */
    private static void focusField(TextField field) {
        field.requestFocus();
        field.positionCaret(field.getText().length());
    }
}
