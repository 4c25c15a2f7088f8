package pro.gravit.launcher.gui.pc;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.TextFieldSkin;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * PasswordField skin that renders the mask as BIG bullets.
 *
 * <p>The mask is applied with {@link #maskText} (one bullet per
 * character). This skin then finds the Text node showing the masked
 * value, UNBINDS its font and sets a larger one directly.
 */
public class PcPasswordSkin extends TextFieldSkin {
    private static final char DOT = '•';

    public PcPasswordSkin(TextField textField) {
        super(textField);
    }

    @Override
    protected String maskText(String text) {
        // Null and empty values pass through unchanged; "abc" becomes three bullets.
        return text == null || text.isEmpty() ? text : String.valueOf(DOT).repeat(text.length());
    }

    public static void apply(PasswordField field) {
        PcPasswordSkin newSkin = new PcPasswordSkin(field);
        field.setSkin(newSkin);
        field.getStyleClass().add("pc-masked");
        // Runs right after setSkin. If the skin's children hold no Text yet, the CSS font stays.
        newSkin.enlargeDots();
    }

    private void enlargeDots() {
        Text masked = null;
        String prompt = getSkinnable().getPromptText();
        for (Node n : getChildren()) {
            masked = findText(n, prompt);
            if (masked != null) break;
        }
        if (masked == null) return; // layout not built yet — keep CSS default
        // Setting a bound property throws, so the binding must go before setFont.
        masked.fontProperty().unbind();
        masked.setFont(Font.font("Rubik", 17));
    }

    private static Text findText(Node n, String prompt) {
        if (n instanceof Text t) {
            // A Text equal to the prompt is taken as the prompt node and skipped.
            return prompt != null && prompt.equals(t.getText()) ? null : t;
        }
        if (n instanceof Parent p) {
            for (Node c : p.getChildrenUnmodifiable()) {
                Text t = findText(c, prompt);
                if (t != null) return t;
            }
        }
        return null;
    }
}
