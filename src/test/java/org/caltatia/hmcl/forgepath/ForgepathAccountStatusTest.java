package org.caltatia.hmcl.forgepath;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class ForgepathAccountStatusTest {

    @Test
    void accountReplyMapsToBadgeStates() {
        ZoneId taipei = ZoneId.of("Asia/Taipei");
        // dcBonus and member are mandatory: without them the badges show unknown.
        assertNull(ForgepathAccountStatus.parse("{\"ok\":true,\"member\":true}", taipei));
        ForgepathAccountStatus.Status s = ForgepathAccountStatus.parse("{\"ok\":true,\"dcBonus\":false,"
                + "\"dcReason\":\"not_boosting\",\"member\":true,\"memberUntil\":\"2025-01-31T23:30:00Z\"}", taipei);
        assertEquals(ForgepathAccountStatus.Dc.NOT_BOOSTING, s.dc());
        assertEquals(Boolean.TRUE, s.linked()); // not boosting implies linked: no Bind button
        assertFalse(s.permanent());
        assertEquals(LocalDate.of(2025, 2, 1), s.until()); // the date in the player's zone
        // Boosting without dcLinked leaves linked unknown: neither the Bind button nor the linked badge.
        assertNull(ForgepathAccountStatus.parse("{\"ok\":true,\"dcBonus\":true,\"member\":false}", taipei).linked());
    }
}
