package org.norvino.nbt;

/// A node of an NBT tree.
public interface NBTElement {
    /// Returns the NBT type id of this element (1 byte ... 12 long array).
    byte getId();
}
