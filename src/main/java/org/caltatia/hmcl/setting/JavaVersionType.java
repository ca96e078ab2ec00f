package org.caltatia.hmcl.setting;

/** How the Java runtime for the game is chosen: by the launcher, or the one at a path the player gave. */
public enum JavaVersionType {
    /**
     * AUTO is the default; CUSTOM uses javaDir.
     */
    AUTO,
    CUSTOM
}
