package pro.gravit.launcher;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Resolves a content key to a file path on disk without re-hashing known files. */
public final class LocalFileIndex {
    /** Cap on the number of indexed content keys. */
    private static final int MAX_ENTRIES = 500_000;

    /** A content key can map to several paths (identical duplicates). */
    private final Map<String, Set<Path>> pathsByKey = new ConcurrentHashMap<>();
    /** In-flight downloads by full-file digest (hex): their written ranges are readable. */
    private final Map<String, PendingFile> pending = new ConcurrentHashMap<>();
    /** Hash-check memo per path, valid while the file's size and modification time are unchanged. */
    private final Map<Path, CachedCheck> checks = new ConcurrentHashMap<>();
    /** Every key of the manifest, including keys without a disk copy. */
    private final Set<String> keys = ConcurrentHashMap.newKeySet();

    /**
     * Indexes the files and also records the key, even if no file resolves.
     */
    public void add(String key, Path directory, Collection<FileEntry> files) {
        addEntries(directory, files);
        keys.add(key);
    }

    /**
     * Records a manifest key that has no disk copy.
     */
    public void addKey(String key) {
        keys.add(key);
    }

    public void addEntries(Path directory, Collection<FileEntry> files) {
        for (FileEntry file : files) {
            // The cap counts distinct keys. Once it is reached, every later file is dropped, even
            // one whose key is already indexed.
            if (pathsByKey.size() >= MAX_ENTRIES) break;
            Path candidate = directory.resolve(file.relativePath()).normalize();
            // A manifest entry must never resolve outside the content directory.
            if (!candidate.startsWith(directory)) continue;
            // The concurrent set lets identical files at different paths share one key.
            pathsByKey.computeIfAbsent(file.key(), k -> ConcurrentHashMap.newKeySet()).add(candidate);
        }
    }

    public Set<String> keySnapshot() {
        return Set.copyOf(keys);
    }

    public int size() {
        return pathsByKey.size();
    }

    public PendingFile register(byte[] digest, long length, ChunkSource source, Path path) {
        PendingFile pending = new PendingFile(path, length, source);
        // A second registration of the same digest replaces the first.
        this.pending.put(HexCodec.toHex(digest), pending);
        return pending;
    }

    public void unregister(byte[] digest, PendingFile pending) {
        // The two-argument remove drops the entry only if it is still this instance, so a newer
        // registration survives.
        this.pending.remove(HexCodec.toHex(digest), pending);
    }

    /**
     * Fills buffer with the piece and returns its byte count, or -1 if the digest is not 20 bytes,
     * the index is out of range, or no source has the piece.
     */
    public int locate(byte[] digest, long length, int pieceIndex, byte[] buffer) {
        if (digest.length != 20 || pieceIndex < 0 || pieceIndex >= PieceMath.pieceCount(length)) return -1;
        String key = HexCodec.toHex(digest);
        int pieceLength = PieceMath.pieceLength(length, pieceIndex);
        if (pieceLength > buffer.length) return -1;
        Set<Path> paths = pathsByKey.get(key);
        if (paths != null) {
            for (Path path : paths) {
                try {
                    // Complete disk copies are tried before the in-flight download.
                    if (!matchesFile(path, digest, length)) continue;
                    if (readRange(path, PieceMath.pieceOffset(pieceIndex), buffer, pieceLength)) return pieceLength;
                } catch (IOException ignore) {
                    // Try the next candidate file.
                }
            }
        }
        PendingFile pending = this.pending.get(key);
        // Lengths must match so piece offsets agree with the file being written.
        if (pending != null && pending.length == length && pending.isAvailable(pieceIndex)) {
            try {
                // The piece is read from the partly written file, then passed to the chunk source.
                if (!readRange(pending.path, PieceMath.pieceOffset(pieceIndex), buffer, pieceLength)) return -1;
                if (!pending.source.readPiece(pieceIndex, buffer, pieceLength)) return -1;
                return pieceLength;
            } catch (IOException ignore) {
            }
        }
        return -1;
    }

    /**
     * Only a regular file of the exact length is hashed. The result is memoised until size or
     * modification time changes.
     */
    private boolean matchesFile(Path path, byte[] digest, long length) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
        if (!attributes.isRegularFile() || attributes.size() != length) return false;
        long modified = attributes.lastModifiedTime().toMillis();
        CachedCheck cached = checks.get(path);
        if (cached != null && cached.length == length && cached.lastModified == modified) return cached.matches;
        // MessageDigest.isEqual compares in constant time.
        boolean matches = MessageDigest.isEqual(FileDigests.digest(path), digest);
        checks.put(path, new CachedCheck(length, modified, matches));
        return matches;
    }

    /**
     * FileChannel.read may return fewer bytes than asked, hence the loop. Returns false if the
     * file ends first.
     */
    private static boolean readRange(Path path, long offset, byte[] buffer, int length) throws IOException {
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            ByteBuffer out = ByteBuffer.wrap(buffer, 0, length);
            long position = offset;
            while (out.hasRemaining()) {
                int read = channel.read(out, position);
                if (read < 0) return false;
                position += read;
            }
            return true;
        }
    }

    public List<String> keyList() {
        return new ArrayList<>(keys);
    }
}
