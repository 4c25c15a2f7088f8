package pro.gravit.launcher;

/** Told by CopyFileVisitor how many bytes each copied file added. */
@FunctionalInterface
interface CopyProgress {
    void onBytesCopied(long bytes);
}
