package org.caltatia.hmcl.forgepath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ForgepathSingleInstanceTest {
    @Test
    void secondStartActivatesTheFirstOrTakesAnExtraSlotUpToTheLimit(@TempDir Path home) throws Exception {
        CountDownLatch activated = new CountDownLatch(1);
        assertEquals(ForgepathSingleInstance.Outcome.ACQUIRED,
                ForgepathSingleInstance.claim(home, activated::countDown, Duration.ofSeconds(2)));

        assertEquals(ForgepathSingleInstance.Outcome.ACTIVATED_OTHER,
                ForgepathSingleInstance.claim(home, () -> { }, Duration.ofSeconds(2), 3, () -> false));
        assertTrue(activated.await(5, TimeUnit.SECONDS), "the first window was asked to come to the front");

        assertEquals(ForgepathSingleInstance.Outcome.ACQUIRED_EXTRA,
                ForgepathSingleInstance.claim(home, () -> { }, Duration.ofSeconds(2), 2, () -> true));
        assertEquals(1, ForgepathSingleInstance.slot());
        assertEquals(ForgepathSingleInstance.Outcome.LIMIT_REACHED,
                ForgepathSingleInstance.claim(home, () -> { }, Duration.ofSeconds(2), 2, () -> true));
    }
}
