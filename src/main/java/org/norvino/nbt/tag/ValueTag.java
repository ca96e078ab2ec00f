package org.norvino.nbt.tag;

import java.util.Objects;

/// A tag that holds one value: a number, a string or an array.
public abstract class ValueTag<V> extends Tag {
    private V value;

    ValueTag(V value) {
        // Null is rejected here and in set, so get never returns null.
        this.value = Objects.requireNonNull(value);
    }

    public V get() {
        return value;
    }

    public void set(V value) {
        this.value = Objects.requireNonNull(value);
    }
}
