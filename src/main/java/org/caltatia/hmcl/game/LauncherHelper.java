/*
 * Drives one launch of a game instance from the pre-launch checks to the exit of its process.
 * launch runs the checks, then prepare chains the Java, game-file, sign-in and start stages into
 * one executor shown in the launch dialog; each stage leaves its results in volatile fields for
 * the later ones. UI steps hop to the FX thread through onFx while the task thread waits.
 * GameListener then watches the log to move the launcher aside once the window appears, and on
 * exit reports the result, shows any crash diagnosis and brings the launcher back. Failures and
 * cancellations end in aborted.
 */
package org.caltatia.hmcl.game;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.caltatia.hmcl.auth.Account;
import org.caltatia.hmcl.auth.AuthInfo;
import org.caltatia.hmcl.auth.AuthenticationException;
import org.caltatia.hmcl.download.DefaultGameBuilder;
import org.caltatia.hmcl.forgepath.ForgepathAddons;
import org.caltatia.hmcl.forgepath.ForgepathBootstrap;
import org.caltatia.hmcl.forgepath.ForgepathComponentGuard;
import org.caltatia.hmcl.forgepath.ForgepathCrashNotice;
import org.caltatia.hmcl.forgepath.ForgepathData;
import org.caltatia.hmcl.forgepath.ForgepathGameLanguage;
import org.caltatia.hmcl.forgepath.ForgepathGameOptions;
import org.caltatia.hmcl.forgepath.ForgepathGate;
import org.caltatia.hmcl.forgepath.ForgepathHome;
import org.caltatia.hmcl.forgepath.ForgepathJavaGuard;
import org.caltatia.hmcl.forgepath.ForgepathLaunchChecks;
import org.caltatia.hmcl.forgepath.ForgepathLaunchTimings;
import org.caltatia.hmcl.forgepath.ForgepathLibraryGuard;
import org.caltatia.hmcl.forgepath.ForgepathMemoryNotice;
import org.caltatia.hmcl.forgepath.ForgepathMinimaps;
import org.caltatia.hmcl.forgepath.ForgepathMotion;
import org.caltatia.hmcl.forgepath.ForgepathNulRepair;
import org.caltatia.hmcl.forgepath.ForgepathPlayState;
import org.caltatia.hmcl.forgepath.ForgepathQualityPresets;
import org.caltatia.hmcl.forgepath.ForgepathResume;
import org.caltatia.hmcl.forgepath.ForgepathRoutes;
import org.caltatia.hmcl.forgepath.ForgepathServerPack;
import org.caltatia.hmcl.forgepath.ForgepathSyncErrors;
import org.caltatia.hmcl.forgepath.ForgepathTestMods;
import org.caltatia.hmcl.forgepath.ForgepathWindow;
import org.caltatia.hmcl.forgepath.intro.ForgepathIntro;
import org.caltatia.hmcl.java.JavaRuntime;
import org.caltatia.hmcl.launch.LaunchDialogPane;
import org.caltatia.hmcl.launch.ProcessListener;
import org.caltatia.hmcl.setting.Accounts;
import org.caltatia.hmcl.setting.GameSettings;
import org.caltatia.hmcl.setting.GameWindowType;
import org.caltatia.hmcl.setting.JavaVersionType;
import org.caltatia.hmcl.setting.LauncherVisibility;
import org.caltatia.hmcl.task.ExceptionalSupplier;
import org.caltatia.hmcl.task.Task;
import org.caltatia.hmcl.task.TaskExecutor;
import org.caltatia.hmcl.task.TaskListener;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.ui.construct.MessageDialogPane.MessageType;
import org.caltatia.hmcl.util.logging.Logger;
import org.caltatia.hmcl.util.platform.Bits;
import org.caltatia.hmcl.util.platform.ManagedProcess;
import org.jetbrains.annotations.Nullable;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;

/**
 * Launches one game instance: the pre-launch checks, then a task in four stages (Java, game files,
 * sign-in, start) shown in the launch dialog, then the game as a child process watched until it exits.
 */
public final class LauncherHelper {
    /** The games this launcher started. */
    private static final Set<ManagedProcess> PROCESSES = ConcurrentHashMap.newKeySet();

