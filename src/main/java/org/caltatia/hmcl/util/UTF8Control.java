/*
 * Gives ResourceBundle.getBundle a Control that reads each candidate .properties file through a
 * UTF-8 reader, and that stops the lookup at the requested locale's candidates and the base
 * bundle.
 */
package org.caltatia.hmcl.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/** Loads .properties bundles as UTF-8 text, with no fallback to the system locale. */
public class UTF8Control extends ResourceBundle.Control {
    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IOException {
        String resource = toResourceName(toBundleName(baseName, locale), "properties");
        InputStream in = loader.getResourceAsStream(resource);
        // A null return tells ResourceBundle that this candidate does not exist, so the lookup
        // moves on to the next one.
        if (in == null) {
            return null;
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new PropertyResourceBundle(reader);
        }
    }

    @Override
    public Locale getFallbackLocale(String baseName, Locale locale) {
        return null;
    }
}
