/*
 * Gson target for a Litematica config's "Generic" section, holding the custom schematic
 * base-directory settings.
 */
package org.caltatia.hmcl.schematic;

import com.google.gson.annotations.SerializedName;

public record LitematicaConfig(
        @SerializedName("Generic")
        Generic generic
) {
    /**
     * Without annotations, these component names are the JSON keys, so renaming them breaks
     * parsing.
     */
    public record Generic(
            boolean customSchematicBaseDirectoryEnabled,
            String customSchematicBaseDirectory
    ) {}
}
