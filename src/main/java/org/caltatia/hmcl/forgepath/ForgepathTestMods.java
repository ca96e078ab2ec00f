/*
 * Keeps test mod jars, listed in a JSON manifest on a remote branch, in a local cache and copies
 * them into an instance's mods folder before launch, only when the update channel is "test".
 * refresh validates the manifest before touching disk, fetches missing or changed jars with
 * SHA-256 checks, saves the manifest and prunes jars it no longer lists; cached re-reads the saved
 * manifest when no refresh happens. install copies jars into the mods folder and renames other
 * numbered builds of the same mod out of the way. modStates reports, per mod id, which builds are
 * present and which cached build would go in next.
 */
package org.caltatia.hmcl.forgepath;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.application.Platform;

import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

import static java.nio.file.StandardCopyOption.ATOMIC_MOVE;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.caltatia.hmcl.Metadata.FORGEPATH_UPDATE_CHANNEL;
import static org.caltatia.hmcl.Metadata.HMCL_LOCAL_HOME;
import static org.caltatia.hmcl.util.DigestUtils.digestToString;
import static org.caltatia.hmcl.util.logging.Logger.LOG;

@NotNullByDefault
public final class ForgepathTestMods {

    static final String MANIFEST = "test-mods.json";
    static final String REMOTE_DIR = "mods/";

    /**
     * The forgepath.testbuilds.api system property replaces the base API address; the repository
     * path is appended to it.
     */
    private static final String API = System.getProperty("forgepath.testbuilds.api", "https://api.github.com") + "/repos/example-owner/forgepath-launcher/";
    private static final String BRANCH = "test-builds";

