package org.caltatia.hmcl.forgepath;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.util.Duration;

import org.caltatia.hmcl.Metadata;
import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.setting.GameDirectoryManager;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.construct.MessageDialogPane;
import org.caltatia.hmcl.ui.instances.Instances;
import org.caltatia.hmcl.util.i18n.I18n;
import org.caltatia.hmcl.util.logging.Logger;
import org.caltatia.hmcl.util.versioning.VersionNumber;
import org.jetbrains.annotations.Nullable;

/**
 * Resumes play after updates.
 *
 * <p>After a launcher update, the new build continues into the game (see {@link #markLaunchAfterUpdate}).
 * When a running game writes {@code config/forgepath_resume.json} ({"reason":"update","needMod":..}) and
 * exits, the launcher relaunches it; repeated requests for the same mod stop after
 * {@link #MAX_MOD_RELAUNCHES} relaunches.
 */
public final class ForgepathResume {
    private ForgepathResume() {
    }

    /** The game-side request file, inside the instance run directory's config folder. */
    static final String GAME_FILE = "forgepath_resume.json";

    /**
     * Holds the target version string; its presence means the next start should continue into the
     * game.
     */
    private static final Path LAUNCH_FLAG = Metadata.HMCL_LOCAL_HOME.resolve("forgepath-launch-after-update.txt");
    /** Forced update attempts per target version. */
    private static final ForgepathUpdateAttempts attempts = new ForgepathUpdateAttempts(
            Metadata.HMCL_LOCAL_HOME.resolve("forgepath-forced-update-attempts.txt"));
    /**
     * Per-session counts keyed by needMod; only touched inside Platform.runLater, so it is
     * confined to the JavaFX thread.
     */
    private static final Map<String, Integer> modRelaunches = new HashMap<>();
    static final int MAX_MOD_RELAUNCHES = 2;

    // ---- launcher self-update: stamp & continue ----

