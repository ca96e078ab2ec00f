package org.caltatia.hmcl.forgepath;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.setting.GameSettings;
import org.caltatia.hmcl.setting.property.InheritableProperty;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.construct.MessageDialogPane;
import org.caltatia.hmcl.util.i18n.I18n;
import org.caltatia.hmcl.util.logging.Logger;
import org.caltatia.hmcl.util.platform.OperatingSystem;
import org.caltatia.hmcl.util.platform.SystemInfo;
import org.caltatia.hmcl.util.platform.hardware.GraphicsCard;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/**
 * The checks before a Forgepath launch.
 * <p>
 * Ordered path check → memory check → graphics check → launch.
 * A manual heap greater than 75% of physical RAM is lowered to that ceiling.
 */
@NotNullByDefault
public final class ForgepathLaunchChecks {

    /**
     * The largest share of physical RAM the heap is allowed to take.
     */
    static final double MAX_HEAP_SHARE = 0.75;

    /**
     * Static helpers only; the class is never instantiated.
     */
    private ForgepathLaunchChecks() {
    }

    /**
     * Entry point for every launch. Each check calls exactly one of proceed or cancel, possibly
     * later from a dialog action, so callers must not assume either runs before this returns.
     */
    public static void run(HMCLGameInstance instance, Runnable proceed, Runnable cancel) {
        // Only the Forgepath instance is checked; any other instance goes straight to proceed with
        // no dialogs.
        if (!ForgepathBootstrap.INSTANCE_ID.equals(instance.getId())) {
            proceed.run();
            return;
        }

        // The path check runs first; memory and graphics follow.
        checkPaths(instance, () -> checkMemory(instance, () -> checkGraphics(instance, proceed, cancel)), cancel);
    }

    /**
     * Warns when the game folder or Temp has a problematic path.
     * <p>
     * The player may move the game folder to the suggested directory,
     * start anyway, or cancel.
     */
    private static void checkPaths(HMCLGameInstance instance, Runnable next, Runnable cancel) {
        // Path problems are only checked on Windows; elsewhere the chain continues at once.
        if (OperatingSystem.CURRENT_OS != OperatingSystem.WINDOWS) {
            next.run();
            return;
        }

        List<ForgepathPathCheck.Problem> problems = ForgepathPathCheck.findNow(instance.getRepository().getBaseDirectory());
        if (problems.isEmpty()) {
            next.run();
            return;
        }

        // Both flags are needed because one dialog can report game and temp problems together, and
        // each adds its own advice.
        boolean gameDirectoryBad = problems.stream().anyMatch(p -> p.kind() == ForgepathPathCheck.Kind.GAME_DIRECTORY);
        boolean tempBad = problems.stream().anyMatch(p -> p.kind() == ForgepathPathCheck.Kind.TEMP_DIRECTORY);
        String suggested = ForgepathPathCheck.SUGGESTED_GAME_DIRECTORY.toString();

        var text = new StringBuilder(I18n.i18n("forgepath.pathcheck.intro")).append("\n\n");
        for (ForgepathPathCheck.Problem problem : problems) {
            text.append(I18n.i18n(problem.kind() == ForgepathPathCheck.Kind.GAME_DIRECTORY
                            ? "forgepath.pathcheck.game_dir" : "forgepath.pathcheck.temp_dir", problem.path()))
                    .append('\n');
        }
        text.append('\n').append(I18n.i18n("forgepath.pathcheck.risk"));
        if (gameDirectoryBad) {
            text.append("\n\n").append(I18n.i18n("forgepath.pathcheck.suggest", suggested));
        }
        // Explain how to fix the temp directory.
        if (tempBad) {
            text.append("\n\n").append(I18n.i18n("forgepath.pathcheck.temp_fix"));
        }

        var builder = new MessageDialogPane.Builder(text.toString(), I18n.i18n("forgepath.pathcheck.title"),
                MessageDialogPane.MessageType.WARNING);

        if (gameDirectoryBad) {
            // The move action exists only when the game directory itself is the problem; a bad
            // temp directory alone offers no relocation.
            builder.addAction(I18n.i18n("forgepath.pathcheck.move", suggested), () -> {
                // A successful relocate cancels rather than continuing, because this launch was
                // prepared against the old directory.
                if (ForgepathBootstrap.relocate(ForgepathPathCheck.SUGGESTED_GAME_DIRECTORY)) {
                    // The game directory has moved, so this launch is cancelled.
                    cancel.run();
                } else {
                    // If the move fails, closing this dialog continues the launch with the old
                    // directory instead of cancelling.
                    Controllers.dialog(I18n.i18n("forgepath.pathcheck.move_failed", suggested),
                            I18n.i18n("forgepath.pathcheck.move_failed_title"), MessageDialogPane.MessageType.WARNING, next);
                }
            });
        }

        Controllers.dialog(builder
                .addAction(I18n.i18n("forgepath.check.start_anyway"), next)
                .addCancel(I18n.i18n("forgepath.check.not_now"), cancel)
                .build());
    }