    private static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9_-]*");
    /**
     * A file name must start with a letter or digit and cannot hold a slash, so resolving it
     * against the cache or mods directory stays inside that directory.
     */
    private static final Pattern FILE = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*\\.jar");
    private static final Pattern SHA256 = Pattern.compile("[0-9a-fA-F]{64}");

    public record Mod(String id, String file, String sha256) {
        /**
         * True for a jar named id, a dash, then a digit, other than this mod's exact file. For id
         * "forgepath-map" and file "forgepath-map-1.2.jar": "forgepath-map-1.1.jar" is true,
         * "forgepath-map-extra.jar" is false, and "Forgepath-map-1.2.jar" is true, because the
         * prefix test ignores case but the exact-file test does not.
         */
        boolean isOtherBuild(String fileName) {
            String lower = fileName.toLowerCase(Locale.ROOT);
            String prefix = id + "-";
            return lower.endsWith(".jar")
                    && lower.startsWith(prefix)
                    && lower.length() > prefix.length()
                    && Character.isDigit(lower.charAt(prefix.length()))
                    && !fileName.equals(file);
        }
    }

    private ForgepathTestMods() {
    }

    public static boolean enabled() {
        return "test".equals(FORGEPATH_UPDATE_CHANNEL);
    }

    static Path cacheDir() {
        return HMCL_LOCAL_HOME.resolve("forgepath-test-mods");
    }

    /**
     * Gson errors from a missing field, a wrong type or a non-object root are rethrown as
     * IOException, so callers see one exception type. Entries must match the patterns, use a file
     * starting with the id and a dash after lowercasing, and have unique ids; an empty array
     * yields an empty list.
     */
    static List<Mod> parse(String json) throws IOException {
        try {
            JsonArray array = JsonParser.parseString(json).getAsJsonObject()
                    .getAsJsonArray("mods");
            if (array == null) {
                throw new IOException("test-mods.json has no mods");
            }

            List<Mod> mods = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            for (JsonElement e : array) {
                JsonObject o = e.getAsJsonObject();
                Mod mod = new Mod(
                        o.get("id").getAsString(),
                        o.get("file").getAsString(),
                        o.get("sha256").getAsString()
                );
                if (!ID.matcher(mod.id()).matches()
                        || !FILE.matcher(mod.file()).matches()
                        || !SHA256.matcher(mod.sha256()).matches()
                        || !mod.file().toLowerCase(Locale.ROOT).startsWith(mod.id() + "-")
                        || !ids.add(mod.id())) {
                    throw new IOException("Bad test-mods.json entry " + o);
                }
                mods.add(mod);
            }
            return mods;
        } catch (RuntimeException e) {
            throw new IOException("Bad test-mods.json", e);
        }
    }

    /**
     * Synchronized so two refreshes never write the same .part files. An invalid manifest throws
     * before anything on disk changes. When the saved manifest text is identical, existing jars
     * are trusted without hashing; otherwise each is hashed. A hash mismatch throws and stops the
     * loop before the manifest is saved, so the saved manifest is only replaced once every listed
     * jar is in the cache.
     */
    public static synchronized List<Mod> refresh(String token) throws IOException {
        String json;
        try (InputStream in = ForgepathTestUpdates.open(API
                + "contents/" + MANIFEST + "?ref=" + BRANCH, token)) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<Mod> mods = parse(json);

        Path dir = cacheDir();
        Files.createDirectories(dir);
        Path saved = dir.resolve(MANIFEST);
        boolean sameList = Files.isRegularFile(saved)
                && json.equals(Files.readString(saved, StandardCharsets.UTF_8));

        for (Mod mod : mods) {
            Path jar = dir.resolve(mod.file());
            if (Files.isRegularFile(jar) && (sameList || hasSha256(jar, mod.sha256()))) {
                continue;
            }
            LOG.info("Downloading test mod " + mod.file());
            Path part = dir.resolve(mod.file() + ".part");
            try (InputStream in = ForgepathTestUpdates.open(API
                    + "contents/" + REMOTE_DIR + mod.file() + "?ref=" + BRANCH, token)) {
                Files.copy(in, part, REPLACE_EXISTING);
            }
            if (!hasSha256(part, mod.sha256())) {
                Files.deleteIfExists(part);
                throw new IOException("SHA-256 mismatch for test mod " + mod.file());
            }
            // Downloading to .part and moving atomically means a reader never sees a half-written
            // jar under its real name.
            Files.move(part, jar, REPLACE_EXISTING, ATOMIC_MOVE);
        }

        if (!sameList) {
            Path tmp = dir.resolve(MANIFEST + ".part");
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            Files.move(tmp, saved, REPLACE_EXISTING, ATOMIC_MOVE);
            // listChanges is a JavaFX property, so it is bumped on the FX thread; refresh itself
            // may run on any thread.
            Platform.runLater(() -> listChanges.set(listChanges.get() + 1));

            // Any cached jar not named by the new manifest is deleted; non-jar files such as the
            // manifest stay.
            Set<String> keep = new HashSet<>();
            for (Mod mod : mods) {
                keep.add(mod.file());
            }
            try (Stream<Path> s = Files.list(dir)) {
                for (Path p : s.toList()) {
                    String name = p.getFileName().toString();
                    if (name.endsWith(".jar") && !keep.contains(name)) {
                        Files.deleteIfExists(p);
                    }
                }
            }
        }
        return mods;
    }

    /**
     * Null when no manifest has been saved or it cannot be read or parsed.
     */
    static @Nullable List<Mod> cached() {
        try {
            Path saved = cacheDir().resolve(MANIFEST);
            return Files.isRegularFile(saved)
                    ? parse(Files.readString(saved, StandardCharsets.UTF_8))
                    : null;
        } catch (IOException e) {
            LOG.warning("Cannot read the saved test mod list", e);
            return null;
        }
    }

    /**
     * Uses a fresh list when a token exists, falling back to the saved manifest if refresh fails
     * in any way; returns the files actually copied this time, or an empty list when disabled or
     * no list is available.
     */
    public static List<String> beforeLaunch(Path runDirectory) {
        if (!enabled()) {
            return List.of();
        }
        @Nullable List<Mod> mods = null;
        @Nullable String token = ForgepathTestUpdates.token();
        if (token != null) {
            try {
                mods = refresh(token);
            } catch (Exception e) {
                LOG.warning("Cannot refresh test mods, launching with the ones on this computer", e);
            }
        }
        if (mods == null) {
            mods = cached();
        }
        if (mods == null || mods.isEmpty()) {
            return List.of();
        }
        return install(runDirectory.resolve("mods"), cacheDir(), mods);
    }

    /**
     * A target is recopied when missing, a different size or a hash mismatch; the size test comes
     * first so most unchanged jars skip hashing. The copy goes through a .part file and an atomic
     * move. Other builds are renamed even when nothing was copied, and an IOException skips only
     * that mod.
     */
    static List<String> install(Path modsDir, Path cache, List<Mod> mods) {
        List<String> installed = new ArrayList<>();
        for (Mod mod : mods) {
            Path source = cache.resolve(mod.file());
            if (!Files.isRegularFile(source)) {
                continue;
            }
            try {
                Files.createDirectories(modsDir);
                Path target = modsDir.resolve(mod.file());
                if (!Files.isRegularFile(target)
                        || Files.size(target) != Files.size(source)
                        || !hasSha256(target, mod.sha256())) {
                    Path part = modsDir.resolve(mod.file() + ".part");
                    Files.copy(source, part, REPLACE_EXISTING);
                    Files.move(part, target, REPLACE_EXISTING, ATOMIC_MOVE);
                    installed.add(mod.file());
                    LOG.info("Installed test mod " + mod.file());
                }

                // Turn off every other build of the same mod in the mods folder.
                try (Stream<Path> s = Files.list(modsDir)) {
                    for (Path p : s.toList()) {
                        String name = p.getFileName().toString();
                        if (Files.isRegularFile(p) && mod.isOtherBuild(name)) {
                            Path off = disabledName(modsDir, name);
                            // Moving without REPLACE_EXISTING fails on an existing name, which
                            // disabledName avoids by picking a free one.
                            Files.move(p, off);
                            LOG.info("Turned off " + name + " for test mod " + mod.file());
                        }
                    }
                }
            } catch (IOException e) {
                // A mod that fails is logged and skipped; the rest still go in.
                LOG.warning("Cannot install test mod " + mod.file(), e);
            }
        }
        return installed;
    }

    /**
     * These ids are listed first in modStates even when the manifest lacks them, though still
     * dropped when neither present nor planned.
     */
    static final List<String> SHOWN_IDS = List.of("forgepath-map", "forgepath-perf");

    public record ModState(String id, List<String> current, @Nullable String next) {
    }

    /**
     * Same test as Mod.isOtherBuild without excluding an exact file.
     */
    static boolean isBuildOf(String id, String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        String prefix = id + "-";
        return lower.endsWith(".jar")
                && lower.startsWith(prefix)
                && lower.length() > prefix.length()
                && Character.isDigit(lower.charAt(prefix.length()));
    }

    public static List<ModState> modStates(@Nullable Path runDirectory) {
        if (!enabled() || runDirectory == null) {
            return List.of();
        }
        return modStates(runDirectory.resolve("mods"), cacheDir(), cached());
    }

    /**
     * Files are sorted case-insensitively so each current list has a stable order. Ids are
     * SHOWN_IDS followed by manifest ids in manifest order, without repeats. next is the planned
     * cached file unless it is already the only build present: current ["x-1.jar"] with cached
     * "x-2.jar" gives next "x-2.jar", current ["x-2.jar"] gives null, and ["x-1.jar", "x-2.jar"]
     * gives "x-2.jar".
     */
    static List<ModState> modStates(Path modsDir, Path cache, @Nullable List<Mod> planned) {
        List<String> files = new ArrayList<>();
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> s = Files.list(modsDir)) {
                for (Path p : s.toList()) {
                    if (Files.isRegularFile(p)) {
                        files.add(p.getFileName().toString());
                    }
                }
            } catch (IOException e) {
                LOG.warning("Cannot list mods for the home page", e);
            }
        }
        files.sort(String.CASE_INSENSITIVE_ORDER);

        List<String> ids = new ArrayList<>(SHOWN_IDS);
        if (planned != null) {
            for (Mod mod : planned) {
                if (!ids.contains(mod.id())) {
                    ids.add(mod.id());
                }
            }
        }

        List<ModState> out = new ArrayList<>();
        for (String id : ids) {
            List<String> current = new ArrayList<>();
            for (String f : files) {
                if (isBuildOf(id, f)) {
                    current.add(f);
                }
            }
            @Nullable String next = null;
            if (planned != null) {
                for (Mod mod : planned) {
                    if (mod.id().equals(id) && Files.isRegularFile(cache.resolve(mod.file()))
                            && !(current.size() == 1 && current.get(0).equals(mod.file()))) {
                        next = mod.file();
                    }
                }
            }
            // A mod we neither see nor plan to install is not worth a line.
            if (current.isEmpty() && next == null) {
                continue;
            }
            out.add(new ModState(id, current, next));
        }
        return out;
    }

    /**
     * Expects a name that is the id, a dash, then text ending in ".jar", as isBuildOf checks. It
     * cuts the prefix and suffix, then drops the first "-test.client" plus digits and optional
     * letters when followed by a dash or the end: "forgepath-map-1.4.0-test.client3b.jar" gives
     * "1.4.0".
     */
    public static String shortVersion(String id, String fileName) {
        String v = fileName.substring(id.length() + 1, fileName.length() - ".jar".length());
        return v.replaceFirst("(?i)-test\\.client\\d+[a-z]*(?=-|$)", "");
    }

    /**
     * Incremented each time refresh saves a changed manifest; only the change matters to
     * observers, not the value.
     */
    private static final javafx.beans.property.ReadOnlyIntegerWrapper listChanges
            = new javafx.beans.property.ReadOnlyIntegerWrapper();

    public static javafx.beans.property.ReadOnlyIntegerProperty listChangesProperty() {
        return listChanges.getReadOnlyProperty();
    }

    /**
     * Picks the first free name: "a.jar.disabled", then "a.jar.1.disabled", "a.jar.2.disabled" and
     * so on.
     */
    static Path disabledName(Path dir, String name) {
        Path off = dir.resolve(name + ".disabled");
        int n = 1;
        while (Files.exists(off)) {
            off = dir.resolve(name + "." + n + ".disabled");
            n++;
        }
        return off;
    }

    private static boolean hasSha256(Path file, String sha256) throws IOException {
        // The comparison ignores case, so a manifest hash written in uppercase hex still matches.
        return digestToString("SHA-256", file).equalsIgnoreCase(sha256);
    }
}
