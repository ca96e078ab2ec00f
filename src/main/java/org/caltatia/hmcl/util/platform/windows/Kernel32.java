package org.caltatia.hmcl.util.platform.windows;

import com.sun.jna.win32.StdCallLibrary;
import org.caltatia.hmcl.util.platform.NativeUtils;
import org.caltatia.hmcl.util.platform.OperatingSystem;
import org.jetbrains.annotations.Nullable;

/** The kernel32 calls the launcher makes. */
public interface Kernel32 extends StdCallLibrary {
    /** null off Windows or without JNA. */
    @Nullable
    Kernel32 INSTANCE = OperatingSystem.CURRENT_OS == OperatingSystem.WINDOWS
            ? NativeUtils.load("kernel32", Kernel32.class) : null;

    /** The user's geographical location of the given geo class (16 = nation). */
    int GetUserGeoID(int geoClass);
}
