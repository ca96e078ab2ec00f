/*
 * Writes new content into a sibling "<name>.tmp", validates and hashes it, copies any existing
 * target to "<name>.bak", then moves the temp file over the target, retrying while the move fails.
 * After the move it hashes the target again. If the file is gone or differs from what was written,
 * it restores the backup when one was taken and throws. Each failure after writing starts deletes
 * the temp file, and a successful run keeps the backup so restoreBackup can still use it.
 */
package org.caltatia.hmcl.upgrade;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;

/// Replaces a file through a temp file and an atomic move, keeping a backup copy of the old one.
@NotNullByDefault
public final class SafeFileReplace {

    private SafeFileReplace() {
    }

    /**
     * The name is fixed, so a leftover from an earlier run is reused; replace deletes it before
     * writing.
     */
    public static Path tempFile(Path target) {
        return target.resolveSibling(target.getFileName() + ".tmp");
    }

    public static Path backupFile(Path target) {
        return target.resolveSibling(target.getFileName() + ".bak");
    }

    /**
     * Same as the full overload, with a validator that accepts every file.
     */
    public static void replace(Path target, Writer writer,
                               int attempts, long delayMillis) throws IOException {
        replace(target, writer, path -> {
        }, attempts, delayMillis);
    }

    /**
     * attempts counts moves in total: 3 allows three moves with a delayMillis sleep after each of
     * the first two failures, and 0 or 1 allows a single move. delayMillis also sets the pause
     * between re-reads after the move, with a floor of 100 ms.
     */
    public static void replace(Path target, Writer writer, Validator validator,
                               int attempts, long delayMillis) throws IOException {
        Path tmp = tempFile(target);
        Path bak = backupFile(target);

        // Clears a stale temp file so the writer starts with no file at that path.
        Files.deleteIfExists(tmp);
        byte[] expectedHash;
        try {
            writer.write(tmp);
            validator.validate(tmp);
            expectedHash = sha256(tmp);
        } catch (IOException | RuntimeException e) {
            // Checked and unchecked failures alike remove the partial temp file before rethrowing;
            // the target has not been touched yet.
            deleteQuietly(tmp);
            throw e;
        }

        // Recorded before the move, because afterwards the target path holds the new file; it
        // decides whether a backup may be restored if the re-check fails.
        boolean hadTarget = Files.exists(target);
        if (hadTarget) {
            try {
                // The old file is copied, not moved, so the target stays in place until the move
                // replaces it; a failed copy aborts before the target is touched.
                Files.copy(target, bak, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                deleteQuietly(tmp);
                throw e;
            }
        }

        for (int attempt = 1; ; attempt++) {
            try {
                moveAtomically(tmp, target);
                break;
            } catch (IOException e) {
                // With attempts = 3, failures on attempts 1 and 2 each sleep, and the third
                // failure is rethrown after the temp file is removed.
                if (attempt >= attempts) {
                    deleteQuietly(tmp);
                    throw e;
                }
                Logger.LOG.info("Target still in use, retrying (" + attempt + ")");
                try {
                    //noinspection BusyWait
                    Thread.sleep(delayMillis);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag and gives up with the move's IOException, not
                    // the InterruptedException.
                    Thread.currentThread().interrupt();
                    deleteQuietly(tmp);
                    throw e;
                }
            }
        }
        // Runs only after a successful move; any exception it throws reaches the caller with the
        // target either restored or left as found.
        verifyAfterMove(target, expectedHash, hadTarget, delayMillis);
    }

    /// Reads the file back to detect it being changed or removed (e.g. by an antivirus) right after the move.
    @SuppressWarnings("BusyWait")
    private static void verifyAfterMove(Path target, byte[] expectedHash,
                                        boolean hadTarget, long delayMillis) throws IOException {
        // The volatile field is read once into a local, so it cannot become null between the check
        // and the call.
        Writer hook = afterMoveHookForTest;
        if (hook != null) {
            hook.write(target);
        }

        boolean untouched = false;
        IOException readError = null;
        // Only read errors are retried, up to three tries. A missing target or a finished hash
        // ends the loop at once, so an absent or altered file is never waited on.
        for (int attempt = 1; attempt <= 3; attempt++) {
            if (!Files.isRegularFile(target)) {
                untouched = false;
                readError = null;
                break;
            }
            try {
                untouched = Arrays.equals(sha256(target), expectedHash);
                readError = null;
                break;
            } catch (IOException e) {
                readError = e;
                try {
                    Thread.sleep(Math.max(delayMillis, 100L));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    // On interrupt the last read error stays set, so the file is treated as
                    // unreadable and kept.
                    break;
                }
            }
        }
        if (untouched) {
            return;
        }

        // Reached only when every read failed or an interrupt cut the retries short; the new file
        // stays and no exception is thrown.
        if (readError != null) {
            // The file exists but could not be read back; leave it in place
            Logger.LOG.warning("Could not re-read " + target + " after replacing it, keeping it", readError);
            return;
        }

        String problem = Files.exists(target) ? "changed" : "disappeared";
        boolean restored = false;
        // With no earlier target there is no backup to restore, and the caller only gets the
        // exception.
        if (hadTarget) {
            try {
                restored = restoreBackup(target);
            } catch (IOException e) {
                // A failed restore is only logged, and the original problem is still thrown.
                Logger.LOG.warning("Failed to restore " + target + " from its backup", e);
            }
        }
        throw new IOException(target + " " + problem + " right after it was replaced (antivirus?)"
                + (restored ? "; the previous version was restored" : ""));
    }

    /**
     * Streams the file in 64 KiB chunks; a missing SHA-256 provider is reported as an IOException,
     * so callers handle one exception type.
     */
    static byte[] sha256(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        byte[] buf = new byte[65536];
        try (InputStream in = Files.newInputStream(file)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
        }
        return digest.digest();
    }

    /// @return true when a backup existed and was restored
    public static boolean restoreBackup(Path target) throws IOException {
        // Returns false without changing anything when no regular backup file exists. Otherwise
        // the backup is copied to the temp file and that copy is moved, so the .bak file survives
        // and can be restored again.
        Path bak = backupFile(target);
        if (!Files.isRegularFile(bak)) {
            return false;
        }
        Path tmp = tempFile(target);
        Files.copy(bak, tmp, StandardCopyOption.REPLACE_EXISTING);
        try {
            moveAtomically(tmp, target);
            return true;
        } catch (IOException e) {
            deleteQuietly(tmp);
            throw e;
        }
    }

    /**
     * Where the file system cannot move atomically, the fallback replaces the target without
     * atomicity. Other IOExceptions, such as a target still in use, reach the caller's retry loop.
     */
    private static void moveAtomically(Path from, Path to) throws IOException {
        try {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) { // Fall back to a plain move
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Used on cleanup paths, so a failed delete is only logged and never hides the exception being
     * rethrown.
     */
    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            Logger.LOG.warning("Failed to delete " + path, e);
        }
    }

    /**
     * Fills the given temp path with the new content; the after-move hook has the same shape but
     * receives the target.
     */
    @FunctionalInterface
    public interface Writer {
        void write(Path tmp) throws IOException;
    }

    /**
     * Inspects the written temp file and throws to abort the replace, which deletes the temp file
     * before the old file is backed up or touched.
     */
    @FunctionalInterface
    public interface Validator {
        void validate(Path tmp) throws IOException;
    }

    /**
     * Null in normal use; when set, it runs on the target between the move and the hash re-check.
     */
    static volatile Writer afterMoveHookForTest = null;
}
