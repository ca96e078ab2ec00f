package org.caltatia.hmcl.util.io;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

/** Where the launcher runs from. */
public final class JarUtils {

    private JarUtils() {
    }

    /** The jar file the launcher runs from, or null when it runs from classes (for example in tests). */
    public static @Nullable Path thisJarPath() {
        try {
            // toURI decodes escapes such as %20, which turning the URL into a string would keep.
            Path path = Path.of(JarUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return Files.isRegularFile(path) ? path.toAbsolutePath() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
