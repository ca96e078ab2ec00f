package org.caltatia.hmcl.forgepath;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.util.i18n.I18n;
import org.caltatia.hmcl.util.logging.Logger;
import org.caltatia.hmcl.util.platform.SystemInfo;
import org.caltatia.hmcl.util.platform.hardware.GraphicsCard;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/**
 * The hardware-tier graphics presets of the Forgepath Settings page, applied
 * onto the instance's {@code options.txt} at every launch.
 *
 * <p>The preset values come from a server list, with a built-in set as
 * fallback. The recommended tier is derived from the detected GPUs and the
 * installed RAM.</p>
 */
@NotNullByDefault
public final class ForgepathQualityPresets {
    /**
     * Address of the preset list; can be overridden with the
     * {@code forgepath.presets} system property.
     */
    public static final String URL = System.getProperty("forgepath.presets",
            "https://launcher-site.example/launcher/quality-presets.json");

    /**
     * Marker file in the game directory that remembers which preset was written
     * and the player's explicit choice.
     */
    static final String MARKER = ".forgepath-preset.properties";

    /**
     * Validation rules for options keys that presets are allowed to touch.
     * Invalid values are not written.
     */
    static final Map<String, Function<String, @Nullable String>> RULES;
    /**
     * Every tier is always present here; parse and apply fall back to it whenever a server list
     * lacks a tier.
     */
    static final Presets BUILT_IN;

    /**
     * Swapped whole by refresh and read without locking; a Presets value is never mutated, so
     * readers see either the old or the new set.
     */
    private static volatile Presets current;
    /**
     * Null until the first detection; after that the cached list is reused, even if it came back
     * empty because detection failed.
     */
    private static volatile @Nullable List<String> gpuNames;

    /**
     * Player's explicit graphics-preset choice, stored on the Settings page or
     * set for a freshly installed pack.
     *
     * <p>{@link #AUTO} means "whatever {@code recommended()} says now". A fixed
     * tier pins that tier on every launch, overriding the detection.
     * {@link #CUSTOM} means the launcher never writes graphics settings, leaving
     * everything to the Minecraft video-settings screen.</p>
     */
    public enum Choice {
        AUTO("auto"),
        LOW("low"),
        MEDIUM("medium"),
        HIGH("high"),
        CUSTOM("custom");

        final String id;

        Choice(String id) {
            this.id = id;
        }

        /**
         * Matching trims and lower-cases the id, so " Auto " picks AUTO; null or an unknown id
         * returns the fallback instead of throwing.
         */
        static Choice of(@Nullable String id, Choice fallback) {
            if (id != null)
                for (Choice c : Choice.values())
                    if (c.id.equals(id.trim().toLowerCase(Locale.ROOT)))
                        return c;
            return fallback;
        }

        /**
         * Resolves the effective tier: {@code null} when the launcher must never
         * write graphics settings (custom)
         */
        @Nullable Level level(Level recommended) {
            return switch (this) {
                case AUTO -> recommended;
                case LOW -> Level.LOW;
                case MEDIUM -> Level.MEDIUM;
                case HIGH -> Level.HIGH;
                case CUSTOM -> null;
            };
        }
    }

    /**
     * Preset tiers.
     */
    public enum Level {
        LOW("low"),
        MEDIUM("medium"),
        HIGH("high");

        final String id;

        Level(String id) {
            this.id = id;
        }

        /**
         * Same matching as Choice.of, but an unknown or null id yields null, which parse treats as
         * a tier to skip.
         */
        static @Nullable Level of(@Nullable String id) {
            if (id != null)
                for (Level level : Level.values())
                    if (level.id.equals(id.trim().toLowerCase(Locale.ROOT)))
                        return level;
            return null;
        }
    }

    /**
     * One parsed preset file.
     *
     * @param version the file's version, recorded in the marker after applying
     */
    public record Presets(int version, Map<Level, Map<String, String>> levels, String source) {
    }

