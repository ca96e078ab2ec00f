package org.caltatia.hmcl.upgrade;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdateHandlerTest {

    @TempDir
    Path dir;

    @Test
    void cleansOnlyOldUpdateJarsThatAreNotKept() throws Exception {
        long now = System.currentTimeMillis();
        long day = TimeUnit.DAYS.toMillis(1);
        Path old = old(dir.resolve("forgepath-update-1.jar"), now - 2 * day);
        Path oldTest = old(dir.resolve("forgepath-test-update-2.jar"), now - 2 * day);
        Path running = old(dir.resolve("forgepath-update-3.jar"), now - 2 * day);
        Path alsoKept = old(dir.resolve("forgepath-update-4.jar"), now - 2 * day);
        Path young = old(dir.resolve("forgepath-update-5.jar"), now - day / 2);
        Path other = old(dir.resolve("other-6.jar"), now - 2 * day);

        UpdateHandler.cleanTempJars(dir, day, now, running, List.of(alsoKept));

        assertFalse(Files.exists(old));
        assertFalse(Files.exists(oldTest));
        assertTrue(Files.exists(running));
        assertTrue(Files.exists(alsoKept));
        assertTrue(Files.exists(young));
        assertTrue(Files.exists(other));
    }

    private static Path old(Path file, long modifiedMillis) throws Exception {
        Files.writeString(file, "jar");
        Files.setLastModifiedTime(file, FileTime.fromMillis(modifiedMillis));
        return file;
    }
}
