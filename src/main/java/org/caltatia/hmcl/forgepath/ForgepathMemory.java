package org.caltatia.hmcl.forgepath;

import org.jetbrains.annotations.NotNullByDefault;

/// Forgepath memory auto-allocation and low-RAM checks.
///
/// The allocation follows a stepped scale by total RAM, capped at 8 GB, while at least a
/// quarter of the total (and no less than 1.5 GB) is left to the system.
@NotNullByDefault
public final class ForgepathMemory {
    public static final int AUTO_MAX_MB = 8192,
            ABSOLUTE_MIN_MB = 1536,
            LOW_TOTAL_MB = 7 * 1024;

    /// `{total RAM below, allocation}`, ascending; above the last tier the allocation is [#AUTO_MAX_MB].
    private static final int[][] TIERS = {
            {5632, 2048},   // <5.5 GB
            {7168, 3072},   // <7 GB
            {11264, 4096},  // <11 GB
            {15360, 5120},  // <15 GB
            {23552, 6144},  // <23 GB
    };

    private ForgepathMemory() {
    }

    /// Whether a manually set heap is below 4 GB and below what auto allocation would choose.
    public static boolean isManualLow(long manualMb, long totalMb) {
        return manualMb > 0 && manualMb < 4096
                && manualMb < autoAllocateMb(totalMb, false);
    }

    /// Automatic heap size in MB. 768 on 32-bit, 4096 when the total RAM is unknown.
    public static int autoAllocateMb(long totalMb, boolean is32Bit) {
        if (is32Bit)
            return 768;
        if (totalMb <= 0)
            return 4096;

        // If totalMb is at or above the last threshold, 23552, no tier matches and the 8192 cap
        // applies.
        int tier = AUTO_MAX_MB;
        for (int[] t : TIERS) {
            if (totalMb < t[0]) {
                tier = t[1];
                break;
            }
        }

        // Example: 8192 MB total gives tier 4096, a reserve of max(1536, 2048) = 2048, so
        // min(4096, 6144) = 4096.
        long reserve = Math.max(ABSOLUTE_MIN_MB, totalMb / 4); // left to the system
        long capped = Math.min(tier, totalMb - reserve);
        // Rounds down to a multiple of 256 MB: 3000 becomes 2816.
        capped = capped / 256 * 256;
        // The floor wins over the reserve, so on a 2048 MB machine the result is 1536 even though
        // only 512 MB remain for the system.
        return (int) Math.max(ABSOLUTE_MIN_MB, capped);
    }

    /// Whether the machine has less than [#LOW_TOTAL_MB] of RAM in total.
    public static boolean isLowTotal(long totalMb) {
        return totalMb > 0 && totalMb < LOW_TOTAL_MB;
    }

    /// Whether the free RAM is below three quarters of the heap; false when either is unknown.
    public static boolean isLowFree(long freeMb, long heapMb) {
        // Example: a 4096 MB heap is low when less than 3072 MB is free. A free value of -1 means
        // unknown and never counts as low.
        return freeMb >= 0 && heapMb > 0 && freeMb < heapMb * 3 / 4;
    }
}
