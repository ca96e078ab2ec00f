package org.caltatia.hmcl.forgepath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;

import org.caltatia.hmcl.Metadata;
import org.caltatia.hmcl.game.LauncherHelper;
import org.caltatia.hmcl.task.FileDownloadTask;
import org.caltatia.hmcl.task.TaskExecutor;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.DialogUtils;
import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.ui.construct.MessageDialogPane;
import org.caltatia.hmcl.ui.decorator.Decorator;
import org.caltatia.hmcl.upgrade.IntegrityChecker;
import org.caltatia.hmcl.upgrade.RemoteVersion;
import org.caltatia.hmcl.upgrade.UpdateChannel;
import org.caltatia.hmcl.upgrade.UpdateChecker;
import org.caltatia.hmcl.upgrade.UpdateFailure;
import org.caltatia.hmcl.upgrade.UpdateHandler;
import org.caltatia.hmcl.util.io.JarUtils;
import org.caltatia.hmcl.util.logging.Logger;
import org.caltatia.hmcl.util.versioning.VersionNumber;
import org.jetbrains.annotations.Nullable;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;

/**
 * Keeps ForgePath's own launcher builds current.
 *
 * <p>A full download runs in the background, and is installed by relaunching —
 * never by touching the running launcher. While other launchers are open the
 * update waits, so they cannot race the relaunch.
 */
public final class ForgepathUpdater {

    /** Version the player was already told about this session. */
    private static @Nullable String promptedVersion;

