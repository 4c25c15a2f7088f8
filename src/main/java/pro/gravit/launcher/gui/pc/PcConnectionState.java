/*
 * Possible outcomes of one probe of the LaunchServer connection.
 */
package pro.gravit.launcher.gui.pc;

public enum PcConnectionState {
	OK,
	DOWN,
	SESSION_LOST
}
