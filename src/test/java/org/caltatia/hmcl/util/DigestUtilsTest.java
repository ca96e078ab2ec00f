package org.caltatia.hmcl.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DigestUtilsTest {
    @Test
    void digestIsLowercaseHex(@TempDir Path dir) throws IOException {
        Path file = Files.writeString(dir.resolve("abc.txt"), "abc");
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DigestUtils.digestToString("SHA-1", file));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                DigestUtils.digestToString("SHA-256", file));
    }
}
