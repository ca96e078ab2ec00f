/*
 * Turns off the optional minimap mods by renaming each jar in the instance's mods folder that
 * starts with the prefix and ends in ".jar" so that ".disabled" is appended. It returns the names
 * of the renamed jars without the prefix. It first deletes a marker file in the run directory. On
 * an I/O error it logs a warning and returns whatever it has renamed so far.
 */
package org.caltatia.hmcl.forgepath;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;

/** Disables the optional "fp-minimap-" mod jars in an instance's mods folder. */
@NotNullByDefault
public final class ForgepathMinimaps {
    private static final String PREFIX = "fp-minimap-";

    private ForgepathMinimaps() {
    }

    public static List<String> apply(HMCLGameInstance instance) {
        List<String> disabled = new ArrayList<>();
        try {
            // Runs before the mods check, so the marker is removed even when there is no mods
            // folder.
            Files.deleteIfExists(instance.getRunDirectory().resolve(".forgepath-minimap"));
            Path mods = instance.getRunDirectory().resolve("mods");
            if (!Files.isDirectory(mods)) {
                return disabled;
            }

            // Paths are collected first so the directory stream is closed before any file is
            // renamed.
            List<Path> jars = new ArrayList<>();
            try (Stream<Path> s = Files.list(mods)) {
                s.filter(path -> {
                    String fileName = path.getFileName().toString();
                    return fileName.startsWith(PREFIX) && fileName.endsWith(".jar");
                }).forEach(jars::add);
            }
            for (Path p : jars) {
                String name = p.getFileName().toString();
                // "fp-minimap-foo.jar" becomes "fp-minimap-foo.jar.disabled", replacing any
                // existing file of that name, and "foo.jar" is added to the result.
                Files.move(p, p.resolveSibling(name + ".disabled"), StandardCopyOption.REPLACE_EXISTING);
                disabled.add(name.substring(PREFIX.length()));
            }
        } catch (IOException e) {
            Logger.LOG.warning("Unable to disable optional minimap mods", e);
        }
        return disabled;
    }
}
