/*
 * Converts between binary NBT and the tag tree. readTag opens a file, reads the root id, skips the
 * root name and recurses through readPayload; writeTagToByteArray mirrors this with writePayload
 * into memory. Numbers are big-endian, and strings use DataOutput's modified UTF-8 with a two-byte
 * length. Lists carry one element id and a count, while compounds hold id-name-payload entries
 * closed by an END byte. The codec holds no state, so one shared instance serves every caller.
 */
package org.norvino.nbt.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.norvino.nbt.tag.ByteArrayTag;
import org.norvino.nbt.tag.ByteTag;
import org.norvino.nbt.tag.CompoundTag;
import org.norvino.nbt.tag.DoubleTag;
import org.norvino.nbt.tag.FloatTag;
import org.norvino.nbt.tag.IntArrayTag;
import org.norvino.nbt.tag.IntTag;
import org.norvino.nbt.tag.ListTag;
import org.norvino.nbt.tag.LongArrayTag;
import org.norvino.nbt.tag.LongTag;
import org.norvino.nbt.tag.ShortTag;
import org.norvino.nbt.tag.StringTag;
import org.norvino.nbt.tag.Tag;
import org.norvino.nbt.tag.ValueTag;

/// Reads and writes uncompressed binary NBT: big-endian, a named root tag, as in Minecraft's servers.dat.
public final class NBTCodec {
    private static final NBTCodec INSTANCE = new NBTCodec();

    private NBTCodec() {
    }

    public static NBTCodec of() {
        return INSTANCE;
    }

    /// Reads the file's root tag, which must be of the given type. The root's name is dropped.
    public <T extends Tag> T readTag(Path file, Class<T> type) throws IOException {
        // Buffered because the format is read a few bytes at a time. Closing the DataInputStream
        // closes the file too.
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            byte id = data.readByte();
            // The root name is discarded, but it must still be consumed to reach the payload.
            data.readUTF();
            Tag tag = readPayload(data, id);
            // A root of the wrong type fails here with an IOException naming both types, instead
            // of a ClassCastException at the caller.
            if (!type.isInstance(tag)) {
                throw new IOException("Root tag of " + file + " is " + tag.getClass().getSimpleName()
                        + ", not " + type.getSimpleName());
            }
            return type.cast(tag);
        }
    }

    /// Serializes the tag as an uncompressed root tag with an empty name.
    public byte[] writeTagToByteArray(Tag tag) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Example: IntTag(5) is written as 03, then 00 00 for the empty name, then 00 00 00 05,
        // seven bytes in all.
        out.writeByte(tag.getId());
        out.writeUTF("");
        writePayload(out, tag);
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * A root or list element with id END, or any id outside 1 to 12, reaches the default branch
     * and fails.
     */
    private static Tag readPayload(DataInput in, byte id) throws IOException {
        switch (id) {
            case Tag.BYTE: return new ByteTag(in.readByte());
            case Tag.SHORT: return new ShortTag(in.readShort());
            case Tag.INT: return new IntTag(in.readInt());
            case Tag.LONG: return new LongTag(in.readLong());
            case Tag.FLOAT: return new FloatTag(in.readFloat());
            case Tag.DOUBLE: return new DoubleTag(in.readDouble());
            case Tag.BYTE_ARRAY: {
                byte[] value = new byte[length(in)];
                in.readFully(value);
                return new ByteArrayTag(value);
            }
            case Tag.STRING: return new StringTag(in.readUTF());
            case Tag.LIST: {
                // List elements carry no ids of their own. Each element is read with the list's
                // single element id, so an empty list may carry any id.
                byte elementId = in.readByte();
                int size = length(in);
                ListTag<Tag> list = new ListTag<>(elementId);
                for (int i = 0; i < size; i++) list.add(readPayload(in, elementId));
                return list;
            }
            case Tag.COMPOUND: {
                CompoundTag compound = new CompoundTag();
                // Children are read until an END byte. A repeated name replaces the earlier child,
                // because put overwrites.
                for (byte childId; (childId = in.readByte()) != Tag.END; ) {
                    String name = in.readUTF();
                    compound.put(name, readPayload(in, childId));
                }
                return compound;
            }
            case Tag.INT_ARRAY: {
                int[] value = new int[length(in)];
                for (int i = 0; i < value.length; i++) value[i] = in.readInt();
                return new IntArrayTag(value);
            }
            case Tag.LONG_ARRAY: {
                long[] value = new long[length(in)];
                for (int i = 0; i < value.length; i++) value[i] = in.readLong();
                return new LongArrayTag(value);
            }
            default: throw new IOException("Unknown NBT tag id " + id);
        }
    }

    /**
     * Rejecting a negative count turns a corrupt length into an IOException instead of a
     * NegativeArraySizeException at the array allocation.
     */
    private static int length(DataInput in) throws IOException {
        int length = in.readInt();
        if (length < 0) throw new IOException("Negative NBT length " + length);
        return length;
    }

    private static void writePayload(DataOutput out, Tag tag) throws IOException {
        // Each child's id is written before its name, so readPayload can stop at an END byte
        // without reading a name.
        if (tag instanceof CompoundTag compound) {
            for (Map.Entry<String, Tag> entry : compound.entries().entrySet()) {
                out.writeByte(entry.getValue().getId());
                out.writeUTF(entry.getKey());
                writePayload(out, entry.getValue());
            }
            out.writeByte(Tag.END);
        } else if (tag instanceof ListTag<?> list) {
            // The stored element id is written even for an empty list, so a list read from a file
            // writes back unchanged.
            out.writeByte(list.getElementId());
            out.writeInt(list.size());
            for (Tag element : list) writePayload(out, element);
        } else {
            // Every other tag is handled as a ValueTag, and the payload format follows the value's
            // runtime class. A string whose modified UTF-8 form exceeds 65535 bytes makes writeUTF
            // throw.
            Object v = ((ValueTag<?>) tag).get();
            if (v instanceof Byte b) out.writeByte(b);
            else if (v instanceof Short s) out.writeShort(s);
            else if (v instanceof Integer i) out.writeInt(i);
            else if (v instanceof Long l) out.writeLong(l);
            else if (v instanceof Float f) out.writeFloat(f);
            else if (v instanceof Double d) out.writeDouble(d);
            else if (v instanceof String s) out.writeUTF(s);
            else if (v instanceof byte[] a) {
                // Arrays are an int count followed by the elements, which is the form length() and
                // readPayload expect.
                out.writeInt(a.length);
                out.write(a);
            } else if (v instanceof int[] a) {
                out.writeInt(a.length);
                for (int x : a) out.writeInt(x);
            } else if (v instanceof long[] a) {
                out.writeInt(a.length);
                for (long x : a) out.writeLong(x);
            }
        }
    }
}
