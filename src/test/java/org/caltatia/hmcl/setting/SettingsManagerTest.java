/*
 * Sets three settings on a loaded Settings object and checks that a second load of the same file
 * returns all three.
 */
package org.caltatia.hmcl.setting;

import java.nio.file.Path;

import org.caltatia.hmcl.util.i18n.SupportedLocale;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsManagerTest {
    @Test
    void aReloadSeesWhatWasSet(@TempDir Path dir) {
        Path file = dir.resolve("settings.json");
        Settings settings = SettingsManager.load(file);
        settings.animationDisabledProperty().set(true);
        settings.getGameSettings().windowTypeProperty().setValue(GameWindowType.FULLSCREEN);
        // Set last, so its own save is what the reload sees.
        settings.languageProperty().set(SupportedLocale.getLocaleByName("ja"));

        // A separate load from the same path, so the values can only come from the file.
        Settings reloaded = SettingsManager.load(file);
        assertTrue(reloaded.isAnimationDisabled());
        assertEquals("ja", reloaded.languageProperty().get().getName());
        assertEquals(GameWindowType.FULLSCREEN, reloaded.getGameSettings().windowTypeProperty().getValue());
    }
}
