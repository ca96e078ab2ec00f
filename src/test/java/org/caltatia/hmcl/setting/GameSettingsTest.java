/*
 * Checks how per-instance game settings layer over a global preset. Setting a value on an Instance
 * records it in getOverrideProperties and writes it to that instance's file. Effective takes the
 * instance value where one is overridden and the preset's value otherwise. The preset gets a no-op
 * runnable.
 */
package org.caltatia.hmcl.setting;

import java.nio.file.Path;

import org.caltatia.hmcl.forgepath.ForgepathMemory;
import org.caltatia.hmcl.util.platform.SystemInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GameSettingsTest {
    @Test
    void instanceValueWinsOnlyWhereSetAndSurvivesReload(@TempDir Path dir) {
        GameSettings.Preset preset = new GameSettings.Preset(() -> { });
        preset.autoMemoryProperty().setValue(false);
        preset.maxMemoryProperty().setValue(3072);
        preset.jvmOptionsProperty().setValue("-Dglobal");
        Path file = dir.resolve("forgepath-settings.json");
        GameSettings.Instance instance = GameSettings.Instance.load(file);
        instance.maxMemoryProperty().setValue(6144);

        // Only maxMemory was set on the instance, so it is the sole override; autoMemory and
        // jvmOptions were set only on the preset.
        assertEquals(java.util.Set.of("maxMemory"), java.util.Set.copyOf(instance.getOverrideProperties()));
        // A fresh load from the file proves the override was saved.
        GameSettings.Effective effective = new GameSettings.Effective(GameSettings.Instance.load(file), preset);
        assertEquals(6144, effective.getMaxMemory());
        assertEquals("-Dglobal", effective.getInheritable(GameSettings::jvmOptionsProperty));
    }

    @Test
    void autoMemoryUsesTheAutomaticAllocation(@TempDir Path dir) {
        GameSettings.Preset preset = new GameSettings.Preset(() -> { });
        preset.maxMemoryProperty().setValue(3072);
        GameSettings.Instance instance = GameSettings.Instance.load(dir.resolve("i.json"));
        instance.autoMemoryProperty().setValue(true);
        // Enabling autoMemory records only autoMemory, so the preset's 3072 is ignored and the
        // effective maximum comes from autoAllocateMb, given physical memory in MB and whether the
        // JVM is 32-bit.
        assertFalse(instance.getOverrideProperties().contains("maxMemory"));
        assertTrue(instance.getOverrideProperties().contains("autoMemory"));
        long totalMb = SystemInfo.getPhysicalMemoryStatus().total() / 1024 / 1024;
        assertEquals(ForgepathMemory.autoAllocateMb(totalMb, "32".equals(System.getProperty("sun.arch.data.model"))),
                new GameSettings.Effective(instance, preset).getMaxMemory());
    }
}
