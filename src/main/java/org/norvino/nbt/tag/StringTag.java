/*
 * Holds one string value; getId returns the STRING type id.
 */
package org.norvino.nbt.tag;

public final class StringTag extends ValueTag<String> {
    public StringTag(String value) {
        super(value);
    }

    @Override
    public byte getId() {
        return STRING;
    }
}
