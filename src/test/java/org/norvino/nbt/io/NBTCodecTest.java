package org.norvino.nbt.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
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

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class NBTCodecTest {
    private static CompoundTag server(String name, String ip) {
        CompoundTag server = new CompoundTag();
        server.put("name", new StringTag(name));
        server.put("ip", new StringTag(ip));
        server.put("acceptTextures", new ByteTag((byte) 1));
        return server;
    }

    @Test
    void serversDatReadsBackAfterAnIpChange(@TempDir Path dir) throws IOException {
        ListTag<CompoundTag> servers = new ListTag<>(Tag.COMPOUND);
        servers.add(server("Forgepath", "mc.game-network.example"));
        servers.add(server("Other", "other.example:25566"));
        CompoundTag root = new CompoundTag();
        root.put("servers", servers);
        Path file = dir.resolve("servers.dat");
        byte[] bytes = NBTCodec.of().writeTagToByteArray(root);
        // Uncompressed, named root compound: id 10, empty name.
        assertArrayEquals(new byte[]{10, 0, 0}, java.util.Arrays.copyOf(bytes, 3));
        Files.write(file, bytes);

        CompoundTag read = NBTCodec.of().readTag(file, CompoundTag.class);
        ListTag<?> list = assertInstanceOf(ListTag.class, read.get("servers"));
        CompoundTag first = assertInstanceOf(CompoundTag.class, list.iterator().next());
        assertEquals("mc.game-network.example", first.getStringOrEmpty("ip"));
        ((StringTag) first.get("ip")).set("eu.game-network.example");
        Files.write(file, NBTCodec.of().writeTagToByteArray(read));

        Iterator<?> again = ((ListTag<?>) NBTCodec.of().readTag(file, CompoundTag.class).get("servers")).iterator();
        assertEquals("eu.game-network.example", ((CompoundTag) again.next()).getStringOrEmpty("ip"));
        CompoundTag second = (CompoundTag) again.next();
        assertEquals("other.example:25566", second.getStringOrEmpty("ip"));
        assertEquals("", second.getStringOrEmpty("acceptTextures"));
        assertThrows(IOException.class, () -> NBTCodec.of().readTag(file, ListTag.class));
    }

    @Test
    void everyTagTypeRoundTrips(@TempDir Path dir) throws IOException {
        CompoundTag root = new CompoundTag();
        root.put("b", new ByteTag((byte) -1));
        root.put("s", new ShortTag((short) 300));
        root.put("i", new IntTag(1 << 20));
        root.put("l", new LongTag(Long.MIN_VALUE));
        root.put("f", new FloatTag(1.5f));
        root.put("d", new DoubleTag(-2.25));
        root.put("ba", new ByteArrayTag(new byte[]{1, 2}));
        root.put("str", new StringTag("ü\0"));
        root.put("empty", new ListTag<>(Tag.END));
        root.put("c", new CompoundTag());
        root.put("ia", new IntArrayTag(new int[]{7}));
        root.put("la", new LongArrayTag(new long[]{8, 9}));
        byte[] bytes = NBTCodec.of().writeTagToByteArray(root);

        Path file = dir.resolve("level.dat");
        Files.write(file, bytes);
        CompoundTag read = NBTCodec.of().readTag(file, CompoundTag.class);
        assertArrayEquals(bytes, NBTCodec.of().writeTagToByteArray(read));
        assertEquals(Tag.LONG_ARRAY, read.get("la").getId());
    }
}