    /** Whether {@link #start} has already run (it must be idempotent). */
    private static final AtomicBoolean started = new AtomicBoolean();

    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Forgepath updater");
        thread.setDaemon(true);
        return thread;
    });

    /** Version currently being downloaded. */
    private static @Nullable String pendingVersion;

    /** Downloaded and verified, waiting to be installed. */
    private static @Nullable RemoteVersion ready;
    private static @Nullable Path readyJar;

    /** Version of the update that is ready to install, for the UI. */
    private static final ReadOnlyStringWrapper readyVersion = new ReadOnlyStringWrapper();

    /** Set while a handover is scheduled: nothing else may apply. */
    private static boolean applying;

    /**
     * The version for which other open launchers were already reported, so the
     * toast says so once instead of being repeated on every check. Never gates
     * applying — with nothing else open, the next check must be able to hand over.
     */
    private static @Nullable String othersNotifiedVersion;

    /**
     * Whether this is a test build: it checks for builds published from the
     * test-builds branch instead of the release feed and installs them by
     * relaunch, the same way production updates arrive.
     */
    private static final boolean TEST_CHANNEL = "test".equals(Metadata.FORGEPATH_UPDATE_CHANNEL);

    /** Counts handed-over test builds; a build that cannot win is parked. */
    private static final ForgepathUpdateAttempts attempts =
            new ForgepathUpdateAttempts(Metadata.HMCL_LOCAL_HOME.resolve("forgepath-update-attempts.txt"));

    /** Until when not to check again, after a rate limit. */
    private static long testCheckNotBefore;

    /** The test-builds build already downloaded this session, not yet relaunched into. */
    private static @Nullable String downloadedTestVersion;

    /** The test update key was asked for once — do not keep asking this session. */
    private static boolean askedToken;

    /** The running download, shown in a progress dialog while the player waits for it. */
    private static @Nullable FileDownloadTask downloadTask;
    private static @Nullable TaskExecutor downloadExecutor;
    private static @Nullable ForgepathUpdateProgress progress;

    /**
     * The player asked the launcher to update and then launch. Read on the
     * updater thread and cleared on the FX thread, hence volatile.
     */
    private static volatile boolean launchRequested;

    private ForgepathUpdater() {
    }

    /**
     * Starts checking for launcher updates. When HMCL's update checker reports
     * an outdated launcher, the updater downloads it; an hourly check refreshes
     * the launcher requirements and looks again.
     */
    public static void start() {
        // Store builds never self-update, and the compare-and-set makes repeated calls a no-op so
        // no second schedule is ever started.
        if (ForgepathBootstrap.STORE || !started.compareAndSet(false, true)) return;
        // Attempt counts for the version now running are cleared, since reaching it means the
        // handover succeeded.
        attempts.clearIfReached(Metadata.VERSION);
        // Temp jars older than one day are removed, except the jar this launcher runs from; this
        // also frees handover jars left behind when applying was set.
        executor.execute(() -> UpdateHandler.cleanTempJars(
                Path.of(System.getProperty("java.io.tmpdir")),
                TimeUnit.DAYS.toMillis(1), System.currentTimeMillis(),
                JarUtils.thisJarPath(), List.of()));
        if (TEST_CHANNEL) {
            // The test build asks the test-builds branch instead of the
            // release feed: 20 s after start, then every five minutes.
            executor.scheduleWithFixedDelay(ForgepathUpdater::checkTestBuild, 20, 300, TimeUnit.SECONDS);
            return;
        }
        // The listener downloads whenever HMCL's checker flips to outdated; the direct check below
        // covers the case where it was already outdated before the listener was added.
        UpdateChecker.outdatedProperty().addListener((obs, oldValue, outdated) -> {
            if (outdated) download(UpdateChecker.getLatestVersion());
        });
        if (UpdateChecker.isOutdated()) {
            download(UpdateChecker.getLatestVersion());
        }
        // Requirements are refreshed on the updater thread; the apply runs back on the FX thread.
        executor.execute(() -> {
            ForgepathRequirements.refresh();
            Platform.runLater(ForgepathUpdater::tryApply);
        });
        executor.scheduleAtFixedRate(() -> {
            Logger.LOG.info("Forgepath hourly launcher update check");
            ForgepathRequirements.refresh();
            UpdateChecker.requestCheckUpdate(UpdateChannel.getChannel(), false);
            Platform.runLater(() -> {
                promptedVersion = null;
                if (UpdateChecker.isOutdated()) {
                    download(UpdateChecker.getLatestVersion());
                }
                tryApply();
            });
        }, delayToNextHour(System.currentTimeMillis()), TimeUnit.HOURS.toMillis(1), TimeUnit.MILLISECONDS);
    }

    /**
     * Checks the test-builds branch for a newer build and downloads it. Never
     * shows a dialog from this thread — token trouble is handed to the FX thread.
     */
    private static void checkTestBuild() {
        // After a rate limit, ticks return early until the server's wait has passed, e.g. a 120 s
        // wait skips the next tick, since checks run every 300 s.
        if (System.currentTimeMillis() < testCheckNotBefore) return;
        String token = ForgepathTestUpdates.token();
        if (token == null) {
            Platform.runLater(() -> askTestToken(false));
            return;
        }
        try {
            ForgepathTestUpdates.Build build = ForgepathTestUpdates.latest(token);
            prefetchTestMods(token);
            // Builds at or below the running version, or already downloaded this session, are not
            // fetched again; only tryApply is retried.
            if (VersionNumber.compare(build.version(), Metadata.VERSION) <= 0
                    || build.version().equals(downloadedTestVersion)) {
                // current, or already downloaded this session
                Platform.runLater(ForgepathUpdater::tryApply);
                return;
            }
            if (attempts.isStopped(build.version())) {
                // parked after failed handovers: no download
                Platform.runLater(() -> notifyTestStopped(build.version()));
                return;
            }
            Logger.LOG.info("Downloading test launcher " + build.version());
            Path jar = ForgepathTestUpdates.download(build, token);
            // Recorded before switching to the FX thread so the next tick on this same thread
            // already sees it and skips the download.
            downloadedTestVersion = build.version();
            // The SHA-256 comes from the test-builds branch listing, so the handover verifies the
            // jar like a release update.
            RemoteVersion remote = new RemoteVersion(UpdateChannel.getChannel(), build.version(), build.jarUrl(),
                    RemoteVersion.Type.JAR, new FileDownloadTask.IntegrityCheck("SHA-256", build.sha256()), false, false);
            Platform.runLater(() -> {
                setReady(remote, jar);
                tryApply();
            });
        } catch (ForgepathTestUpdates.RateLimitedException e) {
            Logger.LOG.warning("Test update check rate limited: " + e.getMessage());
            // waitSeconds is turned into an absolute deadline, e.g. 60 gives now + 60000 ms.
            testCheckNotBefore = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(e.waitSeconds());
        } catch (ForgepathTestUpdates.BadTokenException e) {
            Logger.LOG.warning("Test update key refused: " + e.getMessage());
            Platform.runLater(() -> askTestToken(true));
        } catch (Exception e) {
            // offline and the like: quiet, try again at the next tick
            Logger.LOG.warning("Test launcher update check failed", e);
        }
    }

    /** Tells the player once that a test build was parked. */
    private static void notifyTestStopped(String version) {
        if (Controllers.getDecorator() == null) return;
        // markNotified returns false when this version was already reported, so the warning
        // appears at most once per version.
        if (!attempts.markNotified(version)) return;
        Logger.LOG.warning("Test launcher " + version + " failed to take over 2 times; automatic switching stopped");
        Controllers.dialog(i18n("forgepath.updater.test_stopped_message", version),
                i18n("forgepath.updater.test_stopped_title"), MessageDialogPane.MessageType.WARNING);
    }

    private static void deleteQuietly(@Nullable Path jar) {
        if (jar == null) return;
        try {
            Files.deleteIfExists(jar);
        } catch (Exception e) {
            Logger.LOG.warning("Cannot delete " + jar, e);
        }
    }

    /**
     * Refreshes the test-mod cache. A branch with no mods yet shows up as a
     * refused token and is skipped quietly. Every failure stays inside this
     * method, so it cannot break the build check.
     */
    private static void prefetchTestMods(String token) {
        try {
            ForgepathTestMods.refresh(token);
        } catch (ForgepathTestUpdates.BadTokenException e) {
            Logger.LOG.info("No test mods on the test-builds branch yet (" + e.getMessage() + ")");
        } catch (Exception e) {
            Logger.LOG.warning("Test mod prefetch failed", e);
        }
    }

    /** Asks for the test update key, once per session. */
    private static void askTestToken(boolean refused) {
        // No decorator means no window to host the prompt yet; askedToken stays false so a later
        // tick can still ask.
        if (askedToken || Controllers.getDecorator() == null) return;
        askedToken = true;
        Controllers.prompt(i18n(refused ? "forgepath.testupdate.key_refused" : "forgepath.testupdate.key_prompt"),
                (input, handler) -> {
                    String key = input == null ? "" : input.trim();
                    if (key.isEmpty()) {
                        handler.reject(i18n("forgepath.testupdate.key_empty"));
                        return;
                    }
                    executor.execute(() -> {
                        try {
                            // The key is tried against the branch before it is saved, so a refused
                            // or unreachable key is never stored.
                            ForgepathTestUpdates.latest(key); // checks the key before it is saved
                            ForgepathTestUpdates.saveToken(key);
                            Platform.runLater(handler::resolve);
                            // With a good key saved, a check runs at once instead of waiting up to
                            // five minutes for the next tick.
                            executor.execute(ForgepathUpdater::checkTestBuild);
                        } catch (ForgepathTestUpdates.RateLimitedException e) {
                            Platform.runLater(() -> handler.reject(i18n("forgepath.testupdate.key_rate_limited")));
                        } catch (ForgepathTestUpdates.BadTokenException e) {
                            Platform.runLater(() -> handler.reject(i18n("forgepath.testupdate.key_bad")));
                        } catch (Exception e) {
                            Logger.LOG.warning("Cannot check the test update key", e);
                            Platform.runLater(() -> handler.reject(i18n("forgepath.testupdate.key_offline")));
                        }
                    });
                });
    }

    /**
     * Downloads {@code remote}'s jar in the background. Returns false when there
     * is nothing verifiable to download.
     */
    private static boolean download(@Nullable RemoteVersion remote) {
        if (remote == null) return false;
        // pendingVersion keeps the same version from being downloaded twice; it is cleared only on
        // failure.
        if (remote.version().equals(pendingVersion)) {
            // Already downloading: re-attach the progress dialog if the player waits for it.
            if (launchRequested && downloadTask != null) showProgress(remote.version());
            return true;
        }
        // Refuse an update without a published SHA-256.
        if (!IntegrityChecker.isForgepathVerifiable(remote)) {
            Logger.LOG.warning("Skipping launcher update without a game-launcher.example SHA-256: " + remote);
            return false;
        }
        pendingVersion = remote.version();
        Logger.LOG.info("Downloading launcher update " + remote);
        Path jar;
        try {
            // A temp file creation failure counts as a download failure, which clears
            // pendingVersion so a later check retries.
            jar = Files.createTempFile("forgepath-update-", ".jar");
        } catch (Exception e) {
            downloadFailed(remote, e);
            return true;
        }
        FileDownloadTask task = new FileDownloadTask(remote.url(), jar, remote.integrityCheck());
        TaskExecutor execution = task.executor();
        downloadTask = task;
        downloadExecutor = execution;
        if (launchRequested) showProgress(remote.version());
        executor.execute(() -> {
            try {
                if (!execution.test()) {
                    // The executor's own exception is rethrown when present, so a player cancel
                    // arrives as a CancellationException and stays silent in downloadFailed.
                    throw execution.getException() != null ? execution.getException() : new Exception("download failed");
                }
                // Verified again after the download before the jar can become ready for install.
                IntegrityChecker.verifyForgepathUpdate(remote, jar);
                Platform.runLater(() -> {
                    clearDownload(execution);
                    setReady(remote, jar);
                    tryApply();
                });
            } catch (Exception e) {
                deleteQuietly(jar);
                Platform.runLater(() -> {
                    clearDownload(execution);
                    downloadFailed(remote, e);
                });
            }
        });
        return true;
    }

    private static void clearDownload(TaskExecutor execution) {
        // Only forget the download if it is still the current one.
        if (downloadExecutor == execution) {
            downloadExecutor = null;
            downloadTask = null;
        }
        closeProgress();
    }

    /**
     * Gives up on this download. During a player-initiated update+launch, say
     * so — silence would leave the player staring at the launcher. A cancel by
     * the player shows nothing.
     */
    private static void downloadFailed(RemoteVersion remote, Exception e) {
        // clear the dedup guard, so a later check can download again
        pendingVersion = null;
        boolean cancelled = e instanceof CancellationException;
        if (cancelled) {
            // a cancel is the player's decision, not a failure
            Logger.LOG.info("Launcher update download " + remote.version() + " cancelled");
        } else {
            UpdateFailure.log("Failed to download launcher update " + remote, e);
        }
        if (launchRequested) {
            launchRequested = false;
            // Only a real failure the player was waiting on gets the error dialog with a retry; a
            // cancel just ends the request.
            if (!cancelled) UpdateFailure.showFx(e, ForgepathUpdater::updateThenLaunch);
        }
    }

    private static void setReady(RemoteVersion remote, Path jar) {
        Path old = readyJar;
        // Once applying is set the scheduled handover may still read the old path, so the old jar
        // is left for the temp-jar cleanup at the next start.
        if (old != null && !old.equals(jar) && !applying) {
            // Superseded before install: free the old copy. Once `applying` is
            // set the delayed handover may already read that same path — the
            // launcher's temp jars are cleaned up on the next start.
            deleteQuietly(old);
        }
        ready = remote;
        readyVersion.set(remote.version());
        readyJar = jar;
    }

    private static void showProgress(String version) {
        if (progress == null || progress.isClosed()) {
            progress = new ForgepathUpdateProgress(version, () -> {
                // Cancel stops the download and nothing launches.
                Logger.LOG.info("Required launcher update " + version + " cancelled by the player");
                launchRequested = false;
                progress = null;
                TaskExecutor running = downloadExecutor;
                if (running != null) running.cancel();
            });
            Controllers.dialog(progress);
        }
        // Binding again points a reopened dialog at the current download task.
        progress.bind(downloadTask);
    }

    private static void closeProgress() {
        if (progress != null) {
            progress.close();
            progress = null;
        }
    }

    private static void tryApply() {
        RemoteVersion remote = ready;
        Path jar = readyJar;
        // `applying` stays set once the exit is scheduled: an update check
        // racing in between must not start a second handover.
        if (remote == null || jar == null || applying) return;
        // Never re-point while another launcher is alive.
        if (ForgepathSingleInstance.othersRunning()) {
            if (launchRequested) {
                // the player asked: name the cause and offer the next step
                launchRequested = false;
                // Setting this even when a dialog is shown keeps the following automatic checks
                // from repeating the same toast for this version.
                othersNotifiedVersion = remote.version();
                showOthersRunning(remote.version());
            } else if (!remote.version().equals(othersNotifiedVersion)) {
                // once per version, then stay quiet
                othersNotifiedVersion = remote.version();
                Controllers.showToast(i18n("forgepath.updater.others_running", remote.version()));
            }
            return;
        }
        if (TEST_CHANNEL) {
            // no prompt: a parked build is not applied, otherwise it hands over
            // as soon as the launcher is idle, with a toast while it is busy
            if (attempts.isStopped(remote.version())) {
                notifyTestStopped(remote.version());
                return;
            }
            if (!isBusy()) {
                apply(remote, jar, Handover.TEST);
            } else if (!remote.version().equals(promptedVersion)) {
                promptedVersion = remote.version();
                Controllers.showToast(i18n("forgepath.updater.ready_toast", remote.version()));
            }
            return;
        }
        // An update is forced when the player asked to launch after it or the cached requirements
        // say this launcher is below the minimum; otherwise the player is asked once per version.
        boolean forced = launchRequested || ForgepathRequirements.launcherTooOld();
        if (!forced) {
            // promptedVersion is cleared by every hourly check, so a postponed update is offered
            // again about once an hour.
            if (remote.version().equals(promptedVersion)) return;
            promptedVersion = remote.version();
            if (isBusy()) {
                Controllers.showToast(i18n("forgepath.updater.ready_toast", remote.version()));
                return;
            }
            Controllers.dialog(new MessageDialogPane.Builder(
                    i18n("forgepath.updater.ready_message", remote.version()),
                    i18n("forgepath.updater.ready_title"),
                    MessageDialogPane.MessageType.INFO)
                    .addAction(i18n("forgepath.updater.restart_now"), () -> apply(remote, jar, Handover.ASKED))
                    .addCancel(i18n("forgepath.updater.later"),
                            () -> Logger.LOG.info("Launcher update " + remote.version() + " postponed by the player"))
                    .build());
            return;
        }
        // Forced path: a running game must never be interrupted, and while
        // play is busy the update waits unless the player asked for it.
        if (LauncherHelper.countMangedProcesses() > 0 || (!launchRequested && ForgepathPlayState.busy())) return;
        // A version the loop guard has already stopped is not handed over again.
        if (ForgepathResume.forcedUpdateStopped(remote.version())) {
            if (launchRequested) {
                // a player's action must never die without feedback
                launchRequested = false;
                showForcedStopped(remote.version());
            }
            return;
        }
        apply(remote, jar, launchRequested ? Handover.FORCED_LAUNCH : Handover.FORCED);
    }

    /**
     * Relaunches into the downloaded jar after three seconds, showing a toast
     * in the meantime. Re-checks for other launchers just before the exit.
     */
    private static void apply(RemoteVersion remote, Path jar, Handover handover) {
        if (applying) return;
        applying = true;
        Controllers.showToast(i18n("forgepath.updater.updated", remote.version()));
        executor.schedule(() -> {
            if (ForgepathSingleInstance.othersRunning()) {
                othersOpenedMeanwhile(remote);
                return;
            }
            // A forced update the player is waiting on launches after the relaunch.
            Handover actual = handover == Handover.FORCED && launchRequested ? Handover.FORCED_LAUNCH : handover;
            switch (actual) {
                case FORCED_LAUNCH -> {
                    // The launch request travels across the relaunch; if it
                    // cannot be stored, the handover does not happen.
                    if (!ForgepathResume.markLaunchAfterUpdate(remote.version())) {
                        Platform.runLater(() -> {
                            applying = false;
                            launchRequested = false;
                            showForcedStopped(remote.version());
                        });
                        return;
                    }
                }
                // Each test handover spends one attempt before the exit; a build that keeps
                // failing is parked by the attempts file and never downloaded or applied again.
                case TEST -> attempts.recordAttempt(remote.version());
                case FORCED -> ForgepathResume.recordForcedAttempt(remote.version());
                default -> {
                }
            }
            try {
                UpdateHandler.applyDownloadedAndExit(remote, jar);
            } catch (UpdateHandler.OtherLaunchersRunningException e) {
                // Another launcher appeared between our check and the
                // handover: this must not count against the build, so the
                // attempt is refunded before waiting again.
                if (actual == Handover.TEST) {
                    // Refunds the attempt recorded above, since the exit never happened through
                    // any fault of the build.
                    attempts.undoAttempt(remote.version());
                } else if (actual == Handover.FORCED || actual == Handover.FORCED_LAUNCH) {
                    ForgepathResume.undoForcedAttempt(remote.version());
                }
                othersOpenedMeanwhile(remote);
            } catch (Exception e) {
                // The handover failed without exiting the launcher: record the
                // real cause before clearing the ready jar.
                UpdateFailure.log("Failed to apply launcher update " + remote, e);
                deleteQuietly(jar);
                Platform.runLater(() -> {
                    applying = false;
                    boolean waiting = launchRequested;
                    launchRequested = false;
                    ready = null;
                    readyJar = null;
                    readyVersion.set(null);
                    // Clear both dedup guards, as a failed download does, so
                    // the next check can download again.
                    pendingVersion = null;
                    // downloadedTestVersion is written only on the updater thread, so it is
                    // cleared there too rather than from this FX callback.
                    executor.execute(() -> downloadedTestVersion = null);
                    if (TEST_CHANNEL && attempts.isStopped(remote.version())) {
                        // the attempt just spent parked the build: later
                        // applies return early, so notify here
                        notifyTestStopped(remote.version());
                    } else if (waiting && ForgepathResume.forcedUpdateStopped(remote.version())) {
                        // the failure spent the loop guard's budget
                        showForcedStopped(remote.version());
                    } else if (waiting) {
                        // the player is waiting: show the failure and offer a retry
                        UpdateFailure.showFx(e, ForgepathUpdater::updateThenLaunch);
                    } else {
                        Controllers.showToast(i18n("forgepath.updater.failed"));
                    }
                });
            }
        }, 3, TimeUnit.SECONDS);
    }

    /**
     * Another launcher opened during the handover delay. Back to waiting; a
     * player waiting on the launch is told why.
     */
    private static void othersOpenedMeanwhile(RemoteVersion remote) {
        Logger.LOG.info("Launcher update " + remote.version() + " waits: other launchers are open");
        Platform.runLater(() -> {
            applying = false;
            if (launchRequested) {
                launchRequested = false;
                showOthersRunning(remote.version());
            } else {
                Controllers.showToast(i18n("forgepath.updater.others_running", remote.version()));
            }
        });
    }

    /** Other launchers block the update the player asked for: name the cause and offer a retry. */
    private static void showOthersRunning(String version) {
        closeProgress();
        Controllers.dialog(new MessageDialogPane.Builder(
                i18n("forgepath.updater.others_running", version),
                i18n("forgepath.resume.stopped_title"),
                MessageDialogPane.MessageType.WARNING)
                .addCancel(i18n("forgepath.resume.back_to_launcher"), null)
                .addAction(i18n("forgepath.update_error.retry"), ForgepathUpdater::updateThenLaunch)
                .build());
    }

    /**
     * "Fetch updates and launch": updates the launcher to the newest known
     * version and launches after the relaunch. When no usable update is known,
     * a fresh check is requested and the player is told.
     */
    public static void updateThenLaunch() {
        RemoteVersion core = UpdateChecker.getLatestVersion();
        // A ready jar takes precedence over the checker's latest version because it can be
        // installed at once.
        String target = ready != null ? ready.version()
                : core != null ? core.version() : null;
        ForgepathRequirements.Values req = ForgepathRequirements.cached();
        boolean newer = target != null && ForgepathRequirements.below(Metadata.VERSION, target);
        // an update that is still below the required launcher would not help
        boolean belowFloor = newer && req != null && ForgepathRequirements.below(target, req.minLauncher());
        if (!newer || belowFloor) {
            // nothing usable is known: ask for a fresh answer and tell the player
            UpdateChecker.requestCheckUpdate(UpdateChannel.getChannel(), false);
            showNoUpdate(req);
            return;
        }
        if (ForgepathResume.forcedUpdateStopped(target)) {
            showForcedStopped(target);
            return;
        }
        // During a scheduled handover only the flag is set; the scheduled task reads it and
        // launches after the relaunch.
        if (applying) {
            // a handover is already underway; it carries the request
            launchRequested = true;
            return;
        }
        launchRequested = true;
        if (ready != null) {
            Controllers.showToast(i18n("forgepath.resume.updating_launcher", target));
            tryApply();
        } else if (!download(core)) {
            launchRequested = false;
            showNoUpdate(req);
        }
    }

    /** Nothing usable is known — say so, and offer the download page and a retry. */
    private static void showNoUpdate(@Nullable ForgepathRequirements.Values req) {
        Controllers.dialog(new MessageDialogPane.Builder(
                i18n("forgepath.resume.no_update",
                        req != null && req.minLauncher() != null ? req.minLauncher() : "?"),
                i18n("forgepath.resume.stopped_title"),
                MessageDialogPane.MessageType.ERROR)
                .addCancel(i18n("forgepath.resume.back_to_launcher"), null)
                .addAction(i18n("forgepath.update_error.open_download"),
                        () -> FXUtils.openLink("https://game-launcher.example/launcher/"))
                .addAction(i18n("forgepath.update_error.retry"), ForgepathUpdater::updateThenLaunch)
                .build());
    }

    /**
     * The required launcher update was stopped by the loop guard
     * ({@link ForgepathResume}). Name the cause and offer the way out: the
     * download page, or a retry that clears the guard for this version.
     */
    static void showForcedStopped(String version) {
        closeProgress();
        Controllers.dialog(new MessageDialogPane.Builder(
                i18n("forgepath.resume.launcher_failed", version),
                i18n("forgepath.resume.stopped_title"),
                MessageDialogPane.MessageType.ERROR)
                .addCancel(i18n("forgepath.resume.back_to_launcher"), null)
                .addAction(i18n("forgepath.update_error.open_download"),
                        () -> FXUtils.openLink("https://game-launcher.example/launcher/"))
                .addAction(i18n("forgepath.update_error.retry"), () -> {
                    Logger.LOG.info("Player asked to retry the launcher update to " + version);
                    // Clearing the loop guard for this version lets the retry hand over again
                    // instead of stopping at once.
                    ForgepathResume.forgetForcedAttempts(version);
                    updateThenLaunch();
                })
                .build());
    }

    private static boolean isBusy() {
        if (LauncherHelper.countMangedProcesses() > 0) {
            return true;
        }
        // Anything in the launcher that asked for the player's attention would
        // be destroyed — including a dialog with text already typed in — if
        // the relaunch went out now.
        Decorator decorator = Controllers.getDecorator();
        // No decorator counts as busy, and so does any open dialog, since a relaunch would discard
        // it.
        return decorator == null
                || decorator.getDialogContainer().getProperties().get(DialogUtils.PROPERTY_DIALOG_INSTANCE) != null;
    }

    /**
     * Milliseconds until the next full hour, or the one after it when that is
     * less than a minute away.
     */
    static long delayToNextHour(long nowMillis) {
        long hour = TimeUnit.HOURS.toMillis(1);
        // floorMod keeps the result in range even for negative times; at 10:59:30 the delay is 30
        // s, under one minute, so 3 630 000 ms to 12:00 is used.
        long delay = hour - Math.floorMod(nowMillis, hour);
        return delay < TimeUnit.MINUTES.toMillis(1) ? delay + hour : delay;
    }

    /** The version currently ready to install (null = nothing pending). */
    public static ReadOnlyStringProperty readyVersionProperty() {
        return readyVersion.getReadOnlyProperty();
    }

    /** Why an install was requested; selects the loop guard applied to it. */
    private enum Handover {
        /** The player accepted the ready-update dialog. */
        ASKED,
        /** A test build is handed over automatically. */
        TEST,
        /** A required update, relaunching automatically. */
        FORCED,
        /** A required update the player asked to launch after. */
        FORCED_LAUNCH
    }
}
