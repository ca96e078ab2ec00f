package org.caltatia.hmcl.forgepath;

import java.util.List;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Duration;

import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.game.Log;
import org.caltatia.hmcl.launch.ProcessListener;
import org.caltatia.hmcl.setting.LauncherVisibility;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.util.i18n.I18n;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/**
 * The player-facing run model. The forgepath launch paths report when a launch starts, boots,
 * shows its window and exits.
 *
 * <p>The setters marshal onto the FX thread; the timestamps are written by the reporting thread
 * and read later, hence {@code volatile}. The game lock follows {@code != IDLE} through a listener
 * on the phase.
 */
@NotNullByDefault
public final class ForgepathPlayState {
    private ForgepathPlayState() {}

    /** Where the current launch is. */
    public enum Phase { IDLE, PREPARING, UPDATING, BOOTING, RUNNING }

    /** Summary of the previous run. */
    public record Session(long playedMillis, boolean normal, String reason) {}

    /** Drives {@link ForgepathGameLock}: locked whenever the phase is not {@code IDLE}. */
    private static final ObjectProperty<Phase> phase = new SimpleObjectProperty<>(Phase.IDLE);
    private static final ObjectProperty<@Nullable Session> lastSession = new SimpleObjectProperty<>();

    // Written by whichever thread reports the hook; read later, possibly on another thread.
    private static volatile long processStartedAt;
    private static volatile long windowAt;

    static {
        phase.addListener((b, o, p) -> ForgepathGameLock.update(p != Phase.IDLE));
    }

    public static ObjectProperty<Phase> phaseProperty() { return phase; }
    public static ObjectProperty<@Nullable Session> lastSessionProperty() { return lastSession; }

    public static boolean handles(HMCLGameInstance gameInstance) {
        return ForgepathBootstrap.INSTANCE_ID.equals(gameInstance.getId());
    }

    public static LauncherVisibility visibility(HMCLGameInstance gameInstance, LauncherVisibility configured) {
        return handles(gameInstance) ? forgepathVisibility(configured) : configured;
    }

    /**
     * The forgepath presentation rule, kept apart from the handle check so it can be checked
     * without constructing a game instance.
     *
     * <p>A missing setting, {@code HIDE} and {@code CLOSE} become {@code HIDE_AND_REOPEN}, so the
     * launcher comes back when the game closes; any other setting is kept.
     */
    static LauncherVisibility forgepathVisibility(@Nullable LauncherVisibility configured) {
        return configured == null || configured == LauncherVisibility.HIDE || configured == LauncherVisibility.CLOSE
                ? LauncherVisibility.HIDE_AND_REOPEN
                : configured;
    }

    public static void onPreparing(boolean updateExpected) {
        // Clearing both timestamps first means a launch that never reports its process or window
        // cannot reuse the previous run's times for its countdown or played time.
        processStartedAt = 0;
        windowAt = 0;
        FXUtils.runInFX(() -> {
            // The previous run's summary is dropped as soon as a new launch begins.
            lastSession.set(null);
            phase.set(updateExpected ? Phase.UPDATING : Phase.PREPARING);
        });
    }

    public static void onLaunchAborted() {
        FXUtils.runInFX(() -> {
            // Only a launch still preparing or updating is cancelled; once BOOTING or RUNNING, an
            // abort report leaves the phase to the exit report.
            if (phase.get() == Phase.PREPARING || phase.get() == Phase.UPDATING) {
                phase.set(Phase.IDLE);
            }
        });
    }

    public static void onProcessStarted() {
        // Stamped on the reporting thread before the FX hop, so onWindow and the countdown can
        // read it even if the phase update has not run yet.
        processStartedAt = System.currentTimeMillis();
        FXUtils.runInFX(() -> phase.set(Phase.BOOTING));
    }

    /**
     * The game window appeared. Logs and records the time from process start to the window, if
     * the process start was reported.
     */
    public static void onWindow() {
        long now = System.currentTimeMillis();
        windowAt = now;
        // With no reported process start, no duration is logged or fed to the launch timings, so a
        // missing hook cannot record a bogus value.
        if (processStartedAt > 0) {
            long took = now - processStartedAt;
            Logger.LOG.info("Forgepath launch took " + took + " ms (process start to game window)");
            ForgepathLaunchTimings.record(took);
        }
        FXUtils.runInFX(() -> phase.set(Phase.RUNNING));
    }

