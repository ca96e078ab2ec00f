package org.caltatia.hmcl.forgepath;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;

/**
 * Repairs config files that were written corrupt with NUL bytes.
 *
 * <p>Corrupt files are moved aside rather than deleted, so the game
 * recreates them with defaults on the next launch.</p>
 */
@NotNullByDefault
public final class ForgepathNulRepair {

    /** Extensions of the text files worth scanning. */
    static final Set<String> TEXT_EXTENSIONS = Set.of(
            "txt", "json", "json5", "properties", "toml", "config", "cfg",
            "yml", "yaml", "ini", "conf", "snbt");

    /** Directories under the run directory that are scanned recursively. */
    static final List<String> CONFIG_DIRS = List.of("config", "defaultconfigs");

    /**
     * Walk depth and per-file size limits keep the pre-launch scan bounded on large config trees.
     */
    private static final int MAX_DEPTH = 8;
    /**
     * 8 MiB: 8 × 1024 × 1024 = 8,388,608 bytes; larger files are never reported as corrupt.
     */
    private static final long MAX_SIZE = 8L * 1024 * 1024;

    private ForgepathNulRepair() {
    }

    /**
     * One-shot repair to run before the game process starts: moves every text
     * file directly in the run directory or under its {@code config/} and
     * {@code defaultconfigs/} trees that contains a NUL byte to
     * {@code <name>.broken-nul-<timestamp>}.
     *
     * @return the run-directory relative paths that were moved aside
     */
    public static List<String> beforeLaunch(HMCLGameInstance instance) {
        long start = System.nanoTime();
        List<String> moved = repair(instance.getRunDirectory());
        if (!moved.isEmpty()) {
            Logger.LOG.info("Forgepath NUL repair: " + moved.size() + " file(s) in "
                    + (System.nanoTime() - start) / 1_000_000 + " ms");
        }
        return moved;
    }

    /**
     * Core repair over a run directory. Scans the candidate text files
     * and moves any that contain a NUL byte aside.
     *
     * @return the run-directory relative paths that were moved aside
     */
    static List<String> repair(Path runDir) {
        List<String> moved = new ArrayList<>();
        if (!Files.isDirectory(runDir)) {
            return moved;
        }
        Path root = runDir.toAbsolutePath().normalize();
        // One stamp per run, so every file moved in the same pass shares the same suffix, with
        // second resolution.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));

        List<Path> candidates = new ArrayList<>();
        // Only files directly in the run directory are taken here; its subdirectories other than
        // config and defaultconfigs are not scanned.
        try (Stream<Path> top = Files.list(root)) {
            top.filter(Files::isRegularFile)
                    .filter(ForgepathNulRepair::isCandidate)
                    .forEach(candidates::add);
        } catch (IOException e) {
            Logger.LOG.warning("Forgepath NUL repair: cannot list " + root, e);
        }
        for (String dir : CONFIG_DIRS) {
            Path sub = root.resolve(dir);
            if (!Files.isDirectory(sub)) {
                continue;
            }
            // Files.walk can throw UncheckedIOException mid-stream, so both exception kinds are
            // caught; a failed directory is logged and the others still run.
            try (Stream<Path> walk = Files.walk(sub, MAX_DEPTH)) {
                walk.filter(Files::isRegularFile)
                        .filter(ForgepathNulRepair::isCandidate)
                        .forEach(candidates::add);
            } catch (IOException | UncheckedIOException e) {
                Logger.LOG.warning("Forgepath NUL repair: cannot scan " + sub, e);
            }
        }

        for (Path file : candidates) {
            try {
                if (!containsNul(file)) {
                    continue;
                }
                // The moved copy keeps the original name plus a ".broken-" suffix, which
                // isCandidate later rejects, so it is never moved twice.
                Path aside = file.resolveSibling(file.getFileName() + ".broken-nul-" + stamp);
                // REPLACE_EXISTING matters when two runs fall in the same second and the aside
                // name already exists.
                Files.move(file, aside, StandardCopyOption.REPLACE_EXISTING);
                // Backslashes are turned into slashes so the returned and logged paths look the
                // same on every platform.
                String rel = root.relativize(file).toString().replace('\\', '/');
                Logger.LOG.warning("Forgepath config repair: " + rel
                        + " is corrupt (NUL bytes), moved aside to " + aside.getFileName()
                        + "; it will be recreated with defaults");
                moved.add(rel);
            } catch (IOException e) {
                // A file that cannot be read or moved is logged and skipped; the rest of the
                // candidates are still processed.
                Logger.LOG.warning("Forgepath NUL repair: cannot check or move " + file, e);
            }
        }
        return moved;
    }

    /** A candidate is a text file; never re-inspect files we already moved
     *  or our own leftover temp files. */
    static boolean isCandidate(Path file) {
        // Lower-cased with Locale.ROOT so extension matching ignores case and the default locale.
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.contains(".broken-") || name.endsWith(".forgepath-tmp")) {
            return false;
        }
        if (name.startsWith(".forgepath-")) {
            return true; // our own config files are always text
        }
        int dot = name.lastIndexOf('.');
        // A name without a dot, or ending in a dot, gives no matching extension and is rejected.
        return dot >= 0 && TEXT_EXTENSIONS.contains(name.substring(dot + 1));
    }

    static boolean containsNul(Path file) throws IOException {
        if (Files.size(file) > MAX_SIZE) {
            return false; // too large to be one of these config files
        }
        byte[] buffer = new byte[8192];
        try (InputStream in = Files.newInputStream(file)) {
            int n;
            // read returns -1 at end of stream; the loop also stops on 0, which a blocking read
            // only returns for an empty buffer.
            while ((n = in.read(buffer)) > 0) {
                for (int i = 0; i < n; i++) {
                    if (buffer[i] == 0) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
