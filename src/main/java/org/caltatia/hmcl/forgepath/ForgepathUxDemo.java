/*
 * Scripts a dev-only walkthrough of the Forgepath screens on a background daemon thread: it seeds
 * settings, fires buttons, waits for dialog text and saves a PNG of the top window after each
 * step. Every UI read or write goes through fx, which runs the work on the JavaFX thread and
 * blocks the script until it finishes. find scans the visible nodes of showing stages and keeps
 * the last match; the fire helpers and findText build on it, and snap writes the images. The steps
 * must run in order, because each waits for the dialog the previous step opened.
 */
package org.caltatia.hmcl.forgepath;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.caltatia.hmcl.auth.Account;
import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.setting.Accounts;
import org.caltatia.hmcl.setting.GameDirectoryManager;
import org.caltatia.hmcl.setting.GameSettings;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/// Drives the dev instance through the Forgepath experiences and snapshots
/// each state. Enabled only in dev builds.
@NotNullByDefault
final class ForgepathUxDemo {
    private ForgepathUxDemo() {
    }

    /**
     * Returns at once outside dev builds; otherwise the demo runs on its own thread, and any
     * throwable is only logged, so a failing step ends the demo without reaching the caller.
     */
    static void start(String snapshotPrefix) {
        if (!ForgepathBootstrap.DEV)
            return;
        Thread t = new Thread(() -> {
            try {
                run(snapshotPrefix);
            } catch (Throwable e) {
                Logger.LOG.warning("Forgepath UX demo failed", e);
            }
        }, "Forgepath UX demo");
        // A daemon thread never keeps the JVM alive, so closing the launcher mid-demo is not
        // blocked.
        t.setDaemon(true);
        t.start();
    }

    private static void run(String snapshotPrefix) throws Exception {
        // 0. Let the launcher settle.
        Thread.sleep(8000);

        // Seed UI state on the FX thread: ensure a selected account, and
        // dirty the preset JVM args so the check has a problem to fix.
        fx(() -> {
            // An offline account is added only when the list is empty; nameUUIDFromBytes is
            // deterministic, so every run gives the tester the same UUID.
            if (Accounts.getAccounts().isEmpty()) {
                Account account = Accounts.FACTORY_OFFLINE.create(
                        "UxTester",
                        UUID.nameUUIDFromBytes("ux-demo".getBytes(StandardCharsets.UTF_8)));
                Accounts.getAccounts().add(account);
                Accounts.selectedAccountProperty().set(account);
            }
            GameSettings.Preset preset = GameDirectoryManager.getSelectedRepository()
                    .getParentGameSettings(null);
            preset.jvmOptionsProperty().setValue("-XX:+ForgepathUxDemoBadFlag");
            // Force an over-provisioned heap so the launch-cap check trips.
            preset.autoMemoryProperty().setValue(false);
            preset.maxMemoryProperty().setValue(60000);
            return null;
        });

        snap(snapshotPrefix, "1-home-maintenance");
        fire(".fp-play"); // maintenance → warning dialog
        // A timeout only logs a warning, so the snapshot below is taken either way.
        waitFor(() -> findText("伺服器維護中") != null, 10);
        Thread.sleep(3000);
        snap(snapshotPrefix, "2-maintenance-dialog");
        fireText("知道了");

        // 3. Config check: fabricate a corrupt game start (zero-filled
        //    options.txt, truncated sodium config) — no launch needed.
        Thread.sleep(1500);
        // With no selected instance no files are damaged, and the check runs on whatever is
        // already on disk.
        @Nullable HMCLGameInstance instance = fx(() ->
                GameDirectoryManager.getSelectedRepository().getSelectedInstance());
        if (instance != null) {
            Path dir = instance.getRunDirectory();
            // Writes 2048 zero bytes, replacing any existing options.txt.
            Files.write(dir.resolve("options.txt"), new byte[2048]);
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/sodium-options.json"),
                    "{\"quality\": {\"weather_quality\": "); // truncated
        }
        fx(() -> {
            Controllers.navigate(new ForgepathHelpPage());
            return null;
        });
        Thread.sleep(2500); // let the page load
        fireText("重新檢查");
        // Either outcome ends the wait; 300 seconds means up to 600 polls.
        waitFor(() -> findText("檢查完成") != null || findText("檢查失敗") != null, 300);
        Thread.sleep(3000);
        snap(snapshotPrefix, "3-config-restored");
        fireLastAccept(); // close the result dialog

