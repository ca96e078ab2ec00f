package org.norvino.url;

/// Thrown when a string is not a valid URL.
public class WebURLParseException extends IllegalArgumentException {
    /**
     * Unchecked; the tryParse methods turn it into null.
     */
    public WebURLParseException(String message) {
        super(message);
    }
}
