package org.caltatia.hmcl.util.io;

import java.io.IOException;

/** Downloaded content whose checksum differs from the expected one. */
public final class ChecksumMismatchException extends IOException {

    public ChecksumMismatchException(String algorithm, String expected, String actual) {
        // For example: "SHA-1 mismatch: expected <hex>, got <hex>".
        super(algorithm + " mismatch: expected " + expected + ", got " + actual);
    }
}
