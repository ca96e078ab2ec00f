/*
 * Tests ForgepathHome's text choices for the maintenance end line and the beta subtitle, using
 * records built directly instead of parsed.
 */
package org.caltatia.hmcl.forgepath;

import java.time.OffsetDateTime;

import org.junit.jupiter.api.Test;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ForgepathHomeTest {

    @Test
    void maintenanceEndReadsOverdueOnceThePublishedEndHasPassed() {
        var open = new ForgepathData.Maintenance("", null);
        var passed = new ForgepathData.Maintenance("", OffsetDateTime.now().minusHours(1));
        // With no end time the text is empty; an end one hour in the past reads as overdue.
        assertEquals("", ForgepathHome.maintenanceEndText(open, "forgepath.home.maintenance_end"));
        assertEquals(i18n("forgepath.home.maintenance_overdue"),
                ForgepathHome.maintenanceEndText(passed, "forgepath.home.maintenance_end"));
    }

    @Test
    void betaSubtitlePrefersOpeningTimeThenFirstLineOfMessage() {
        // An opening time wins even when it has passed, and the message is then ignored.
        var soon = new ForgepathData.BetaGate("ignored", OffsetDateTime.now().minusMinutes(5), false);
        var message = new ForgepathData.BetaGate("Closed beta is full this week\nmore", null, false);
        var blank = new ForgepathData.BetaGate(" ", null, false);
        assertEquals(i18n("forgepath.beta.opening_soon"), ForgepathHome.betaSubText(soon));
        // Only the first line is used, cut to 22 characters plus an ellipsis; a blank message
        // falls back to the tap hint.
        assertEquals("Closed beta is full th…", ForgepathHome.betaSubText(message));
        assertEquals(i18n("forgepath.home.maintenance_tap"), ForgepathHome.betaSubText(blank));
    }
}
