package org.norvino.url.internal;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/// WHATWG percent-encode sets and percent-decoding.
public final class Percent {
    /// Characters added to the C0 control set (every code point outside 0x20..0x7E).
    public static final String C0 = "";
    public static final String FRAGMENT = " \"<>`";
    public static final String QUERY = " \"#<>";
    public static final String SPECIAL_QUERY = QUERY + "'";
    public static final String PATH = QUERY + "?^`{}";
    public static final String USERINFO = PATH + "/:;=@[\\]|";

    private Percent() {
    }

    /// Encodes the code points of `s` in the set (and all outside printable ASCII) as UTF-8 `%XX`.
    public static String encode(String s, String set) {
        // Stays null until the first code point that needs escaping, so input with nothing to
        // escape is returned as the same instance.
        StringBuilder out = null;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            int n = Character.charCount(cp);
            // Works on whole code points, so a supplementary character is encoded as its four
            // UTF-8 bytes rather than as two surrogate halves.
            if (cp < 0x20 || cp > 0x7E || set.indexOf(cp) >= 0) {
                if (out == null) out = new StringBuilder(s.length() + 16).append(s, 0, i);
                for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8)) {
                    // The shift and mask on the signed byte give two uppercase hex digits, so "é"
                    // becomes "%C3%A9".
                    out.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
                            .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
                }
            } else if (out != null) {
                out.appendCodePoint(cp);
            }
            i += n;
        }
        return out == null ? s : out.toString();
    }

    /// Decodes `%XX` triplets as UTF-8; other `%` signs stay as they are.
    public static String decode(String s) {
        if (s.indexOf('%') < 0) return s;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
        // Works on UTF-8 bytes so that several escapes can rebuild one multi-byte character.
        // Sequences that are not valid UTF-8 decode to replacement characters.
        byte[] raw = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] == '%' && i + 2 < raw.length && hex(raw[i + 1]) >= 0 && hex(raw[i + 2]) >= 0) {
                bytes.write(hex(raw[i + 1]) << 4 | hex(raw[i + 2]));
                i += 2;
            } else {
                bytes.write(raw[i]);
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    public static boolean isHexDigit(int c) {
        return hex(c) >= 0;
    }

    static int hex(int c) {
        // Character.digit also accepts non-ASCII digits, so anything at 128 or above is rejected
        // first.
        return c < 128 ? Character.digit(c, 16) : -1;
    }
}
