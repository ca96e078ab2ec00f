/*
 * Holds a long array value; getId returns the LONG_ARRAY type id.
 */
package org.norvino.nbt.tag;

public final class LongArrayTag extends ValueTag<long[]> {
    public LongArrayTag(long[] value) {
        super(value);
    }

    @Override
    public byte getId() {
        return LONG_ARRAY;
    }
}
