/*
 * Wraps a byte array so it can serve as a hash key compared by content rather than identity. The
 * hash is computed once at construction; equals compares cached hashes first and only then the
 * bytes.
 */
package org.caltatia.hmcl.util;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;

import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

@NotNullByDefault
public final class ByteArrayKey {
    /**
     * Must not change after construction, or the cached hash and equals would disagree.
     */
    private final byte @Unmodifiable [] bytes;
    private final int hashCode;

    private ByteArrayKey(byte @Unmodifiable [] bytes) {
        this.bytes = Objects.requireNonNull(bytes);
        this.hashCode = Arrays.hashCode(bytes);
    }

    /**
     * HexFormat.parseHex rejects odd lengths and non-hex characters with IllegalArgumentException.
     */
    public static ByteArrayKey fromHexString(String hex) {
        return new ByteArrayKey(HexFormat.of().parseHex(hex));
    }

    public static ByteArrayKey copyOf(byte[] bytes) {
        return new ByteArrayKey(bytes.clone());
    }

    /**
     * Keeps the caller's array without copying, so the caller must not modify it afterwards.
     */
    public static ByteArrayKey wrap(byte @Unmodifiable [] bytes) {
        return new ByteArrayKey(bytes);
    }

    /**
     * Returns a copy so callers cannot alter the stored bytes.
     */
    public byte[] toByteArray() {
        return bytes.clone();
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return this == other || (other instanceof ByteArrayKey key
                && hashCode == key.hashCode && Arrays.equals(bytes, key.bytes));
    }

    @Override
    public int hashCode() {
        return hashCode;
    }
}
