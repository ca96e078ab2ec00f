package org.caltatia.hmcl.util.io;

import java.io.IOException;
import java.net.URI;

/** An HTTP answer outside 2xx. */
public final class ResponseCodeException extends IOException {

    private final String url;
    private final int responseCode;

    public ResponseCodeException(URI url, int responseCode) {
        super("HTTP " + responseCode + " from " + url);
        this.url = url.toString();
        this.responseCode = responseCode;
    }

    public String getUrl() {
        return url;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
