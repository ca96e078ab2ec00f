/*
 * Classifies the JVM's os.name property once, when the enum loads, by lowercase prefix: windows,
 * mac or darwin, and linux. Anything else, or a missing property, is UNKNOWN.
 */
package org.caltatia.hmcl.util.platform;

import java.util.Locale;

public enum OperatingSystem {
    WINDOWS,
    MACOS,
    LINUX,
    UNKNOWN;

    /** The operating system this JVM runs on. */
    public static final OperatingSystem CURRENT_OS = parse(System.getProperty("os.name", ""));

    private static OperatingSystem parse(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.startsWith("windows")) return WINDOWS;
        if (n.startsWith("mac") || n.startsWith("darwin")) return MACOS;
        if (n.startsWith("linux")) return LINUX;
        return UNKNOWN;
    }
}
