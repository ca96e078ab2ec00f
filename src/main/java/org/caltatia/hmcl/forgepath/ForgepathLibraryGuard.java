package org.caltatia.hmcl.forgepath;

import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.caltatia.hmcl.util.logging.Logger;

/// Checks the library jars and the game jar before launch and deletes the ones that are
/// clearly broken, such as empty or truncated downloads, so they don't reach the game.
public final class ForgepathLibraryGuard {
    private ForgepathLibraryGuard() {
    }

    /// Walks through the libraries directory (and the given game jar, if any) and deletes the
    /// broken jars. Returns the file names of the deleted jars.
    public static List<String> repair(Path librariesDir, Path versionJar) {
        List<String> removed = new ArrayList<>();
        try {
            if (Files.isDirectory(librariesDir)) {
                try (Stream<Path> s = Files.walk(librariesDir)) {
                    // The regular-file check skips directories whose names end in ".jar".
                    s.filter(p -> p.getFileName().toString().endsWith(".jar") && Files.isRegularFile(p))
                            .forEach(p -> checkAndDelete(p, removed));
                }
            }
            // A null or missing game jar is simply skipped, so callers can pass one without
            // checking it first.
            if (versionJar != null && Files.isRegularFile(versionJar)) {
                checkAndDelete(versionJar, removed);
            }
        } catch (Throwable e) {
            // A failing check must not block the launch.
            Logger.LOG.warning("Library integrity check failed", e);
        }
        if (!removed.isEmpty()) {
            Logger.LOG.warning("Removed corrupted jars before launch: " + removed);
        }
        return removed;
    }

    private static void checkAndDelete(Path jar, List<String> removed) {
        if (!isHealthy(jar)) {
            try {
                Files.deleteIfExists(jar);
                // Recorded only after a successful delete; a jar that was already gone is still
                // reported.
                removed.add(jar.getFileName().toString());
            } catch (IOException e) {
                Logger.LOG.warning("Unable to delete corrupted jar " + jar, e);
            }
        }
    }

    /// False only when the jar is clearly broken; other read errors count as healthy.
    static boolean isHealthy(Path jar) {
        try {
            // An empty file is never a valid zip, so it is rejected before the archive is opened.
            if (Files.size(jar) == 0)
                return false;
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                // A fabric-loader jar without its launch class is incomplete.
                if (jar.getFileName().toString().startsWith("fabric-loader-")) {
                    // For fabric-loader jars the launch class decides health on its own; the
                    // manifest and entry count are not consulted.
                    return zip.getEntry("net/fabricmc/loader/impl/launch/knot/KnotClient.class") != null;
                }
                // A missing manifest alone is not enough to delete a jar that has entries.
                return zip.getEntry("META-INF/MANIFEST.MF") != null || zip.size() > 0;
            }
        } catch (IOException | RuntimeException e) {
            // Only ZipException and EOFException mean the archive itself is broken.
            return !(e instanceof ZipException) && !(e instanceof EOFException);
        }
    }
}
