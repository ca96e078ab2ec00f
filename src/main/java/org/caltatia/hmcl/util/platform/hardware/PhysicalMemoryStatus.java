package org.caltatia.hmcl.util.platform.hardware;

/**
 * The machine's physical memory in bytes; {@code available} is -1 when it cannot be read.
 */
public record PhysicalMemoryStatus(long total, long available) {
    /**
     * False when available is unknown; total may then be 0 as well.
     */
    public boolean hasAvailable() {
        return available >= 0;
    }
}
