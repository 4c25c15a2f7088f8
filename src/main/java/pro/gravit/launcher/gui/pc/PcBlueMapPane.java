package pro.gravit.launcher.gui.pc;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

/**
 * Harita canvas'ını tutan kap; canvas boyutu bu kaba bağlanır.
 */
final class PcBlueMapPane extends Pane {
    /**
     * Canvas is not resizable, so PcBlueMap binds its size to this pane.
     */
    PcBlueMapPane(Node content) {
        super(content);
    }
}
