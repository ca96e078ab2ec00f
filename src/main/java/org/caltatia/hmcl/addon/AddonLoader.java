package org.caltatia.hmcl.addon;

import java.util.Locale;

/** A mod loader (or other runtime) an addon version is made for, as the addon repository names it. */
public enum AddonLoader {
    FABRIC, QUILT, FORGE, NEOFORGE, LITELOADER, MINECRAFT, IRIS, OPTIFINE,
    /** Any name this launcher does not know; it still counts as a loader the version needs. */
    UNKNOWN;

    /** The loader for a repository name such as "fabric"; {@link #UNKNOWN} for others. */
    public static AddonLoader of(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
