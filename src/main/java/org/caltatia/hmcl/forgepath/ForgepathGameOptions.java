package org.caltatia.hmcl.forgepath;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;

/**
 * Applies one-shot default {@code options.txt} values to a game's run
 * directory.
 *
 * <p>The number of default sets already applied is recorded in
 * {@code .forgepath-options}; each set is written only once, so whatever the
 * player changes afterwards is kept.
 */
@NotNullByDefault
public final class ForgepathGameOptions {

    /** Values to seed, one map per defaults version. A game receives exactly
     * the versions it has not seen yet; add new versions at the end. */
    private static final List<Map<String, String>> DEFAULTS = List.of(
            Map.of("menuBackgroundBlurriness", "0"),
            Map.of("tutorialStep", "none"));

    /** Number of default sets; recorded in the marker once all are applied. */
    private static final int VERSION = DEFAULTS.size();

    private ForgepathGameOptions() {
    }

    /** Writes the default sets this game has not seen yet into its
     * {@code options.txt}, if that file exists. */
    public static void applyOnce(HMCLGameInstance instance) {
        Path dir = instance.getRunDirectory();
        Path options = dir.resolve("options.txt");
        Path marker = dir.resolve(".forgepath-options");
        try {
            // A marker with non-numeric text throws NumberFormatException, which is caught below,
            // so nothing is seeded.
            int applied = Files.isRegularFile(marker)
                    ? Integer.parseInt(Files.readString(marker).trim()) : 0;
            // Example: with marker "1" and two sets, only tutorialStep is applied. A marker of "2"
            // or more returns here.
            if (applied >= VERSION) {
                return;
            }
            // The marker is not written either, so every pending set is applied on the first start
            // after the game creates the file.
            if (!Files.isRegularFile(options)) {
                return; // nothing started yet: the game writes options.txt itself
            }
            List<String> lines = new ArrayList<>(Files.readAllLines(options, StandardCharsets.UTF_8));
            // Math.max keeps a negative marker value from indexing before the start of the list.
            for (int v = Math.max(0, applied); v < VERSION; v++) {
                for (Map.Entry<String, String> e : DEFAULTS.get(v).entrySet()) {
                    set(lines, e.getKey(), e.getValue());
                }
            }
            // options.txt is written before the marker. Files.write ends every line with the
            // platform line separator.
            Files.write(options, lines, StandardCharsets.UTF_8);
            Files.writeString(marker, String.valueOf(VERSION));
        } catch (IOException | NumberFormatException e) {
            // Failing to seed a default is harmless. Never abort the launch over it.
            Logger.LOG.warning("Unable to apply Forgepath default options to " + options, e);
        }
    }

    /** Overwrites every {@code key:} line with {@code key:value}, or appends it
     * when the key is absent. */
    static void set(List<String> lines, String key, String value) {
        String line = key + ":" + value;
        boolean replaced = false;
        for (int i = 0; i < lines.size(); i++) {
            // Every matching line is replaced, not just the first, so a duplicate key cannot keep
            // an old value.
            if (lines.get(i).startsWith(key + ":")) {
                lines.set(i, line);
                replaced = true;
            }
        }
        if (!replaced) {
            lines.add(line);
        }
    }
}