    private final HMCLGameRepository repository;
    private final GameInstanceID id;
    /**
     * Read once at construction, so changing the setting during a launch doesn't change how the
     * launcher steps aside for this game.
     */
    private final LauncherVisibility visibility;
    /** Looked up again after the sync, which may rebuild the instance. */
    private volatile HMCLGameInstance instance;
    // Set by one stage and read by later ones, on the executor's threads.
    private volatile @Nullable TaskExecutor executor;
    private volatile @Nullable JavaRuntime java;
    private volatile @Nullable AuthInfo auth;
    private volatile ForgepathGate.@Nullable Ticket ticket;
    private volatile @Nullable ForgepathIntro intro;
    private volatile @Nullable ManagedProcess process;
    /**
     * Taken just before the process starts and passed to the resume hook when the game exits.
     */
    private volatile long startMillis;
    /**
     * Set by the first matching log line, so later matching lines don't call onWindow again.
     */
    private volatile boolean windowShown;

    public LauncherHelper(HMCLGameInstance instance) {
        this.instance = instance;
        this.repository = instance.getRepository();
        this.id = instance.getId();
        this.visibility = ForgepathPlayState.visibility(instance,
                instance.getEffectiveSettings().getInheritable(GameSettings::launcherVisibilityProperty));
    }

    /** How many games started by this launcher are still running. */
    public static int countMangedProcesses() {
        // The set drops a game when it exits, and the filter also skips any entry that has stopped
        // but is still in it.
        return (int) PROCESSES.stream().filter(ManagedProcess::isRunning).count();
    }

    /** Runs the pre-launch checks and then the launch; on the FX thread. */
    public void launch() {
        // The launch runs only through the success callback; prepare builds the executor and start
        // runs it at once.
        ForgepathLaunchChecks.run(instance, () -> prepare().start(),
                () -> Logger.LOG.info("Launch of " + id.id() + " stopped by the pre-launch checks"));
    }

    /** Reports the preparation, builds the launch task and shows its dialog; returns its executor, not started. */
    TaskExecutor prepare() {
        // Decided before any task runs, so the dialog title and play state show the expected
        // update, not whether one actually happens.
        boolean update = updateExpected(instance);
        ForgepathPlayState.onPreparing(update);
        // Java is searched off the FX thread, confirmed by the guard on the FX thread, then
        // checked against memory; each stage starts only after the previous one completes, so java
        // and auth are set before StartTask reads them.
        Task<?> task = Task.supplyAsync(this::findJava)
                .thenComposeAsync(found -> onFx(() -> ForgepathJavaGuard.require(found, LauncherHelper::noJavaDownload)))
                .thenComposeAsync(chosen -> Task.runAsync(() -> memoryNotice(chosen)))
                .withStage("launch.state.java")
                .thenComposeAsync(() -> dependencies().withStage("launch.state.dependencies"))
                .thenComposeAsync(() -> Task.runAsync(this::logIn).withStage("launch.state.logging_in"))
                .thenComposeAsync(() -> new StartTask().withStage("launch.state.waiting_launching"));
        TaskExecutor created = task.executor();
        // Stored before the dialog shows, so stop can cancel the tasks as soon as the dialog's
        // cancel action exists.
        executor = created;
        created.addTaskListener(new TaskListener() {
            @Override
            public void onStop(boolean success, TaskExecutor stopped) {
                // Both failure and cancellation arrive here; aborted resets the play state and
                // reports only real errors.
                if (!success) aborted(stopped.getException());
            }
        });
        Controllers.dialog(new LaunchDialogPane(
                i18n(update ? "forgepath.play.updating_title" : "forgepath.play.preparing_title"), created, this::stop));
        return created;
    }

    /** Whether the launch will download a pack update: the server's pack version differs from the installed one. */
    private static boolean updateExpected(HMCLGameInstance instance) {
        if (!ForgepathPlayState.handles(instance)) return false;
        @Nullable String remote = ForgepathData.remotePackVersionProperty().get();
        // Remote "1.4" with local "1.3" expects an update; an unknown remote version (null)
        // expects none.
        return remote != null && !remote.equals(ForgepathHome.localPackVersion(instance));
    }

