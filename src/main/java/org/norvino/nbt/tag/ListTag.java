package org.norvino.nbt.tag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringJoiner;

/// An ordered list of tags that all have one type.
public final class ListTag<T extends Tag> extends Tag implements Iterable<T> {
    private final List<T> elements = new ArrayList<>();
    private byte elementId;

    public ListTag() {
        this(END);
    }

    /// An empty list whose element type is already known, as read from a file.
    public ListTag(byte elementId) {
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

    /// Appends the tag; its type must match the list's.
    public void add(T tag) {
        if (elements.isEmpty() && elementId == END) {
            elementId = tag.getId();
        } else if (tag.getId() != elementId) {
            throw new IllegalArgumentException("List of type " + elementId + " cannot hold type " + tag.getId());
        }
        elements.add(tag);
    }

    public T get(int index) {
        return elements.get(index);
    }

    public int size() {
        return elements.size();
    }

    @Override
    public Iterator<T> iterator() {
        return elements.iterator();
    }

    @Override
    public String toString() {
        StringJoiner joiner = new StringJoiner(",", "[", "]");
        for (T element : elements) joiner.add(element.toString());
        return joiner.toString();
    }
}
