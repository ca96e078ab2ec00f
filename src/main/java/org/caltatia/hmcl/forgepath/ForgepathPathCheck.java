/*
 * Detects whether the game directory, or the temp directories named by TEMP, TMP and
 * java.io.tmpdir, have absolute paths that the native file-path charset cannot encode. findNow
 * gathers these paths and picks the charset through systemCharset. It passes both to find, which
 * tests each path with representable and returns Problems tagged by Kind.
 */
package org.caltatia.hmcl.forgepath;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Finds game and temp directories whose absolute paths cannot be encoded in
 * the charset used by native file I/O.
 */
@NotNullByDefault
public final class ForgepathPathCheck {

    /** A short ASCII path. */
    public static final Path SUGGESTED_GAME_DIRECTORY = Path.of("C:\\Forgepath");

    public enum Kind {
        GAME_DIRECTORY, TEMP_DIRECTORY
    }

    public record Problem(Kind kind, Path path) {
    }

    private ForgepathPathCheck() {
    }

    /**
     * The charset native file I/O uses: the {@code native.encoding} system
     * property, then {@code sun.jnu.encoding}, falling back to
     * {@link Charset#defaultCharset()}.
     */
    public static Charset systemCharset() {
        // Properties are tried in order. A blank value or an unknown charset name falls through to
        // the next property, and the warning does not stop the search.
        for (String key : new String[] {"native.encoding", "sun.jnu.encoding"}) {
            @Nullable String name = System.getProperty(key);
            if (name != null && !name.isBlank()) {
                try {
                    return Charset.forName(name);
                } catch (RuntimeException e) {
                    Logger.LOG.warning("Forgepath path check: unknown charset " + key + "=" + name);
                }
            }
        }
        return Charset.defaultCharset();
    }

    public static boolean representable(Path path, Charset charset) {
        // Charset.canEncode is false for decode-only charsets, for which newEncoder would throw.
        if (!charset.canEncode()) {
            // The charset does not support encoding, so treat all paths as representable.
            return true;
        }
        // Example: a path containing Cyrillic letters fails under windows-1252 and passes under
        // UTF-8.
        return charset.newEncoder().canEncode(path.toAbsolutePath().toString());
    }

    public static @Unmodifiable List<Problem> find(Path gameDirectory, List<@Nullable Path> tempDirectories, Charset charset) {
        List<Problem> problems = new ArrayList<>(2);
        if (!representable(gameDirectory, charset)) {
            // The game directory is made absolute but, unlike the temp paths, not normalized.
            problems.add(new Problem(Kind.GAME_DIRECTORY, gameDirectory.toAbsolutePath()));
        }
        // Temp paths are normalized before deduplication, so TEMP and TMP naming the same
        // directory yield at most one Problem. Null entries are skipped.
        Set<Path> seen = new LinkedHashSet<>();
        for (@Nullable Path temp : tempDirectories) {
            if (temp == null) {
                continue;
            }
            Path absolute = temp.toAbsolutePath().normalize();
            if (seen.add(absolute) && !representable(absolute, charset)) {
                problems.add(new Problem(Kind.TEMP_DIRECTORY, absolute));
            }
        }
        // List.copyOf returns an unmodifiable copy, matching the @Unmodifiable return type.
        return List.copyOf(problems);
    }

    public static @Unmodifiable List<Problem> findNow(Path gameDirectory) {
        // Any RuntimeException is logged and turned into an empty list, so callers see no problems
        // instead of an exception.
        try {
            List<@Nullable Path> temps = new ArrayList<>(3);
            temps.add(pathOrNull(System.getenv("TEMP")));
            temps.add(pathOrNull(System.getenv("TMP")));
            temps.add(pathOrNull(System.getProperty("java.io.tmpdir")));

            Charset charset = systemCharset();
            List<Problem> problems = find(gameDirectory, temps, charset);
            if (!problems.isEmpty()) {
                Logger.LOG.warning("Forgepath path check ("
                        + charset + "): " + problems);
            }
            return problems;
        } catch (RuntimeException e) {
            Logger.LOG.warning("Forgepath path check failed", e);
            return List.of();
        }
    }

    /**
     * Blank or malformed values become null so find skips them. Path.of signals a rejected string
     * with InvalidPathException, which is a RuntimeException.
     */
    private static @Nullable Path pathOrNull(@Nullable String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Path.of(value);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
