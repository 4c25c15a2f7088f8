package pro.gravit.launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CrashReportWatcherTest {
    @Test
    void reportsOnlyNewFinishedReports(@TempDir Path client) throws Exception {
        Path dir = Files.createDirectories(client.resolve("crash-reports"));
        Files.writeString(dir.resolve("crash-old.txt"), "old");
        List<String> seen = new ArrayList<>();
        CrashReportWatcher watcher = new CrashReportWatcher(client, (name, mtime) -> seen.add(name));

        Files.writeString(dir.resolve("crash-new.txt"), "partial");
        Files.writeString(dir.resolve("crash-empty.txt"), "");
        Files.writeString(dir.resolve("latest.log"), "not a report");
        watcher.scan(false);
        assertEquals(List.of(), seen, "size not yet stable");
        Files.writeString(dir.resolve("crash-new.txt"), "partial, now whole");
        watcher.scan(false);
        assertEquals(List.of(), seen, "size changed since the last pass");
        watcher.scan(false);
        assertEquals(List.of("crash-new.txt"), seen);
        watcher.scan(true);
        assertEquals(List.of("crash-new.txt", "crash-empty.txt"), seen, "an empty report only with force");
        watcher.scan(true);
        assertEquals(2, seen.size());
    }
}
