/*
 * A speed in MB/s and the millisecond time it was recorded.
 */
package pro.gravit.launcher.gui.pc;

record PcDownloadRate(double mb, long time) {}
