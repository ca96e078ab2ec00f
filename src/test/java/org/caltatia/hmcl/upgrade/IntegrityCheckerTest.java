package org.caltatia.hmcl.upgrade;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import org.caltatia.hmcl.task.FileDownloadTask;
import org.caltatia.hmcl.util.DigestUtils;
import org.caltatia.hmcl.util.io.ChecksumMismatchException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IntegrityCheckerTest {

    @TempDir
    Path dir;

    /** A launcher-like jar with a Main-Class and one stored (uncompressed) entry. */
    static Path jar(Path file) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "org.caltatia.hmcl.Main");
        byte[] data = "FORGEPATH-PAYLOAD".getBytes(StandardCharsets.US_ASCII);
        try (OutputStream out = Files.newOutputStream(file); JarOutputStream jar = new JarOutputStream(out, manifest)) {
            ZipEntry entry = new ZipEntry("payload.txt");
            entry.setMethod(ZipEntry.STORED);
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setCrc(crc.getValue());
            entry.setSize(data.length);
            jar.putNextEntry(entry);
            jar.write(data);
            jar.closeEntry();
        }
        return file;
    }

    private static RemoteVersion remote(String sha256) {
        return new RemoteVersion(UpdateChannel.RELEASE, "1.0.1", "http://127.0.0.1/l.jar", RemoteVersion.Type.JAR,
                new FileDownloadTask.IntegrityCheck("SHA-256", sha256), false, false);
    }

    @Test
    void refusesAJarWhoseSha256DiffersFromThePublishedOne() throws Exception {
        Path jar = jar(dir.resolve("update.jar"));
        IntegrityChecker.verifyForgepathUpdate(remote(DigestUtils.digestToString("SHA-256", jar).toUpperCase()), jar);
        assertThrows(ChecksumMismatchException.class, () -> IntegrityChecker.verifyForgepathUpdate(remote("0".repeat(64)), jar));
    }

    @Test
    void refusesADamagedJarEvenWithAMatchingSha256() throws Exception {
        Path jar = jar(dir.resolve("update.jar"));
        byte[] bytes = Files.readAllBytes(jar);
        int at = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("FORGEPATH-PAYLOAD");
        bytes[at] = 'X';
        Files.write(jar, bytes);
        IOException e = assertThrows(IOException.class,
                () -> IntegrityChecker.verifyForgepathUpdate(remote(DigestUtils.digestToString("SHA-256", jar)), jar));
        assertTrue(e.getMessage().endsWith("is damaged"), e.getMessage());
    }
}
