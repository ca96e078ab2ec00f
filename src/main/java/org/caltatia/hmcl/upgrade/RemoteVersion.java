package org.caltatia.hmcl.upgrade;

import org.caltatia.hmcl.task.FileDownloadTask;
import org.jetbrains.annotations.Nullable;

/**
 * A launcher build offered for download.
 *
 * @param integrityCheck the published checksum, null when none was published
 * @param preview        found by a check that asked for preview builds
 * @param force          the update is required rather than offered
 */
public record RemoteVersion(UpdateChannel channel, String version, String url, Type type,
                            @Nullable FileDownloadTask.IntegrityCheck integrityCheck,
                            boolean preview, boolean force) {

    /** What the download is. */
    public enum Type {
        /**
         * The only kind; UpdateChecker always builds JAR versions.
         */
        JAR
    }

    @Override
    public String toString() {
        // Written into the update-check log line, so the checksum and both flags show there.
        return "RemoteVersion[" + channel + " " + version + " " + type + " " + url
                + (integrityCheck == null ? ", no checksum" : ", " + integrityCheck.getAlgorithm() + " " + integrityCheck.getChecksum())
                + (preview ? ", preview" : "") + (force ? ", forced" : "") + "]";
    }
}
