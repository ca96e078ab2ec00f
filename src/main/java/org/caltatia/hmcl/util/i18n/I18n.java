package org.caltatia.hmcl.util.i18n;

import org.caltatia.hmcl.util.UTF8Control;

import java.util.IllegalFormatException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The launcher's texts, from assets/lang/I18N*.properties; English is the fallback. */
public final class I18n {
    private static final String BUNDLE = "assets.lang.I18N";

    /**
     * Volatile so that a change made on one thread is seen by the others.
     */
    private static volatile SupportedLocale locale = SupportedLocale.DEFAULT;
    private static volatile ResourceBundle bundle;

    private I18n() {
    }

    /** Chosen once at start from the settings; a later change waits for the next start. */
    public static void setLocale(SupportedLocale chosen) {
        locale = chosen;
        // Clearing the cache makes the next lookup load the new locale's bundle.
        bundle = null;
    }

    public static SupportedLocale getLocale() {
        return locale;
    }

    private static ResourceBundle bundle() {
        // Read once into a local, so a concurrent setLocale cannot turn the result into null. Two
        // threads may both load the bundle, and either result serves.
        ResourceBundle b = bundle;
        if (b == null) {
            // Throws MissingResourceException when not even the base bundle exists.
            b = ResourceBundle.getBundle(BUNDLE, locale.getLocale(), new UTF8Control());
            bundle = b;
        }
        return b;
    }

    public static boolean hasKey(String key) {
        return bundle().containsKey(key);
    }

    /** The text for {@code key} with {@code args} put in its %s places; the key itself when no text exists. */
    public static String i18n(String key, Object... args) {
        String text;
        try {
            text = bundle().getString(key);
        } catch (MissingResourceException e) {
            // A missing key is shown as the key itself.
            return key;
        }
        // Without args the text is returned unformatted, so a literal % needs no escaping. With
        // args it must be written %%.
        if (args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            // A text whose placeholders do not fit the args is shown as it stands.
            return text;
        }
    }

    /** A download speed for display, such as "1.2 MiB/s". */
    public static String formatSpeed(long bytesPerSecond) {
        // For example, 1023 shows as bytes, 1536 as 1.5 KiB/s and 1048576 as 1.0 MiB/s. Digits
        // follow each text's own pattern.
        if (bytesPerSecond < 1024) {
            return i18n("download.speed.byte_per_second", bytesPerSecond);
        } else if (bytesPerSecond < 1024 * 1024) {
            return i18n("download.speed.kibibyte_per_second", bytesPerSecond / 1024.0);
        } else {
            return i18n("download.speed.megabyte_per_second", bytesPerSecond / (1024.0 * 1024));
        }
    }
}
