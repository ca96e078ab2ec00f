/*
 * Defines the one-byte type ids 0 to 12 that NBTCodec writes before each payload and switches on
 * when reading; END closes a compound. The package-private constructor keeps subclasses inside
 * this package.
 */
package org.norvino.nbt.tag;

import org.norvino.nbt.NBTElement;

/// Base type of every NBT tag. Names live in the enclosing [CompoundTag].
public abstract class Tag implements NBTElement {
    public static final byte END = 0;
    public static final byte BYTE = 1;
    public static final byte SHORT = 2;
    public static final byte INT = 3;
    public static final byte LONG = 4;
    public static final byte FLOAT = 5;
    public static final byte DOUBLE = 6;
    public static final byte BYTE_ARRAY = 7;
    public static final byte STRING = 8;
    public static final byte LIST = 9;
    public static final byte COMPOUND = 10;
    public static final byte INT_ARRAY = 11;
    public static final byte LONG_ARRAY = 12;

    Tag() {
    }
}
