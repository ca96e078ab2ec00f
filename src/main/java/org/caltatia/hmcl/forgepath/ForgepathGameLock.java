package org.caltatia.hmcl.forgepath;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.caltatia.hmcl.Metadata;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/**
 * Marks that a game is running in this slot, so other launcher copies can
 * tell.
 *
 * <p>One lock file per slot. A running game holds an exclusive OS lock on it;
 * whether a file is locked is then a liveness test that needs no cleanup: the
 * lock vanishes when the process exits for any reason, and a leftover file costs
 * nothing because nobody holds a lock on it.
 */
@NotNullByDefault
public final class ForgepathGameLock {

    /**
     * At most one lock per launcher process. The synchronized update method is the only writer of
     * these fields.
     */
    @Nullable
    private static FileChannel channel;
    @Nullable
    private static FileLock lock;

    private ForgepathGameLock() {
    }

    /** Lock file name for a slot. */
    static String fileName(int slot) {
        return "game-" + slot + ".lock";
    }

    /** Takes the lock when a game becomes active and releases it when it ends. */
    static synchronized void update(boolean active) {
        if (active) {
            // Repeated calls with active=true do nothing while the lock is held.
            if (lock != null) {
                return; // already held
            }
            try {
                Files.createDirectories(Metadata.HMCL_LOCAL_HOME);
                // CREATE without TRUNCATE: the file's content is never used, only the lock on it.
                FileChannel ch = FileChannel.open(Metadata.HMCL_LOCAL_HOME.resolve(fileName(ForgepathSingleInstance.slot())),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                @Nullable FileLock l;
                try {
                    // Returns null without blocking when another process holds the lock. The slot
                    // is then left to that holder.
                    l = ch.tryLock();
                } catch (OverlappingFileLockException e) {
                    // Already locked within this process; the opened channel is closed below.
                    l = null;
                } catch (IOException e) {
                    ch.close();
                    throw e;
                }
                if (l != null) {
                    channel = ch;
                    lock = l;
                } else {
                    // Closed on failure so no handle is kept. lock stays null, so a later
                    // activation tries again.
                    ch.close();
                }
            } catch (IOException | RuntimeException e) {
                Logger.LOG.warning("Cannot mark the game as running for other launchers", e);
            }
        } else {
            try {
                if (lock != null) {
                    lock.release();
                }
            } catch (IOException | RuntimeException e) {
                // Best effort — closing the channel below frees the lock regardless.
            }
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException ignored) {
            }
            // Cleared even if release or close threw, so the next activation opens a fresh
            // channel.
            lock = null;
            channel = null;
        }
    }

    /** Whether a game is running in any other slot. */
    public static boolean runningElsewhere() {
        return runningElsewhere(Metadata.HMCL_LOCAL_HOME, ForgepathSingleInstance.slot());
    }

    /** Directory-parameterized core; stops at the first live lock. */
    static boolean runningElsewhere(Path directory, int ownSlot) {
        return count(directory, ownSlot, true) > 0;
    }

    /** How many games are running in other slots. */
    public static int countElsewhere() {
        return count(Metadata.HMCL_LOCAL_HOME, ForgepathSingleInstance.slot(), false);
    }

    static int count(Path directory, int ownSlot, boolean stopAtFirst) {
        int n = 0;
        // Only slots 0 to 8 are scanned.
        for (int slot = 0; slot < 9; slot++) {
            if (slot == ownSlot) {
                continue;
            }
            Path file = directory.resolve(fileName(slot));
            // Checked first because opening without CREATE never makes lock files for unused slots
            // and would throw on a missing one.
            if (!Files.exists(file)) {
                continue;
            }
            try (FileChannel ch = FileChannel.open(file, StandardOpenOption.WRITE)) {
                @Nullable FileLock probe;
                try {
                    probe = ch.tryLock();
                } catch (OverlappingFileLockException e) {
                    // A lock this same JVM holds on that file is skipped, not counted.
                    continue;
                }
                // Getting the probe lock means no process holds it, so it is released at once.
                if (probe != null) {
                    probe.release();
                } else if (++n == 1 && stopAtFirst) {
                    // The lock is held by another process: that game is running.
                    return 1;
                }
            } catch (IOException | RuntimeException e) {
                // A file that cannot be probed is logged and counted as not running.
                Logger.LOG.warning("Cannot probe " + file, e);
            }
        }
        return n;
    }
}
