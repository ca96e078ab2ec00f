/*
 * Checks that turning a mod off renames its jar and that the mod's id still reads from the renamed
 * file. It builds a jar in a temporary directory holding only a metadata entry. It then disables
 * the mod through the manager, rescans the directory, and inspects the single listed file.
 */
package org.caltatia.hmcl.addon.mod;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModManagerTest {
    @TempDir
    Path mods;

    @Test
    void disablingRenamesTheJarAndKeepsItsFabricId() throws Exception {
        // The streams are closed before the manager is created, so the zip directory is fully
        // written when the jar is read.
        try (OutputStream out = Files.newOutputStream(mods.resolve("sodium-1.jar"));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write("{\"id\":\"sodium\",\"name\":\"Sodium\"}".getBytes(StandardCharsets.UTF_8));
        }
        ModManager manager = new ModManager(mods);
        LocalModFile mod = manager.getLocalFiles().iterator().next();
        assertEquals("sodium", mod.getId());

        mod.setActive(false);
        // The rescan is what makes the manager list the renamed file, instead of the object it
        // already held.
        manager.refresh();

        assertTrue(Files.exists(mods.resolve("sodium-1.jar.disabled")));
        LocalModFile disabled = manager.getLocalFiles().iterator().next();
        assertFalse(disabled.isActive());
        assertEquals("sodium", disabled.getId());
    }
}
