package org.caltatia.hmcl.forgepath;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ForgepathUpdateAttemptsTest {

    @TempDir
    Path dir;

    private final AtomicLong now = new AtomicLong(1_000_000);
    private ForgepathUpdateAttempts attempts() {
        return new ForgepathUpdateAttempts(dir.resolve("attempts.txt"), now::get);
    }

    @Test
    void twoAttemptsStopAVersionForSixHours() {
        ForgepathUpdateAttempts attempts = attempts();
        attempts.recordAttempt("1.0.1");
        assertFalse(attempts.isStopped("1.0.1"));
        attempts.recordAttempt("1.0.1");
        assertTrue(attempts.isStopped("1.0.1"));
        assertFalse(attempts.isStopped("1.0.2"));
        now.addAndGet(ForgepathUpdateAttempts.STOP_EXPIRY_MILLIS);
        assertFalse(attempts.isStopped("1.0.1"));
    }

    @Test
    void anUndoneAttemptDoesNotCountAndReachingTheVersionClearsTheRecord() {
        ForgepathUpdateAttempts attempts = attempts();
        attempts.recordAttempt("1.0.1");
        attempts.recordAttempt("1.0.1");
        attempts.undoAttempt("1.0.1");
        assertFalse(attempts.isStopped("1.0.1"));
        attempts.recordAttempt("1.0.1");
        attempts.clearIfReached("1.0.0");
        assertTrue(attempts.isStopped("1.0.1"));
        attempts.clearIfReached("1.0.1");
        assertFalse(attempts.isStopped("1.0.1"));
    }
}
