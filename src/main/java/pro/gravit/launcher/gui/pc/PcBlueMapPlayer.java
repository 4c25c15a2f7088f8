/*
 * A player's name and world x/z; foreign players aren't drawn or counted.
 */
package pro.gravit.launcher.gui.pc;

record PcBlueMapPlayer(String name, boolean foreign, double x, double z) {
}
