/*
 * Holds one long value; getId returns the LONG type id.
 */
package org.norvino.nbt.tag;

public final class LongTag extends ValueTag<Long> {
    public LongTag(long value) {
        super(value);
    }

    @Override
    public byte getId() {
        return LONG;
    }
}