    /** Cancels the launch, or ends the game once it runs. */
    private void stop() {
        // Each field is read once so both checks use the same values; a running game is stopped
        // rather than the already finished tasks.
        @Nullable ManagedProcess running = process;
        @Nullable TaskExecutor preparing = executor;
        if (running != null) {
            running.stop();
        } else if (preparing != null) {
            preparing.cancel();
        }
    }

    private void aborted(@Nullable Exception e) {
        ForgepathPlayState.onLaunchAborted();
        // A cancel from the user or the memory notice, or a stopped start, is expected and shows
        // no dialog.
        if (e == null || e instanceof CancellationException) return;
        Logger.LOG.warning("Launch of " + id.id() + " failed", e);
        @Nullable String described = ForgepathSyncErrors.describe(e);
        // A sign-in error gets the account message; otherwise a sync-specific description, then
        // the exception message, then its toString.
        String text = e instanceof AuthenticationException ? i18n("account.failed", e.getMessage())
                : described != null ? described
                : e.getMessage() != null ? e.getMessage() : e.toString();
        FXUtils.runInFX(() -> Controllers.dialog(text, i18n("forgepath.launch.failed"), MessageType.ERROR));
    }

    // ---- launch.state.java ----

    /**
     * The Java the settings ask for: the one at the custom path, else the newest suitable one, else the newest
     * installed one (so the Java guide can name it); null when none.
     */
    private @Nullable JavaRuntime findJava() throws Exception {
        GameSettings.Effective settings = instance.getEffectiveSettings();
        if (settings.getInheritable(GameSettings::javaTypeProperty) == JavaVersionType.CUSTOM) {
            // The custom path is the Java home folder, not the binary.
            Path dir = Path.of(settings.getInheritable(GameSettings::javaDirProperty));
            if (!Files.isDirectory(dir)) return null;
            // toRealPath resolves links so the folder can match a runtime's home, taken as its
            // binary's grandparent, e.g. /opt/jdk/bin/java gives /opt/jdk.
            Path home = dir.toRealPath();
            for (JavaRuntime installed : JavaRuntime.getInstalled()) {
                if (installed.getBinary().getParent().getParent().equals(home)) return installed;
            }
            return null;
        }
        // Falls back to the first installed runtime even if unsuitable, so the guard has one to
        // name.
        @Nullable JavaRuntime suitable = JavaRuntime.findSuitable(ForgepathJavaGuard.REQUIRED_MAJOR);
        if (suitable != null) return suitable;
        List<JavaRuntime> installed = JavaRuntime.getInstalled();
        return installed.isEmpty() ? null : installed.get(0);
    }

    /** The launcher cannot download Java, so the guard shows its install guide. */
    private static CompletableFuture<JavaRuntime> noJavaDownload() {
        // Given to the guard as its download action; it fails at once, so no Java is fetched.
        return CompletableFuture.failedFuture(new UnsupportedOperationException("Java download is not available"));
    }

    private void memoryNotice(JavaRuntime chosen) throws Exception {
        // Stored before the notice so the start stage can use it, even though the user may still
        // cancel.
        java = chosen;
        CompletableFuture<Void> answer = new CompletableFuture<>();
        ForgepathMemoryNotice.beforeLaunch(instance, instance.getEffectiveSettings(), chosen.getBits() == Bits.BIT_32,
                () -> answer.complete(null),
                () -> answer.completeExceptionally(new CancellationException("Cancelled at the memory notice")));
        // Blocks this task thread until the user answers; a cancel is rethrown as a
        // CancellationException, which aborted ignores.
        await(answer);
    }

    // ---- launch.state.dependencies ----

    private Task<?> dependencies() {
        GameRepositoryLayout layout = repository.getLayout();
        return Task.supplyAsync(() -> {
                    // Broken jars are deleted first, so the size scan below finds them missing and
                    // downloads them again.
                    List<String> removed = ForgepathLibraryGuard.repair(layout.getLibrariesDirectory(), layout.getClientJar(id));
                    if (!removed.isEmpty()) Logger.LOG.info("Removed broken jars, downloading them again: " + removed);
                    return missingDownloads();
                })
                .thenComposeAsync(Task::allOf)
                .thenComposeAsync(() -> ForgepathBootstrap.completionTask(repository.getDependency(), instance))
                .thenComposeAsync(() -> ForgepathServerPack.prefetchTask(instance.getRunDirectory()));
    }

