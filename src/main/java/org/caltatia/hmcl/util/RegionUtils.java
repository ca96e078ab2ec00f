/*
 * Decides whether the machine, and separately its network, appear to be in mainland China. The
 * machine answer is computed once when the class loads, from the default time zone, or from a
 * UTC+8 offset together with a CN locale or, on Windows with JNA, the user's geo setting. The
 * network answer is computed lazily on first request and kept in a volatile field under
 * double-checked locking; it may need an HTTP lookup. init starts that lookup on the IO scheduler
 * so later callers usually find it cached.
 */
package org.caltatia.hmcl.util;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.caltatia.hmcl.task.Schedulers;
import org.caltatia.hmcl.util.gson.JsonUtils;
import org.caltatia.hmcl.util.i18n.LocaleUtils;
import org.caltatia.hmcl.util.io.NetworkUtils;
import org.caltatia.hmcl.util.logging.Logger;
import org.caltatia.hmcl.util.platform.NativeUtils;
import org.caltatia.hmcl.util.platform.OperatingSystem;
import org.caltatia.hmcl.util.platform.windows.Kernel32;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

@NotNullByDefault
public final class RegionUtils {
    public static void init() {
        // Start the network check in the background ahead of its first use.
        Schedulers.io().execute(RegionUtils::isIsChinaMainlandNetwork);
    }

    private static final boolean IS_CHINA_MAINLAND_MACHINE = checkMachineIsChinaMainland();
    /**
     * Null until the first network check finishes; after that it is never changed.
     */
    private static volatile @Nullable Boolean isChinaMainlandNetwork;

    private RegionUtils() {
    }

    private static boolean checkMachineIsChinaMainland() {
        if ("Asia/Shanghai".equals(ZoneId.systemDefault().getId()))
            return true;

        // Duration.ofHours(8).toSeconds() is 28800, so this matches any zone whose current offset
        // is UTC+8.
        if (ZonedDateTime.now().getOffset().getTotalSeconds() == Duration.ofHours(8).toSeconds()) {
            if ("CN".equals(LocaleUtils.SYSTEM_DEFAULT.getCountry())) {
                return true;
            }

            // On some Windows machines, the default locale may use other languages compatible with Chinese.
            // e.g. Traditional Chinese, so we should check what region the OS is set to.
            if (OperatingSystem.CURRENT_OS == OperatingSystem.WINDOWS && NativeUtils.USE_JNA) {
                var kernel32 = Kernel32.INSTANCE;
                // Geo class 16 is the nation; geo id 45 is China.
                if (kernel32 != null && kernel32.GetUserGeoID(16) == 45) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isIsChinaMainlandMachine() {
        return IS_CHINA_MAINLAND_MACHINE;
    }

    private static boolean checkChinaMainlandNetwork() {
        // A machine that fails the local check is never treated as being on a mainland network,
        // and no lookup is made.
        if (!IS_CHINA_MAINLAND_MACHINE)
            return false;

        // The machine check can pass on a UTC+8 offset alone, so the zones listed here, which can
        // share that offset, return false without a lookup.
        switch (ZoneId.systemDefault().getId()) {
            case
                // Hong Kong S.A.R., China
                "Asia/Hong_Kong",
                // Macao S.A.R., China
                "Asia/Macau",
                // Taiwan Province, China
                "Asia/Taipei",

                // Indonesia
                "Asia/Makassar",
                // Malaysia
                "Asia/Kuching",
                // Philippines
                "Asia/Manila",
                // Singapore
                "Asia/Singapore",

                // Australia
                "Australia/Perth",

                // Antarctica
                "Antarctica/Casey",

                // Mongolia
                "Asia/Ulaanbaatar",

                // Russia
                "Asia/Irkutsk" -> {
                return false;
            }
            default -> {
            }
        }

        try {
            // Field names match the JSON keys of the response, including country_code.
            record IpWhoIsResponse(boolean success, String country_code) {
            }
            Logger.LOG.info("Fetching network information");
            IpWhoIsResponse result = JsonUtils.fromNonNullJson(NetworkUtils.doGet("https://ipwho.is"), IpWhoIsResponse.class);
            // An unsuccessful reply from the service counts as mainland, as does a CN country
            // code.
            return !result.success || "CN".equalsIgnoreCase(result.country_code);
        } catch (Throwable e) {
            Logger.LOG.warning("Failed to get the network information", e);
            // Any failure, such as no connection or unparseable JSON, also counts as mainland.
            return true;
        }
    }

    public static boolean isIsChinaMainlandNetwork() {
        Boolean result = isChinaMainlandNetwork;
        if (result != null)
            return result;

        // The field is read again under the lock, so concurrent first callers, including the init
        // task, run the check only once.
        synchronized (RegionUtils.class) {
            result = isChinaMainlandNetwork;
            if (result != null)
                return result;

            result = checkChinaMainlandNetwork();
            isChinaMainlandNetwork = result;
            return result;
        }
    }
}