    static {
        Map<String, Function<String, @Nullable String>> rules = new LinkedHashMap<>();
        // Each rule both checks and canonicalises, so " 12 " is written as "12" and the stored
        // marker value matches the line later read back.
        rules.put("renderDistance", intRange(2, 32));
        rules.put("simulationDistance", intRange(5, 32));
        rules.put("entityDistanceScaling", floatRange(0.5, 5.0));
        rules.put("mipmapLevels", intRange(0, 4));
        rules.put("biomeBlendRadius", intRange(0, 7));
        rules.put("maxFps", intRange(10, 260));
        rules.put("enableVsync", bool());
        rules.put("graphicsMode", intRange(0, 2));
        rules.put("particles", intRange(0, 2));
        rules.put("ao", bool());
        // Clouds are stored quoted in options.txt, unlike the other values here, which is why this
        // rule adds the quotes itself.
        rules.put("renderClouds", quoted("true", "fast", "false"));
        rules.put("entityShadows", bool());
        rules.put("prioritizeChunkUpdates", intRange(0, 2));
        rules.put("menuBackgroundBlurriness", intRange(0, 10));
        rules.put("fovEffectScale", floatRange(0.0, 1.0));
        rules.put("screenEffectScale", floatRange(0.0, 1.0));
        RULES = Collections.unmodifiableMap(rules);

        // Built-in presets, also used for tiers the server list lacks.
        Map<Level, Map<String, String>> levels = new EnumMap<>(Level.class);
        levels.put(Level.HIGH, sanitize("high", ordered(
                "renderDistance", "12", "simulationDistance", "8", "entityDistanceScaling", "1.0",
                "mipmapLevels", "4", "biomeBlendRadius", "2", "maxFps", "144", "enableVsync", "false",
                "graphicsMode", "1", "particles", "0", "ao", "true", "renderClouds", "true", "entityShadows", "true")));
        levels.put(Level.MEDIUM, sanitize("medium", ordered(
                "renderDistance", "10", "simulationDistance", "6", "entityDistanceScaling", "0.75",
                "mipmapLevels", "2", "biomeBlendRadius", "1", "maxFps", "120", "enableVsync", "false",
                "graphicsMode", "1", "particles", "1", "ao", "true", "renderClouds", "fast", "entityShadows", "true")));
        levels.put(Level.LOW, sanitize("low", ordered(
                "renderDistance", "6", "simulationDistance", "5", "entityDistanceScaling", "0.5",
                "mipmapLevels", "0", "biomeBlendRadius", "0", "maxFps", "60", "enableVsync", "false",
                "graphicsMode", "0", "particles", "2", "ao", "false", "renderClouds", "false", "entityShadows", "false")));

        // Version 0 marks the built-in set in the marker, so a server file with a real version can
        // be told apart from it.
        BUILT_IN = new Presets(0, Collections.unmodifiableMap(levels), "built-in");
        current = BUILT_IN;
    }

    /**
     * Boundary-inclusive integer only.
     */
    private static Function<String, @Nullable String> intRange(int min, int max) {
        return raw -> {
            try {
                int v = Integer.parseInt(raw.trim());
                // Both bounds are inclusive: intRange(2, 32) accepts 2 and 32 and rejects 33 or
                // "12.5".
                return v >= min && v <= max ? String.valueOf(v) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        };
    }

    private static Function<String, @Nullable String> floatRange(double min, double max) {
        return raw -> {
            try {
                double v = Double.parseDouble(raw.trim());
                // NaN and infinities are rejected before the range test; the canonical form comes
                // from Double, so "1" becomes "1.0".
                return Double.isFinite(v) && v >= min && v <= max ? String.valueOf(v) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        };
    }

    private static Function<String, @Nullable String> bool() {
        return raw -> {
            String v = raw.trim().toLowerCase(Locale.ROOT);
            // Case is ignored on input but the written value is always lower-case "true" or
            // "false".
            return v.equals("true") || v.equals("false") ? v : null;
        };
    }

    /// `renderClouds` in Minecraft: the bare word with or without quotes, saved with quotes.
    private static Function<String, @Nullable String> quoted(String... allowed) {
        return raw -> {
            String v = raw.trim();
            // One pair of surrounding quotes is removed; a single '"' is too short to be stripped
            // and then fails the match.
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\""))
                v = v.substring(1, v.length() - 1);
            for (String option : allowed)
                if (option.equals(v))
                    return "\"" + v + "\"";
            return null;
        };
    }

    /**
     * Returns the canonical written value, or `null` when the key is unknown
     * or its value is not allowed.
     */
    static @Nullable String validate(String key, String raw) {
        Function<String, @Nullable String> rule = RULES.get(key);
        return rule == null ? null : rule.apply(raw);
    }

