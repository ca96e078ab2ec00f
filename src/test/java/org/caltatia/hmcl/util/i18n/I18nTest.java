package org.caltatia.hmcl.util.i18n;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class I18nTest {
    @AfterEach
    void reset() {
        I18n.setLocale(SupportedLocale.getLocaleByName("en"));
    }

    @Test
    void textsTakeTheirArgumentsInTheChosenLanguage() {
        I18n.setLocale(SupportedLocale.getLocaleByName("en"));
        String english = I18n.i18n("forgepath.bootstrap.error", "disk full");
        assertTrue(english.contains("disk full"), english);

        I18n.setLocale(SupportedLocale.getLocaleByName("zh-Hant"));
        String chinese = I18n.i18n("forgepath.bootstrap.error", "disk full");
        assertTrue(chinese.contains("disk full"), chinese);
        assertNotEquals(english, chinese);
    }

    @Test
    void unknownKeysAndUnofferedLanguagesFallBack() {
        I18n.setLocale(SupportedLocale.getLocaleByName("xx"));
        assertEquals(SupportedLocale.DEFAULT, I18n.getLocale());
        assertEquals("no.such.key", I18n.i18n("no.such.key", 1));
    }
}