    /**
     * @return the highest recommendable heap in megabytes,
     *         or {@code -1} if physical memory is unknown
     */
    static int heapCeilingMb(long totalPhysicalMemoryMb) {
        // Zero or negative memory means the size is unknown; -1 tells the caller to skip capping.
        if (totalPhysicalMemoryMb <= 0) {
            return -1;
        }
        // Example: 16384 MB times 0.75 is 12288 MB, already a multiple of 256. 6000 MB gives 4500,
        // which rounds down to 4352.
        long ceiling = (long) (totalPhysicalMemoryMb * MAX_HEAP_SHARE);
        // Round down to a multiple of 256 MB.
        return (int) (ceiling / 256 * 256);
    }

    /**
     * Lowers a manual heap above the ceiling and tells the player, then continues. It never
     * cancels the launch.
     */
    private static void checkMemory(HMCLGameInstance instance, Runnable next) {
        try {
            GameSettings.Effective effective = instance.getEffectiveSettings();

            // Automatic memory sizing is left alone.
            if (Boolean.TRUE.equals(effective.getInheritable(GameSettings::autoMemoryProperty))) {
                next.run();
                return;
            }

            // The total is in bytes, so dividing twice by 1024 converts it to megabytes.
            long totalMb = SystemInfo.getPhysicalMemoryStatus().total() / 1024L / 1024L;
            int ceiling = heapCeilingMb(totalMb);
            int current = effective.getMaxMemory();

            // A ceiling of -1 means memory is unknown, so the heap is left alone.
            if (ceiling <= 0 || current <= ceiling) {
                next.run();
                return;
            }

            InheritableProperty<@Nullable Integer> property =
                    property(instance, GameSettings::maxMemoryProperty);
            // The new value is written to whichever settings object owns the property, so a heap
            // inherited from the parent settings is lowered there.
            property.setValue(ceiling);
            Logger.LOG.info("Forgepath: manual heap " + current + "MB above 75% of " + totalMb + "MB, lowered to " + ceiling + "MB");

            Controllers.dialog(
                    I18n.i18n("forgepath.check.memory_capped",
                            current / 1024.0, totalMb / 1024.0, ceiling / 1024.0),
                    I18n.i18n("forgepath.check.memory_capped_title"),
                    MessageDialogPane.MessageType.INFO, next);
        } catch (Exception e) {
            // A failed check never blocks the launch.
            Logger.LOG.warning("Forgepath memory check failed", e);
            next.run();
        }
    }

    /**
     * Returns the instance's own property if the instance overrides it,
     * otherwise the one from the parent settings.
     */
    private static <P extends InheritableProperty<?>> P property(HMCLGameInstance instance, Function<GameSettings, P> getter) {
        var settings = instance.getSettings();
        // The instance's own property is used only when its name is in the override set; otherwise
        // the value lives in the parent settings.
        if (settings != null && settings.getOverrideProperties().contains(getter.apply(settings).getName())) {
            return getter.apply(settings);
        }
        // Here settings may be null, and it is passed to the parent lookup as it is.
        return getter.apply(instance.getRepository().getParentGameSettings(settings));
    }

    private static final String IGPU_MARKER = ".forgepath-igpu-hint";

    /**
     * The graphics check is Windows only. On Windows, proceed or cancel runs later on the FX
     * thread.
     */
    private static void checkGraphics(HMCLGameInstance instance, Runnable proceed, Runnable cancel) {
        if (OperatingSystem.CURRENT_OS != OperatingSystem.WINDOWS) {
            proceed.run();
            return;
        }

        // Graphics detection runs off the FX thread
        Thread thread = new Thread(() -> {
            @Nullable List<GraphicsCard> cards;
            try {
                // Throwable is caught so that any detection failure still reaches the dialog step;
                // null then means nothing was detected.
                cards = SystemInfo.getGraphicsCards();
            } catch (Throwable e) {
                Logger.LOG.warning("Forgepath: graphics detection failed", e);
                cards = null;
            }
            // A final copy is needed so the lambda below can capture the result.
            @Nullable List<GraphicsCard> found = cards;
            Platform.runLater(() -> adviseGraphics(instance, found, proceed, cancel));
        }, "Forgepath GPU check");
        // As a daemon thread, a hung detection cannot keep the JVM alive at exit.
        thread.setDaemon(true);
        thread.start();
    }

