/*
 * Installs, repairs and selects the managed instance, and can also drive snapshot and demo modes
 * from system properties. start() registers a versions listener that hands the first check to
 * ensureInstalled on the JavaFX thread. ensureInstalled selects an instance that is already a
 * modpack. Otherwise it repairs in place when the folder holds content, or backs up player data,
 * deletes the folder and installs from the fetched manifest. Two shared flags coordinate this:
 * checked marks that a check has started, and installing keeps a second install or repair from
 * starting. Failures clear both flags and show a dialog offering a retry.
 */
package org.caltatia.hmcl.forgepath;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.transform.Transform;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.norvino.url.WebURL;
import org.caltatia.hmcl.download.DefaultDependencyManager;
import org.caltatia.hmcl.game.GameInstanceID;
import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.game.HMCLGameRepository;
import org.caltatia.hmcl.game.ModpackHelper;
import org.caltatia.hmcl.modpack.server.ServerModpackCompletionTask;
import org.caltatia.hmcl.modpack.server.ServerModpackManifest;
import org.caltatia.hmcl.setting.GameDirectory;
import org.caltatia.hmcl.setting.GameDirectoryManager;
import org.caltatia.hmcl.task.GetTask;
import org.caltatia.hmcl.task.Schedulers;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.construct.MessageDialogPane;
import org.caltatia.hmcl.util.PortablePath;
import org.caltatia.hmcl.util.TaskCancellationAction;
import org.caltatia.hmcl.util.gson.JsonUtils;
import org.caltatia.hmcl.util.i18n.I18n;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;

/**
 * Installs and repairs the Forgepath server pack instance automatically,
 * and can start local demos.
 */
@NotNullByDefault
public final class ForgepathBootstrap {

    /**
     * Can be overridden with the forgepath.manifest system property. repair and completionTask cut
     * everything from the last '/' onward to get the base location, so the value must contain a
     * '/'.
     */
    public static final String MANIFEST_URL = System.getProperty("forgepath.manifest",
            "https://modpack.example/launcher/pack/server-manifest.json");
    /** Development mode flag. */
    public static final boolean DEV = Boolean.getBoolean("forgepath.dev");
    /** Store build flag. */
    public static final boolean STORE = Boolean.getBoolean("forgepath.store");
    /** Id of the managed instance. */
    public static final GameInstanceID INSTANCE_ID = new GameInstanceID("Forgepath");

    /**
     * Set by the first versions notification (via compareAndSet), by installIfMissing and by a
     * retry. Failures and relocate clear it, so a later notification runs the check again.
     */
    private static final AtomicBoolean checked = new AtomicBoolean();

    private ForgepathBootstrap() {
    }

    /**
     * Each snapshot or demo property acts independently of the others, and several can be set at
     * once. The listener may fire many times, but only a notification that finds checked false
     * queues ensureInstalled.
     */
    public static void start() {
        @Nullable String snapshot = System.getProperty("forgepath.snapshot");
        if (snapshot != null) {
            scheduleSnapshot(snapshot);
        }
        @Nullable String uxDemo = System.getProperty("forgepath.uxdemo");
        if (uxDemo != null) {
            ForgepathUxDemo.start(uxDemo);
        }
        @Nullable String uiDemo = System.getProperty("forgepath.uidemo");
        if (uiDemo != null) {
            ForgepathUiDemo.start(uiDemo);
        }
        @Nullable String socialDemo = System.getProperty("forgepath.socialdemo");
        if (socialDemo != null) {
            ForgepathSocialDemo.start(socialDemo);
        }
        GameDirectoryManager.registerVersionsListener(repository -> {
            if (checked.compareAndSet(false, true)) {
                Platform.runLater(() -> ensureInstalled(repository));
            }
        });
    }

