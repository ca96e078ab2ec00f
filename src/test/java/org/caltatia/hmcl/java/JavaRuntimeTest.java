/*
 * Checks runtime discovery on the machine running the tests: at least one installed runtime is
 * version 17 or newer, the list is ordered by descending parsed version, and the runtime found for
 * this JVM's feature version is 64-bit with an executable binary.
 */
package org.caltatia.hmcl.java;

import java.nio.file.Files;
import java.util.List;

import org.caltatia.hmcl.util.platform.Bits;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JavaRuntimeTest {
    @Test
    void listsThisMachinesRuntimesNewestFirst() {
        List<JavaRuntime> installed = JavaRuntime.getInstalled();
        assertTrue(installed.stream().anyMatch(java -> java.getParsedVersion() >= 17), installed.toString());
        // Adjacent pairs may be equal but must never rise, so runtimes with the same version can
        // sit side by side.
        for (int i = 1; i < installed.size(); i++)
            assertTrue(installed.get(i - 1).getParsedVersion() >= installed.get(i).getParsedVersion(), installed.toString());
        JavaRuntime suitable = JavaRuntime.findSuitable(Runtime.version().feature());
        assertNotNull(suitable);
        assertEquals(Bits.BIT_64, suitable.getBits());
        assertTrue(Files.isExecutable(suitable.getBinary()));
    }
}
