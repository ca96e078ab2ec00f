/*
 * Rejects a launcher file with an IOException unless its size matches, an executable starts with
 * the bytes "MZ", the file holds a manifest with a non-blank Main-Class, and each file entry's
 * contents match the CRC stored for it. The checks run in that order inside one call, so the first
 * failure decides the message. An executable is also opened as a ZIP, so it must be readable as an
 * archive too.
 */
package org.caltatia.hmcl.upgrade;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Locale;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.NotNullByDefault;

/// Shallow checks for launcher files: download size, Windows executable header, manifest Main-Class, and ZIP entry CRCs.
@NotNullByDefault
public final class LauncherFileCheck {
    private LauncherFileCheck() {
    }

    /**
     * A negative expectedSize skips the size check, for example -1 when no size is known. The exe
     * flag, which isExe can supply, turns on the header check.
     */
    public static void verify(Path file, long expectedSize, boolean exe) throws IOException {
        long size = Files.size(file);
        if (expectedSize >= 0 && size != expectedSize) {
            throw new IOException(file + " has " + size + " bytes, expected " + expectedSize);
        }

        if (exe) {
            try (InputStream in = Files.newInputStream(file)) {
                // readNBytes returns fewer than two bytes only for a file shorter than two bytes,
                // and the length test rejects that before either byte is indexed.
                byte[] magic = in.readNBytes(2);
                if (magic.length < 2 || magic[0] != 'M' || magic[1] != 'Z') {
                    throw new IOException(file + " is not a Windows executable");
                }
            }
        }

        try (ZipFile zip = new ZipFile(file.toFile())) {
            ZipEntry manifestEntry = zip.getEntry("META-INF/MANIFEST.MF");
            if (manifestEntry == null) {
                throw new IOException(file + " has no META-INF/MANIFEST.MF");
            }
            try (InputStream in = zip.getInputStream(manifestEntry)) {
                String main = new Manifest(in).getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
                if (main == null || main.isBlank()) {
                    throw new IOException(file + " has no Main-Class");
                }
            }

            // Read every entry fully and compare its CRC with the one stored in the archive
            byte[] buf = new byte[65536];
            // Directory entries are skipped because they have no content to hash.
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }

                CRC32 crc = new CRC32();
                try (InputStream in = zip.getInputStream(entry)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        crc.update(buf, 0, n);
                    }
                }
                // getCrc returns -1 when the archive stores no CRC for an entry, so such an entry
                // is read but not compared.
                if (entry.getCrc() != -1 && crc.getValue() != entry.getCrc()) {
                    throw new IOException(file + ": " + entry.getName() + " is damaged");
                }
            }
        }
    }

    /**
     * Decides by the file name's extension alone, ignoring case under the root locale, so
     * "Launcher.EXE" counts; the contents are never read.
     */
    public static boolean isExe(Path file) {
        return file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".exe");
    }
}
