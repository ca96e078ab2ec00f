package org.caltatia.hmcl.setting;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.caltatia.hmcl.Metadata;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.Nullable;

/** Holds the launcher settings read from {@code settings.json} in the launcher's data folder. */
public final class SettingsManager {
    private static @Nullable Settings settings;

    private SettingsManager() {
    }

    /**
     * The settings are loaded once; later calls return the same instance.
     */
    public static synchronized Settings settings() {
        if (settings == null) {
            settings = load(Metadata.HMCL_LOCAL_HOME.resolve("settings.json"));
        }
        return settings;
    }

    /** Reads the settings from the file; a missing or unreadable file gives the defaults. */
    static Settings load(Path file) {
        JsonObject json = new JsonObject();
        if (Files.isRegularFile(file)) {
            try {
                // Content that is not a JSON object throws and is caught below, leaving the
                // defaults.
                json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException | RuntimeException e) {
                Logger.LOG.warning("Unreadable settings " + file, e);
            }
        }
        return new Settings(file, json);
    }
}
