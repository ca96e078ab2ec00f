package org.caltatia.hmcl.util.versioning;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersionNumberTest {
    @Test
    void ordersNumbersThenQualifiers() {
        assertTrue(VersionNumber.compare("1.0.0", "1.0.1") < 0);
        assertTrue(VersionNumber.compare("1.10", "1.9") > 0);
        assertTrue(VersionNumber.compare("1.2-SNAPSHOT", "1.2") < 0);
        assertTrue(VersionNumber.compare("1.2-SNAPSHOT", "1.1.9") > 0);
        assertTrue(VersionNumber.compare("1.2.1", "1.2-rc1") > 0);
        assertTrue(VersionNumber.compare("1.2-beta", "1.2-rc") < 0);
        assertEquals(0, VersionNumber.compare("1.0", "1.0.0"));
        assertTrue(VersionNumber.compare("2.0.0", "10.0.0") < 0);
    }
}
