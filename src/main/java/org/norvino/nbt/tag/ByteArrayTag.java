/*
 * Holds a byte array as a value tag with the BYTE_ARRAY id.
 */
package org.norvino.nbt.tag;

public final class ByteArrayTag extends ValueTag<byte[]> {
    public ByteArrayTag(byte[] value) {
        super(value);
    }

    @Override
    public byte getId() {
        return BYTE_ARRAY;
    }
}
