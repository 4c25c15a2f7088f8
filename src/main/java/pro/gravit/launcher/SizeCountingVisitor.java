package pro.gravit.launcher;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/// Counts the total file size accumulated across a directory tree walk.
class SizeCountingVisitor extends SimpleFileVisitor<Path> {
    /// Single-element accumulator shared with the caller.
    final long[] sizes;

    SizeCountingVisitor(long[] sizes) {
        // The array is stored, not copied, so the caller reads the total from sizes[0] after the
        // walk.
        this.sizes = sizes;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        sizes[0] += attrs.size();
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) {
        // Unreadable entries are skipped and add nothing to the total, instead of ending the walk.
        return FileVisitResult.CONTINUE;
    }
}