        // 4. Back to a normal (non-maintenance) state for the launch demos.
        Thread.sleep(1000);
        // Only a file: URI value is overwritten, with an empty JSON object; an empty or other
        // value leaves the status source alone.
        String statusProp = System.getProperty("forgepath.status", "");
        if (statusProp.startsWith("file:")) {
            Files.writeString(Path.of(URI.create(statusProp)), "{}");
        }
        fx(() -> {
            Controllers.getDecorator().goHome();
            ForgepathData.maintenanceProperty().set(null);
            return null;
        });
        Thread.sleep(2500);
        snap(snapshotPrefix, "4-home-normal");
        fire(".fp-play"); // trips both the memory cap and the GPU check
        waitFor(() -> findText("遊戲記憶體已自動調低") != null, 30);
        Thread.sleep(3000);
        snap(snapshotPrefix, "5-memory-capped");
        fireLastAccept(); // close the memory-cap dialog
        waitFor(() -> findText("請先安裝顯示卡驅動程式") != null, 20);
        Thread.sleep(3000);
        snap(snapshotPrefix, "6-gpu-no-driver");
        fireText("仍要啟動"); // continue launching despite the warning
        waitFor(() -> findText("遊戲意外關閉了") != null, 300);
        Thread.sleep(3000);
        snap(snapshotPrefix, "7-crash-dialog");
        // Press the copy-log button on the crash dialog.
        fireText("一鍵複製 log");
        Thread.sleep(1000);
        snap(snapshotPrefix, "8-crash-copied");
        Logger.LOG.info("Forgepath UX demo finished");
    }

    /**
     * Must not be called on the JavaFX thread: the queued work could not run while that thread
     * blocks in get, so get would throw TimeoutException after 30 seconds. A failure inside the
     * supplier comes back as an ExecutionException.
     */
    private static <T> T fx(Supplier<T> supplier) throws Exception {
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
     * Windows with no scene and non-Stage windows are skipped; nodes are listed in window order,
     * then depth-first within each scene.
     */
    private static List<Node> allNodes() {
        List<Node> out = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            if (window instanceof Stage && window.isShowing()
                    && window.getScene() != null)
                collect(window.getScene().getRoot(), out);
        }
        return out;
    }

    private static void collect(Node node, List<Node> out) {
        // An invisible node hides its whole subtree, so buttons inside a hidden pane are never
        // matched.
        if (!node.isVisible())
            return;
        out.add(node);
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable())
                collect(child, out);
        }
    }

    // "Last" visible match wins: the newest dialog renders on top.
    private static @Nullable Node find(Predicate<Node> predicate) {
        // Reads the live scene graph, so it is only called inside fx.
        Node last = null;
        for (Node n : allNodes()) {
            if (predicate.test(n))
                last = n;
        }
        return last;
    }

    /**
     * Any failure, including the 30-second timeout, counts as not found, which keeps waitFor
     * polling instead of aborting the script.
     */
    private static @Nullable Node findText(String text) {
        try {
            return fx(() -> find(n -> n instanceof Labeled l && text.equals(l.getText())));
        } catch (Exception e) {
            return null;
        }
    }

    private static void fire(String styleClass) throws Exception {
        fx(() -> {
            // The selector's leading character is dropped before matching, so ".fp-play" matches
            // the style class "fp-play".
            Node n = find(x -> x instanceof ButtonBase
                    && x.getStyleClass().contains(styleClass.substring(1)));
            if (n instanceof ButtonBase b)
                b.fire();
            else
                Logger.LOG.warning("UX demo: no button " + styleClass);
            return null;
        });
    }

    /**
     * Matches the button text exactly; a missing button is logged and the script carries on.
     */
    private static void fireText(String text) throws Exception {
        fx(() -> {
            Node n = find(x -> x instanceof ButtonBase b
                    && text.equals(b.getText()));
            if (n instanceof ButtonBase b)
                b.fire();
            else
                Logger.LOG.warning("UX demo: no button " + text);
            return null;
        });
    }

    /**
     * Unlike the other fire helpers, a missing accept button is ignored without a log entry.
     */
    private static void fireLastAccept() throws Exception {
        fx(() -> {
            Node n = find(x -> x instanceof ButtonBase
                    && x.getStyleClass().contains("dialog-accept"));
            if (n instanceof ButtonBase b)
                b.fire();
            return null;
        });
    }

    /**
     * Checks before each 500 ms sleep, so a true condition returns at once; 20 seconds gives 40
     * checks, about 20 seconds plus the time the checks take.
     */
    private static void waitFor(Supplier<Boolean> condition,
                                 int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 2; i++) {
            if (condition.get())
                return;
            Thread.sleep(500);
        }
        Logger.LOG.warning("UX demo: timed out waiting");
    }

    private static void snap(String prefix, String name) throws Exception {
        fx(() -> {
            // The last showing stage in the window list is captured, which is the one the demo
            // treats as topmost.
            Window stage = null;
            for (Window window : Window.getWindows()) {
                if (window instanceof Stage && window.isShowing()
                        && window.getScene() != null)
                    stage = window;
            }
            if (stage == null)
                return null;
            WritableImage image = stage.getScene().snapshot(null);
            // Copy the pixels into a BufferedImage that ImageIO can write.
            int w = (int) image.getWidth(), h = (int) image.getHeight();
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            PixelReader reader = image.getPixelReader();
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    out.setRGB(x, y, reader.getArgb(x, y));
            try {
                // A prefix of "out/ux" and the name "1-home-maintenance" give
                // out/ux-1-home-maintenance.png, resolved against the working directory when
                // relative.
                ImageIO.write(out, "png", new File(prefix + "-" + name + ".png"));
            } catch (IOException e) {
                // A write failure is only logged, so later steps still run.
                Logger.LOG.warning("UX demo snapshot failed", e);
            }
            return null;
        });
    }
}