    private static void adviseGraphics(HMCLGameInstance instance, @Nullable List<GraphicsCard> cards, Runnable proceed, Runnable cancel) {
        List<String> names = cards == null ? List.of() : cards.stream().map(GraphicsCard::getName).collect(Collectors.toList());

        String fake = System.getProperty("forgepath.dev.gpu");
        // The dev property replaces the detected names with a semicolon-separated list, and only
        // in DEV builds.
        if (ForgepathBootstrap.DEV && fake != null && !fake.isBlank()) {
            names = List.of(fake.split(";"));
        }
        Logger.LOG.info("Forgepath GPU check: " + names);

        switch (judge(names)) {
            case NO_DRIVER -> Controllers.dialog(
                    new MessageDialogPane.Builder(I18n.i18n("forgepath.check.no_driver"),
                            I18n.i18n("forgepath.check.no_driver_title"), MessageDialogPane.MessageType.WARNING)
                            .addAction(I18n.i18n("forgepath.check.start_anyway"), proceed)
                            .addCancel(I18n.i18n("forgepath.check.not_now"), cancel)
                            .build());

            case INTEGRATED_ONLY -> {
                // Shown only once per run directory; the marker file records that it was.
                Path marker = instance.getRunDirectory().resolve(IGPU_MARKER);
                // If the marker already exists, the player was warned before, so the launch
                // continues silently.
                if (Files.exists(marker)) {
                    proceed.run();
                    return;
                }
                // A failed write is only logged. The dialog still shows, and it will show again on
                // the next launch.
                try {
                    Files.createDirectories(marker.getParent());
                    Files.writeString(marker, String.join("\n", names));
                } catch (IOException e) {
                    Logger.LOG.warning("Unable to write " + marker, e);
                }

                Controllers.dialog(I18n.i18n("forgepath.check.integrated",
                                String.join(I18n.i18n("forgepath.list_separator"), names)),
                        I18n.i18n("forgepath.check.integrated_title"),
                        MessageDialogPane.MessageType.INFO, proceed);
            }

            case OK -> proceed.run();
        }
    }

    enum GpuVerdict {
        /** Only the Microsoft basic adapter: no graphics driver installed. */
        NO_DRIVER,
        /** Only integrated adapters. */
        INTEGRATED_ONLY,
        OK
    }

    /**
     * Any discrete adapter wins and gives OK. Integrated beats the basic adapter. NO_DRIVER is
     * returned only when every name is a basic adapter.
     */
    static GpuVerdict judge(List<String> names) {
        if (names.isEmpty()) {
            // Nothing detected: no advice.
            return GpuVerdict.OK;
        }

        boolean basic = false;
        boolean integrated = false;
        boolean discrete = false;
        for (String name : names) {
            String n = name.toLowerCase(Locale.ROOT);
            // Microsoft basic adapters are checked before isIntegrated, so they are never counted
            // as integrated or discrete.
            if (n.contains("microsoft basic render") || n.contains("microsoft basic display")) {
                basic = true;
            } else if (isIntegrated(n)) {
                integrated = true;
            } else {
                discrete = true;
            }
        }

        if (discrete) return GpuVerdict.OK;
        if (integrated) return GpuVerdict.INTEGRATED_ONLY;
        return basic ? GpuVerdict.NO_DRIVER : GpuVerdict.OK;
    }

    /**
     * Both an integrated and a discrete adapter are present,
     * ignoring the Microsoft basic adapter.
     */
    static boolean isHybrid(List<String> names) {
        // Unlike judge, an empty list or a list of only basic adapters gives false here.
        boolean integrated = false;
        boolean discrete = false;
        for (String name : names) {
            String n = name.toLowerCase(Locale.ROOT);
            if (n.contains("microsoft basic render") || n.contains("microsoft basic display")) {
                continue;
            }
            if (isIntegrated(n)) {
                integrated = true;
            } else {
                discrete = true;
            }
        }
        return integrated && discrete;
    }

    /**
     * Whether to ask Windows for the high-performance GPU:
     * always if the player set it, otherwise on hybrid graphics.
     */
    public static boolean wantsHighPerformanceGpu(boolean playerSetting) {
        if (playerSetting) {
            return true;
        }
        List<String> names = ForgepathQualityPresets.gpuNames();
        boolean hybrid = isHybrid(names);
        if (hybrid) {
            Logger.LOG.info("Forgepath: hybrid graphics " + names + ", asking Windows for the high-performance GPU");
        }
        return hybrid;
    }

    /**
     * Whether a lower-cased adapter name looks like an integrated GPU.
     */
    static boolean isIntegrated(String lowerName) {
        // Any Intel name is integrated unless it looks like Arc with a letter and three digits,
        // such as "arc a770".
        if (lowerName.contains("intel")) {
            // Intel Arc discrete: A770, A750, B580...
            return !lowerName.matches(".*arc.*\\b[ab]\\d{3}\\b.*");
        }
        if (lowerName.contains("amd") || lowerName.contains("radeon")) {
            // The "rx " check also matches " rx ", so any name containing "rx " is treated as
            // discrete.
            boolean discrete = lowerName.contains(" rx ") || lowerName.contains("rx ");
            if (discrete) return false;
            // Integrated names: the generic "AMD Radeon(TM) Graphics", Vega,
            // or a three-digit model with an "M" suffix, like 680M.
            return lowerName.matches(".*radeon(\\(tm\\))?\\s+graphics.*")
                    || lowerName.contains("vega")
                    || lowerName.matches(".*radeon\\s+\\d{3}m\\b.*");
        }
        // Names from other vendors are always treated as discrete.
        return false;
    }
}