    /** Downloads of the game jar and the libraries that are missing or of the wrong size. */
    private List<Task<?>> missingDownloads() throws Exception {
        return DefaultGameBuilder.downloads(repository.getDependency(), id, instance.getManifest(),
                (file, sha1, size) -> size <= 0 || Files.size(file) == size);
    }

    // ---- launch.state.logging_in ----

    private void logIn() throws Exception {
        @Nullable Account account = Accounts.selectedAccountProperty().get();
        if (account == null) throw new IllegalStateException(i18n("forgepath.launch.no_account"));
        // Signing in may be slow or fail; an AuthenticationException from it gets its own message
        // in aborted.
        AuthInfo info = account.logIn();
        // Registered right after sign-in, before the token goes into the command that startProcess
        // logs.
        Logger.registerAccessToken(info.getAccessToken());
        auth = info;
        ForgepathRoutes.@Nullable Choice choice = ForgepathRoutes.resolveForLaunch(info.getUUID());
        ForgepathRoutes.@Nullable Config config = ForgepathRoutes.launchConfig();
        // servers.dat is changed only when both a route choice and a route config exist.
        if (choice != null && config != null) {
            ForgepathRoutes.updateServersDat(instance.getRunDirectory(), config, choice);
        }
        // A null ticket just leaves the gate's JVM arguments and heartbeat out of the launch.
        ticket = ForgepathGate.obtain(info, id.id());
    }

    // ---- launch.state.waiting_launching ----

    /** Runs the one-shot hooks, builds the command and starts the game; its progress fills the start bar. */
    private final class StartTask extends Task<Void> {
        @Override
        public void execute() throws Exception {
            // Looked up again because the sync may have rebuilt the instance; falls back to the
            // held one if the id is no longer in the snapshot.
            HMCLGameInstance game = Objects.requireNonNullElse(repository.findInstance(id), instance);
            instance = game;
            Path runDirectory = game.getRunDirectory();
            // Created first because the hooks and the intro write into it.
            Files.createDirectories(runDirectory);
            beforeLaunch(game);
            updateProgress(1, 4);

            GameSettings.Effective settings = game.getEffectiveSettings();
            boolean fullscreen = settings.getInheritable(GameSettings::windowTypeProperty) == GameWindowType.FULLSCREEN;
            // Returns {width, height}; the settings' values are rounded to whole pixels first,
            // e.g. 854.4 becomes 854.
            int[] size = ForgepathWindow.launchSize(id,
                    (int) Math.round(settings.getInheritable(GameSettings::widthProperty)),
                    (int) Math.round(settings.getInheritable(GameSettings::heightProperty)));
            // Built on the FX thread; null means this launch shows no intro.
            @Nullable ForgepathIntro started = onFx(() -> ForgepathIntro.begin(runDirectory,
                    runDirectory.resolve("mods"), size[0], size[1], fullscreen, ForgepathLaunchTimings.estimateMillis()));
            intro = started;
            if (started != null) {
                // prepare stores executor before start, so it is set by the time this stage runs.
                started.follow(Objects.requireNonNull(executor));
                started.setQuitAction(LauncherHelper.this::stop);
            }
            updateProgress(2, 4);

            List<String> command = command(game, settings, size, fullscreen);
            updateProgress(3, 4);
            // A cancel that arrived while the command was being built stops here, before any
            // process exists.
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();
            startProcess(command, runDirectory);
            updateProgress(4, 4);
        }
    }

