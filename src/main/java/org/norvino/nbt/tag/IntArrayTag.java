/*
 * Holds an int array value; getId returns the INT_ARRAY id.
 */
package org.norvino.nbt.tag;

public final class IntArrayTag extends ValueTag<int[]> {
    public IntArrayTag(int[] value) {
        super(value);
    }

    @Override
    public byte getId() {
        return INT_ARRAY;
    }
}
