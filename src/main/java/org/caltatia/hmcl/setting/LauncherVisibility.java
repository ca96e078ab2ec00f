package org.caltatia.hmcl.setting;

/** What the launcher window does while the game runs. */
public enum LauncherVisibility {
    KEEP,
    HIDE,
    CLOSE,
    /**
     * The default launcher visibility in GameSettings.
     */
    HIDE_AND_REOPEN
}
