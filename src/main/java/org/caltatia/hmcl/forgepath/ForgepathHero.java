package org.caltatia.hmcl.forgepath;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.caltatia.hmcl.Metadata;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;

/**
 * Data-driven home page hero, fetched from the site's {@code hero.json} every
 * 30 minutes on a background thread and published as one observable snapshot.
 *
 * Media urls may be https (cached locally, bounded) or a bare filename /
 * {@code entry:any}, which resolve to a world-entry animation (.fpla) in the
 * game dir's {@code forgepath_map/loadanim/}. A missing hero.json restores the
 * built-in, localized defaults.
 */
@NotNullByDefault
public final class ForgepathHero {

    /**
     * The system property overrides the source, e.g. a "file:" url, which also relaxes the media
     * rules in resolve().
     */
    public static final String HERO_URL = System.getProperty("forgepath.hero",
            "https://site.example/launcher/hero.json");
    static final String SITE_PREFIX = "https://site.example/";
    /**
     * 4L << 20 is 4 × 1,048,576 = 4,194,304 bytes.
     */
    static final long MAX_IMAGE_BYTES = 4L << 20; // 4 MB
    static final long MAX_VIDEO_BYTES = 40L << 20; // 40 MB

    /** The video a hero may name: any entry animation present, picked by newest. */
    public static final String ENTRY_ANY = "entry:any";
    /** Named button target: open the news page. */
    public static final String LINK_NEWS = "launcher:news";

    public record Card(String tag, String title, String image, String url) {}

    public record Hero(String tag, String title, String subtitle,
                       String buttonText, String buttonUrl, String video,
                       List<String> images, List<Card> cards,
                       String credit, int slideSeconds) {}

    /**
     * Starts with the defaults, so the page has content before the first fetch finishes or when it
     * fails.
     */
    private static final ObjectProperty<Hero> hero = new SimpleObjectProperty<>(defaults());
    private static final AtomicBoolean started = new AtomicBoolean();

    private ForgepathHero() {}

    public static ObjectProperty<Hero> heroProperty() {
        return hero;
    }

    static Hero defaults() {
        return new Hero(i18n("forgepath.hero.default_tag"), i18n("forgepath.brand"),
                i18n("forgepath.hero.default_sub"), i18n("forgepath.hero.default_button"),
                LINK_NEWS, ENTRY_ANY, List.of(), List.of(),
                "Models by Example Studio", 8);
    }