    /**
     * Points the launcher and every future install at {@code directory},
     * without copying any files.
     */
    public static boolean relocate(Path directory) {
        // The path is made absolute and normalized so relative or ".." forms match existing
        // entries. The directory is created before any setting changes, so an IOException leaves
        // the selection untouched; any IO or runtime failure is logged and returns false.
        try {
            Path target = directory.toAbsolutePath().normalize();
            Files.createDirectories(target);

            @Nullable GameDirectory found = null;
            // Reuses a matching registered directory instead of adding a duplicate entry.
            for (GameDirectory gameDirectory : GameDirectoryManager.getGameDirectories()) {
                if (gameDirectory.getPath().toPath().toAbsolutePath().normalize().equals(target)) {
                    found = gameDirectory;
                    break;
                }
            }
            if (found == null) {
                found = new GameDirectory(GameDirectoryManager.newGameDirectoryId(), null,
                        PortablePath.fromPath(target));
                GameDirectoryManager.addUserGameDirectory(found);
            }

            // Clearing checked lets the next versions notification rerun the install check, now
            // against the newly selected directory.
            checked.set(false);
            GameDirectoryManager.setSelectedGameDirectory(found);
            Logger.LOG.info("Forgepath game directory moved to " + target);
            return true;
        } catch (IOException | RuntimeException e) {
            Logger.LOG.warning("Unable to move the Forgepath game directory to " + directory, e);
            return false;
        }
    }

