package pro.gravit.launcher.gui.pc;

/**
 * One entry of the download log: module is the logger name below "politcubes.download", code the
 * message key (null for plain text rows), args its parameters, text the plain text of a row.
 */
record PcDownloadEvent(long seq, long time, String module, String code, String[] args, String text) {}
