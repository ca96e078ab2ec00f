package org.caltatia.hmcl.forgepath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.caltatia.hmcl.Metadata;
import org.caltatia.hmcl.util.logging.Logger;

/** Where Forgepath writes the files it exports for the user. */
public final class ForgepathExports {
    private ForgepathExports() {}

    /**
     * A fresh, timestamped path for one export.
     *
     * <p>Timestamped rather than overwritten, so earlier exports survive.</p>
     *
     * @param prefix the file name's stem
     * @param extension what it ends with, dot included
     */
    public static Path file(String prefix, String extension) {
        // Second precision, with dashes for colons so the name works on Windows. Two exports with
        // the same prefix within one second share a name.
        String name = prefix + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss")) + extension;
        return directory().resolve(name);
    }

    /** The export directory, created if missing. */
    public static Path directory() {
        Path dir = Metadata.HMCL_USER_HOME.resolve("exports");
        try {
            Files.createDirectories(dir);
        } catch (Exception e) {
            Logger.LOG.warning("Failed to create export directory " + dir, e);
        }
        // Absolute and normalized so the path can be shown to the user or opened as is.
        return dir.toAbsolutePath().normalize();
    }
}
