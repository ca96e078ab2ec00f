package org.caltatia.hmcl.upgrade;

import java.io.IOException;
import java.nio.file.Path;

import org.caltatia.hmcl.task.FileDownloadTask;
import org.caltatia.hmcl.util.DigestUtils;
import org.caltatia.hmcl.util.io.ChecksumMismatchException;

/** Checks downloaded launcher builds before they may be installed. */
public final class IntegrityChecker {
    private IntegrityChecker() {
    }

    /** Whether the version comes with a published SHA-256 to check its download against. */
    public static boolean isForgepathVerifiable(RemoteVersion remote) {
        FileDownloadTask.IntegrityCheck check = remote.integrityCheck();
        // Only a SHA-256 given as 64 hex digits counts; any other algorithm or length means the
        // download cannot be checked.
        return check != null && "SHA-256".equalsIgnoreCase(check.getAlgorithm())
                && check.getChecksum().matches("[0-9a-fA-F]{64}");
    }

    /** Recomputes the jar's SHA-256 against the published one, then checks it is a sound launcher jar. */
    public static void verifyForgepathUpdate(RemoteVersion remote, Path jar) throws IOException {
        // Expects isForgepathVerifiable to have been true; integrityCheck() is null when no
        // checksum was published.
        String expected = remote.integrityCheck().getChecksum();
        String actual = DigestUtils.digestToString("SHA-256", jar);
        // Hex digits compare ignoring case.
        if (!actual.equalsIgnoreCase(expected)) {
            throw new ChecksumMismatchException("SHA-256", expected, actual);
        }
        // Reached only after the checksum matched.
        LauncherFileCheck.verify(jar, -1, false);
    }
}
