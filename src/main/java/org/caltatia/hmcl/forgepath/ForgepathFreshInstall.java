package org.caltatia.hmcl.forgepath;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;

/**
 * Clears what <i>Forgepath</i> remembered about an install when the user chose <i>fresh install</i>.
 *
 * <p>The fixed marker files in {@link #MARKERS}, every regular {@code .forgepath-pack*} file in the
 * run directory and the presets handled by {@link ForgepathQualityPresets#resetForFreshInstall(Path)}
 * are reset through this one entry point.
 */
@NotNullByDefault
public final class ForgepathFreshInstall {
    /** Marker/cache files removed by {@link #reset(Path)}. */
    static final List<String> MARKERS = List.of(
            ".forgepath-preset.properties",
            ".forgepath-options",
            "forgepath-verify-cache.json");
    /** Prefix of the pack marker files removed by {@link #reset(Path)}. */
    static final String PACK_MARKER_PREFIX = ".forgepath-pack";

    private ForgepathFreshInstall() {
    }

    /**
     * Clears this install's memory of prior Forgepath choices (no-op when there is none).
     *
     * @return the names of the files removed (for logging only); an empty list when nothing existed
     */
    public static List<String> reset(Path runDir) {
        List<String> removed = new ArrayList<>();
        try {
            // A missing or non-directory run dir is treated as nothing to forget, so the preset
            // reset below is skipped as well.
            if (!Files.isDirectory(runDir)) return removed;
            for (String name : MARKERS) {
                if (Files.deleteIfExists(runDir.resolve(name))) removed.add(name);
            }
            // Files.list is lazy and holds a directory handle, so the stream must be closed; it
            // lists direct children only, never subdirectories.
            try (Stream<Path> files = Files.list(runDir)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = file.getFileName().toString();
                    // Only regular files are deleted, so a directory named like a pack marker is
                    // left alone.
                    if (name.startsWith(PACK_MARKER_PREFIX) && Files.isRegularFile(file)) {
                        Files.delete(file);
                        removed.add(name);
                    }
                }
            }
            // One entry point for preset memory too: fresh install = forget saved menu choices.
            ForgepathQualityPresets.resetForFreshInstall(runDir);
            Logger.LOG.info("Forgepath fresh install: pack markers and preset reset"
                    + (removed.isEmpty() ? "" : ", removed " + removed));
        } catch (IOException e) {
            // Any I/O failure stops the rest of the reset, but names already deleted stay in the
            // returned list, so the result can be partial.
            Logger.LOG.warning("Forgepath fresh install: unable to reset markers in " + runDir, e);
        }
        return removed;
    }

}
