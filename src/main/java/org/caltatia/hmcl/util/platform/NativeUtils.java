package org.caltatia.hmcl.util.platform;

import com.sun.jna.Library;
import com.sun.jna.Native;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.Nullable;

public final class NativeUtils {
    /** Whether JNA's native part loaded on this machine. */
    public static final boolean USE_JNA = jnaAvailable();

    private NativeUtils() {
    }

    private static boolean jnaAvailable() {
        try {
            // Initializing the class loads JNA's native part. Throwable is caught because a
            // missing native part fails with an Error.
            Class.forName("com.sun.jna.Native", true, NativeUtils.class.getClassLoader());
            return true;
        } catch (Throwable e) {
            Logger.LOG.warning("JNA is not available", e);
            return false;
        }
    }

    /** Binds the native library to the interface; null when JNA or the library is unavailable. */
    public static <T extends Library> @Nullable T load(String name, Class<T> type) {
        // Returns null without logging again when JNA is unavailable.
        if (!USE_JNA) return null;
        try {
            // A missing library fails with UnsatisfiedLinkError, an Error, hence the catch of
            // Throwable.
            return Native.load(name, type);
        } catch (Throwable e) {
            Logger.LOG.warning("Unable to load native library " + name, e);
            return null;
        }
    }
}
