package pro.gravit.launcher.gui.pc;

/**
 * Bir BlueMap haritası: kimlik, başlık, doku ölçüleri ve başlangıç noktası.
 */
public record PcBlueMapWorld(String id, String title, int tileSize, int lodFactor, int lodCount, double startX, double startZ) {
}
