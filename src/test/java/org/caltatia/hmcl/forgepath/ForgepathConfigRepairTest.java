/*
 * Checks that restoreBroken takes a NUL-filled options file and a JSON file cut off mid-value away
 * from their paths. Both must be reported as restored by run-directory-relative path with forward
 * slashes, with nothing failed, while a well-formed JSON file stays in place.
 */
package org.caltatia.hmcl.forgepath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ForgepathConfigRepairTest {
    @TempDir
    Path runDir;

    @Test
    void movesNulFilledAndTruncatedConfigsAsideAndKeepsGoodOnes() throws Exception {
        Files.createDirectories(runDir.resolve("config"));
        Files.write(runDir.resolve("options.txt"), new byte[2048]);
        Files.writeString(runDir.resolve("config/sodium-options.json"), "{\"quality\": {\"weather_quality\": ");
        Files.writeString(runDir.resolve("config/good.json"), "{\"a\": [1, 2]}");

        ForgepathConfigRepair.Result result = ForgepathConfigRepair.restoreBroken(runDir);

        // The order of the restored list is not checked, hence the set comparison.
        assertEquals(Set.of("options.txt", "config/sodium-options.json"), Set.copyOf(result.restored()));
        assertTrue(result.failed().isEmpty());
        assertFalse(Files.exists(runDir.resolve("options.txt")));
        assertFalse(Files.exists(runDir.resolve("config/sodium-options.json")));
        assertTrue(Files.exists(runDir.resolve("config/good.json")));
    }
}
