/*
 * Immutable integer 3D point; ZERO is a shared origin.
 */
package org.caltatia.hmcl.util;

public record Point3I(int x, int y, int z) {
    public static final Point3I ZERO = new Point3I(0, 0, 0);
}
