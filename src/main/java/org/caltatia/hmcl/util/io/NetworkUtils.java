package org.caltatia.hmcl.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Plain HTTP requests. */
public final class NetworkUtils {

    /**
     * Applies separately to connecting and to each read, not to the whole request.
     */
    private static final int TIMEOUT_MILLIS = 15_000;

    private NetworkUtils() {
    }

    /** GETs the URL and returns the body as UTF-8 text. */
    public static String doGet(String url) throws IOException {
        URLConnection connection = connect(URI.create(url), Map.of());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Opens a GET with the headers, following redirects. A 2xx or 304 answer is returned; any other
     * fails with {@link ResponseCodeException}.
     */
    public static URLConnection connect(URI uri, Map<String, String> headers) throws IOException {
        URLConnection connection = uri.toURL().openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Headers must be set before getResponseCode, which sends the request.
        headers.forEach(connection::setRequestProperty);
        if (connection instanceof HttpURLConnection http) {
            int code = http.getResponseCode();
            // For example, 200, 204 and 304 pass, while 404 fails. Redirects that switch protocol
            // are not followed, so their 3xx code fails here.
            if (code / 100 != 2 && code != 304) {
                // Releases the connection before the exception leaves.
                http.disconnect();
                throw new ResponseCodeException(uri, code);
            }
        }
        return connection;
    }
}
