package org.caltatia.hmcl.upgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SafeFileReplaceTest {

    @TempDir
    Path dir;

    @Test
    void replacesTheFileAndKeepsTheOldOneAsBackup() throws Exception {
        Path target = Files.writeString(dir.resolve("launcher.jar"), "old");
        SafeFileReplace.replace(target, tmp -> Files.writeString(tmp, "new"), 3, 10);
        assertEquals("new", Files.readString(target));
        assertEquals("old", Files.readString(SafeFileReplace.backupFile(target)));
        assertFalse(Files.exists(SafeFileReplace.tempFile(target)));
    }

    @Test
    void restoresTheOldFileWhenItIsChangedRightAfterTheMove() throws Exception {
        Path target = Files.writeString(dir.resolve("launcher.jar"), "old");
        SafeFileReplace.afterMoveHookForTest = moved -> Files.writeString(moved, "quarantined");
        try {
            IOException e = assertThrows(IOException.class,
                    () -> SafeFileReplace.replace(target, tmp -> Files.writeString(tmp, "new"), 3, 10));
            assertTrue(e.getMessage().contains("right after it was replaced"), e.getMessage());
        } finally {
            SafeFileReplace.afterMoveHookForTest = null;
        }
        assertEquals("old", Files.readString(target));
    }
}
