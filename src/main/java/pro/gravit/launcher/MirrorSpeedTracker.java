/*
 * Splits downloaded bytes among the directories the files come from, and logs each directory's
 * speed, the files that finished and the totals at the end. Download threads add to a byte count
 * through addBytes without locking, while update, flush, reset and logDone are synchronized.
 * update groups a source's files by type and directory, records file stats and queues the files
 * that are not finished. Each report gives the bytes gained since the last report partly to small
 * side groups, measured by how their files grew on disk, and gives the remainder to the largest
 * group. reset reports one more time and drops the state for that update, while statsByKey keeps
 * its totals until logDone.
 */
package pro.gravit.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.LongAdder;

final class MirrorSpeedTracker {
    /**
     * Only this many entries are kept per group; a side group with more files is not measured on
     * disk, so its bytes fall to the primary group.
     */
    static final int GROUP_FILE_LIMIT = 256;
    static final long LARGE_FILE_BYTES = 1024L * 1024L;
    static final int LISTED_FILE_COUNT = 5;
    static final int TRACKED_FILE_LIMIT = GROUP_FILE_LIMIT;
    static final int SMALL_FILE_LIMIT = TRACKED_FILE_LIMIT * 2;
    static final int MAX_NEW_FILES = 8 * 1024;

    /**
     * On a flush, a remainder below this (64 KiB) that no group accounts for is held over to the
     * next interval rather than reported, if side groups already took bytes.
     */
    private static final long SMALL_DELTA_BYTES = 64L * 1024;

    static final String MIRROR_TYPE = "mirror";
    static final String OFFICIAL_TYPE = "official";
    static final String LAUNCHSERVER_TYPE = "launchserver";
    static final String P2P_TYPE = "p2p";

    private final long startNanos = System.nanoTime();
    private final LongAdder totalBytes = new LongAdder();
    /**
     * Totals keyed by "type|dir" last across updates and are cleared only by logDone.
     */
    private final Map<String, SpeedStats> statsByKey = new LinkedHashMap<>();

    private String currentSource;
    private Path basePath;
    private List<MirrorGroup> groups;
    private MirrorGroup primaryGroup;
    private final ArrayDeque<FileEntry> largeFiles = new ArrayDeque<>();
    private final ArrayDeque<FileEntry> smallFiles = new ArrayDeque<>();
    private long lastTotalBytes;
    private long lastNanos;

    void addBytes(long bytes) {
        totalBytes.add(bytes);
    }

