package org.caltatia.hmcl.forgepath;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;

/**
 * Restores config files the game left broken: text files holding NUL bytes and JSON files cut
 * short. Each is moved aside, so the sync puts back a pack file and the game writes a fresh
 * default for any other.
 */
@NotNullByDefault
public final class ForgepathConfigRepair {

    /**
     * Walk depth below each config folder; files nested deeper are never checked.
     */
    private static final int MAX_DEPTH = 8;

    private ForgepathConfigRepair() {
    }

    /** The run-directory relative paths that were moved aside, and those that were broken but could not be. */
    public record Result(List<String> restored, List<String> failed) {
    }

    /**
     * Checks the text files directly in {@code runDir} and under its config folders, the same
     * ones {@link ForgepathNulRepair} scans.
     */
    public static Result restoreBroken(Path runDir) {
        List<String> restored = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        if (!Files.isDirectory(runDir)) {
            return new Result(restored, failed);
        }
        Path root = runDir.toAbsolutePath().normalize();
        // One stamp for the whole pass, so every file moved in it shares the suffix. A rerun
        // within the same second overwrites an earlier aside file because of REPLACE_EXISTING.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        for (Path file : candidates(root)) {
            // Separators become '/', so reported paths look the same on every platform.
            String rel = root.relativize(file).toString().replace('\\', '/');
            try {
                // The NUL check runs first, so a JSON file holding NUL bytes is labelled "nul",
                // not "truncated".
                String kind = ForgepathNulRepair.containsNul(file) ? "nul" : truncatedJson(file) ? "truncated" : null;
                if (kind == null) {
                    continue;
                }
                Path aside = file.resolveSibling(file.getFileName() + ".broken-" + kind + "-" + stamp);
                Files.move(file, aside, StandardCopyOption.REPLACE_EXISTING);
                Logger.LOG.warning("Forgepath config repair: " + rel + " is broken (" + kind
                        + "), moved aside to " + aside.getFileName());
                restored.add(rel);
            } catch (IOException e) {
                Logger.LOG.warning("Forgepath config repair: cannot check or move " + file, e);
                failed.add(rel);
            }
        }
        return new Result(restored, failed);
    }

    /**
     * Listing errors are logged, not thrown; whatever was gathered before the error is still
     * returned.
     */
    private static List<Path> candidates(Path root) {
        List<Path> candidates = new ArrayList<>();
        try (Stream<Path> top = Files.list(root)) {
            top.filter(Files::isRegularFile).filter(ForgepathNulRepair::isCandidate).forEach(candidates::add);
        } catch (IOException | UncheckedIOException e) {
            Logger.LOG.warning("Forgepath config repair: cannot list " + root, e);
        }
        for (String dir : ForgepathNulRepair.CONFIG_DIRS) {
            Path sub = root.resolve(dir);
            if (!Files.isDirectory(sub)) {
                continue;
            }
            try (Stream<Path> walk = Files.walk(sub, MAX_DEPTH)) {
                walk.filter(Files::isRegularFile).filter(ForgepathNulRepair::isCandidate).forEach(candidates::add);
            } catch (IOException | UncheckedIOException e) {
                Logger.LOG.warning("Forgepath config repair: cannot scan " + sub, e);
            }
        }
        return candidates;
    }

    /** A {@code .json} file that is empty or ends before its object or array is closed. */
    static boolean truncatedJson(Path file) throws IOException {
        // Only .json files are parsed; other candidates are checked for NUL bytes only.
        if (!file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json")) {
            return false;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8);
             JsonReader json = new JsonReader(reader)) {
            JsonElement element = JsonParser.parseReader(json);
            // Empty input parses to JSON null, so it counts as truncated. So does a complete file
            // whose top level is a bare value.
            return !(element.isJsonObject() || element.isJsonArray()) || json.peek() != JsonToken.END_DOCUMENT;
        } catch (RuntimeException e) {
            return true;
        }
    }
}
