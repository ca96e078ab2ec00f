package org.caltatia.hmcl.download;

import java.net.URI;
import java.util.List;

/** Maps a download URL to the URIs to try, in order. */
public interface DownloadProvider {
    /** Downloads every file from the URL it was given. */
    DownloadProvider DIRECT = url -> List.of(URI.create(url));

    /**
     * DIRECT always returns exactly one candidate, the url itself.
     */
    List<URI> getDownloadCandidates(String url);
}
