package pro.gravit.launcher;

/** What lies at the shell's path beside the launcher jar. */
enum ShellFileState {
    /** Nothing: the shell is put there. */
    NONE,
    /** A shell: it is started as it is. */
    SHELL,
    /** An old jar launcher: the shell adopts it. */
    OLD_LAUNCHER,
    /** Something else: left alone, the bootstrap refuses. */
    OTHER
}
