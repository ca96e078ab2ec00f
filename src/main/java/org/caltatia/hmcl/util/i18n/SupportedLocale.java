/*
 * Holds the fixed list of languages the launcher offers and maps a stored tag back to one of them,
 * using the system-default entry for an unknown or null tag.
 */
package org.caltatia.hmcl.util.i18n;

import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Locale;

/** A language the launcher offers, named by its tag ("zh-Hant", "ja", "en"); "def" follows the system. */
public final class SupportedLocale {
    /**
     * Uses the JVM default locale as captured when LocaleUtils was initialised, so a later
     * Locale.setDefault call does not change it.
     */
    public static final SupportedLocale DEFAULT = new SupportedLocale("def", LocaleUtils.SYSTEM_DEFAULT);
    private static final List<SupportedLocale> LOCALES = List.of(DEFAULT,
            new SupportedLocale("zh-Hant", Locale.forLanguageTag("zh-Hant")),
            new SupportedLocale("ja", Locale.JAPANESE),
            new SupportedLocale("en", Locale.ENGLISH));

    private final String name;
    private final Locale locale;

    private SupportedLocale(String name, Locale locale) {
        this.name = name;
        this.locale = locale;
    }

    /** The offered locale with this tag, else the system default. */
    public static SupportedLocale getLocaleByName(@Nullable String name) {
        for (SupportedLocale l : LOCALES) {
            // equalsIgnoreCase is false for null, so a null name falls through to DEFAULT, while
            // "ZH-HANT" still matches "zh-Hant".
            if (l.name.equalsIgnoreCase(name)) {
                return l;
            }
        }
        return DEFAULT;
    }

    public String getName() {
        return name;
    }

    public Locale getLocale() {
        return locale;
    }

    public boolean isSameLanguage(SupportedLocale other) {
        return locale.getLanguage().equals(other.locale.getLanguage());
    }

    @Override
    public String toString() {
        return name;
    }
}
