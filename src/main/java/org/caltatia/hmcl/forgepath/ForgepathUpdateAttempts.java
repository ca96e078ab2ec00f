package org.caltatia.hmcl.forgepath;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.caltatia.hmcl.util.logging.Logger;
import org.caltatia.hmcl.util.versioning.VersionNumber;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/// The launcher-update failure record shared between Forgepath notices.
///
/// The failure count gates further prompts so a persistent failure surfaces at
/// most [#MAX_ATTEMPTS] times. The record expires after [#STOP_EXPIRY_MILLIS]
/// since the last failed attempt, so prompting eventually resumes.
@NotNullByDefault
public final class ForgepathUpdateAttempts {

    /// Maximum attempts for one launcher version target before it counts as stopped.
    public static final int MAX_ATTEMPTS = 2;

    /// How long a stopped target stays stopped after its last failed attempt.
    public static final long STOP_EXPIRY_MILLIS = TimeUnit.HOURS.toMillis(6);

    /// A recorded failed launcher-update target.
    private record Record(String version, int attempts, boolean notified, long lastAttempt) {
    }

    private final Path file;
    private final LongSupplier clock;

    public ForgepathUpdateAttempts(Path file) {
        this(file, System::currentTimeMillis);
    }

    /**
     * The clock is injectable so expiry can be driven by a supplied time instead of the system
     * clock.
     */
    ForgepathUpdateAttempts(Path file, LongSupplier clock) {
        this.file = file;
        this.clock = clock;
    }

    /// Discards the failure record once `runningVersion` has reached or passed the
    /// recorded target. A running version below the target keeps the record.
    public void clearIfReached(String runningVersion) {
        Record record = read();
        // A target equal to the running version counts as reached, so the record is dropped on the
        // launch that runs the target version.
        if (record != null && VersionNumber.compare(record.version, runningVersion) <= 0) {
            Logger.LOG.info("Launcher update to " + record.version + " arrived, clearing attempt record");
            delete();
        }
    }

    /// Records a failed launcher-update attempt for `version`, incrementing the
    /// count when it is the same target as an unexpired previous record, and
    /// stamping it with the current time. Returns the new count.
    public int recordAttempt(String version) {
        Record current = current(version);
        // An expired record, or one for a different version, restarts the count at 1, and the
        // write replaces any other version's record.
        int attempts = current == null ? 1 : current.attempts + 1;
        boolean notified = current != null && current.notified;
        // The timestamp is refreshed on every attempt, so the expiry window runs from the latest
        // failure and not the first one.
        write(new Record(version, attempts, notified, clock.getAsLong()));
        return attempts;
    }

    /// Retracts the most recently recorded attempt for `version`, leaving the count
    /// as it was before that attempt.
    public void undoAttempt(String version) {
        Record current = current(version);
        if (current == null) {
            return;
        }
        // Retracting the only attempt deletes the file instead of leaving a zero count behind.
        if (current.attempts <= 1) {
            delete();
        } else {
            // The old timestamp is kept, so undoing an attempt does not extend the expiry window.
            write(new Record(current.version, current.attempts - 1, current.notified, current.lastAttempt));
        }
    }

    /// Drops the record when it belongs to `version`.
    public void forget(String version) {
        Record record = read();
        if (record != null && record.version.equals(version)) {
            delete();
        }
    }

    /// Whether `version` has used up [#MAX_ATTEMPTS] within the expiry window.
    public boolean isStopped(String version) {
        Record current = current(version);
        return current != null && current.attempts >= MAX_ATTEMPTS;
    }

    /// Flags `version`'s record as having told the user about the update.
    ///
    /// @return whether this call set the flag, so the caller notifies only once.
    public boolean markNotified(String version) {
        Record current = current(version);
        // A false result covers both an already-flagged record and a missing or expired one, so
        // the caller shows nothing for a target without a live record.
        if (current == null || current.notified) {
            return false;
        }
        write(new Record(current.version, current.attempts, true, current.lastAttempt));
        return true;
    }

    /// The record for `version` when it is still within its cooldown window, expiring
    /// it otherwise so a stopped target eventually tries again.
    private @Nullable Record current(String version) {
        Record record = read();
        // Only one target is stored at a time, so a record for another version reads as absent.
        if (record == null || !record.version.equals(version)) {
            return null;
        }
        long age = clock.getAsLong() - record.lastAttempt;
        // A zero timestamp (old or unparsable file) and a clock that has gone backwards both count
        // as expired. With the 6-hour window, a failure at t and a check at t + 6h is already
        // expired.
        if (record.lastAttempt <= 0 || age < 0 || age >= STOP_EXPIRY_MILLIS) {
            if (record.attempts >= MAX_ATTEMPTS) {
                Logger.LOG.info("Launcher update stop for " + record.version + " expired, trying again");
            }
            return null;
        }
        return record;
    }

    private @Nullable Record read() {
        try {
            if (!Files.isRegularFile(file)) {
                return null;
            }
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            // File layout, one field per line: version, attempt count, optional "notified",
            // optional timestamp in epoch millis. Fewer than two lines or a blank version means no
            // record.
            if (lines.size() < 2 || lines.get(0).isBlank()) {
                return null;
            }
            int attempts = Integer.parseInt(lines.get(1).trim());
            boolean notified = lines.size() > 2 && "notified".equals(lines.get(2).trim());
            long lastAttempt = 0;
            if (lines.size() > 3 && !lines.get(3).isBlank()) {
                try {
                    lastAttempt = Long.parseLong(lines.get(3).trim());
                } catch (NumberFormatException ignored) {
                    // An unparsable timestamp stays 0, which current() treats as expired.
                }
            }
            return new Record(lines.get(0).trim(), attempts, notified, lastAttempt);
        } catch (IOException | RuntimeException e) {
            Logger.LOG.warning("Cannot read " + file, e);
            return null;
        }
    }

    private void write(Record record) {
        // Writing to a sibling temp file and then moving it over the target means readers see
        // either the old or the new contents, never a partial write.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(tmp,
                    record.version + "\n" + record.attempts + "\n"
                            + (record.notified ? "notified" : "") + "\n"
                            + record.lastAttempt + "\n",
                    StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Write failures are only logged, so callers continue as if the attempt had been
            // recorded.
            Logger.LOG.warning("Cannot write " + file, e);
        }
    }

    private void delete() {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            Logger.LOG.warning("Cannot delete " + file, e);
        }
    }
}