    synchronized void update(MirrorSource source, Path path, long expectedSize, boolean p2p) {
        // Reports the last interval of the previous source before its groups are dropped; the
        // baselines are taken again here because report skips that step when no groups are set.
        reset();
        lastTotalBytes = totalBytes.sum();
        lastNanos = System.nanoTime();
        // Any early return leaves groups null, so later reports do nothing until an update gets
        // past this check.
        if (source == null || path == null || expectedSize <= 0 || !Log.isEnabled()) {
            return;
        }
        String defaultType = p2p ? P2P_TYPE : source.priority() >= 0 ? MIRROR_TYPE : LAUNCHSERVER_TYPE;
        Map<String, MirrorGroup> groupMap = new TreeMap<>();
        List<FileEntry> entries = new ArrayList<>(source.files().size());
        for (Map.Entry<String, Long> e : source.files().entrySet()) {
            String relPath = e.getKey();
            String repository = source.dirs().get(relPath);
            String type;
            if (repository == null) {
                type = defaultType;
                repository = source.defaultDir();
            } else {
                int priority = source.priorityOf(relPath);
                // -2 marks the official source
                type = priority == -2 ? OFFICIAL_TYPE
                        : priority >= 0 ? MIRROR_TYPE : LAUNCHSERVER_TYPE;
            }
            String dir = Log.dir(repository);
            String label = Log.label(repository);
            // The TreeMap orders groups by their "type|dir" key, and that order settles ties when
            // the primary group is chosen below.
            MirrorGroup group = groupMap.computeIfAbsent(type + '|' + dir,
                    k -> new MirrorGroup(type, dir, label));
            FileEntry entry = new FileEntry(relPath, e.getValue(), group);
            group.fileCount++;
            // fileCount counts every file, but only the first 256 entries are kept for measuring
            // on disk.
            if (group.fileCount <= GROUP_FILE_LIMIT) {
                group.entries.add(entry);
            }
            entries.add(entry);
        }
        if (groupMap.isEmpty()) {
            return;
        }
        List<MirrorGroup> groupList = new ArrayList<>(groupMap.values());
        MirrorGroup group = groupList.get(0);
        // The primary group is the one with the most files; because the test is strictly greater,
        // a tie keeps the earliest key.
        for (MirrorGroup other : groupList) {
            if (other.fileCount > group.fileCount) {
                group = other;
            }
        }
        for (MirrorGroup other : groupList) {
            // Only side groups of at most 256 files are measured; their size and modification time
            // are recorded now, so later growth can be told apart from files that were already
            // there.
            other.offloaded = other != group && other.fileCount <= GROUP_FILE_LIMIT;
            if (other.offloaded) {
                for (FileEntry entry : other.entries) {
                    entry.attrs = readStat(path.resolve(entry.relPath));
                }
            }
        }
        // Sorting largest first means that once MAX_NEW_FILES entries with stats have been
        // counted, the files left without a stat are the smallest; entries already stat'd for side
        // groups also count toward that limit.
        entries.sort((a, b) -> Long.compare(b.size, a.size));
        int index = 0;
        for (FileEntry entry : entries) {
            if (entry.attrs == null) {
                if (index >= MAX_NEW_FILES) {
                    continue;
                }
                entry.attrs = readStat(path.resolve(entry.relPath));
            }
            index++;
            // A file whose size already matches is treated as done and is never listed; other
            // files wait in the large queue (1 MiB and up) or the small queue.
            if (entry.attrs[0] != entry.size) {
                (entry.size >= LARGE_FILE_BYTES ? largeFiles : smallFiles).add(entry);
            }
        }
        currentSource = source.name();
        this.basePath = path;
        groups = groupList;
        primaryGroup = group;
        Log.send("mirrors.dir.start", currentSource, Log.size(expectedSize));
    }

    synchronized void flush() {
        report(true);
    }

    synchronized void reset() {
        report(false);
        groups = null;
        primaryGroup = null;
        largeFiles.clear();
        smallFiles.clear();
    }

    private void report(boolean flush) {
        if (groups == null) return;
        long now = System.nanoTime();
        // Kept at 1 ns or more, so the elapsed time used for speed figures is never zero.
        long elapsed = Math.max(1L, now - lastNanos);
        long total = totalBytes.sum();
        long delta = total - lastTotalBytes;
        lastNanos = now;
        lastTotalBytes = total;
        long assigned = 0;
        Map<MirrorGroup, Long> increments = new LinkedHashMap<>();
        for (MirrorGroup group : groups) {
            if (!group.offloaded) {
                continue;
            }
            long groupBytes = 0;
            for (FileEntry entry : group.entries) {
                long[] attrs = readStat(basePath.resolve(entry.relPath));
                // A file counts once it exists and its size or modification time differs from the
                // recorded one, and then it counts at its full current size.
                if (attrs[0] >= 0 && (attrs[0] != entry.attrs[0] || attrs[1] != entry.attrs[1])) {
                    groupBytes += attrs[0];
                }
            }
            // Only growth beyond what the group was already credited is new; for example, 300000
            // bytes on disk after 200000 reported gives 100000.
            long inc = Math.max(0L, groupBytes - group.reportedBytes);
            if (inc > 0) {
                increments.put(group, inc);
                assigned += inc;
            }
        }
        // Example: a delta of 100000 with 60000 taken by side groups leaves 40000; on a flush that
        // stays unreported because 40000 < 65536, and lowering lastTotalBytes adds it to the next
        // delta.
        long rest = delta - assigned;
        if (rest > 0 && flush && assigned > 0 && rest < SMALL_DELTA_BYTES) {
            lastTotalBytes -= rest;
        } else if (rest > 0) {
            increments.put(primaryGroup, rest);
        }
        for (Map.Entry<MirrorGroup, Long> entry : increments.entrySet()) {
            MirrorGroup group = entry.getKey();
            long inc = entry.getValue();
            group.reportedBytes += inc;
            SpeedStats stats = statsByKey.computeIfAbsent(group.type + '|' + group.dir, x -> new SpeedStats());
            stats.bytes += inc;
            // The whole interval's time is added for each group credited, so a key's speed covers
            // only the intervals in which it received bytes.
            stats.nanos += elapsed;
            markDirStarted(group);
            // Reports that are not flushes, such as those from reset, still add to the stats but
            // log no speed line.
            if (flush) {
                Log.send(P2P_TYPE.equals(group.type) ? "mirrors.speed.p2p" : "mirrors.speed", group.dir, Log.speed(inc, elapsed), Log.size(group.reportedBytes));
            }
        }
        flushFiles(flush);
    }

