/*
 * Status of one download mirror host, with a free-text detail.
 */
package pro.gravit.launcher.gui.pc;

public record PcDownloadMirror(String host, String state, String detail) {}
