package org.caltatia.hmcl.setting;

/** How the game window opens. */
public enum GameWindowType {
    /**
     * WINDOWED is the default window type in GameSettings.
     */
    WINDOWED,
    FULLSCREEN
}