    public static void start() {
        // Only the first call schedules; later calls return at once.
        if (!started.compareAndSet(false, true)) return;
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Forgepath hero");
            // Daemon, so the refresh thread never keeps the JVM alive on exit.
            t.setDaemon(true);
            return t;
        });
        // Fixed delay counts from the end of each refresh, so a slow fetch never overlaps the next
        // one; delay 0 runs it at once.
        executor.scheduleWithFixedDelay(ForgepathHero::refresh, 0, 30, TimeUnit.MINUTES);
    }

    private static void refresh() {
        try {
            String json = ForgepathData.fetch(HERO_URL);
            Hero value = parse(json);
            // The property is watched by the UI, so it is only set on the JavaFX thread.
            Platform.runLater(() -> hero.set(value));
            // Pruning happens after the new value is queued and uses the parsed value directly, so
            // it never depends on the runLater having run.
            pruneCache(value);
        } catch (ForgepathData.NotFound e) {
            // Missing hero.json: fall back to the built-in defaults.
            Hero value = defaults();
            Platform.runLater(() -> hero.set(value));
        } catch (Exception e) {
            // Any other failure keeps the previous hero rather than resetting to defaults.
            Logger.LOG.warning("Unable to load Forgepath hero", e);
        }
    }

    /**
     * Lenient schema reader: every field is optional and unknown fields are
     * ignored.
     */
    static Hero parse(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        Hero d = defaults();
        // Hero fields may be nested in an optional "hero" object, which then
        // replaces the root as their source; cards are always read from the root.
        JsonObject o = root.has("hero") && root.get("hero").isJsonObject()
                ? root.getAsJsonObject("hero") : root;
        List<String> images = new ArrayList<>();
        JsonElement imgs = o.get("images");
        if (imgs != null && imgs.isJsonArray()) for (JsonElement e : imgs.getAsJsonArray()) {
            // At most 8 images are kept; blank and non-primitive entries are skipped and don't
            // count toward the limit.
            if (e.isJsonPrimitive() && !e.getAsString().isBlank() && images.size() < 8)
                images.add(e.getAsString().strip());
        }
        List<Card> cards = new ArrayList<>();
        JsonElement cs = root.get("cards");
        if (cs != null && cs.isJsonArray()) {
            for (JsonElement e : cs.getAsJsonArray()) {
                // At most 3 cards; untitled or non-object entries are skipped without using a
                // slot.
                if (!e.isJsonObject() || cards.size() >= 3) continue;
                JsonObject c = e.getAsJsonObject();
                if (str(c, "title").isBlank()) continue;
                cards.add(new Card(str(c, "tag"), str(c, "title"), str(c, "image"), str(c, "url")));
            }
        }
        int seconds = d.slideSeconds();
        JsonElement s = o.get("slideSeconds");
        if (s != null && s.isJsonPrimitive() && s.getAsJsonPrimitive().isNumber())
            seconds = Math.max(4, Math.min(30, s.getAsInt()));
        return new Hero(
                or(str(o, "tag"), d.tag()),
                or(str(o, "title"), d.title()),
                or(str(o, "subtitle"), d.subtitle()),
                or(str(o, "buttonText"), d.buttonText()),
                or(str(o, "buttonUrl"), d.buttonUrl()),
                o.has("video") ? str(o, "video") : d.video(),
                List.copyOf(images), List.copyOf(cards),
                o.has("credit") ? str(o, "credit") : d.credit(), seconds);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Null, objects and arrays all read as "", which or() and the blank checks treat as
        // absent.
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString().strip();
    }

    private static String or(String value, String fallback) {
        return value.isEmpty() ? fallback : value;
    }

    /**
     * Resolves a media ref against the hero url. Accepted are urls under the
     * site prefix, "file:" urls while the hero source is itself a file or in a
     * development bootstrap, and local dev server urls in development.
     */
    @Nullable
    static URI resolve(String ref) {
        try {
            // Relative refs resolve against the hero url, e.g. "img/a.jpg" becomes a url under the
            // site prefix. A malformed ref throws IllegalArgumentException, which is caught below
            // and treated as refused.
            URI uri = URI.create(HERO_URL).resolve(ref.strip());
            String text = uri.toString();
            // The prefix check uses the resolved text, so refs like "../" that leave the site are
            // refused.
            if (text.startsWith(SITE_PREFIX)) return uri;
            boolean localHero = HERO_URL.startsWith("file:");
            if ("file".equalsIgnoreCase(uri.getScheme())
                    && (localHero || ForgepathBootstrap.DEV)) return uri;
            if (ForgepathBootstrap.DEV && text.startsWith("http://localhost:")) return uri;
        } catch (IllegalArgumentException ignored) {}
        Logger.LOG.warning("Forgepath hero refused media url: " + ref);
        return null;
    }

    /** Local file for a media url: file: refs directly, https via the bounded cache; null on failure. */
    @Nullable
    static Path media(String ref, long maxBytes) {
        @Nullable URI uri = resolve(ref);
        if (uri == null) return null;
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            Path p = Path.of(uri);
            return Files.isRegularFile(p) ? p : null;
        }
        // The name is derived from a hash of the url, so a url that is already cached skips the
        // network entirely.
        Path target = cacheDir().resolve(cacheName(uri.toString()));
        if (Files.isRegularFile(target)) return target;
        // Downloads go to a .part file and are moved into place only once complete, so a partial
        // file never passes the isRegularFile check above.
        Path part = target.resolveSibling(target.getFileName() + ".part");
        try {
            Files.createDirectories(target.getParent());
            HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
            try {
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(20000);
                conn.setRequestProperty("User-Agent", "ForgepathLauncher");
                int code = conn.getResponseCode();
                if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + uri);
                long declared = conn.getContentLengthLong();
                // A declared length of -1 (unknown) passes here; the running total below enforces
                // the cap anyway.
                if (declared > maxBytes) throw new IOException("too large (" + declared + " bytes): " + uri);
                try (InputStream in = conn.getInputStream(); OutputStream out = Files.newOutputStream(part)) {
                    byte[] buf = new byte[1 << 16];
                    long total = 0;
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        total += n;
                        if (total > maxBytes) throw new IOException("too large: " + uri);
                        out.write(buf, 0, n);
                    }
                }
            } finally {
                conn.disconnect();
            }
            // Runs after disconnect and the stream closes, so the file is fully written before it
            // becomes visible.
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return target;
        } catch (IOException | RuntimeException e) {
            Logger.LOG.warning("Unable to download Forgepath hero media " + uri, e);
            try {
                Files.deleteIfExists(part);
            } catch (IOException ignored) {}
            return null;
        }
    }

    static Path cacheDir() {
        return Metadata.HMCL_LOCAL_HOME.resolve("forgepath-hero");
    }

    static String cacheName(String url) {
        String ext = "";
        String path = URI.create(url).getPath();
        int dot = path == null ? -1 : path.lastIndexOf('.');
        // The extension is kept only when it is at most 6 characters including the dot and lies in
        // the file name, e.g. ".webm" is kept but ".torrent" and "/a.b/clip" are dropped.
        if (dot >= 0 && dot > path.lastIndexOf('/') && path.length() - dot <= 6)
            ext = path.substring(dot).toLowerCase(Locale.ROOT);
        try {
            byte[] h = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
            // 16 hex characters are the first 8 bytes of the SHA-1 digest, e.g. "3f2a…" + ".jpg".
            return HexFormat.of().formatHex(h).substring(0, 16) + ext;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drop cached media the current hero no longer references. */
    static void pruneCache(Hero hero) {
        Path dir = cacheDir();
        if (!Files.isDirectory(dir)) return;
        Set<String> keep = new HashSet<>();
        List<String> refs = new ArrayList<>(hero.images());
        refs.add(hero.video());
        for (Card c : hero.cards()) refs.add(c.image());
        for (String ref : refs) {
            // A ref with neither "/" nor "." is a symbolic name; a plain "clip.fpla" filename
            // still goes through resolve and matches no cached file.
            if (ref.isBlank() || (!ref.contains("/") && !ref.contains("."))) continue; // refs such as entry:any aren't cached
            @Nullable URI uri = resolve(ref);
            if (uri != null && !"file".equalsIgnoreCase(uri.getScheme()))
                keep.add(cacheName(uri.toString()));
        }
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            // Anything not named by the current hero is deleted, including leftover .part files.
            for (Path p : ds) if (!keep.contains(p.getFileName().toString())) Files.deleteIfExists(p);
        } catch (IOException e) {
            Logger.LOG.warning("Unable to prune Forgepath hero cache", e);
        }
    }

    /** Entry animations in the game dir, newest first; empty when none/unknown. */
    static List<Path> entryAnims(@Nullable Path runDirectory) {
        var out = new ArrayList<Path>();
        if (runDirectory == null) return out;
        Path dir = runDirectory.resolve("forgepath_map").resolve("loadanim");
        if (!Files.isDirectory(dir)) return out;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "entry-*.fpla")) {
            for (Path p : ds) if (Files.isRegularFile(p)) out.add(p);
        } catch (IOException e) {
            // A listing failure returns whatever was collected so far, unsorted.
            return out;
        }
        out.sort((a, b) -> {
            try {
                return Files.getLastModifiedTime(b).compareTo(Files.getLastModifiedTime(a));
            } catch (IOException e) {
                // A file whose time can't be read compares as equal, so it keeps no defined place
                // in the order.
                return 0;
            }
        });
        return out;
    }

    /**
     * Resolve a hero video ref to a local file: a bare filename -> a file in
     * the game dir's loadanim folder ("entry:any" picks the newest); otherwise
     * a url, downloaded through the bounded cache.
     */
    @Nullable
    static Path resolveVideo(String video, @Nullable Path runDirectory) {
        String v = video.strip();
        if (v.isEmpty()) return null;
        if (v.equals(ENTRY_ANY)) {
            var all = entryAnims(runDirectory);
            return all.isEmpty() ? null : all.get(0);
        }
        // A bare name with no "/" or ":" only matches an existing loadanim file exactly and is
        // never downloaded.
        if (!v.contains("/") && !v.contains(":")) {
            for (Path p : entryAnims(runDirectory))
                if (p.getFileName().toString().equals(v)) return p;
            return null;
        }
        return media(v, MAX_VIDEO_BYTES);
    }
}