    /** The one-shot hooks that prepare the run directory, right before the process starts. */
    private static void beforeLaunch(HMCLGameInstance game) {
        ForgepathNulRepair.beforeLaunch(game);
        ForgepathTestMods.beforeLaunch(game.getRunDirectory());
        ForgepathQualityPresets.beforeLaunch(game);
        ForgepathGameOptions.applyOnce(game);
        ForgepathGameLanguage.sync(game);
        ForgepathMinimaps.apply(game);
        // Blocked add-ons are disabled and only reported, without stopping the launch.
        List<String> blocked = ForgepathAddons.disableBlocked(game);
        if (!blocked.isEmpty()) {
            FXUtils.runInFX(() -> Controllers.dialog(i18n("forgepath.launch.blocked_disabled", String.join("\n", blocked)),
                    i18n("forgepath.addons.banned.title"), MessageType.WARNING));
        }
        ForgepathComponentGuard.beforeLaunch(game);
    }

    /** java, heap, JVM options, launch ticket, intro channel, class path, main class and game arguments. */
    private List<String> command(HMCLGameInstance game, GameSettings.Effective settings, int[] size,
                                 boolean fullscreen) {
        GameInstanceManifest manifest = game.getManifest();
        @Nullable String mainClass = manifest.getMainClass();
        if (mainClass == null) throw new IllegalStateException("The instance " + id.id() + " names no main class");
        // Set by the Java and sign-in stages, which always finish before this one.
        JavaRuntime runtime = Objects.requireNonNull(java);
        AuthInfo signedIn = Objects.requireNonNull(auth);
        // Map.of rejects null values, so a missing username or token fails the launch here.
        Map<String, String> values = Map.of(
                "${auth_player_name}", signedIn.getUsername(),
                "${auth_uuid}", signedIn.getUUID().toString().replace("-", ""),
                "${auth_access_token}", signedIn.getAccessToken(),
                "${game_directory}", game.getRunDirectory().toString(),
                "${version_name}", id.id(),
                "${resolution_width}", String.valueOf(size[0]),
                "${resolution_height}", String.valueOf(size[1]));

        List<String> command = new ArrayList<>();
        command.add(runtime.getBinary().toString());
        command.add("-Xmx" + ForgepathMemoryNotice.heapMb(settings, runtime.getBits() == Bits.BIT_32) + "m");
        String options = Objects.requireNonNullElse(settings.getInheritable(GameSettings::jvmOptionsProperty), "");
        // Splits on whitespace with no quoting, so an option can't contain spaces; "  -Xss1m
        // -Dx=1 " gives -Xss1m and -Dx=1, and an empty setting gives one empty token, which is
        // skipped.
        for (String option : options.trim().split("\\s+")) {
            if (!option.isEmpty()) command.add(option);
        }
        for (String argument : manifest.getJvmArguments()) command.add(replace(argument, values));
        @Nullable ForgepathGate.Ticket gateTicket = ticket;
        // Gate arguments come after the manifest's JVM arguments and before the main class, as JVM
        // options must.
        if (gateTicket != null) command.addAll(ForgepathGate.jvmArgs(gateTicket));
        @Nullable ForgepathIntro started = intro;
        @Nullable String introArg = started == null ? null : started.jvmArg();
        if (introArg != null) command.add(introArg);

        GameRepositoryLayout layout = repository.getLayout();
        List<String> classpath = new ArrayList<>();
        // Libraries go first and the client jar last, in manifest order.
        for (GameInstanceManifest.Library library : manifest.getLibraries()) {
            classpath.add(layout.getLibraryFile(library.path()).toString());
        }
        if (manifest.getClient() != null) classpath.add(layout.getClientJar(id).toString());
        command.add("-cp");
        command.add(String.join(File.pathSeparator, classpath));
        command.add(mainClass);
        for (String argument : manifest.getGameArguments()) command.add(replace(argument, values));
        if (fullscreen) command.add("--fullscreen");
        return command;
    }

    private static String replace(String argument, Map<String, String> values) {
        for (Map.Entry<String, String> value : values.entrySet()) {
            // Every placeholder is replaced wherever it occurs, e.g. "--width=${resolution_width}"
            // becomes "--width=854" for a width of 854; unknown placeholders stay as they are.
            argument = argument.replace(value.getKey(), value.getValue());
        }
        return argument;
    }

