package pro.gravit.launcher.gui.pc;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.control.Tooltip;
import javafx.util.Duration;

/**
 * Makes hover tooltips feel responsive. JavaFX's default show-delay is an unhurried ~1s;
 * {@link #apply(Node)} walks a scene graph once and shortens that delay for every control's
 * {@link Tooltip}.
 */
public final class PcTooltips {

    private static final Duration SHOW_DELAY = Duration.millis(200);

    private PcTooltips() {}

    /** Recursively shortens the show delay of every tooltip under {@code root}. */
    public static void apply(Node root) {
        // Only Controls expose a tooltip through getTooltip; tooltips on other nodes are left as
        // they are.
        if (root instanceof Control control) {
            Tooltip tip = control.getTooltip();
            if (tip != null) tip.setShowDelay(SHOW_DELAY);
        }
        // This is a one-time walk. Nodes or tooltips added after the call keep the default delay.
        if (root instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) apply(child);
        }
    }
}
