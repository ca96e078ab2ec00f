package org.caltatia.hmcl.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.jetbrains.annotations.Nullable;

public final class StringUtils {
    private StringUtils() {
    }

    /** Whether the string is null, empty or only whitespace. */
    public static boolean isBlank(@Nullable String str) {
        // Whitespace is judged by Character.isWhitespace, so "\t \n" counts as blank.
        return str == null || str.isBlank();
    }

    /** The throwable's full stack trace, with its causes, as printed by printStackTrace. */
    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // No flush is needed, because a PrintWriter over a Writer adds no buffer.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