    /**
     * Records a forced update attempt for the target and stamps that the launcher should continue into
     * the game; {@link #onLauncherStarted} launches the game once the running version reaches the target.
     *
     * @return false when the forced-attempt budget for target is exhausted (nothing stamped)
     */
    public static boolean markLaunchAfterUpdate(String targetVersion) {
        // Checked before recording, so an exhausted target neither gains an attempt nor gets a
        // flag.
        if (attempts.isStopped(targetVersion)) {
            return false;
        }
        // The attempt counts even if writing the flag fails below; the method still returns true.
        attempts.recordAttempt(targetVersion);
        try {
            Files.createDirectories(LAUNCH_FLAG.getParent());
            Files.writeString(LAUNCH_FLAG, targetVersion, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.LOG.warning("Cannot write " + LAUNCH_FLAG, e);
        }
        return true;
    }

    /** Counts a forced update attempt for the target. */
    public static void recordForcedAttempt(String targetVersion) {
        attempts.recordAttempt(targetVersion);
    }

    /** True once the forced update budget is spent for the target. */
    public static boolean forcedUpdateStopped(String targetVersion) {
        return attempts.isStopped(targetVersion);
    }

    /** Takes back one attempt for the target and removes the continue flag. */
    static void undoForcedAttempt(String targetVersion) {
        attempts.undoAttempt(targetVersion);
        deleteFlag();
    }

    /** Clears the recorded attempts for the target. */
    static void forgetForcedAttempts(String targetVersion) {
        attempts.forget(targetVersion);
    }

    /** True when the running version is at least the target; false when they cannot be compared. */
    static boolean reached(String running, String target) {
        try {
            return VersionNumber.compare(running, target) >= 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Called at startup: clears the attempt history reached by this version, then continues into the
     * game when the stamped target is reached, or reports the stop when the attempts for it are spent.
     */
    public static void onLauncherStarted() {
        // Runs before the flag check so a launcher that reached a target drops its attempt history
        // even without a flag.
        attempts.clearIfReached(Metadata.VERSION);
        String target;
        try {
            if (!Files.isRegularFile(LAUNCH_FLAG)) {
                return;
            }
            // Trimmed so a trailing newline in the file does not break the version comparison.
            target = Files.readString(LAUNCH_FLAG, StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            Logger.LOG.warning("Cannot read " + LAUNCH_FLAG, e);
            return;
        }
        // An unparseable target gives false here, so the flag stays unless the attempts for it are
        // also spent.
        if (reached(Metadata.VERSION, target)) {
            deleteFlag();
            Logger.LOG.info("Launcher updated to " + Metadata.VERSION + "; continuing into the game");
            Controllers.showToast(I18n.i18n("forgepath.resume.updated_continue", Metadata.VERSION));
            // Deferred to the JavaFX thread, after the toast, since launching touches the UI.
            Platform.runLater(ForgepathResume::launchForgepath);
        } else if (attempts.isStopped(target)) {
            // Target not reached and no attempts left.
            deleteFlag();
            ForgepathUpdater.showForcedStopped(target);
        }
    }

    private static void deleteFlag() {
        try {
            Files.deleteIfExists(LAUNCH_FLAG);
        } catch (Exception e) {
            Logger.LOG.warning("Cannot delete " + LAUNCH_FLAG, e);
        }
    }

    // ---- in-game request: relaunch with the new modpack ----

    /**
     * Reads and deletes the instance's resume request.
     *
     * @return the needed modpack version for a mod-update request, "" for an absent needMod, or
     *         null when no usable resume request exists
     */
    @Nullable
    static String takeGameRequest(Path runDirectory) {
        Path file = runDirectory.resolve("config").resolve(GAME_FILE);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        String body;
        try {
            body = Files.readString(file, StandardCharsets.UTF_8);
            // Deleted right after reading so one request triggers at most one relaunch, even if it
            // fails to parse.
            Files.deleteIfExists(file);
        } catch (Exception e) {
            Logger.LOG.warning("Cannot read " + file, e);
            return null;
        }
        return parseGameRequest(body);
    }

    /** Pure parse of a resume request — the needMod string for update requests, null otherwise. */
    @Nullable
    static String parseGameRequest(String json) {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            if (!o.has("reason") || !"update".equals(o.get("reason").getAsString())) {
                return null;
            }
            // A present but empty needMod and an absent one both give "", which share a single
            // relaunch count.
            return o.has("needMod") ? o.get("needMod").getAsString() : "";
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Counts the request for needMod and allows relaunching while the count is at most
     * {@link #MAX_MOD_RELAUNCHES}. Each requested value has its own count.
     */
    static boolean allowRelaunch(Map<String, Integer> counts, String needMod) {
        // Counts before comparing: with MAX_MOD_RELAUNCHES 2, the first and second requests for a
        // value pass and the third is refused.
        int n = counts.merge(needMod, 1, Integer::sum);
        return n <= MAX_MOD_RELAUNCHES;
    }

    /** Tolerance when comparing the request file's timestamp with the game start. */
    static final long FRESH_SLACK_MS = 2000L;

    /**
     * True when the request file was modified no earlier than the game start (minus the slack),
     * or when the start time is unknown.
     */
    static boolean writtenByThisGame(Path runDirectory, long gameStartedAtMillis) {
        Path file = runDirectory.resolve("config").resolve(GAME_FILE);
        try {
            if (!Files.isRegularFile(file)) {
                return false;
            }
            // A start time of 0 or less is treated as unknown and accepts any file; the slack
            // absorbs clock and filesystem timestamp granularity, e.g. start 10000 accepts mtimes
            // from 8000.
            return gameStartedAtMillis <= 0
                    || Files.getLastModifiedTime(file).toMillis() >= gameStartedAtMillis - FRESH_SLACK_MS;
        } catch (Exception e) {
            return false;
        }
    }

    /** True when a resume request exists and was written by this game run. */
    static boolean closedItselfToUpdate(@Nullable String resumeRequest, boolean writtenByThisGame) {
        return resumeRequest != null && writtenByThisGame;
    }

    /**
     * Reacts to a game exit: consumes any resume request and, if there is one, relaunches for it.
     *
     * @return true when the game asked to update and the request was written during this run
     */
    public static boolean onGameExited(HMCLGameInstance instance, long gameStartedAtMillis) {
        // Must run before takeGameRequest, which deletes the file this check reads.
        boolean fresh = writtenByThisGame(instance.getRunDirectory(), gameStartedAtMillis);
        String need = takeGameRequest(instance.getRunDirectory());
        if (need == null) {
            return false;
        }
        // Relaunches even for a stale request; freshness only affects the return value.
        relaunchFor(need);
        return closedItselfToUpdate(need, fresh);
    }

    /**
     * Refreshes the requirements, then on the JavaFX thread either relaunches after a short pause or
     * shows the stop dialog when the relaunch budget for this request is spent.
     */
    private static void relaunchFor(String need) {
        // Best-effort refresh of the requirements.
        ForgepathRequirements.refresh();
        // Counting and the dialog run on the JavaFX thread, which also keeps modRelaunches
        // single-threaded.
        Platform.runLater(() -> {
            if (!allowRelaunch(modRelaunches, need)) {
                // An empty needMod is shown as "?" so the message never has a blank version.
                showStopped(I18n.i18n("forgepath.resume.mod_failed", need.isEmpty() ? "?" : need));
                return;
            }
            Logger.LOG.info("Game asked for forgepath-map " + need + "; updating the modpack and joining again");
            Controllers.showToast(I18n.i18n("forgepath.resume.mod_update"));
            // The two-second pause lets the toast show before the game starts again.
            PauseTransition wait = new PauseTransition(Duration.seconds(2));
            wait.setOnFinished(event -> launchForgepath());
            wait.play();
        });
    }

    /**
     * Launches the selected instance through the normal launch path if {@link ForgepathPlayState} handles it.
     */
    private static void launchForgepath() {
        try {
            HMCLGameInstance instance = GameDirectoryManager.getSelectedRepository().getSelectedInstance();
            // Launches only an instance that ForgepathPlayState handles; otherwise nothing runs.
            if (instance == null || !ForgepathPlayState.handles(instance)) {
                Logger.LOG.warning("Resume: the \u7121\u8077\u9444\u9014 instance is not selected; not launching");
                return;
            }
            Instances.launch(instance);
        } catch (RuntimeException e) {
            // Caught so a failed launch from a runLater or pause callback is logged instead of
            // escaping into the FX thread.
            Logger.LOG.warning("Resume launch failed", e);
        }
    }

    private static void showStopped(String message) {
        Controllers.dialog(new MessageDialogPane.Builder(message,
                I18n.i18n("forgepath.resume.stopped_title"), MessageDialogPane.MessageType.ERROR)
                .addCancel(I18n.i18n("forgepath.resume.back_to_launcher"), null).build());
    }
}
