package org.caltatia.hmcl.task;

import java.io.IOException;
import java.net.URI;

/** A download that failed from every candidate URL; the cause is the last failure. */
public final class DownloadException extends IOException {

    private final String url;

    public DownloadException(URI url, Throwable cause) {
        // The message carries the cause's message, so a log line shows why the download failed.
        super("Unable to download " + url + ": " + cause.getMessage(), cause);
        this.url = url.toString();
    }

    public String getUrl() {
        return url;
    }
}
