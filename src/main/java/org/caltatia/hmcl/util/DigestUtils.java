/*
 * Hashes a file's bytes with a named MessageDigest algorithm and returns the result as lowercase
 * hex, reading the file in 8 KiB chunks so memory use does not grow with file size.
 */
package org.caltatia.hmcl.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class DigestUtils {
    private DigestUtils() {
    }

    /** The file's digest with the given algorithm (e.g. "SHA-1"), as lowercase hex. */
    public static String digestToString(String algorithm, Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name becomes an unchecked IllegalArgumentException, so the only
            // checked failure left to callers is an IOException from reading.
            throw new IllegalArgumentException("Unknown digest algorithm: " + algorithm, e);
        }
        byte[] buffer = new byte[8192];
        try (InputStream in = Files.newInputStream(file)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
