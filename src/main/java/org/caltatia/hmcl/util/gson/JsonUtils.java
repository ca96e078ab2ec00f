package org.caltatia.hmcl.util.gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import org.jetbrains.annotations.Nullable;

public final class JsonUtils {
    /** The Gson every launcher file is read and written with. */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private JsonUtils() {
    }

    /** Parses the JSON, or returns null when it is malformed or of the wrong shape. */
    public static <T> @Nullable T fromMaybeMalformedJson(String json, Class<T> type) {
        try {
            // Wrong shape, such as an array where an object is expected, fails with
            // JsonSyntaxException, a JsonParseException. Empty or blank input gives null.
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** Parses the JSON, which must hold a value (not "null" or empty). */
    public static <T> T fromNonNullJson(String json, Class<T> type) throws JsonParseException {
        T result = GSON.fromJson(json, type);
        // Gson returns null both for empty input and for the literal null.
        if (result == null) {
            throw new JsonParseException("Expected a " + type.getName() + " but the JSON is empty or null");
        }
        return result;
    }

    /** Reads a UTF-8 JSON file; null when it holds JSON null or nothing. */
    public static <T> @Nullable T fromJsonFile(Path file, TypeToken<T> type) throws IOException, JsonParseException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        }
    }

    /** Writes {@code value} as UTF-8 JSON through a temporary file, so a reader never sees half of it. */
    public static void writeToJsonFile(Path file, Object value) throws IOException {
        // The file must have a parent directory. Missing directories are created first.
        Files.createDirectories(file.getParent());
        // For example, "settings.json" becomes "settings.json.tmp" in the same directory, so the
        // move stays on one file system.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        // A leftover .tmp from an earlier failed write is overwritten here.
        Files.writeString(tmp, GSON.toJson(value), StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }
}