    private void startProcess(List<String> command, Path runDirectory) throws Exception {
        Logger.LOG.info("Launching " + id.id() + ": " + String.join(" ", command));
        // Taken before the process starts, so the time recorded includes its startup.
        startMillis = System.currentTimeMillis();
        ManagedProcess started = new ManagedProcess(new ProcessBuilder(command).directory(runDirectory.toFile()).start());
        // Published before the intro, heartbeat and listener hear of it, so stop ends the game
        // instead of cancelling the tasks, and the count includes it.
        process = started;
        PROCESSES.add(started);
        ForgepathPlayState.onProcessStarted();
        @Nullable ForgepathIntro running = intro;
        if (running != null) running.processStarted(started.getProcess().pid());
        @Nullable ForgepathGate.Ticket gateTicket = ticket;
        if (gateTicket != null) ForgepathGate.startHeartbeat(gateTicket, started);
        // The listener is attached last, once the intro and heartbeat know about the process.
        started.start(new GameListener(started));
    }

    // ---- the running game ----

    private final class GameListener implements ProcessListener {
        private final ManagedProcess game;

        GameListener(ManagedProcess game) {
            this.game = game;
        }

        @Override
        public void onLog(String line) {
            @Nullable ForgepathIntro running = intro;
            if (running != null) running.onLog(line);
            // The LWJGL version line means the game window exists.
            if (!windowShown && line.toLowerCase(Locale.ROOT).contains("lwjgl version")) {
                windowShown = true;
                ForgepathPlayState.onWindow();
                FXUtils.runInFX(LauncherHelper.this::onWindow);
            }
        }

        @Override
        public void onExit(int exitCode, ExitType exitType) {
            // Removed first so the count of running games no longer includes this one while the
            // exit hooks run.
            PROCESSES.remove(game);
            List<String> lines = game.getLines();
            ForgepathPlayState.onExit(instance, exitCode, exitType, lines.stream().map(Log::new).toList());
            ForgepathResume.onGameExited(instance, startMillis);
            @Nullable ForgepathIntro running = intro;
            if (running != null) running.processExited();
            // An interrupted exit counts as normal, so neither it nor a clean exit gets a crash
            // diagnosis.
            boolean normal = exitType == ExitType.NORMAL || exitType == ExitType.INTERRUPTED;
            String log = String.join("\n", lines);
            ForgepathCrashNotice.@Nullable Diagnosis diagnosis =
                    normal ? null : ForgepathCrashNotice.diagnose(exitType, exitCode, log);
            // The launcher comes back before any crash notice shows.
            FXUtils.runInFX(() -> {
                afterExit(normal);
                if (diagnosis != null) ForgepathCrashNotice.show(diagnosis, log);
            });
        }
    }

    /** The game window is up: the launcher steps aside as configured. */
    private void onWindow() {
        @Nullable Stage stage = Controllers.getStage();
        switch (visibility) {
            // CLOSE quits the launcher once the game window exists, both HIDE variants hide it,
            // and any other value keeps it as it is.
            case CLOSE -> Platform.exit();
            case HIDE, HIDE_AND_REOPEN -> {
                if (stage != null) ForgepathMotion.hideWindow(stage);
            }
            default -> {
            }
        }
    }

    /** The game ended: the launcher comes back, or closes after a normal exit when set to hide. */
    private void afterExit(boolean normal) {
        // With HIDE, a normal exit quits the launcher; HIDE_AND_REOPEN and crashes bring it back
        // instead.
        if (visibility == LauncherVisibility.HIDE && normal) {
            Platform.exit();
            return;
        }
        @Nullable Stage stage = Controllers.getStage();
        // Also brings the launcher back when the intro hid it.
        if (stage != null && !stage.isShowing()) ForgepathMotion.showWindow(stage);
    }

    // ---- helpers ----

    /** Runs {@code action} on the FX thread and waits for its result. */
    private static <T> T onFx(ExceptionalSupplier<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        FXUtils.runInFX(() -> {
            try {
                result.complete(action.get());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return await(result);
    }

    private static <T> T await(CompletableFuture<T> future) throws Exception {
        try {
            return future.get();
        } catch (ExecutionException e) {
            // Unwraps ExecutionException so callers and aborted see the original exception; a
            // cause that is not an Exception stays wrapped.
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }
}
