package org.norvino.nbt.tag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/// An ordered list of tags that all have one type.
public final class ListTag<T extends Tag> extends Tag implements Iterable<T> {
    private final List<T> elements = new ArrayList<>();
    private final byte elementId;

    /// An empty list whose element type is already known, as read from a file.
    public ListTag(byte elementId) {
        // The id is fixed here; add does not compare it with the added tags.
        this.elementId = elementId;
    }

    @Override
    public byte getId() {
        return LIST;
    }

    /// The type id of the elements; [Tag#END] for a list that never held any.
    public byte getElementId() {
        return elementId;
    }

    /// Appends the tag, which has the list's element type.
    public void add(T tag) {
        // The caller keeps the type rule, because the codec writes every element as a bare payload
        // under elementId.
        elements.add(tag);
    }

    public int size() {
        return elements.size();
    }

    @Override
    public Iterator<T> iterator() {
        return elements.iterator();
    }
}
