/*
 * Holds one int value; getId returns the INT type id.
 */
package org.norvino.nbt.tag;

public final class IntTag extends ValueTag<Integer> {
    public IntTag(int value) {
        super(value);
    }

    @Override
    public byte getId() {
        return INT;
    }
}
