package org.norvino.nbt.tag;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/// Named tags, kept in the order they were read or put.
public final class CompoundTag extends Tag {
    /**
     * Insertion order is kept, and writePayload follows it, so reading and writing back keeps the
     * child order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return COMPOUND;
    }

    public @Nullable Tag get(String name) {
        return tags.get(name);
    }

    /// The value of the named string tag, or "" when it is absent or not a string.
    public String getStringOrEmpty(String name) {
        return tags.get(name) instanceof StringTag tag ? tag.get() : "";
    }

    /// Sets the named tag, replacing any tag of that name.
    public void put(String name, Tag tag) {
        tags.put(name, tag);
    }

    /// The named tags in order; read-only.
    public Map<String, Tag> entries() {
        // A read-only view, not a copy: later puts show through it.
        return Collections.unmodifiableMap(tags);
    }
}
