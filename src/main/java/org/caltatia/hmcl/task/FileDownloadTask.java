/*
 * Streams a response body into a ".part" temporary file beside the target, hashing it on the way
 * when an IntegrityCheck is given, then moves it over the target. The finally step deletes the
 * temporary file, so any failure leaves nothing behind.
 */
package org.caltatia.hmcl.task;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.caltatia.hmcl.util.io.ChecksumMismatchException;
import org.jetbrains.annotations.Nullable;

/**
 * Downloads to a file: the body goes to a temporary file next to it, is checked, and then moved into place. A
 * failed check leaves no file behind.
 */
public class FileDownloadTask extends FetchTask<Void> {

    /** The expected checksum of a file, such as ("SHA-1", hex). */
    public static final class IntegrityCheck {
        private final String algorithm;
        private final String checksum;

        public IntegrityCheck(String algorithm, String checksum) {
            this.algorithm = algorithm;
            this.checksum = checksum;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        /** The expected checksum in hex. */
        public String getChecksum() {
            return checksum;
        }
    }

    private final Path file;
    private final @Nullable IntegrityCheck integrityCheck;

    public FileDownloadTask(String url, Path file, @Nullable IntegrityCheck integrityCheck) {
        this(List.of(URI.create(url)), file, integrityCheck);
    }

    /** Tries the URLs in order. */
    public FileDownloadTask(List<URI> urls, Path file, @Nullable IntegrityCheck integrityCheck) {
        super(urls);
        this.file = file;
        this.integrityCheck = integrityCheck;
    }

    @Override
    protected void receive(InputStream body) throws Exception {
        // Made absolute so getParent is non-null even for a bare file name.
        Path target = file.toAbsolutePath();
        Path dir = Files.createDirectories(target.getParent());
        // The temporary file sits in the target's directory, so the later move stays within one
        // file system.
        Path temp = Files.createTempFile(dir, target.getFileName().toString(), ".part");
        try {
            // An unknown algorithm name throws here, before any byte is read.
            MessageDigest digest = integrityCheck == null ? null : MessageDigest.getInstance(integrityCheck.getAlgorithm());
            // DigestInputStream updates the digest as transferTo reads, so hashing needs no second
            // pass over the file.
            try (InputStream in = digest == null ? body : new DigestInputStream(body, digest);
                 OutputStream out = Files.newOutputStream(temp)) {
                in.transferTo(out);
            }
            if (digest != null) {
                String actual = HexFormat.of().formatHex(digest.digest());
                // HexFormat.of() prints lowercase, so the case-insensitive compare lets an
                // expected "AB12" match a computed "ab12".
                if (!actual.equalsIgnoreCase(integrityCheck.getChecksum()))
                    throw new ChecksumMismatchException(integrityCheck.getAlgorithm(), integrityCheck.getChecksum(), actual);
            }
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes
            // partial or rejected downloads.
            Files.deleteIfExists(temp);
        }
    }
}
