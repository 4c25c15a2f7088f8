package pro.gravit.launcher.gui.pc;

import javafx.scene.paint.Color;

/** BlueMap alan işareti (çokgen, dolgu + kontur renkleri). */
record PcBlueMapArea(String label, double[] xs, double[] zs, Color fill, Color line) {
}
