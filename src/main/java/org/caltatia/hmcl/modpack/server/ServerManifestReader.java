/*
 * Turns a server modpack manifest JSON string into a ServerModpackManifest, plus the set of file
 * paths dropped only for lacking a hash. read checks the required top-level fields first, then
 * filters the files array through target so each kept entry lies inside rootPath and appears once.
 * It then builds addons from the manifest or from the caller's fallback list. The string, array
 * and orEmpty helpers read optional members and treat wrong types as absent. Each failure is
 * logged and yields null rather than an exception.
 */
package org.caltatia.hmcl.modpack.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.caltatia.hmcl.modpack.ModpackConfiguration;
import org.caltatia.hmcl.util.StringUtils;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

/// Parses a server modpack manifest from JSON, validating and sanitizing its entries.
@NotNullByDefault
public final class ServerManifestReader {
    /**
     * Holds only static methods, so no instances are made.
     */
    private ServerManifestReader() {
    }

    /// The parsed manifest plus the `path` strings of entries that were skipped only
    /// because they carry no `hash`.
    ///
    /// [skippedPaths] is immutable.
    public record Result(ServerModpackManifest manifest, @Unmodifiable Set<String> skippedPaths) {
    }

    /// Parses [json] into a manifest relative to [rootPath], or `null` when it is
    /// missing or invalid. A malformed entry is dropped; a manifest with no usable file
    /// entries yields `null`. An absent `addons` array keeps [fallbackAddons] (the
    /// installed game components), a present one replaces them.
    @Nullable
    public static Result read(@Nullable String json, Path rootPath, List<ServerModpackManifest.Addon> fallbackAddons) {
        if (json == null) {
            Logger.LOG.warning("Server modpack: remote manifest is empty");
            return null;
        }
        JsonObject root;
        try {
            JsonElement element = JsonParser.parseString(json);
            if (!element.isJsonObject()) {
                Logger.LOG.warning("Server modpack: remote manifest is not a JSON object");
                return null;
            }
            root = element.getAsJsonObject();
        } catch (RuntimeException e) {
            Logger.LOG.warning("Server modpack: remote manifest is not valid JSON", e);
            return null;
        }

        // A fileApi that is missing or not a string or number comes back null from string and is
        // rejected here like a blank one.
        @Nullable String fileApi = string(root, "fileApi");
        if (StringUtils.isBlank(fileApi)) {
            Logger.LOG.warning("Server modpack: remote manifest has no fileApi");
            return null;
        }
        @Nullable JsonArray fileArray = array(root, "files");
        if (fileArray == null) {
            Logger.LOG.warning("Server modpack: remote manifest has no files array");
            return null;
        }
        List<ModpackConfiguration.FileInformation> files = new ArrayList<>();
        Set<String> skippedPaths = new LinkedHashSet<>();
        // Keyed by the normalized absolute target, so "mods/a.jar" and "mods/./a.jar" count as the
        // same file and only the first is kept.
        Set<Path> seenTargets = new HashSet<>();
        for (JsonElement element : fileArray) {
            // A non-object element gets a null entry, so its path is null and it falls into the
            // missing-path skip below, which logs the raw element.
            JsonObject entry = element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
            @Nullable String path = entry == null ? null : string(entry, "path");
            @Nullable String hash = entry == null ? null : string(entry, "hash");
            @Nullable String downloadURL = entry == null ? null : string(entry, "downloadURL");
            if (StringUtils.isBlank(path)) {
                Logger.LOG.warning("Server modpack: skipping manifest file entry without a path: " + element);
                continue;
            }
            @Nullable Path target = target(rootPath, path);
            if (target == null) {
                Logger.LOG.warning("Server modpack: skipping manifest file entry with an unsafe path: " + path);
                continue;
            }
            // The duplicate check runs before the hash check. A later hashed entry for an already
            // seen target is dropped even if the first one had no hash, and a duplicate without a
            // hash is not added to skippedPaths.
            if (!seenTargets.add(target)) {
                Logger.LOG.warning("Server modpack: skipping duplicated manifest file entry: " + path);
                continue;
            }
            if (StringUtils.isBlank(hash)) {
                Logger.LOG.warning("Server modpack: skipping manifest file entry without a hash: " + path);
                // Records the path string as written, not the normalized target. The LinkedHashSet
                // keeps manifest order.
                skippedPaths.add(path);
                continue;
            }
            // Stores the original relative path; the resolved target was only used for validation
            // and de-duplication.
            files.add(downloadURL == null
                    ? new ModpackConfiguration.FileInformation(path, hash)
                    : new ModpackConfiguration.FileInformation(path, hash, downloadURL));
        }
        // Only hashed entries count, so a manifest whose entries all lack a hash returns null and
        // its skipped paths are never reported.
        if (files.isEmpty()) {
            Logger.LOG.warning("Server modpack: remote manifest has no valid file entries");
            return null;
        }

        List<ServerModpackManifest.Addon> addons;
        @Nullable JsonArray addonArray = array(root, "addons");
        if (addonArray == null) {
            Logger.LOG.warning("Server modpack: remote manifest has no addons array; keeping the installed game components");
            // The copy keeps the result from changing if the caller later modifies fallbackAddons.
            addons = List.copyOf(fallbackAddons);
        } else {
            addons = new ArrayList<>();
            Set<String> seenIds = new HashSet<>();
            for (JsonElement element : addonArray) {
                JsonObject entry = element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
                @Nullable String id = entry == null ? null : string(entry, "id");
                @Nullable String version = entry == null ? null : string(entry, "version");
                if (StringUtils.isBlank(id) || StringUtils.isBlank(version)) {
                    Logger.LOG.warning("Server modpack: skipping invalid addon entry: " + element);
                    continue;
                }
                // Addons are de-duplicated by id alone: for two entries with id "x" and versions
                // "1" and "2", only version "1" is kept.
                if (!seenIds.add(id)) {
                    Logger.LOG.warning("Server modpack: skipping duplicated addon entry: " + id);
                    continue;
                }
                addons.add(new ServerModpackManifest.Addon(id, version));
            }
        }

        // Missing name, author, version or description become empty strings, so these fields are
        // never null.
        ServerModpackManifest manifest = new ServerModpackManifest(
                orEmpty(string(root, "name")),
                orEmpty(string(root, "author")),
                orEmpty(string(root, "version")),
                orEmpty(string(root, "description")),
                fileApi,
                Collections.unmodifiableList(files),
                Collections.unmodifiableList(addons));
        return new Result(manifest, Collections.unmodifiableSet(skippedPaths));
    }

