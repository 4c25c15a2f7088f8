package pro.gravit.launcher;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Наблюдатель папки {@code crash-reports/} клиента. Сообщает о новых файлах
 * {@code crash-*.txt}; файл считается дописанным, когда его размер ненулевой
 * и не изменился с прошлого прохода (или при {@code force=true}).
 */
final class CrashReportWatcher {
    private final Path crashDir;
    private final BiConsumer<String, Long> onNewReport;

    /**
     * Tracks names only, so a report rewritten under an already seen name is not reported again.
     */
    private final Set<String> seenNames = new HashSet<>();
    private final Map<String, Long> pendingSizes = new HashMap<>();

    /** {@code onNewReport} получает ({@code fileName}, {@code mtime в ms since epoch}) нового отчёта. */
    CrashReportWatcher(Path clientDir, BiConsumer<String, Long> onNewReport) {
        // If the folder does not exist yet, every report created later counts as new.
        this.crashDir = clientDir.resolve("crash-reports");
        this.onNewReport = onNewReport;
        // уже существующие отчёты считаются просмотренными
        forEachReport(p -> seenNames.add(p.getFileName().toString()));
    }

    /**
     * Один проход по папке. {@code force=true} — сообщить о новых файлах
     * сразу, не дожидаясь стабильного размера.
     */
    synchronized void scan(boolean force) {
        // The whole pass is synchronized because seenNames and pendingSizes are a plain HashSet
        // and HashMap.
        forEachReport(p -> {
            String name = p.getFileName().toString();
            if (seenNames.contains(name)) return;
            try {
                long size = Files.size(p);
                Long prev = pendingSizes.put(name, size);
                // Needs two passes with the same nonzero size, e.g. 4096 then 4096; an empty file
                // is reported only with force.
                boolean complete = force
                        || (size != 0 && prev != null && prev == size);
                if (!complete) return;
                seenNames.add(name);
                pendingSizes.remove(name);
                long mtime = Files.getLastModifiedTime(p).toMillis();
                onNewReport.accept(name, mtime);
            } catch (Exception ignored) {
            }
        });
    }

    private void forEachReport(Consumer<Path> consumer) {
        if (!Files.isDirectory(crashDir)) return;
        // Only names matching crash-*.txt directly in the folder are visited; a listing error ends
        // the pass silently.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(crashDir, "crash-*.txt")) {
            for (Path p : stream) consumer.accept(p);
        } catch (Exception ignored) {
        }
    }
}