    /**
     * A launch ended, for whatever reason. Abnormal exits get a reason from
     * {@link ForgepathCrashNotice}; interrupted exits count as normal.
     *
     * <p>Played time starts at the visible window, falling back to process start, or to zero if
     * neither was reported.
     */
    public static void onExit(HMCLGameInstance gameInstance, int code, ProcessListener.ExitType exitType,
            List<Log> logs) {
        long now = System.currentTimeMillis();
        // Example: window at 10 000 and exit at 70 000 gives 60 000 ms played; with no window but
        // a process start at 4 000, it gives 66 000; with neither, from equals now and played time
        // is 0.
        long from = windowAt > 0 ? windowAt : processStartedAt > 0 ? processStartedAt : now;
        boolean normal = exitType == ProcessListener.ExitType.NORMAL
                || exitType == ProcessListener.ExitType.INTERRUPTED;
        // The whole log is joined with newlines for diagnosis, and only for abnormal exits; normal
        // exits get an empty reason.
        String reason = normal ? "" : ForgepathCrashNotice
                .diagnose(exitType, code, logs.stream().map(Log::getLog).collect(Collectors.joining("\n")))
                .title();
        // An abnormal exit before the window, or within five minutes of it, counts as a failed start.
        boolean failedStart = !normal && (windowAt == 0 || now - windowAt < ForgepathComponentGuard.STABLE_MS);
        // Runs on the reporting thread before the FX hop, so the component check happens once,
        // whatever the FX queue is doing.
        List<ForgepathComponentGuard.Component> disabled =
                ForgepathComponentGuard.afterExit(gameInstance, failedStart);
        Session session = new Session(now - from, normal, reason);
        FXUtils.runInFX(() -> {
            // Setting IDLE here releases the game lock through the phase listener.
            phase.set(Phase.IDLE);
            lastSession.set(session);
            for (var component : disabled) {
                // One toast is shown per disabled component.
                Controllers.showToast(I18n.i18n("forgepath.guard.disabled", component.displayName(), 2));
            }
        });
    }

    /** Something is in flight. */
    public static boolean busy() {
        // Reads the property directly, so it reflects only updates that have already run on the FX
        // thread.
        return phase.get() != Phase.IDLE;
    }

    /**
     * Updates the title with a countdown once a second while the game boots, and stops itself
     * once the phase leaves {@code BOOTING}.
     */
    public static void countdown(StringProperty title) {
        long estimate = ForgepathLaunchTimings.estimateMillis();
        Timeline timer = new Timeline();
        // The zero-time frame does the work and the one-second frame only sets the cycle length,
        // so the title updates at once and then every second.
        timer.getKeyFrames().add(new KeyFrame(Duration.ZERO, e -> {
            // Stop ticking the moment the boot stops being one, rather than requiring each caller
            // to store and stop a handle only the timer can produce.
            if (phase.get() != Phase.BOOTING) {
                timer.stop();
                return;
            }
            // If the process start was not reported, elapsed stays 0 and the text shows the full
            // estimate.
            long elapsed = processStartedAt > 0 ? System.currentTimeMillis() - processStartedAt : 0;
            title.set(ForgepathLaunchTimings.waitingText(estimate, elapsed));
        }));
        timer.getKeyFrames().add(new KeyFrame(Duration.seconds(1)));
        timer.setCycleCount(Animation.INDEFINITE);
        timer.play();
    }

    /**
     * Renders a played duration. Hours appear only from 60 minutes on, and then with their minutes.
     */
    public static String formatPlayed(long millis) {
        long minutes = millis / 60_000;
        if (minutes < 1) return I18n.i18n("forgepath.session.under_minute");
        if (minutes < 60) return I18n.i18n("forgepath.session.minutes", minutes);
        // Example: 135 minutes renders as 2 hours and 15 minutes; 59 999 ms is still under a
        // minute.
        return I18n.i18n("forgepath.session.hours", minutes / 60, minutes % 60);
    }
}
