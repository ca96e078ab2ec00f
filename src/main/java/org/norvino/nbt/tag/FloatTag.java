/*
 * Holds one float value; getId returns the FLOAT type id.
 */
package org.norvino.nbt.tag;

public final class FloatTag extends ValueTag<Float> {
    public FloatTag(float value) {
        super(value);
    }

    @Override
    public byte getId() {
        return FLOAT;
    }
}
