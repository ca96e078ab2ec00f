/*
 * Tests ForgepathLinks.check: only https URLs whose host is an allowed domain, or a subdomain of
 * one, pass, and a trailing dot on the host is accepted.
 */
package org.caltatia.hmcl.forgepath;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ForgepathLinksTest {
    @Test
    void onlyHttpsLinksToAllowedDomainsAndTheirSubdomainsOpen() {
        assertTrue(ForgepathLinks.check("https://discord.gg/example"));
        assertTrue(ForgepathLinks.check("https://cdn.discord.com./x"));
        assertTrue(ForgepathLinks.check("https://site.example/faq.html"));

        // Rejected cases: plain http, a lookalike host that merely contains an allowed name, user
        // info before the host, IP literals, and text that is not a URL.
        assertFalse(ForgepathLinks.check("http://discord.gg/example"));
        assertFalse(ForgepathLinks.check("https://evil-discord.com/"));
        assertFalse(ForgepathLinks.check("https://user@discord.gg/"));
        assertFalse(ForgepathLinks.check("https://127.0.0.1/"));
        assertFalse(ForgepathLinks.check("https://[::1]/"));
        assertFalse(ForgepathLinks.check("not a url"));
    }
}
