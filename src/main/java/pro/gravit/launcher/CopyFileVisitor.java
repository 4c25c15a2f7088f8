/*
 * Copies a directory tree from sourceRoot into targetRoot when used as the visitor of a file-tree
 * walk. Each directory is created in the target before its entries are visited, and each file is
 * then copied with its attributes, overwriting any existing file. The file's size is reported to
 * progress after each copy.
 */
package pro.gravit.launcher;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

class CopyFileVisitor extends SimpleFileVisitor<Path> {
    final Path targetRoot;
    final Path sourceRoot;
    final CopyProgress progress;

    CopyFileVisitor(Path targetRoot, Path sourceRoot, CopyProgress progress) {
        this.targetRoot = targetRoot;
        this.sourceRoot = sourceRoot;
        this.progress = progress;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attributes) throws IOException {
        return createDirectory(dir, attributes);
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
        return this.copyFile(file, attributes);
    }

    public FileVisitResult createDirectory(Path dir, BasicFileAttributes attributes) throws IOException {
        // before visiting entries in a directory we copy the directory
        // (okay if directory already exists).
        Path newDir = targetRoot.resolve(sourceRoot.relativize(dir).toString());
        Files.createDirectories(newDir);
        return FileVisitResult.CONTINUE;
    }

    /**
     * The target is the source path made relative to sourceRoot and resolved under targetRoot, so
     * /a/b/c.txt with sourceRoot /a becomes targetRoot/b/c.txt. A walk that starts on a single
     * file maps that file straight to targetRoot. Resolving the relative path as a string lets
     * targetRoot be on a different file system.
     */
    public FileVisitResult copyFile(Path file, BasicFileAttributes attributes) throws IOException {
        // copy source file to target location
        Path newFile = sourceRoot.equals(file) ? targetRoot : targetRoot.resolve(sourceRoot.relativize(file).toString());
        Files.copy(file, newFile, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
        // The reported size comes from the attributes read during the walk, not from a count of
        // the bytes written.
        progress.onBytesCopied(attributes.size());
        return FileVisitResult.CONTINUE;
    }
}
