package pro.gravit.launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileVisitorsTest {
    @Test
    void copyCountAndPruneATree(@TempDir Path tmp) throws Exception {
        Path src = Files.createDirectories(tmp.resolve("src/mods/empty"));
        Files.writeString(tmp.resolve("src/options.txt"), "12345");
        Files.writeString(tmp.resolve("src/mods/a.jar"), "1234567890");
        Path dst = tmp.resolve("dst");
        Files.createDirectories(dst.resolve("mods"));
        Files.writeString(dst.resolve("mods/a.jar"), "stale");

        AtomicLong copied = new AtomicLong();
        Files.walkFileTree(tmp.resolve("src"), new CopyFileVisitor(dst, tmp.resolve("src"), copied::addAndGet));
        assertEquals(15, copied.get());
        assertEquals("1234567890", Files.readString(dst.resolve("mods/a.jar")));
        assertTrue(Files.isDirectory(dst.resolve("mods/empty")));

        long[] size = new long[1];
        Files.walkFileTree(dst, new SizeCountingVisitor(size));
        assertEquals(15, size[0]);

        Files.walkFileTree(dst, new EmptyDirDeleter());
        assertFalse(Files.exists(dst.resolve("mods/empty")));
        assertTrue(Files.exists(dst.resolve("mods/a.jar")));

        // A single file as the source root is copied onto the target path itself.
        Path one = tmp.resolve("one.txt");
        Files.walkFileTree(src.resolveSibling("a.jar"), new CopyFileVisitor(one, src.resolveSibling("a.jar"), copied::addAndGet));
        assertEquals("1234567890", Files.readString(one));
    }
}
