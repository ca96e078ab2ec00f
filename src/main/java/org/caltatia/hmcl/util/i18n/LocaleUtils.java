package org.caltatia.hmcl.util.i18n;

import java.util.Locale;

public final class LocaleUtils {
    private LocaleUtils() {
    }

    /**
     * Captured once at class load, so a later Locale.setDefault does not change it.
     */
    public static final Locale SYSTEM_DEFAULT = Locale.getDefault();

    /** The locale's script; for Chinese without one, "Hans" on the mainland and Singapore, else "Hant". */
    public static String getScript(Locale locale) {
        // An explicit script always wins. A non-Chinese locale returns its own script, usually "".
        if (!locale.getScript().isEmpty() || !"zh".equals(locale.getLanguage())) {
            return locale.getScript();
        }
        return switch (locale.getCountry()) {
            case "CN", "SG" -> "Hans";
            case "TW", "HK", "MO" -> "Hant";
            // For example, "zh" with no country gives "".
            default -> "";
        };
    }
}
