/*
 * Reports a failed HTTP status as an IOException whose message names the code and URI.
 */
package org.caltatia.hmcl.util.io;

import java.io.IOException;
import java.net.URI;

/** An HTTP answer outside 2xx. */
public final class ResponseCodeException extends IOException {

    public ResponseCodeException(URI url, int responseCode) {
        super("HTTP " + responseCode + " from " + url);
    }
}
