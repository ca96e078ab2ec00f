package org.caltatia.hmcl.ui;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

class FXUtilsTest {

    @Test
    void openLinkRefusesLinksOutsideTheAllowList() {
        assertFalse(FXUtils.openLink("https://evil-discord.gg.example/x"));
        assertFalse(FXUtils.openLink("http://discord.gg/x"));
        assertFalse(FXUtils.openLink("https://user@discord.gg/x"));
    }
}
