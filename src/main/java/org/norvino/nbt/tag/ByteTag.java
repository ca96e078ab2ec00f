/*
 * Holds one byte value; getId returns the BYTE type id.
 */
package org.norvino.nbt.tag;

public final class ByteTag extends ValueTag<Byte> {
    public ByteTag(byte value) {
        super(value);
    }

    @Override
    public byte getId() {
        return BYTE;
    }
}