    /**
     * Steps through the main pages and writes a PNG snapshot of each.
     */
    private static void scheduleSnapshot(String prefix) {
        // Only a value shaped like "1280x720" resizes the stage; any other value is ignored and
        // the current size is kept.
        @Nullable String size = System.getProperty("forgepath.snapshot.size");
        if (size != null && size.matches("\\d+x\\d+")) {
            String[] wh = size.split("x");
            Platform.runLater(() -> {
                @Nullable Stage stage = Controllers.getStage();
                if (stage != null) {
                    stage.setWidth(Integer.parseInt(wh[0]));
                    stage.setHeight(Integer.parseInt(wh[1]));
                }
            });
        }
        // Ten rounds, each queuing a navigation, waiting, then queuing a capture. Index 1 hits the
        // default branch and captures whatever is showing at start. Indexes 5 to 8 pass index - 5,
        // that is 0 to 3, to the mods page.
        Thread thread = new Thread(() -> {
            for (int i = 1; i <= 10; i++) {
                // Copied because the lambdas may only capture an effectively final value.
                int index = i;
                Platform.runLater(() -> {
                    switch (index) {
                        case 2 -> Controllers.navigate(new ForgepathNewsPage());
                        case 3 -> Controllers.navigate(new ForgepathSettingsPage());
                        case 4 -> {
                            Controllers.getDecorator().goHome();
                            Controllers.navigate(Controllers.getAccountListPage());
                        }
                        case 5, 6, 7, 8 -> {
                            Controllers.getDecorator().goHome();
                            Controllers.navigate(new ForgepathModsPage(index - 5));
                        }
                        case 9 -> {
                            Controllers.getDecorator().goHome();
                            Controllers.navigate(new ForgepathHelpPage());
                        }
                        case 10 -> {
                            Controllers.getDecorator().goHome();
                            Controllers.navigate(new ForgepathMenuKeysPage(GameDirectoryManager
                                    .getSelectedRepository().getSelectedInstance()));
                        }
                        default -> {
                        }
                    }
                });
                // The waits add up to 7000 + 2×8000 + 7×3000 = 44000 ms for all ten rounds. An
                // interrupt ends the thread with no further captures.
                try {
                    // Longer waits for the first page and for pages 5 and 8
                    Thread.sleep(i == 1 ? 7000L : i == 5 || i == 8 ? 8000L : 3000L);
                } catch (InterruptedException e) {
                    return;
                }
                Platform.runLater(() -> {
                    @Nullable Stage stage = Controllers.getStage();
                    if (stage == null || stage.getScene() == null) {
                        return;
                    }
                    // At scale 1 the whole scene is captured. Otherwise the root node is captured
                    // with a scale transform, so an 800×600 scene at scale 2 gives 1600×1200. The
                    // scene fill is copied because a node snapshot does not take it from the
                    // scene.
                    double scale = Double.parseDouble(System.getProperty("forgepath.snapshot.scale", "1"));
                    WritableImage image;
                    if (scale == 1D) {
                        image = stage.getScene().snapshot(null);
                    } else {
                        SnapshotParameters params = new SnapshotParameters();
                        params.setTransform(Transform.scale(scale, scale));
                        params.setFill(stage.getScene().getFill());
                        image = stage.getScene().getRoot().snapshot(params, null);
                    }
                    // ImageIO writes AWT images, so the JavaFX pixels are copied one ARGB value at
                    // a time. With prefix "shot", round 3 writes shot-3.png in the working
                    // directory.
                    int w = (int) image.getWidth();
                    int h = (int) image.getHeight();
                    BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                    PixelReader reader = image.getPixelReader();
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            out.setRGB(x, y, reader.getArgb(x, y));
                        }
                    }
                    try {
                        ImageIO.write(out, "png", new File(prefix + "-" + index + ".png"));
                    } catch (IOException e) {
                        Logger.LOG.warning("Snapshot failed", e);
                    }
                });
            }
        }, "Forgepath snapshot");
        // A daemon thread, so an unfinished snapshot run does not keep the JVM alive after the
        // launcher exits.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * True from the start of an install or repair until its completion callback or startup
     * failure. The compareAndSet in ensureInstalled relies on it to allow only one run at a time.
     */
    private static final AtomicBoolean installing = new AtomicBoolean();

    /**
     * Player-generated data that must survive a server-pack reinstall.
     */
    static final List<String> PLAYER_DATA = List.of("saves", "screenshots", "options.txt", "config");

    /** Starts the install when the instance is missing; returns whether it was not already installed. */
    public static boolean installIfMissing(HMCLGameRepository repository) {
        // Returns false only when the instance already exists as a modpack. While an install is
        // running it shows a toast and returns true. Setting checked stops the listener from
        // starting a second check.
        @Nullable HMCLGameInstance instance = repository.findInstance(INSTANCE_ID);
        if (instance != null && instance.isModpack()) {
            return false;
        }
        if (installing.get()) {
            Controllers.showToast(I18n.i18n("forgepath.bootstrap.in_progress"));
            return true;
        }
        checked.set(true);
        ensureInstalled(repository);
        return true;
    }

    private static void ensureInstalled(HMCLGameRepository repository) {
        @Nullable HMCLGameInstance instance = repository.findInstance(INSTANCE_ID);
        // A working modpack instance only needs selecting, and installing is not touched in that
        // case.
        if (instance != null && instance.isModpack()) {
            repository.setSelectedInstance(instance);
            return;
        }
        if (!installing.compareAndSet(false, true)) {
            return;
        }
        // The instance exists but is not a modpack, which means its folder has no usable modpack
        // configuration.
        if (instance != null) {
            Path root = instance.getInstanceRoot();
            // Installed content without a modpack configuration: repair in
            // place so player data survives.
            if (shouldRepairInPlace(root)) {
                Logger.LOG.warning("Forgepath instance has no modpack configuration but has files; repairing in place");
                repair(repository, instance);
                return;
            }
            // Leftover of an interrupted install: keep player data, then
            // reinstall.
            Logger.LOG.warning("Forgepath instance has no modpack configuration (interrupted install), reinstalling");
            // The backup goes under the repository base directory, outside the instance root, so
            // removeInstanceFromDisk does not delete it.
            backupPlayerData(root, repository.getBaseDirectory());
            repository.removeInstanceFromDisk(INSTANCE_ID);
        }
        Logger.LOG.info("Forgepath instance missing, installing from " + MANIFEST_URL);
        // Completion runs on the JavaFX scheduler. A failed fetch and JSON that cannot be parsed
        // both produce a null manifest. Both flags are then cleared so a retry or a later
        // notification can start again.
        Controllers.taskDialog(new GetTask(WebURL.parse(MANIFEST_URL))
                .whenComplete(Schedulers.javafx(), (result, e) -> {
            @Nullable ServerModpackManifest manifest = e == null
                    ? JsonUtils.fromMaybeMalformedJson(result, ServerModpackManifest.class) : null;
            if (manifest == null) {
                Logger.LOG.warning("Unable to fetch Forgepath manifest", e);
                checked.set(false);
                installing.set(false);
                showFailure(repository, i18n("forgepath.bootstrap.manifest_failed"),
                        i18n("forgepath.install_failed"));
                return;
            }
            install(repository, manifest);
        }), i18n("forgepath.bootstrap.fetching"), TaskCancellationAction.NORMAL);
    }

    /** A failed install is not silent: the player gets a retry. */
    private static void showFailure(HMCLGameRepository repository, String text, String title) {
        // Retry sets checked and reenters ensureInstalled directly. Choosing later leaves checked
        // false, so the next versions notification tries again on its own.
        Controllers.dialog(new MessageDialogPane.Builder(text, title,
                MessageDialogPane.MessageType.ERROR)
                .addAction(i18n("forgepath.bootstrap.retry"), () -> {
                    checked.set(true);
                    ensureInstalled(repository);
                })
                .addCancel(i18n("forgepath.bootstrap.later"), null)
                .build());
    }

    /**
     * Whether a modpackless instance holds installed mods or player data
     * worth repairing in place.
     */
    static boolean shouldRepairInPlace(Path instanceRoot) {
        // A non-empty mods folder is enough. For each player-data entry, a directory counts only
        // when it is non-empty, and a file counts when it exists. An empty saves folder beside an
        // options.txt gives true; empty saves and config folders alone give false.
        if (notEmpty(instanceRoot.resolve("mods"))) {
            return true;
        }
        for (String name : PLAYER_DATA) {
            Path path = instanceRoot.resolve(name);
            if (Files.isDirectory(path) ? notEmpty(path) : Files.exists(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing path or a plain file counts as empty. A listing error counts as non-empty, so the
     * caller repairs instead of deleting.
     */
    private static boolean notEmpty(Path directory) {
        if (!Files.isDirectory(directory)) {
            return false;
        }
        try (Stream<Path> list = Files.list(directory)) {
            return list.findAny().isPresent();
        } catch (IOException e) {
            // When unsure, repairing is the non-destructive choice
            return true;
        }
    }

    /**
     * Moves player-generated data out of an instance directory so an
     * unconditional reinstall cannot delete it.
     *
     * @return the backup folder, or null when there was nothing to keep
     */
    @Nullable
    static Path backupPlayerData(Path instanceRoot, Path backupParent) {
        // The folder is created only once an entry exists. It is named from the instance id and a
        // timestamp to the second. Each entry is moved on its own, so one failure is logged and
        // the others are still moved. Returns null when no entry exists.
        @Nullable Path backup = null;
        for (String name : PLAYER_DATA) {
            Path source = instanceRoot.resolve(name);
            if (!Files.exists(source)) {
                continue;
            }
            try {
                if (backup == null) {
                    backup = backupParent.resolve("_backup-" + INSTANCE_ID.id() + "-"
                            + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
                    Files.createDirectories(backup);
                }
                Files.move(source, backup.resolve(name));
            } catch (IOException | RuntimeException e) {
                Logger.LOG.warning("Forgepath: unable to back up " + name + " before reinstalling", e);
            }
        }
        if (backup != null) {
            Logger.LOG.info("Forgepath: player data backed up to " + backup);
        }
        return backup;
    }

    /**
     * Repairs a damaged instance in place, using a recovery configuration
     * derived from the manifest location.
     */
    private static void repair(HMCLGameRepository repository, HMCLGameInstance instance) {
        // Uses a recovery configuration built from the manifest base. If construction fails, both
        // flags are cleared and an error dialog with retry is shown, because no task dialog will
        // run to clear them.
        ServerModpackCompletionTask task;
        try {
            task = new ServerModpackCompletionTask(repository.getDependency(), instance,
                    ServerModpackCompletionTask.recoveryConfiguration(
                            MANIFEST_URL.substring(0, MANIFEST_URL.lastIndexOf('/'))),
                    false);
        } catch (RuntimeException ex) {
            Logger.LOG.warning("Unable to start the Forgepath repair", ex);
            installing.set(false);
            checked.set(false);
            showFailure(repository, i18n("forgepath.bootstrap.error", ex.getMessage()),
                    i18n("forgepath.install_failed"));
            return;
        }
        // Success needs both no error and the instance now being a modpack. A task that ends
        // without an error but leaves the instance without a modpack configuration still shows the
        // incomplete dialog.
        Controllers.taskDialog(task.whenComplete(Schedulers.javafx(), e -> {
            installing.set(false);
            @Nullable HMCLGameInstance repaired = repository.findInstance(INSTANCE_ID);
            if (e == null && repaired != null && repaired.isModpack()) {
                repository.setSelectedInstance(repaired);
                Controllers.dialog(i18n("forgepath.bootstrap.repaired"),
                        i18n("forgepath.bootstrap.done.title"), MessageDialogPane.MessageType.SUCCESS);
            } else {
                Logger.LOG.warning("Forgepath repair failed", e);
                checked.set(false);
                showFailure(repository, i18n("forgepath.bootstrap.incomplete"),
                        i18n("forgepath.bootstrap.incomplete.title"));
            }
        }), i18n("forgepath.bootstrap.installing"), TaskCancellationAction.NORMAL);
    }

    /**
     * Returns the ordinary completion task unless all of these hold: its configuration is not
     * usable, the instance is the managed one, and its configuration file exists. Only then does
     * it sync from the recovery configuration with the flag set to true. Other instances always
     * get the ordinary task.
     */
    public static ServerModpackCompletionTask completionTask(DefaultDependencyManager dependencyManager,
            HMCLGameInstance instance) {
        ServerModpackCompletionTask task = new ServerModpackCompletionTask(dependencyManager, instance);
        if (!task.hasUsableConfiguration() && INSTANCE_ID.equals(instance.getId())
                && Files.exists(instance.getModpackConfigurationFile())) {
            Logger.LOG.warning("Forgepath modpack configuration is unreadable; syncing as a new install");
            return new ServerModpackCompletionTask(dependencyManager, instance,
                    ServerModpackCompletionTask.recoveryConfiguration(
                            MANIFEST_URL.substring(0, MANIFEST_URL.lastIndexOf('/'))),
                    true);
        }
        return task;
    }

    private static void install(HMCLGameRepository repository, ServerModpackManifest manifest) {
        try {
            // Building the install task can throw before any dialog appears, and the catch below
            // handles that case.
            Controllers.taskDialog(ModpackHelper.getInstallTask(repository, manifest, INSTANCE_ID,
                            manifest.toModpack())
                    .whenComplete(Schedulers.javafx(), e -> {
                // The instance is selected whenever it exists, even after a failed install.
                // ForgepathFreshInstall.reset runs on its run directory only when the install
                // succeeded.
                installing.set(false);
                @Nullable HMCLGameInstance instance = repository.findInstance(INSTANCE_ID);
                if (instance != null) {
                    repository.setSelectedInstance(instance);
                }
                if (e == null && instance != null) {
                    ForgepathFreshInstall.reset(instance.getRunDirectory());
                }
                if (e == null) {
                    Controllers.dialog(i18n("forgepath.bootstrap.done"),
                            i18n("forgepath.bootstrap.done.title"), MessageDialogPane.MessageType.SUCCESS);
                } else {
                    Logger.LOG.warning("Forgepath install failed", e);
                    checked.set(false);
                    showFailure(repository, i18n("forgepath.bootstrap.incomplete"),
                            i18n("forgepath.bootstrap.incomplete.title"));
                }
            }), i18n("forgepath.bootstrap.installing"), TaskCancellationAction.NORMAL);
        } catch (Exception ex) {
            // A failure before the task dialog starts means no completion callback will run, so
            // both flags are cleared here to make a retry possible.
            Logger.LOG.warning("Unable to start Forgepath install", ex);
            installing.set(false);
            checked.set(false);
            showFailure(repository, i18n("forgepath.bootstrap.error", ex.getMessage()),
                    i18n("forgepath.install_failed"));
        }
    }
}