    private void markDirStarted(MirrorGroup group) {
        if (!group.dirLogged) {
            group.dirLogged = true;
            Log.send("mirrors.dir." + group.type, currentSource, group.dir, group.label);
        }
    }

    private void flushFiles(boolean flush) {
        // A flush checks at most 256 large and 512 small entries per call; a reset checks them
        // all.
        List<FileEntry> files = drain(largeFiles, flush ? GROUP_FILE_LIMIT : Integer.MAX_VALUE);
        List<FileEntry> smallCandidates = drain(smallFiles, flush ? SMALL_FILE_LIMIT : Integer.MAX_VALUE);
        smallCandidates.sort((a, b) -> Long.compare(b.size, a.size));
        // Only the five largest finished small files are logged by name; the rest add to per-group
        // batch counters, which are logged below and then set back to zero.
        for (int i = 0; i < smallCandidates.size(); i++) {
            FileEntry entry = smallCandidates.get(i);
            if (i < LISTED_FILE_COUNT) {
                files.add(entry);
            } else {
                entry.group.pendingBatchCount++;
                entry.group.pendingBatchBytes += entry.size;
            }
        }
        for (FileEntry entry : files) {
            markDirStarted(entry.group);
            Log.send("mirrors.file.ok", currentSource + '/' + entry.relPath, entry.group.dir, Log.size(entry.size), entry.group.type);
        }
        for (MirrorGroup group : groups) {
            if (group.pendingBatchCount > 0) {
                markDirStarted(group);
                Log.send("mirrors.files.batch", group.dir, group.pendingBatchCount, Log.size(group.pendingBatchBytes), group.type);
                group.pendingBatchCount = 0;
                group.pendingBatchBytes = 0;
            }
        }
    }

    private List<FileEntry> drain(ArrayDeque<FileEntry> deque, int limit) {
        List<FileEntry> result = new ArrayList<>();
        // The count is fixed before polling because unfinished entries are put back at the tail,
        // and they must not be checked twice in one call.
        int pending = Math.min(limit, deque.size());
        for (int i = 0; i < pending; i++) {
            FileEntry entry = deque.poll();
            if (readStat(basePath.resolve(entry.relPath))[0] == entry.size) {
                result.add(entry);
            } else {
                deque.add(entry);
            }
        }
        return result;
    }

    synchronized void logDone(boolean updatedAny) {
        // Moves the last interval into statsByKey before the totals are logged.
        reset();
        long total = 0;
        for (Map.Entry<String, SpeedStats> entry : statsByKey.entrySet()) {
            SpeedStats stats = entry.getValue();
            if (stats.bytes <= 0) {
                continue;
            }
            total += stats.bytes;
            String key = entry.getKey();
            // Each key is split at its first '|': the type comes before it and the directory after
            // it.
            Log.send(P2P_TYPE.equals(key.substring(0, key.indexOf('|'))) ? "mirrors.done.p2p" : "mirrors.done.source",
                    key.substring(key.indexOf('|') + 1), Log.size(stats.bytes), Log.speed(stats.bytes, stats.nanos));
        }
        if (updatedAny && total > 0) {
            Log.send("mirrors.done", Log.size(total), Log.duration(System.nanoTime() - startNanos));
        }
        statsByKey.clear();
    }

    /**
     * Returns {size, last-modified millis}, or {-1, -1} for a path that is missing, unreadable or
     * not a regular file, which never matches a non-negative expected size.
     */
    private static long[] readStat(Path path) {
        try {
            BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
            if (attrs.isRegularFile()) {
                return new long[]{attrs.size(), attrs.lastModifiedTime().toMillis()};
            }
        } catch (IOException | RuntimeException ignored) {
            // missing or unreadable
        }
        return new long[]{-1, -1};
    }
}