    /**
     * Keeps only the valid key-value pairs of one preset, logging each dropped one.
     */
    static Map<String, String> sanitize(String preset, Map<String, String> raw) {
        Map<String, String> clean = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : raw.entrySet()) {
            @Nullable String value = validate(e.getKey(), e.getValue());
            if (value == null) {
                Logger.LOG.warning("Forgepath preset setting ignored, invalid key or value: "
                        + preset + "." + e.getKey() + "=" + e.getValue());
                continue;
            }
            clean.put(e.getKey(), value);
        }
        return clean;
    }

    private static Map<String, String> ordered(String... kv) {
        Map<String, String> map = new LinkedHashMap<>();
        // A trailing key without a value is dropped, because the loop needs both i and i + 1.
        for (int i = 0; i + 1 < kv.length; i += 2)
            map.put(kv[i], kv[i + 1]);
        return map;
    }

    /**
     * Parses the preset file. Only an unreadable top-level structure is an
     * error (the previous set stays in use); invalid data inside a preset are
     * discarded, and missing tiers fall back to the built-in set.
     */
    static Presets parse(String json, String source) {
        JsonElement rootElement = JsonParser.parseString(json);
        if (!rootElement.isJsonObject())
            throw new IllegalArgumentException("presets file is not an object");
        JsonObject root = rootElement.getAsJsonObject();
        JsonElement presets = root.get("presets");
        if (presets == null || !presets.isJsonObject())
            throw new IllegalArgumentException("presets file has no \"presets\" object");

        int version = 0;
        JsonElement v = root.get("version");
        // A missing or non-numeric version leaves 0; getAsInt truncates a fractional number such
        // as 3.7 to 3.
        if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber())
            version = v.getAsInt();

        Map<Level, Map<String, String>> levels = new EnumMap<>(Level.class);
        for (Map.Entry<String, JsonElement> entry : presets.getAsJsonObject().entrySet()) {
            @Nullable Level level = Level.of(entry.getKey());
            if (level == null) {
                Logger.LOG.warning("Forgepath preset ignored, unknown level: " + entry.getKey());
                continue;
            }
            if (!entry.getValue().isJsonObject()) {
                Logger.LOG.warning("Forgepath preset ignored, not an object: " + entry.getKey());
                continue;
            }
            Map<String, String> raw = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> option : entry.getValue().getAsJsonObject().entrySet()) {
                JsonElement value = option.getValue();
                if (value.isJsonPrimitive()) {
                    // Numbers and booleans become their string form here, so 12 and "12" validate
                    // alike.
                    raw.put(option.getKey(), value.getAsString());
                } else {
                    Logger.LOG.warning("Forgepath preset setting ignored, invalid key or value: "
                            + level.id + "." + option.getKey() + "=" + value);
                }
            }
            Map<String, String> clean = sanitize(level.id, raw);
            // A tier whose every setting was invalid is left out, so the loop below replaces it
            // with the built-in tier instead of writing nothing.
            if (!clean.isEmpty())
                levels.put(level, Collections.unmodifiableMap(clean));
        }
        // Missing tiers are filled up by the built-in set.
        for (Level level : Level.values())
            if (!levels.containsKey(level)) {
                Logger.LOG.info("Forgepath preset " + level.id + " missing from " + source + ", using built-in values");
                levels.put(level, BUILT_IN.levels().get(level));
            }
        return new Presets(version, Collections.unmodifiableMap(levels), source);
    }

    public static Presets current() {
        return current;
    }

    /**
     * Fetches the preset list. A failed or invalid download keeps the active
     * set; a list that is not found falls back to the built-in set.
     */
    public static void refresh() {
        try {
            // The reference is only replaced after parse succeeds, so a malformed list never
            // leaves a half-built set active.
            current = parse(ForgepathData.fetch(URL), URL);
        } catch (ForgepathData.NotFound e) {
            // A missing list is treated as withdrawn, not as a network error, hence the reset to
            // built-in rather than keeping the last set.
            current = BUILT_IN;
        } catch (Exception e) {
            Logger.LOG.info("Forgepath quality presets unavailable, keeping " + current.source() + ": " + e);
        }
        // Detect the graphics cards now so that recommended() can use them.
        gpuNames();
    }

    public static List<String> gpuNames() {
        @Nullable List<String> names = gpuNames;
        if (names != null)
            return names;
        try {
            @Nullable List<GraphicsCard> cards = SystemInfo.getGraphicsCards();
            List<String> found = new ArrayList<>();
            if (cards != null)
                for (GraphicsCard card : cards)
                    found.add(card.getName());
            // The list is copied to an immutable one so the shared cache cannot be changed by
            // callers.
            names = List.copyOf(found);
        } catch (Throwable e) {
            Logger.LOG.info("Forgepath: graphics detection for presets failed: " + e);
            names = List.of();
        }
        gpuNames = names;
        return names;
    }

    /**
     * The GPU class from {@link ForgepathLaunchChecks#judge} caps the tier;
     * RAM decides within it.
     */
    static Level recommend(long totalRamMb, List<String> gpus) {
        // Unknown RAM (0 or less) counts as 8 GB, which lands in the middle band.
        long ram = totalRamMb > 0 ? totalRamMb : 8192;
        // Thresholds sit below round sizes so machines reporting a little under 16 or 8 GB still
        // qualify: 15360 MB and 7168 MB.
        boolean bigRam = ram >= 15 * 1024;
        boolean midRam = ram >= 7 * 1024;
        if (gpus.isEmpty())
            // No detected adapter: decide by RAM alone.
            return midRam ? Level.MEDIUM : Level.LOW;
        return switch (ForgepathLaunchChecks.judge(gpus)) {
            case NO_DRIVER -> Level.LOW;
            case INTEGRATED_ONLY -> bigRam ? Level.MEDIUM : Level.LOW;
            case OK -> bigRam ? Level.HIGH : midRam ? Level.MEDIUM : Level.LOW;
        };
    }

    public static Level recommended() {
        long totalMb = 0;
        try {
            totalMb = SystemInfo.getPhysicalMemoryStatus().total() / 1024 / 1024;
        } catch (Throwable ignored) {
        }
        // Reads the cache without detecting; until refresh or gpuNames has run, the tier comes
        // from RAM alone.
        @Nullable List<String> names = gpuNames;
        return recommend(totalMb, names == null ? List.of() : names);
    }

    /**
     * Reads the marker: the last written value of each key as {@code v.<key>},
     * the applied tier and preset {@code version}, the player's {@code choice}
     * and the one-time {@code force} flag. An unreadable marker starts over empty.
     */
    static Properties readMarker(Path dir) {
        Properties marker = new Properties();
        Path file = dir.resolve(MARKER);
        if (Files.isRegularFile(file))
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                marker.load(reader);
            } catch (IOException | IllegalArgumentException e) {
                Logger.LOG.warning("Forgepath preset marker unreadable, starting over: " + file, e);
                // A partly loaded marker is discarded entirely, so values from a broken file never
                // count as last-written values.
                marker.clear();
            }
        return marker;
    }

    static void writeMarker(Path dir, Properties marker) throws IOException {
        Path file = dir.resolve(MARKER);
        Path tmp = dir.resolve(MARKER + ".tmp");
        try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            marker.store(writer, "Forgepath graphics preset (written by the launcher)");
        }
        // Writing to a temporary file and then moving it means a crash mid-write never leaves a
        // truncated marker behind.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The stored preset choice for the Settings page; without a marker it is
     * {@link Choice#CUSTOM}.
     */
    public static Choice choice(Path dir) {
        // Only the choice key is read; an empty or missing marker yields CUSTOM, matching how
        // apply treats unmarked instances.
        return Choice.of(readMarker(dir).getProperty("choice"), Choice.CUSTOM);
    }

    /**
     * Stores the player's choice; it takes effect on the next launch.
     *
     * <p>Any choice other than "custom" sets {@code force}, so the next launch
     * writes the tier over the player's edits once; "custom" clears it.</p>
     */
    public static void choose(Path dir, Choice choice) {
        Properties marker = readMarker(dir);
        marker.setProperty("choice", choice.id);
        if (choice != Choice.CUSTOM)
            marker.setProperty("force", "true");
        else
            marker.remove("force");
        try {
            writeMarker(dir, marker);
        } catch (IOException e) {
            Logger.LOG.warning("Unable to save graphics preset choice in " + dir, e);
        }
    }

    /**
     * Starts a freshly installed pack over with the auto choice and no recorded
     * values.
     */
    static void resetForFreshInstall(Path dir) throws IOException {
        // A new marker rather than the old one, so no v.<key> values survive and nothing counts as
        // a player edit on the first launch.
        Properties marker = new Properties();
        marker.setProperty("choice", Choice.AUTO.id);
        writeMarker(dir, marker);
    }

    /**
     * The outcome of applying a value set onto option lines: exactly which keys
     * were written and which ones the player's edit won over.
     */
    record Applied(List<String> written, List<String> kept) {
    }

    /**
     * Applies the values onto the {@code key:value} lines of {@code options.txt},
     * replacing an existing line or appending a new one.
     *
     * <p>The marker records every value written as {@code v.<key>}. When the
     * current line differs from that recorded value, the player changed the
     * setting, and it is kept instead of overwritten.</p>
     *
     * <p>Invalid keys or values are skipped and logged.</p>
     *
     * @param force skip the player's-edit check; values are still checked first
     */
    static Applied apply(List<String> lines, Map<String, String> values, Properties marker, boolean force) {
        List<String> written = new ArrayList<>();
        List<String> kept = new ArrayList<>();
        for (Map.Entry<String, String> e : values.entrySet()) {
            String key = e.getKey();
            @Nullable String value = validate(key, e.getValue());
            if (value == null) {
                Logger.LOG.warning("Forgepath preset setting ignored, invalid key or value: "
                        + key + "=" + e.getValue());
                continue;
            }
            int index = -1;
            for (int i = 0; i < lines.size(); i++)
                if (lines.get(i).startsWith(key + ":")) {
                    index = i;
                    break;
                }
            @Nullable String current = index < 0 ? null : lines.get(index).substring(key.length() + 1);
            @Nullable String last = marker.getProperty("v." + key);
            // An edit is recognised only when a value was recorded before and the line still
            // exists; a removed line is written again.
            if (!force && last != null && current != null && !current.equals(last)) {
                kept.add(key);
                continue; // the player edited the value since the last run
            }
            // An unchanged line is not reported as written, so an apply that changes nothing
            // leaves options.txt untouched.
            if (!value.equals(current)) {
                if (index < 0)
                    lines.add(key + ":" + value);
                else
                    lines.set(index, key + ":" + value);
                written.add(key);
            }
            // Recorded even when the line already matched, so the next launch can detect a later
            // player edit.
            marker.setProperty("v." + key, value);
        }
        return new Applied(written, kept);
    }

    /**
     * Launch-preparation hook; applies the current presets with the current
     * recommendation to the instance's run directory.
     */
    public static void beforeLaunch(HMCLGameInstance instance) {
        apply(instance.getRunDirectory(), current, recommended());
    }

    /**
     * Writes the chosen tier into one instance's options. A directory without
     * a marker is marked custom and left untouched.
     */
    @Nullable
    static Applied apply(Path dir, Presets presets, Level recommended) {
        Path options = dir.resolve("options.txt");
        try {
            Properties marker = readMarker(dir);
            // An empty marker that exists on disk still means a managed instance; only a missing
            // file marks a pre-existing one as custom.
            if (marker.isEmpty() && !Files.exists(dir.resolve(MARKER))) {
                // No marker yet: an existing instance, the player's settings stay as they are.
                marker.setProperty("choice", Choice.CUSTOM.id);
                writeMarker(dir, marker);
                return null;
            }
            Choice choice = Choice.of(marker.getProperty("choice"), Choice.CUSTOM);
            @Nullable Level level = choice.level(recommended);
            // The marker is left as is here, so a pending force flag survives until options.txt
            // exists.
            if (level == null || !Files.isRegularFile(options))
                return null; // custom, or no options file yet
            boolean force = Boolean.parseBoolean(marker.getProperty("force"));
            List<String> lines = new ArrayList<>(Files.readAllLines(options, StandardCharsets.UTF_8));
            // The fallback guards against a Presets built without this tier; parse itself always
            // fills every tier.
            Map<String, String> values = presets.levels().getOrDefault(level, BUILT_IN.levels().get(level));
            Applied applied = apply(lines, values, marker, force);
            if (!applied.written().isEmpty())
                ForgepathGameLanguage.writeLines(options, lines, StandardCharsets.UTF_8);
            marker.setProperty("applied", level.id);
            marker.setProperty("version", String.valueOf(presets.version()));
            // force is cleared after one use, so later launches respect the player's edits again.
            marker.remove("force");
            writeMarker(dir, marker);
            Logger.LOG.info("Forgepath preset " + level.id + " (" + choice.id + ", " + presets.source()
                    + " v" + presets.version() + "): wrote " + applied.written()
                    + (applied.kept().isEmpty() ? "" : ", kept player's " + applied.kept()));
            return applied;
        } catch (IOException e) {
            Logger.LOG.warning("Unable to apply graphics preset to " + options, e);
            return null;
        }
    }

    public static String label(Level level) {
        return I18n.i18n("forgepath.preset." + level.id);
    }

}
