/*
 * Holds one double value; getId returns the DOUBLE type id.
 */
package org.norvino.nbt.tag;

public final class DoubleTag extends ValueTag<Double> {
    public DoubleTag(double value) {
        super(value);
    }

    @Override
    public byte getId() {
        return DOUBLE;
    }
}
