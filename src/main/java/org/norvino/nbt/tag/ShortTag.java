/*
 * Holds one short value; getId returns the SHORT type id.
 */
package org.norvino.nbt.tag;

public final class ShortTag extends ValueTag<Short> {
    public ShortTag(short value) {
        super(value);
    }

    @Override
    public byte getId() {
        return SHORT;
    }
}
