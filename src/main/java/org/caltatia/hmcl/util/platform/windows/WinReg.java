package org.caltatia.hmcl.util.platform.windows;

import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import org.caltatia.hmcl.util.platform.NativeUtils;
import org.caltatia.hmcl.util.platform.OperatingSystem;
import org.jetbrains.annotations.Nullable;

/** Reads values from the Windows registry. */
public final class WinReg {
    /** null off Windows or without JNA. */
    public static final @Nullable WinReg INSTANCE = create();

    /**
     * Makes RegGetValueW accept only REG_DWORD values, so any other type returns a non-zero status
     * and queryValue gives null.
     */
    private static final int RRF_RT_REG_DWORD = 0x00000010;
    private static final int ERROR_SUCCESS = 0;

    /** The predefined root keys. */
    public enum HKEY {
        /**
         * The documented predefined handle value; as an int it is negative.
         */
        HKEY_CURRENT_USER(0x80000001);

        // Predefined handles are sign-extended 32-bit values.
        final Pointer handle;

        HKEY(int value) {
            // The int widens with its sign, giving the 64-bit handle 0xFFFFFFFF80000001.
            this.handle = new Pointer(value);
        }
    }

    interface Advapi32 extends StdCallLibrary {
        int RegGetValueW(Pointer hkey, WString subKey, WString value, int flags,
                         @Nullable IntByReference type, Pointer data, IntByReference size);
    }

    private final Advapi32 advapi32;

    private WinReg(Advapi32 advapi32) {
        this.advapi32 = advapi32;
    }

    private static @Nullable WinReg create() {
        // INSTANCE stays null off Windows or when loading gives null, so callers check it before
        // use.
        if (OperatingSystem.CURRENT_OS != OperatingSystem.WINDOWS) return null;
        Advapi32 advapi32 = NativeUtils.load("advapi32", Advapi32.class);
        return advapi32 == null ? null : new WinReg(advapi32);
    }

    /** The DWORD value; null when the key or value is absent or not a DWORD. */
    public @Nullable Integer queryValue(HKEY root, String subKey, String valueName) {
        IntByReference data = new IntByReference();
        // Buffer size in bytes, 4 for one DWORD. RegGetValueW writes the returned size back into
        // it.
        IntByReference size = new IntByReference(4);
        // type is not needed, since RRF_RT_REG_DWORD already fixes it.
        if (advapi32.RegGetValueW(root.handle, new WString(subKey), new WString(valueName), RRF_RT_REG_DWORD,
                null, data.getPointer(), size) != ERROR_SUCCESS)
            return null;
        return data.getValue();
    }
}
