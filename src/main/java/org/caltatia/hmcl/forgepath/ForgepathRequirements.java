package org.caltatia.hmcl.forgepath;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.caltatia.hmcl.Metadata;
import org.caltatia.hmcl.util.logging.Logger;
import org.caltatia.hmcl.util.versioning.VersionNumber;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the requirements.json manifest that drives the forgepath launcher's automatic and forced updates.
 *
 * <p>Any field other than minLauncher/minMod/pack is ignored.
 */
public final class ForgepathRequirements {

    /**
     * Minimum requirements from requirements.json; blank or missing fields are null.
     */
    public record Values(@Nullable String minLauncher, @Nullable String minMod, @Nullable String pack) {
    }

    /** Override with -Dforgepath.requirements=... (file: URLs are fetched as is). */
    static final String URL = System.getProperty("forgepath.requirements",
            "https://updates.example/launcher/requirements.json");
    /**
     * Persisted copy of the last usable manifest body; written only after it parses, so a bad
     * fetch never overwrites it.
     */
    private static final Path CACHE = Metadata.HMCL_LOCAL_HOME.resolve("forgepath-requirements.json");

    /**
     * Volatile so a value set by a refresh on one thread is seen by readers on others; null until
     * a fetch or cache read succeeds.
     */
    @Nullable
    private static volatile Values last;

    private ForgepathRequirements() {
    }

    /** Pure parse of one manifest — no network, no side effects; null when unusable. */
    @Nullable
    static Values parse(@Nullable String json) {
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            // getAsJsonObject throws for arrays or primitives, and getAsString throws for nested
            // values; both land in the catch below as null.
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            Values v = new Values(str(o, "minLauncher"), str(o, "minMod"), str(o, "pack"));
            // Neither minimum present: not a requirements manifest.
            return (v.minLauncher() == null && v.minMod() == null) ? null : v;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Nullable
    private static String str(JsonObject o, String key) {
        // A JSON null counts as absent; blank strings are folded to null below, so callers never
        // see "".
        if (!o.has(key) || o.get(key).isJsonNull()) {
            return null;
        }
        String s = o.get(key).getAsString().trim();
        return s.isEmpty() ? null : s;
    }

    // ---- update gate: requirements.json

    /**
     * Fetches fresh requirements for this update check. A fetch/parse failure returns the values from
     * this session, then the disk cache, then null (never blocks the user). Disk is a cache, not a gate.
     */
    @Nullable
    public static Values refresh() {
        try {
            // Cache-busting query for remote URLs; file: URLs are used as is.
            String body = ForgepathRoutes.fetch(URL.startsWith("file:") ? URL : URL + "?t=" + System.currentTimeMillis(), 6000);
            // The disk cache is written with the raw body only when it parses, so cached() can
            // always reparse it.
            Values v = parse(body);
            if (v != null) {
                last = v;
                try {
                    Files.createDirectories(CACHE.getParent());
                    Files.writeString(CACHE, body, StandardCharsets.UTF_8);
                } catch (Exception e) {
                    Logger.LOG.warning("Cannot cache " + CACHE, e);
                }
                return v;
            }
            // Reached when the body is valid JSON but lacks both minimums; falls through to the
            // session or disk value.
            Logger.LOG.warning("requirements.json unusable (not a requirements object); keeping the last value");
        } catch (Exception e) {
            Logger.LOG.warning("Cannot read requirements.json; keeping the last value: " + e);
        }
        return cached();
    }

    /** This session's last-fetched values, else the disk cache, else null. Pure read, no network. */
    @Nullable
    public static Values cached() {
        // Read the volatile once so the null check and return use the same value.
        Values v = last;
        if (v != null) {
            return v;
        }
        try {
            if (Files.isRegularFile(CACHE)) {
                // A corrupt cache file parses to null and is stored as null, so the next call
                // tries the disk again.
                last = v = parse(Files.readString(CACHE, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Logger.LOG.warning("Cannot read " + CACHE, e);
        }
        return v;
    }

    /** True when {@code current < minimum}; false when either side is missing or not comparable. */
    static boolean below(@Nullable String current, @Nullable String minimum) {
        // A missing local version or missing requirement never counts as too old.
        if (current == null || minimum == null) {
            return false;
        }
        try {
            return VersionNumber.compare(current, minimum) < 0;
        } catch (RuntimeException e) {
            // An unparseable version never blocks the user.
            return false;
        }
    }

    /** True when the local pack version is below the required pack version. */
    public static boolean packTooOld(@Nullable String local) {
        // Uses cached(), not refresh(), so this check does no network work.
        Values v = cached();
        return v != null && below(local, v.pack());
    }

    /** True when the running launcher is below the required launcher version. */
    public static boolean launcherTooOld() {
        // Store, snapshot and unsubstituted development builds are never reported as too old.
        if (ForgepathBootstrap.STORE || Metadata.VERSION.contains("SNAPSHOT") || Metadata.VERSION.startsWith("@")) {
            // Skipping these keeps non-numeric or unreleased version strings out of the
            // comparison.
            return false;
        }
        Values v = cached();
        return v != null && below(Metadata.VERSION, v.minLauncher());
    }
}
