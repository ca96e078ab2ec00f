package org.caltatia.hmcl.util.platform.windows;

import com.sun.jna.Memory;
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

    private static final int RRF_RT_ANY = 0x0000ffff;
    private static final int REG_SZ = 1;
    private static final int REG_EXPAND_SZ = 2;
    private static final int REG_DWORD = 4;
    private static final int REG_QWORD = 11;
    private static final int ERROR_SUCCESS = 0;

    /** The predefined root keys. */
    public enum HKEY {
        HKEY_CURRENT_USER(0x80000001),
        HKEY_LOCAL_MACHINE(0x80000002);

        // Predefined handles are sign-extended 32-bit values.
        final Pointer handle;

        HKEY(int value) {
            this.handle = new Pointer(value);
        }
    }

    interface Advapi32 extends StdCallLibrary {
        int RegGetValueW(Pointer hkey, WString subKey, WString value, int flags,
                         IntByReference type, @Nullable Pointer data, IntByReference size);
    }

    private final Advapi32 advapi32;

    private WinReg(Advapi32 advapi32) {
        this.advapi32 = advapi32;
    }

    private static @Nullable WinReg create() {
        if (OperatingSystem.CURRENT_OS != OperatingSystem.WINDOWS) return null;
        Advapi32 advapi32 = NativeUtils.load("advapi32", Advapi32.class);
        return advapi32 == null ? null : new WinReg(advapi32);
    }

    /**
     * The value: Integer for a DWORD, Long for a QWORD, String for a string, the raw bytes
     * otherwise; null when the key or value is absent.
     */
    public @Nullable Object queryValue(HKEY root, String subKey, String valueName) {
        WString key = new WString(subKey);
        WString name = new WString(valueName);
        IntByReference type = new IntByReference();
        IntByReference size = new IntByReference();
        if (advapi32.RegGetValueW(root.handle, key, name, RRF_RT_ANY, type, null, size) != ERROR_SUCCESS)
            return null;
        if (size.getValue() == 0) return type.getValue() == REG_SZ || type.getValue() == REG_EXPAND_SZ ? "" : new byte[0];
        Memory data = new Memory(size.getValue());
        if (advapi32.RegGetValueW(root.handle, key, name, RRF_RT_ANY, type, data, size) != ERROR_SUCCESS)
            return null;
        return switch (type.getValue()) {
            case REG_DWORD -> data.getInt(0);
            case REG_QWORD -> data.getLong(0);
            case REG_SZ, REG_EXPAND_SZ -> data.getWideString(0);
            default -> data.getByteArray(0, size.getValue());
        };
    }
}
