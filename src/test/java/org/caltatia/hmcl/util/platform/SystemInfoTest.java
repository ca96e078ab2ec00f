package org.caltatia.hmcl.util.platform;

import org.caltatia.hmcl.util.platform.hardware.PhysicalMemoryStatus;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class SystemInfoTest {
    @Test
    void reportsThisMachinesMemory() {
        PhysicalMemoryStatus status = SystemInfo.getPhysicalMemoryStatus();
        assertTrue(status.total() > 64L * 1024 * 1024, "total " + status.total());
        assertTrue(status.hasAvailable());
        assertTrue(status.available() > 0 && status.available() <= status.total());
    }
}