    /// `rootPath.resolve(relative)` normalized and proven to stay strictly inside
    /// `rootPath`; `null` for anything escaping it (absolute, or `..` traversal).
    @Nullable
    static Path target(Path rootPath, String relative) {
        try {
            // For the comparison below to match, rootPath must already be absolute and normalized,
            // since only the target is normalized. With root /game, "../x" becomes /x and an
            // absolute "/etc/x" resolves to itself, so both are rejected. "." normalizes to /game
            // itself and is also rejected.
            Path target = rootPath.resolve(relative).toAbsolutePath().normalize();
            // Path.startsWith compares whole name elements, so /gamex does not count as inside
            // /game.
            return target.startsWith(rootPath) && !target.equals(rootPath) ? target : null;
        } catch (InvalidPathException e) {
            return null;
        }
    }

    @Nullable
    private static String string(JsonObject object, String key) {
        @Nullable JsonElement value = object.get(key);
        // Numbers are accepted and returned in their text form, so a version of 1.2 reads as
        // "1.2". Booleans, JSON null, arrays and objects give null.
        return value instanceof JsonPrimitive primitive && (primitive.isString() || primitive.isNumber())
                ? primitive.getAsString()
                : null;
    }

    @Nullable
    private static JsonArray array(JsonObject object, String key) {
        @Nullable JsonElement value = object.get(key);
        // A key that is present but holds JSON null or a non-array value is treated the same as a
        // missing key.
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    private static String orEmpty(@Nullable String value) {
        return value == null ? "" : value;
    }
}
