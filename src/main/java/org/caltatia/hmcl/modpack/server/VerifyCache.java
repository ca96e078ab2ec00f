package org.caltatia.hmcl.modpack.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.caltatia.hmcl.util.DigestUtils;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;

/// Remembers SHA-1 digests of server files, keyed by their path relative to
/// the server root, so unchanged files need not be hashed again.
@NotNullByDefault
public final class VerifyCache {
    public static final String FILE_NAME = "forgepath-verify-cache.json";

    private static final int FORMAT = 1;
    /**
     * Digests are stored and compared as lowercase hex, so an uppercase digest in the file makes
     * the whole cache count as corrupt.
     */
    private static final Pattern SHA1 = Pattern.compile("[0-9a-f]{40}");

    private final Path file;
    private final Map<String, Entry> entries;
    private boolean dirty;
    private int hits;
    private int misses;

    private VerifyCache(Path file, Map<String, Entry> entries, boolean dirty) {
        this.file = file;
        this.entries = entries;
        this.dirty = dirty;
    }

    /// Loads the cache `file`. A missing or corrupt file yields an empty
    /// cache; a corrupt file is deleted and rewritten on the next save.
    public static VerifyCache load(Path file) {
        if (!Files.isRegularFile(file))
            return new VerifyCache(file, new HashMap<>(), false);

        try {
            // Any parse failure, missing field or wrong JSON type throws here or below and is
            // handled like a corrupt file.
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();

            // An unknown format is treated like a corrupt file.
            if (root.get("format").getAsInt() != FORMAT)
                throw new IOException("Unknown verify cache format");

            Map<String, Entry> entries = new HashMap<>();
            for (var e : root.getAsJsonObject("files").entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                String sha1 = o.get("sha1").getAsString();
                // Only lowercase hex SHA-1 digests are accepted.
                if (!SHA1.matcher(sha1).matches())
                    throw new IOException("Malformed hash for " + e.getKey());
                entries.put(e.getKey(), new Entry(
                        o.get("size").getAsLong(),
                        o.get("mtime").getAsLong(),
                        sha1
                ));
            }
            return new VerifyCache(file, entries, false);
        } catch (Exception e) {
            Logger.LOG.warning("Verify cache " + file + " is corrupt, discarding it", e);
            try {
                Files.deleteIfExists(file);
            } catch (IOException ignored) {
            }
            // Marked dirty so the next save writes a fresh file in place of the deleted one.
            return new VerifyCache(file, new HashMap<>(), true);
        }
    }

    /// Returns the SHA-1 hex digest of `path`. `key` is its path relative to
    /// the server root. A stored hash is reused only while size and mtime are
    /// unchanged; otherwise the file is hashed again.
    public String sha1(String key, Path path) throws IOException {
        BasicFileAttributes before = Files.readAttributes(path, BasicFileAttributes.class);
        long size = before.size();
        long mtime = before.lastModifiedTime().toMillis();

        Entry cached = entries.get(key);
        // Size and mtime in milliseconds are the only change check, so an edit that keeps both
        // reuses the old digest.
        if (cached != null && cached.size == size && cached.mtime == mtime) {
            hits++;
            return cached.sha1;
        }

        misses++;
        String hash = DigestUtils.digestToString("SHA-1", path);

        // Stat again after hashing: if the file changed meanwhile, the hash
        // may not belong to the attributes seen before, so it is not cached.
        BasicFileAttributes after = Files.readAttributes(path, BasicFileAttributes.class);
        if (after.size() == size && after.lastModifiedTime().toMillis() == mtime) {
            entries.put(key, new Entry(size, mtime, hash));
        } else {
            // The old entry is stale as well.
            entries.remove(key);
        }
        // Set on every miss, even when nothing was stored, because a removal also changes what
        // must be saved.
        dirty = true;

        return hash;
    }

    /// Drops entries for keys absent from `keys`.
    public void retainOnly(Collection<String> keys) {
        // retainAll reports whether any entry was dropped, so an unchanged set leaves the file
        // untouched.
        if (entries.keySet().retainAll(keys))
            dirty = true;
    }

    public int hits() {
        return hits;
    }

    public int misses() {
        return misses;
    }

    /// Writes the file only when something changed. A failed write is logged
    /// rather than thrown.
    public void save() {
        if (!dirty)
            return;

        JsonObject files = new JsonObject();
        // Sorting by key gives the same file text for the same entries, whatever the map's order.
        entries.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("size", entry.getValue().size);
                    o.addProperty("mtime", entry.getValue().mtime);
                    o.addProperty("sha1", entry.getValue().sha1);
                    files.add(entry.getKey(), o);
                });

        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        root.add("files", files);

        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            // Writing to a sibling first means a reader never sees a half-written cache; an
            // interrupted save leaves the old file or a stray .tmp.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, root.toString(), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Without atomic move support the replace may not be atomic, but it still lands in
                // the same directory.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // Cleared only after a successful move, so a failed save is retried by the next call.
            dirty = false;
        } catch (IOException e) {
            Logger.LOG.warning("Unable to save verify cache " + file, e);
        }
    }

    /**
     * mtime is in milliseconds since the epoch, matching what sha1 reads from the file attributes.
     */
    private record Entry(long size, long mtime, String sha1) {
    }
}
