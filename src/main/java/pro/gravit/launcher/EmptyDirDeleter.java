/*
 * Deletes each directory that holds no entries once a file-tree walk has finished with its
 * contents, so directories emptied earlier in the same post-order walk are removed as well.
 */
package pro.gravit.launcher;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.util.stream.Stream;

/// Post-order visitor that deletes directories found empty.
class EmptyDirDeleter extends SimpleFileVisitor<Path> {
    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        // The stream is closed to release the directory handle, and one entry from findAny is
        // enough to keep the directory.
        try (Stream<Path> children = Files.list(dir)) {
            if (children.findAny().isEmpty()) {
                Files.delete(dir);
            }
        }
        return FileVisitResult.CONTINUE;
    }
}
