/*
 * Runs a scripted tour of the launcher on a background thread and writes PNG screenshots and frame
 * strips named prefix-name.png. Each scene read or change goes to the JavaFX thread through fx,
 * which blocks the tour thread until that work completes or 30 seconds pass. Polling waits sleep
 * on the tour thread instead. The tour fakes pack, maintenance and reduced-motion states in shared
 * properties and restores them afterwards. It launches and closes real game processes found among
 * the launcher's descendants, and finds controls by style class or label text across the visible
 * nodes of every open stage.
 */
package org.caltatia.hmcl.forgepath;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import org.caltatia.hmcl.Metadata;
import org.caltatia.hmcl.auth.Account;
import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.setting.Accounts;
import org.caltatia.hmcl.setting.GameDirectoryManager;
import org.caltatia.hmcl.setting.GameSettings;
import org.caltatia.hmcl.setting.SettingsManager;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/**
 * Drives the launcher through its custom screens and snapshots each one to a
 * PNG for visual review. Only runs in dev builds. Output file names start with
 * the given prefix.
 */
@NotNullByDefault
final class ForgepathUiDemo {

    private ForgepathUiDemo() {
    }

    /**
     * Returns at once outside dev builds. Otherwise it starts the tour on its own daemon thread,
     * so the sleeps and blocking waits never run on the JavaFX thread and the thread does not keep
     * the JVM alive at exit. Any throwable ends the tour with a warning, and the finished message
     * is logged on both the normal and the failing path.
     */
    static void start(String prefix) {
        if (!ForgepathBootstrap.DEV) {
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                run(prefix);
            } catch (Throwable e) {
                Logger.LOG.warning("Forgepath UI demo failed", e);
            }
            Logger.LOG.info("Forgepath UI demo finished");
        }, "Forgepath UI demo");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Steps run in a fixed order that later steps depend on; for example, the second launch waits
     * for ETA text that the cold first launch does not show. A waitFor that times out only logs a
     * warning, so the tour continues and may capture an unexpected screen.
     */
    private static void run(String prefix) throws Exception {
        Thread.sleep(8000); // let the window come up
        // Start from a cold state so the first launch shows no estimate.
        Files.deleteIfExists(Metadata.HMCL_LOCAL_HOME.resolve("splash_timings.json"));

        // Make sure there's an account and default JVM settings so the demo
        // can run a real launch.
        @Nullable HMCLGameInstance instance = fx(() -> {
            // Adds and selects an offline account only when none exists. The UUID is derived from
            // a fixed byte string, so repeated runs create the same player identity.
            if (Accounts.getAccounts().isEmpty()) {
                Account account = Accounts.FACTORY_OFFLINE.create("UiTester", UUID.nameUUIDFromBytes("ui-demo".getBytes(StandardCharsets.UTF_8)));
                Accounts.getAccounts().add(account);
                Accounts.selectedAccountProperty().set(account);
            }
            // Clears the JVM options and enables automatic memory on the preset obtained with a
            // null argument, then returns the selected instance, which may be null.
            GameSettings.Preset preset = GameDirectoryManager.getSelectedRepository().getParentGameSettings(null);
            preset.jvmOptionsProperty().setValue("");
            preset.autoMemoryProperty().setValue(true);
            return GameDirectoryManager.getSelectedRepository().getSelectedInstance();
        });
        // Without a selected instance there is no run directory, so the tour stops here.
        if (instance == null) {
            Logger.LOG.warning("UI demo: no instance");
            return;
        }
        Path dir = instance.getRunDirectory();
        // Removes the guard's properties file from the run directory before any launch in this
        // tour.
        Files.deleteIfExists(dir.resolve(".forgepath-component-guard.properties"));

        // 1) Home — wait for the pack version to arrive.
        waitFor(() -> fxGet(() -> ForgepathData.remotePackVersionProperty().get() != null), 30);
        Thread.sleep(2500);
        snap(prefix, "1-ready");

        // A) Motion review: frame strips with and without reduced motion.
        motion(prefix);

        // 2) Home — simulated update-needed banner.
        Map<String, ForgepathData.RemoteFile> realFiles = fx(() -> ForgepathData.remotePackFilesProperty().get());
        String realVersion = fx(() -> ForgepathData.remotePackVersionProperty().get());
        // Copies the real file map, or an empty map when none has loaded yet, and adds three
        // entries with placeholder hashes and sizes plus a different version string. The
        // LinkedHashMap keeps the real entries first and the added ones after them.
        fx(() -> {
            Map<String, ForgepathData.RemoteFile> files = new LinkedHashMap<>(realFiles != null ? realFiles : Map.of());
            files.put("mods/forgepath-map-1.1.70.jar", new ForgepathData.RemoteFile("0".repeat(40), 3_481_220L));
            files.put("mods/forgepath-perf-1.2.1.jar", new ForgepathData.RemoteFile("1".repeat(40), 412_004L));
            files.put("resourcepacks/forgepath-ui.zip", new ForgepathData.RemoteFile("2".repeat(40), 41_237_118L));
            ForgepathData.remotePackFilesProperty().set(files);
            ForgepathData.remotePackVersionProperty().set("1.0.99");
            return null;
        });
        Thread.sleep(1500);
        snap(prefix, "2-update-needed");
        // Puts back exactly the values read before, including null if nothing had loaded.
        fx(() -> {
            ForgepathData.remotePackFilesProperty().set(realFiles);
            ForgepathData.remotePackVersionProperty().set(realVersion);
            return null;
        });

        // 3) Home — simulated maintenance card.
        fx(() -> {
            // The maintenance end time is two hours from now; setting the property to null
            // afterwards removes the card.
            ForgepathData.maintenanceProperty().set(new ForgepathData.Maintenance("11/9 例行維護：更新地城與新副本，請稍候。", OffsetDateTime.now().plusHours(2)));
            return null;
        });
        Thread.sleep(1500);
        snap(prefix, "3-maintenance");
        fx(() -> {
            ForgepathData.maintenanceProperty().set(null);
            return null;
        });
        Thread.sleep(1000);

        // 4) Start → first-run prompt → launching screen.
        startGame();
        // Waits up to 120 s for any label containing the first-run text; the frames below are
        // captured whether or not it appeared.
        waitFor(() -> findTextContains("第一次啟動") != null, 120);
        // Frames of the launching modal.
        series(prefix, "m6-stages", Controllers.getStage(), new int[]{0, 350, 700, 1050});
        Thread.sleep(2500);
        snap(prefix, "4-first-start-no-estimate"); // cold start: no ETA yet
        // Launching can take long, so up to 300 s (600 polls) are allowed for RUNNING.
        waitFor(() -> phase() == ForgepathPlayState.Phase.RUNNING, 300);
        Thread.sleep(2000);
        snapMain(prefix, "5-running"); // capture the main stage

        // 5) Re-start while running → one-game-at-a-time prompt.
        fx(() -> {
            // Shows the main stage again before pressing play and capturing it.
            Controllers.getStage().show();
            return null;
        });
        Thread.sleep(1500);
        fire(".fp-play");
        Thread.sleep(2000);
        snapMain(prefix, "6-running-one-game-only");
        fireLastAccept(); // dismiss the prompt

        // 6) Normal close (taskkill without /f) → launcher reappears.
        Thread.sleep(65000);
        closeGameNormally();
        waitFor(() -> phase() == ForgepathPlayState.Phase.IDLE, 120);
        Thread.sleep(3000);
        snapMain(prefix, "7-after-normal-close");

        // 7) Second start → no first-run prompt, straight to loading/ETA.
        startGame();
        // The second launch waits for a label containing the ETA text instead of the first-run
        // prompt.
        waitFor(() -> findTextContains("約剩") != null, 120);
        Thread.sleep(2500);
        snap(prefix, "8-second-start-estimate");
        waitFor(() -> phase() == ForgepathPlayState.Phase.RUNNING, 300);
        Thread.sleep(3000);
        closeGameNormally();
        waitFor(() -> phase() == ForgepathPlayState.Phase.IDLE, 120);

        // 8) Crash detection → notice, twice with shaders on, then the guard
        // state and the re-enable button.
        Thread.sleep(2000);
        // Turns shaders on through the guard before the crash rounds.
        ForgepathComponentGuard.SHADERS.setEnabled(dir, true);
        // Two rounds of forced kills. Only the first crash notice is captured, and the guard state
        // is captured after both rounds.
        for (int i = 1; i <= 2; i++) {
            startGame();
            // Waits until at least one java descendant exists. It then kills each one with its
            // child tree using /f /t and waits for each taskkill to finish.
            waitFor(() -> !gameProcesses().isEmpty(), 120);
            Thread.sleep(2500);
            for (ProcessHandle p : gameProcesses()) {
                Logger.LOG.info("UI demo: killing starting game pid " + p.pid());
                new ProcessBuilder("taskkill", "/f", "/t", "/pid", String.valueOf(p.pid())).inheritIO().start().waitFor();
            }
            // Exact label match for the crash notice.
            waitFor(() -> findText("遊戲意外關閉了") != null, 120);
            Thread.sleep(2500);
            if (i == 1) {
                snapMain(prefix, "9-crash-notice");
            }
            // Closing the notice and waiting for IDLE lets the next round's startGame begin from
            // idle, since its loop only runs while the phase is IDLE.
            fireText("關閉");
            waitFor(() -> phase() == ForgepathPlayState.Phase.IDLE, 60);
            Thread.sleep(1500);
        }
        Thread.sleep(2000);
        snapMain(prefix, "10-guard-shaders-off");
        Logger.LOG.info("UI demo: iris enableShaders after guard = " + ForgepathComponentGuard.SHADERS.isEnabled(dir));
        // Fires the re-enable label. The guard state is logged before and after this, so the log
        // shows both values next to the two snapshots.
        fireText("重新開啟");
        Thread.sleep(800);
        snapMain(prefix, "11-shaders-back-on");
        Logger.LOG.info("UI demo: iris enableShaders after re-enable = " + ForgepathComponentGuard.SHADERS.isEnabled(dir));
        // Logs the first options line starting with lang:, or (none) when no line matches. If
        // options.txt is absent, readAllLines throws and the tour ends through start's catch.
        Logger.LOG.info("UI demo: options.txt lang = " + Files.readAllLines(dir.resolve("options.txt"))
                .stream().filter(l -> l.startsWith("lang:")).findFirst().orElse("(none)"));
    }

    /**
     * Presses play, then polls every 500 ms for up to 20 rounds (about 10 s) while the phase stays
     * IDLE. A visible label with the risk prompt text is fired by text. Otherwise, from the sixth
     * round (i = 5, about 3 s in), any visible dialog accept button is fired. The loop ends as
     * soon as the phase leaves IDLE and returns silently if it never does.
     */
    private static void startGame() throws Exception {
        fire(".fp-play");
        for (int i = 0; i < 20 && phase() == ForgepathPlayState.Phase.IDLE; i++) {
            Thread.sleep(500);
            // Confirm the risk prompt if it shows.
            if (phase() == ForgepathPlayState.Phase.IDLE && findText("仍要啟動") != null) {
                fireText("仍要啟動");
            } else if (phase() == ForgepathPlayState.Phase.IDLE && i > 4) {
                // Fallback for any other confirm dialog.
                fireLastAccept();
            }
        }
    }

    /**
     * Sends taskkill without /f to each current java descendant and waits for each command to
     * exit. It does not wait for the game itself to exit; callers do that by waiting for IDLE.
     */
    private static void closeGameNormally() throws Exception {
        for (ProcessHandle p : gameProcesses()) {
            Logger.LOG.info("UI demo: closing game pid " + p.pid());
            new ProcessBuilder("taskkill", "/pid", String.valueOf(p.pid())).inheritIO().start().waitFor();
        }
    }

    /**
     * Lists every descendant of the launcher process whose command contains java, compared in
     * lower case with the root locale. A process whose command is unavailable counts as an empty
     * string and is excluded. Grandchildren are included, since descendants walks the whole
     * process tree.
     */
    private static List<ProcessHandle> gameProcesses() {
        return ProcessHandle.current().descendants()
                .filter(p -> p.info().command().orElse("").toLowerCase(Locale.ROOT).contains("java"))
                .toList();
    }

    /**
     * Motion review. For each animation and each value of the launcher's
     * reduced-motion setting, captures one frame strip so the animations can be
     * judged visually.
     */
    private static void motion(String prefix) throws Exception {
        // Saves the current reduced-motion value so the finally block can restore it even if a
        // capture throws.
        @Nullable Boolean saved = fx(() -> SettingsManager.settings().animationDisabledProperty().get());
        try {
            // The reduced pass runs first, then the normal pass. Each strip name ends with that
            // pass's tag so the two can be compared side by side.
            for (boolean reduced : new boolean[]{true, false}) {
                fx(() -> {
                    SettingsManager.settings().animationDisabledProperty().set(reduced);
                    return null;
                });
                String tag = reduced ? "前" : "後";

                // Home intro: logo forge plus the other elements flying in.
                series(prefix, "m1-home-intro-" + tag, Controllers.getStage(), new int[]{0, 90, 180, 300, 560}, () -> {
                    Node logo = find(n -> n.getStyleClass().contains("fp-logo"));
                    if (logo != null) ForgepathMotion.forge(logo);
                    List<Node> rest = new ArrayList<>();
                    for (String c : new String[]{"fp-logo-en", "fp-play", "fp-pack"}) {
                        Node n = find(x -> x.getStyleClass().contains(c));
                        if (n != null) rest.add(n);
                    }
                    ForgepathMotion.intro(rest);
                });
                Thread.sleep(800);

                // Play press — hover up(+2.5%) / press down(-3%) / pressed frame.
                series(prefix, "m2-button-" + tag, Controllers.getStage(), new int[]{0, 160, 320, 420}, null,
                        new int[]{0, 240}, i -> {
                            Node play = find(n -> n.getStyleClass().contains("fp-play"));
                            if (play != null) {
                                ForgepathMotion.scaleTo(play, i == 0 ? 1.025 : 0.97,
                                        i == 0 ? ForgepathMotion.HOVER : ForgepathMotion.PRESS);
                            }
                        });
                Thread.sleep(300);
                // Scales play back to 1.0 so the next pass starts from normal size.
                fx(() -> {
                    Node play = find(n -> n.getStyleClass().contains("fp-play"));
                    if (play != null) ForgepathMotion.scaleTo(play, 1.0, ForgepathMotion.HOVER);
                    return null;
                });
                Thread.sleep(400);

                // Route change — navigate to the settings page.
                series(prefix, "m3-page-" + tag, Controllers.getStage(), new int[]{0, 60, 120, 200},
                        () -> Controllers.navigate(new ForgepathSettingsPage()));
                Thread.sleep(600);

                // Settings page scrolled to the 減少動態 toggle.
                if (!reduced) {
                    fx(() -> {
                        Node toggle = find(n -> n instanceof Labeled l && "減少動態".equals(l.getText()));
                        if (toggle != null) {
                            Node p = toggle;
                            // Walks up from the toggle to its nearest ScrollPane ancestor, sets it
                            // to the end of its range and stops. If there is no such ancestor,
                            // nothing scrolls.
                            while (p != null) {
                                if (p instanceof ScrollPane sp) { sp.setVvalue(1.0); break; }
                                p = p.getParent();
                            }
                        }
                        return null;
                    });
                    Thread.sleep(500);
                    snapMain(prefix, "m5-settings-reduce-motion");
                }
                fx(() -> {
                    // Returns home before the window tests, so the snapshot used for compositing
                    // shows the home screen.
                    Controllers.getDecorator().goHome();
                    return null;
                });
                Thread.sleep(800);

                // Window hide/show — the main stage's opacity sampled over time,
                // composited onto a snapshot with an opacity readout.
                screenSeries(prefix, "m4-window-hide-" + tag,
                        () -> ForgepathMotion.hideWindow(Controllers.getStage()),
                        new int[]{0, 50, 100, 150, 240});
                Thread.sleep(500);
                screenSeries(prefix, "m4-window-show-" + tag,
                        () -> ForgepathMotion.showWindow(Controllers.getStage()),
                        new int[]{0, 70, 140, 280});
                Thread.sleep(800);
            }
        } finally {
            fx(() -> {
                SettingsManager.settings().animationDisabledProperty().set(saved);
                return null;
            });
        }
    }

    /**
     * Shorthand with no trigger and no timed actions.
     */
    private static void series(String prefix, String name, Window stage, int[] at) throws Exception {
        series(prefix, name, stage, at, null);
    }

    /**
     * Shorthand with a trigger but an empty action array, so the action never runs.
     */
    private static void series(String prefix, String name, Window stage, int[] at, @Nullable Runnable trigger) throws Exception {
        series(prefix, name, stage, at, trigger, new int[0], i -> {
        });
    }

    /** Snapshot a frame series off one Timeline, with actions run at their own times. */
    private static void series(String prefix, String name, Window stage, int[] at,
                               @Nullable Runnable trigger, int[] actionsAt, IntConsumer action) throws Exception {
        // Frames are added on the FX thread by key frame handlers. The tour thread reads them only
        // after done completes, so the list is not used by both threads at once.
        List<WritableImage> frames = new ArrayList<>();
        CompletableFuture<Void> done = new CompletableFuture<>();
        fx(() -> {
            if (trigger != null) trigger.run();
            Timeline t = new Timeline();
            // Actions at 0 ms run synchronously now, before frame 0; later ones become key frames.
            // The index is copied to an effectively final local for the lambda.
            for (int i = 0; i < actionsAt.length; i++) {
                int index = i;
                if (actionsAt[i] == 0) {
                    action.accept(index);
                } else {
                    t.getKeyFrames().add(new KeyFrame(Duration.millis(actionsAt[i]),
                            e -> action.accept(index)));
                }
            }
            // A 0 ms frame is taken only when it is the first entry, and other non-positive
            // entries are skipped. writeStrip labels image i with at[i], so at must be ascending,
            // with 0 allowed only first, for the labels to match the frames.
            if (at.length > 0 && at[0] == 0) frames.add(stage.getScene().snapshot(null));
            for (int ms : at) {
                if (ms <= 0) continue;
                t.getKeyFrames().add(new KeyFrame(Duration.millis(ms),
                        e -> frames.add(stage.getScene().snapshot(null))));
            }
            // The Timeline finishes after its latest key frame, whether that is a capture or an
            // action. Completing done then unblocks the tour thread, which waits at most 30 s.
            t.setOnFinished(e -> done.complete(null));
            t.play();
            return null;
        });
        // Conversion and PNG writing happen on the tour thread, off the FX thread.
        done.get(30, TimeUnit.SECONDS);
        List<BufferedImage> images = new ArrayList<>();
        for (WritableImage image : frames) images.add(toAwt(image));
        writeStrip(prefix, name, at, images);
    }

    /**
     * For window-level effects (stage opacity): snapshot the scene once, then
     * composite that frame at the main stage's opacity sampled at each time.
     */
    private static void screenSeries(String prefix, String name, Runnable trigger, int[] at) throws Exception {
        // The picture is taken before the trigger, so every frame shows the same pre-effect
        // content and only the sampled opacity changes.
        WritableImage picture = fx(() -> Controllers.getStage().getScene().snapshot(null));
        double[] opacity = new double[at.length];
        CompletableFuture<Void> done = new CompletableFuture<>();
        fx(() -> {
            Stage stage = Controllers.getStage();
            trigger.run();
            Timeline t = new Timeline();
            for (int i = 0; i < at.length; i++) {
                int index = i;
                if (at[i] == 0) {
                    // A hidden stage counts as opacity 0, so a hide that ends with the stage not
                    // showing reads 0 even if its opacity property was left higher.
                    opacity[i] = stage.isShowing() ? stage.getOpacity() : 0.0;
                } else {
                    t.getKeyFrames().add(new KeyFrame(Duration.millis(at[i]),
                            e -> opacity[index] = stage.isShowing() ? stage.getOpacity() : 0.0));
                }
            }
            t.setOnFinished(e -> done.complete(null));
            t.play();
            return null;
        });
        done.get(30, TimeUnit.SECONDS);
        BufferedImage window = toAwt(picture);
        List<BufferedImage> images = new ArrayList<>();
        for (double a : opacity) {
            // Each frame is an opaque RGB image. A dark gray fill is drawn first, then the
            // snapshot over it at the sampled alpha clamped to 0..1. The alpha is then reset so
            // the readout text is fully opaque. For example, opacity 0.5 gives an even blend of
            // snapshot and gray, labelled with two decimals.
            BufferedImage frame = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = frame.createGraphics();
            g.setColor(new Color(0x4A4F57));
            g.fillRect(0, 0, frame.getWidth(), frame.getHeight());
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) Math.max(0, Math.min(1, a))));
            g.drawImage(window, 0, 0, null);
            g.setComposite(AlphaComposite.SrcOver);
            g.setColor(Color.WHITE);
            g.setFont(new Font("Microsoft JhengHei", Font.BOLD, 28));
            g.drawString(String.format("opacity %.2f", a), 24, frame.getHeight() - 24);
            g.dispose();
            images.add(frame);
        }
        writeStrip(prefix, name, at, images);
    }

    /**
     * Copies a JavaFX image into an ARGB BufferedImage pixel by pixel; the double width and height
     * are truncated to int.
     */
    private static BufferedImage toAwt(WritableImage image) {
        int w = (int) image.getWidth(), h = (int) image.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        PixelReader reader = image.getPixelReader();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) out.setRGB(x, y, reader.getArgb(x, y));
        }
        return out;
    }

    /**
     * Lays the frames side by side at half size with a 6 px gap and a 22 px label band on top;
     * each frame is labelled with its at value in ms. Sizes come from the first image. Example:
     * four 1280x720 frames give 640x360 tiles, in a strip 4*(640+6)-6 = 2578 px wide and 360+22 =
     * 382 px tall. An empty list writes nothing, and a failed write is logged, not thrown.
     */
    private static void writeStrip(String prefix, String name, int[] at, List<BufferedImage> images) {
        if (images.isEmpty()) return;
        int w = images.get(0).getWidth() / 2;
        int h = images.get(0).getHeight() / 2;
        int gap = 6, label = 22;
        BufferedImage strip = new BufferedImage(images.size() * (w + gap) - gap, h + label, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = strip.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(0x1A1410));
        g.fillRect(0, 0, strip.getWidth(), strip.getHeight());
        g.setFont(new Font("Microsoft JhengHei", Font.BOLD, 14));
        for (int i = 0; i < images.size(); i++) {
            int x = i * (w + gap);
            g.setColor(new Color(0xF4B54A));
            g.drawString(at[i] + " ms", x + 6, 16);
            g.drawImage(images.get(i), x, label, w, h, null);
        }
        g.dispose();
        try {
            // The file path is prefix-name.png, e.g. prefix out/demo and name 1-ready give
            // out/demo-1-ready.png. A relative prefix resolves against the working directory.
            ImageIO.write(strip, "png", new File(prefix + "-" + name + ".png"));
            Logger.LOG.info("UI demo: saved " + name);
        } catch (IOException e) {
            Logger.LOG.warning("UI demo strip failed", e);
        }
    }

    /**
     * Reads the play phase on the FX thread; any failure or 30 s timeout becomes an
     * IllegalStateException, which aborts the polling caller.
     */
    private static ForgepathPlayState.Phase phase() {
        return fxGet(() -> ForgepathPlayState.phaseProperty().get());
    }

    // ---- JavaFX thread helpers ------------------------------------------

    private static <T> T fx(Supplier<T> supplier) throws Exception {
        // Queues the supplier on the FX thread and blocks up to 30 s for its value. An exception
        // from the supplier completes the future exceptionally and resurfaces here as
        // ExecutionException; a timeout throws TimeoutException. Calling this from the FX thread
        // itself would block that thread until the timeout, since the queued work could not run.
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(supplier.get());
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        });
        return future.get(30, TimeUnit.SECONDS);
    }

    /**
     * Unchecked variant for use inside lambdas such as waitFor conditions.
     */
    private static <T> T fxGet(Supplier<T> supplier) {
        try {
            return fx(supplier);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- scene-graph search (runs on the FX thread) ---------------------

    private static List<Node> allNodes() {
        // Must run on the FX thread. Only Stage windows with a scene are searched, in
        // Window.getWindows order, so nodes of later-listed windows come after those of earlier
        // ones.
        List<Node> out = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            if (window instanceof Stage && window.getScene() != null) {
                collect(window.getScene().getRoot(), out);
            }
        }
        return out;
    }

    /** Collects the visible nodes of the tree; invisible subtrees are skipped. */
    private static void collect(Node node, List<Node> out) {
        // Pre-order: a parent is added before its children, so a last-match search prefers later
        // siblings and deeper descendants.
        if (!node.isVisible()) return;
        out.add(node);
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) collect(child, out);
        }
    }

    /** The last visible match in window and scene-graph order. */
    @Nullable
    private static Node find(Predicate<Node> predicate) {
        // Example: with one visible dialog-accept button in the main stage and one in a
        // later-listed dialog stage, the dialog's button wins because it is seen last.
        Node last = null;
        for (Node n : allNodes()) if (predicate.test(n)) last = n;
        return last;
    }

    /**
     * Exact label match on the FX thread. Any failure or timeout is reported as not found, so
     * waitFor keeps polling.
     */
    @Nullable
    private static Node findText(String text) {
        try {
            return fx(() -> find(n -> n instanceof Labeled l && text.equals(l.getText())));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Substring variant; labels with null text are skipped before contains is called.
     */
    @Nullable
    private static Node findTextContains(String text) {
        try {
            return fx(() -> find(n -> n instanceof Labeled l && l.getText() != null && l.getText().contains(text)));
        } catch (Exception e) {
            return null;
        }
    }

    // ---- actions (fired + awaited on the FX thread, in order) -----------

    private static void fire(String styleClass) throws Exception {
        // The argument is a selector with a leading dot, which substring(1) drops, so .fp-play
        // matches style class fp-play. A missing button only logs a warning, so the tour carries
        // on.
        fx(() -> {
            Node n = find(x -> x instanceof ButtonBase && x.getStyleClass().contains(styleClass.substring(1)));
            if (n instanceof ButtonBase b) {
                b.fire();
                return null;
            }
            Logger.LOG.warning("UI demo: no button " + styleClass);
            return null;
        });
    }

    /**
     * Matches the label text exactly and acts on the last visible match.
     */
    private static void fireText(String text) throws Exception {
        fx(() -> {
            // Fire the label if it is a button, else send it a mouse click.
            Node n = find(x -> x instanceof Labeled l && text.equals(l.getText()));
            if (n instanceof ButtonBase b) {
                b.fire();
            } else if (n != null) {
                // Sends a synthetic primary click straight to the node, at scene and screen
                // coordinates 0 with click count 1. Handlers that read the event position see 0,0.
                n.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                        MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
            } else {
                Logger.LOG.warning("UI demo: no button " + text);
            }
            return null;
        });
    }

    /** Fire the last visible dialog accept button. */
    private static void fireLastAccept() throws Exception {
        // Looks only for the dialog-accept style class; when none is visible it does nothing and
        // logs nothing.
        fx(() -> {
            Node n = find(x -> x instanceof ButtonBase && x.getStyleClass().contains("dialog-accept"));
            if (n instanceof ButtonBase b) b.fire();
            return null;
        });
    }

    /**
     * Polls every 500 ms, seconds*2 times; for example, 30 gives 60 checks over about 30 s. On
     * timeout it logs and returns normally, so callers cannot tell success from timeout.
     */
    private static void waitFor(Supplier<Boolean> condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 2; i++) {
            if (condition.get()) return;
            Thread.sleep(500);
        }
        Logger.LOG.warning("UI demo: timed out waiting");
    }

    // ---- snapshot --------------------------------------------------------

    /**
     * Snapshot the last showing stage in the window list, falling back to the
     * main stage. Used for dialog screenshots.
     */
    private static void snap(String prefix, String name) throws Exception {
        // Picks the last Stage in the window list that is showing and has a scene. An open dialog
        // stage is therefore chosen over the main stage when it is listed after it.
        fx(() -> {
            Window stage = null;
            for (Window window : Window.getWindows()) {
                if (window instanceof Stage && window.isShowing() && window.getScene() != null) stage = window;
            }
            if (stage == null) stage = Controllers.getStage();
            write(stage, prefix, name);
            return null;
        });
    }

    /** Snapshot explicitly the MAIN stage (so a floating dialog doesn't overwrite it). */
    private static void snapMain(String prefix, String name) throws Exception {
        fx(() -> {
            write(Controllers.getStage(), prefix, name);
            return null;
        });
    }

    /**
     * Runs on the FX thread, including the pixel copy, done the same way as toAwt, and the PNG
     * encoding. A null stage or scene is skipped silently, and a failed write is logged.
     */
    private static void write(@Nullable Window stage, String prefix, String name) {
        if (stage == null || stage.getScene() == null) return;
        WritableImage image = stage.getScene().snapshot(null);
        int w = (int) image.getWidth(), h = (int) image.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        PixelReader reader = image.getPixelReader();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) out.setRGB(x, y, reader.getArgb(x, y));
        }
        try {
            ImageIO.write(out, "png", new File(prefix + "-" + name + ".png"));
            Logger.LOG.info("UI demo: saved " + name);
        } catch (IOException e) {
            Logger.LOG.warning("UI demo snapshot failed", e);
        }
    }

}
