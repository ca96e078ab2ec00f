package org.caltatia.hmcl.forgepath.intro;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/// The opening loading animation: a `.fpla` file holds a header
/// (fps, width, height, frame count) followed by length-prefixed JPEG frames.
public final class Fpla {

    public static final String ENTRY = "assets/forgepath_map/loadanim/christmas.fpla";
    static final String JAR_PREFIX = "forgepath-map";

    public final int fps;
    public final int width;
    public final int height;
    public final int frames;
    /// File name of the cache entry this was loaded from, e.g.
    /// `entry-christmas-6b8e3c4a-5.fpla`; empty when loaded from a jar.
    public String name() {
        return name;
    }

    /// Retained whole so frames decode lazily; only offsets and lengths are
    /// kept per frame.
    private final byte[] data;
    private final int[] offset;
    private final int[] length;

    private String name = "";

    static final String CACHE_DIR = "forgepath_map/loadanim";
    static final String SEEN_FILE = "seen.txt";

    private Fpla(byte[] data, int fps, int width, int height,
                 int[] offset, int[] length) {
        this.data = data;
        this.fps = fps;
        this.width = width;
        this.height = height;
        this.frames = offset.length;
        this.offset = offset;
        this.length = length;
    }

    public static Fpla parse(byte[] data) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(data); // big-endian

        // Validate the header before allocating tables sized from it.
        if (data.length < 20 || !"FPLA".equals(new String(data, 0, 4, StandardCharsets.US_ASCII)))
            throw new IOException("格式不對");

        b.position(4);
        int fps = b.getInt(), w = b.getInt(), h = b.getInt(), n = b.getInt();
        // Capping n at 10,000 bounds the two tables before they are allocated from untrusted
        // header data.
        if (fps <= 0 || fps > 60 || w <= 0 || h <= 0 || w > 4096 || h > 4096 ||
            n <= 0 || n > 10_000) throw new IOException("檔頭不合理");

        int[] off = new int[n], len = new int[n];
        for (int i = 0; i < n; i++) {
            if (b.remaining() < 4) throw new IOException("檔案不完整（第 " + i + " 張）");
            int l = b.getInt();
            // Each frame is limited to 8 MiB and must fit in what remains, so every offset/length
            // pair stays inside data.
            if (l <= 0 || l > 8 * 1024 * 1024 || l > b.remaining())
                throw new IOException("影格長度不合理（第 " + i + " 張）");
            off[i] = b.position();
            len[i] = l;
            b.position(b.position() + l);
        }
        return new Fpla(data, fps, w, h, off, len);
    }

    /// A frame's JPEG bytes, undecoded. The index wraps around the frame count.
    public InputStream jpeg(int i) {
        // floorMod keeps negative indices in range too, so -1 maps to the last frame.
        i = Math.floorMod(i, frames);
        return new ByteArrayInputStream(data, offset[i], length[i]);
    }

    public long loopMs() {
        // For example, 120 frames at 30 fps loop every 4000 ms. fps is always at least 1 after
        // parse.
        return frames * 1000L / fps;
    }

    /// Loads the animation from the cache next to mods/, falling back to the
    /// first `forgepath-map*.jar` in mods/ that carries {@link #ENTRY}.
    public static Fpla load(Path modsDir) {
        Fpla cached = loadCached(modsDir);
        if (cached != null)
            return cached;

        // Jars are tried in sorted order. A jar without the entry, or one that can't be read or
        // parsed, is skipped, and null comes back when none works.
        for (Path jar : candidates(modsDir)) {
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                ZipEntry e = zip.getEntry(ENTRY);
                if (e == null)
                    continue;
                byte[] bytes;
                try (InputStream in = zip.getInputStream(e)) {
                    bytes = in.readAllBytes();
                }
                return parse(bytes);
            } catch (IOException | RuntimeException ignored) {
                // try the next jar
            }
        }
        return null;
    }

    static Fpla loadCached(Path modsDir) {
        // The cache lives in a sibling of mods/, so a mods path without a parent has no cache.
        if (modsDir == null || modsDir.getParent() == null)
            return null;

        Path dir = modsDir.getParent().resolve(CACHE_DIR);
        if (!Files.isDirectory(dir))
            return null;

        List<Path> found = new ArrayList<>();
        // Only regular files named entry-*.fpla are considered. A listing failure means "no
        // cache", not an error.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "entry-*.fpla")) {
            for (Path p : ds) {
                if (Files.isRegularFile(p))
                    found.add(p);
            }
        } catch (IOException | RuntimeException ignored) {
            return null;
        }

        // Random order, then entries not yet listed in seen.txt first; the
        // stable sort keeps the shuffle within each group.
        Collections.shuffle(found);

        // A missing or unreadable seen.txt just means every entry is treated as unseen. Lines are
        // trimmed before matching file names.
        Set<String> seen = new HashSet<>();
        try {
            Path sf = dir.resolve(SEEN_FILE);
            if (Files.isRegularFile(sf))
                for (String l : Files.readAllLines(sf, StandardCharsets.UTF_8))
                    seen.add(l.trim());
        } catch (IOException | RuntimeException ignored) {
        }

        // false sorts before true, so unseen entries come first.
        found.sort(Comparator.comparing(p -> seen.contains(p.getFileName().toString())));

        for (Path p : found) {
            try {
                // A corrupt or oversized entry, including one that runs out of memory, falls
                // through to the next candidate.
                Fpla f = parse(Files.readAllBytes(p));
                f.name = p.getFileName().toString();
                return f;
            } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
            }
        }
        return null;
    }

    // Jars in mods/ whose file name starts with JAR_PREFIX, in sorted order.
    static List<Path> candidates(Path modsDir) {
        List<Path> out = new ArrayList<>();
        if (modsDir == null || !Files.isDirectory(modsDir))
            return out;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(modsDir)) {
            for (Path p : ds) {
                // Matching is case-insensitive on the file name.
                String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                if (n.startsWith(JAR_PREFIX) && n.endsWith(".jar") && Files.isRegularFile(p))
                    out.add(p);
            }
        } catch (IOException | RuntimeException ignored) {
        }
        Collections.sort(out); // deterministic order
        return out;
    }
}
