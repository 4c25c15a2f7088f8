/*
 * A labelled point marker at world x and z, drawn by PcBlueMap.
 */
package pro.gravit.launcher.gui.pc;

record PcBlueMapMarker(String label, double x, double z) {
}
