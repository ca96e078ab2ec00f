package org.caltatia.hmcl.util.platform;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public enum Architecture {
    X86(Bits.BIT_32),
    X86_64(Bits.BIT_64),
    ARM32(Bits.BIT_32),
    ARM64(Bits.BIT_64),
    /**
     * Null bits make getBits fall back to the running JVM's word size.
     */
    UNKNOWN(null);

    /** The architecture of the running JVM. */
    private static final Architecture CURRENT_ARCH = parse(System.getProperty("os.arch", ""));

    /**
     * The machine's architecture; differs from {@link #CURRENT_ARCH} for a 32-bit JVM on 64-bit
     * Windows.
     */
    public static final Architecture SYSTEM_ARCH = systemArch();

    private final @Nullable Bits bits;

    Architecture(@Nullable Bits bits) {
        this.bits = bits;
    }

    /** The word size; for an unknown architecture, that of the running JVM. */
    public Bits getBits() {
        if (bits != null) return bits;
        // When the property is absent or anything other than "32", the JVM counts as 64-bit.
        return "32".equals(System.getProperty("sun.arch.data.model")) ? Bits.BIT_32 : Bits.BIT_64;
    }

    /** Parses a name such as os.arch ("amd64", "aarch64") or Windows' PROCESSOR_ARCHITECTURE ("AMD64", "ARM64"). */
    public static Architecture parse(@Nullable String name) {
        if (name == null) return UNKNOWN;
        // Trimmed and lowercased with ROOT, so "AMD64" matches in every default locale.
        return switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "x86_64", "amd64", "x64", "em64t" -> X86_64;
            case "x86", "i386", "i486", "i586", "i686" -> X86;
            case "aarch64", "arm64" -> ARM64;
            case "arm", "arm32", "armv7l", "armhf" -> ARM32;
            default -> UNKNOWN;
        };
    }

    private static Architecture systemArch() {
        if (OperatingSystem.CURRENT_OS == OperatingSystem.WINDOWS) {
            // A 32-bit process on 64-bit Windows sees the real architecture only in PROCESSOR_ARCHITEW6432.
            String wow = System.getenv("PROCESSOR_ARCHITEW6432");
            // For example, a 32-bit JVM on x64 Windows sees "x86" in PROCESSOR_ARCHITECTURE but
            // "AMD64" in W6432, and gets X86_64.
            Architecture arch = parse(wow != null ? wow : System.getenv("PROCESSOR_ARCHITECTURE"));
            // An unrecognized variable falls back to the JVM's own architecture.
            if (arch != UNKNOWN) return arch;
        }
        return CURRENT_ARCH;
    }
}
