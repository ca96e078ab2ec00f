package org.caltatia.hmcl.util.logging;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LoggerTest {
    @Test
    void registeredSecretsAreMaskedLongestFirst() {
        Logger.registerAccessToken("tok-123");
        Logger.registerRedaction("https://cdn.example/pack.zip", "<pack url>");
        Logger.registerRedaction("cdn.example", "<pack host>");
        assertEquals("GET <pack url> from <pack host> with <access token>",
                Logger.redact("GET https://cdn.example/pack.zip from cdn.example with tok-123"));
    }
}
