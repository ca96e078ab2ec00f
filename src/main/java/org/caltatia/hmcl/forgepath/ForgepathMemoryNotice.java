package org.caltatia.hmcl.forgepath;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.setting.GameSettings;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.ui.construct.MessageDialogPane;
import org.caltatia.hmcl.util.i18n.I18n;
import org.caltatia.hmcl.util.logging.Logger;
import org.caltatia.hmcl.util.platform.SystemInfo;
import org.caltatia.hmcl.util.platform.hardware.PhysicalMemoryStatus;
import org.jetbrains.annotations.NotNullByDefault;

/// Warns before launch when the machine has little RAM.
///
/// Two checks, two notices:
/// low total RAM is shown once per instance, recorded by a marker file in its run directory;
/// low free RAM is shown at most once per launcher run, unless the user turns it off for good.
@NotNullByDefault
public final class ForgepathMemoryNotice {
    private static final String LOW_TOTAL_MARKER = ".forgepath-lowram-notice";
    private static final String LOW_FREE_MARKER = ".forgepath-freeram-notice";

    /// Whether the low-free notice was already shown during this launcher run.
    private static volatile boolean lowFreeShownThisRun = false;

    private ForgepathMemoryNotice() {
    }

    /// The heap size in MB the game will be launched with.
    public static int heapMb(GameSettings.Effective settings, boolean is32Bit) {
        if (settings.getInheritable(GameSettings::autoMemoryProperty))
            return ForgepathMemory.autoAllocateMb(totalMb(), is32Bit);
        return settings.getMaxMemory();
    }
    public static long totalMb() {
        return Math.max(0, SystemInfo.getPhysicalMemoryStatus().total() / 1024 / 1024);
    }

    /// Check before the launch. Runs either `proceed` or, when the user cancels the notice, `cancel`.
    public static void beforeLaunch(HMCLGameInstance instance, GameSettings.Effective settings,
                                    boolean is32Bit, Runnable proceed, Runnable cancel) {

        // Only for the Forgepath instance.
        if (!ForgepathBootstrap.INSTANCE_ID.equals(instance.getId())) {
            proceed.run();
            return;
        }

        PhysicalMemoryStatus status = SystemInfo.getPhysicalMemoryStatus();
        long total = Math.max(0, status.total() / 1024 / 1024);
        long free = status.hasAvailable() ? status.available() / 1024 / 1024 : -1;
        int heap = heapMb(settings, is32Bit);
        Path dir = instance.getRunDirectory();

        boolean lowTotal = ForgepathMemory.isLowTotal(total)
                && !Files.exists(dir.resolve(LOW_TOTAL_MARKER));
        boolean lowFree = ForgepathMemory.isLowFree(free, heap)
                && !lowFreeShownThisRun
                && !Files.exists(dir.resolve(LOW_FREE_MARKER));

        if (!lowTotal && !lowFree) {
            proceed.run();
            return;
        }

        // Both messages go into one dialog.
        List<String> parts = new ArrayList<>();
        if (lowTotal) {
            parts.add(I18n.i18n("forgepath.memnotice.low_total", gb(total), gb(heap)));
            // Marked before the dialog appears, so cancelling still counts as shown.
            mark(dir.resolve(LOW_TOTAL_MARKER));
        }
        if (lowFree) {
            parts.add(I18n.i18n("forgepath.memnotice.low_free", gb(free), gb(heap)));
            // Set before the dialog is answered, so the low-free notice is not repeated during
            // this launcher run even after a cancel.
            lowFreeShownThisRun = true;
        }
        String title = I18n.i18n(lowTotal && lowFree ? "forgepath.memnotice.title_both"
                : lowTotal ? "forgepath.memnotice.title_total"
                : "forgepath.memnotice.title_free");

        Logger.LOG.info("Forgepath memory notice: total=" + total + "MB free=" + free
                + "MB heap=" + heap + "MB lowTotal=" + lowTotal + " lowFree=" + lowFree);

        // The checks run on the calling thread, but the dialog must be built on the FX thread;
        // proceed or cancel then runs from the dialog's actions.
        FXUtils.runInFX(() -> {
            MessageDialogPane.Builder builder = new MessageDialogPane.Builder(
                    String.join("\n\n", parts), title, MessageDialogPane.MessageType.WARNING)
                    .addAction(I18n.i18n("forgepath.check.start_anyway"), proceed);

            // Only the low-free notice can be turned off permanently.
            if (lowFree) {
                builder.addAction(I18n.i18n("forgepath.memnotice.dont_show"), () -> {
                    mark(dir.resolve(LOW_FREE_MARKER));
                    proceed.run();
                });
            }

            Controllers.dialog(builder.addCancel(cancel).build());
        });
    }

    private static String gb(long mb) {
        return String.format("%.1f", mb / 1024.0);
    }

    private static void mark(Path marker) {
        try {
            Files.createDirectories(marker.getParent());
            Files.writeString(marker, "1");
        } catch (IOException e) {
            Logger.LOG.warning("Unable to write " + marker, e);
        }
    }
}
