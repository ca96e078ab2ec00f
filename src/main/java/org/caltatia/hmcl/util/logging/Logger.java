/*
 * Formats each entry as one line with the time, thread name and level, adds the stack trace when
 * an error is given, and prints it to standard error. Secrets registered through registerRedaction
 * are kept in a shared concurrent map and masked in every line printed after they are registered.
 */
package org.caltatia.hmcl.util.logging;

import org.jetbrains.annotations.Nullable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The launcher's log: one line an entry on standard error, with registered secrets masked. */
public final class Logger {
    public static final Logger LOG = new Logger();

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * Maps each secret to its mask; it is concurrent because registration and logging may happen
     * on different threads.
     */
    private static final Map<String, String> REDACTIONS = new ConcurrentHashMap<>();

    private Logger() {
    }

    /** Masks an access token in every later line. */
    public static void registerAccessToken(@Nullable String token) {
        registerRedaction(token, "<access token>");
    }

    /** Replaces {@code secret} with {@code replacement} in every later line. */
    public static void registerRedaction(@Nullable String secret, String replacement) {
        // Null and empty secrets are ignored, because replacing an empty string would put the mask
        // between every character.
        if (secret != null && !secret.isEmpty()) {
            REDACTIONS.put(secret, replacement);
        }
    }

    public void info(String message) {
        log("INFO", message, null);
    }

    public void warning(String message) {
        log("WARN", message, null);
    }

    public void warning(String message, @Nullable Throwable error) {
        log("WARN", message, error);
    }

    public void error(String message, @Nullable Throwable error) {
        log("ERROR", message, error);
    }

    static String redact(String text) {
        // Longest secrets first, so a secret that contains another is masked whole.
        String[] keys = REDACTIONS.keySet().stream()
                .sorted((a, b) -> b.length() - a.length()).toArray(String[]::new);
        for (String secret : keys) {
            // Example: with "abc" mapped to "<a>" and "abcdef" to "<b>", "xabcdefx" becomes
            // "x<b>x"; going shorter first would give "x<a>defx".
            text = text.replace(secret, REDACTIONS.get(secret));
        }
        return text;
    }

    private void log(String level, String message, @Nullable Throwable error) {
        StringBuilder line = new StringBuilder()
                .append('[').append(LocalTime.now().format(TIME)).append("] [")
                .append(Thread.currentThread().getName()).append('/').append(level).append("] ")
                .append(message);
        if (error != null) {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            line.append(System.lineSeparator()).append(trace);
        }
        // Redaction runs on the finished line, so a secret in an exception message or stack trace
        // is masked too.
        System.err.println(redact(line.toString()));
    }
}
