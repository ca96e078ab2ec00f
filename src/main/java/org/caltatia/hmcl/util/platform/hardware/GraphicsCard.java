package org.caltatia.hmcl.util.platform.hardware;

/** A display adapter found on the machine. */
public final class GraphicsCard {
    private final String name;

    /**
     * SystemInfo only creates cards with non-null, non-empty names.
     */
    public GraphicsCard(String name) {
        this.name = name;
    }

    /** The adapter's name as the system reports it, e.g. "NVIDIA GeForce RTX 3060". */
    public String getName() {
        return name;
    }
}
