/*
 * When the dev flag is set, a daemon thread drives the running launcher through a fixed script: it
 * selects or creates an offline test account, waits for the home view and an online friend list,
 * opens chats, types and submits messages, toggles compact mode, resizes the window, and points
 * the social backend at other URLs to reach each connection state. After each step it saves a PNG
 * of the scene as prefix-name.png. Every UI read or change goes through fx, which runs the work on
 * the FX thread and blocks the script thread. The fixed sleeps give the UI time to render before
 * each snapshot.
 */
package org.caltatia.hmcl.forgepath;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.caltatia.hmcl.auth.Account;
import org.caltatia.hmcl.auth.offline.OfflineAccount;
import org.caltatia.hmcl.setting.Accounts;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/**
 * A scripted run of the social panel against the social backend, captured as PNG snapshots, for
 * looking at the composer, chat bubbles, failed messages and connection states.
 *
 * <p>Runs only when {@link ForgepathBootstrap#DEV} is set.
 */
@NotNullByDefault
final class ForgepathSocialDemo {

    private ForgepathSocialDemo() {
    }

    /**
     * Returns at once unless DEV is set. The thread is a daemon, so it never keeps the JVM alive.
     * Any Throwable, Errors included, is logged rather than propagated, and the finished line is
     * logged on both paths.
     */
    static void start(String prefix) {
        if (!ForgepathBootstrap.DEV)
            return;

        Thread thread = new Thread(() -> {
            try {
                run(prefix);
            } catch (Throwable e) {
                Logger.LOG.warning("Forgepath social demo failed", e);
            }
            Logger.LOG.info("Forgepath social demo finished");
        }, "Forgepath social demo");
        thread.setDaemon(true);
        thread.start();
    }

    private static void run(String prefix) throws Exception {
        Thread.sleep(6000); // wait for the main window to come up
        @Nullable String base = ForgepathSocial.baseUrl();
        if (base == null) {
            Logger.LOG.warning("social demo: social is off");
            return;
        }

        // Reuses an offline account whose profile name is UiTester, or creates one with a
        // name-based UUID, so every run gets the same UUID. The returned account is kept so the
        // final step can select it again after the account list is restored.
        Account tester = fx(() -> {
            for (Account a : Accounts.getAccounts()) {
                if (a instanceof OfflineAccount && "UiTester".equals(a.getProfileName())) {
                    Accounts.selectedAccountProperty().set(a);
                    return a;
                }
            }
            Account a = Accounts.FACTORY_OFFLINE.create("UiTester",
                    UUID.nameUUIDFromBytes("ui-demo".getBytes(StandardCharsets.UTF_8)));
            Accounts.getAccounts().add(a);
            Accounts.selectedAccountProperty().set(a);
            return a;
        });

        ForgepathHome home = waitHome();
        if (home == null) {
            Logger.LOG.warning("social demo: no home");
            return;
        }
        // waitFor only logs on timeout, so the script carries on even if the panel never goes
        // online or never gets friends.
        waitFor(() -> fx(() -> ForgepathSocial.stateProperty().get() == ForgepathSocial.State.ONLINE
                && !ForgepathSocial.friends().isEmpty()), 30);
        Thread.sleep(3000); // let the friend list settle
        // Jump the home banner to its first slide so screenshots are consistent.
        fx(() -> {
            home.bannerForDemo(0);
            return null;
        });
        Thread.sleep(900);
        snap(prefix, "01-home");

        open(home, "EmberMoth");
        Thread.sleep(1500);
        snap(prefix, "02-chat");

        String longText = "收到！我先把背包整理好，順便去鍛造台把護甲修一下，大概十分鐘後到入口。你們先確認一下補給和藥水夠不夠，不夠的話我這邊還有多的可以分。等等進去後我負責拉怪，補師記得跟緊一點，別離太遠。最後一關記得留大招，上次就是太早用掉才失敗的。";
        fx(() -> {
            home.chatPanel().typeForDemo(longText);
            return null;
        });
        Thread.sleep(400);
        snap(prefix, "03-typing");
        fx(() -> {
            home.chatPanel().submitForDemo();
            return null;
        });
        Thread.sleep(250);
        snap(prefix, "04-sending");
        Thread.sleep(5200);
        snap(prefix, "05-sent-reply");

        // a message that is expected to fail, to capture the failed-send state
        fx(() -> {
            home.chatPanel().typeForDemo("等我一下 #429");
            home.chatPanel().submitForDemo();
            return null;
        });
        Thread.sleep(2200);
        snap(prefix, "06-send-failed");

        open(home, "BrassWren");
        Thread.sleep(1200);
        snap(prefix, "07-chat-launcher");

        fx(() -> {
            home.chatPanel().close();
            return null;
        });
        Thread.sleep(600);

        // Compact mode is captured on its own before the window size changes.
        fx(() -> {
            @Nullable ForgepathSocialPanel social = home.socialPanel();
            if (social != null)
                social.setCompact(true);
            return null;
        });
        Thread.sleep(900);
        snap(prefix, "08-compact");
        fx(() -> {
            @Nullable ForgepathSocialPanel social = home.socialPanel();
            if (social != null)
                social.setCompact(false);
            return null;
        });
        Thread.sleep(900);

        // Enlarge the window to capture the chat at a larger size, then restore the original size.
        Stage stage = Controllers.getStage();
        // The size is read on the FX thread into an array, which the later lambda captures to
        // restore the window.
        double[] size = fx(() -> new double[]{stage.getWidth(), stage.getHeight()});
        fx(() -> {
            stage.setWidth(1280);
            stage.setHeight(760);
            return null;
        });
        Thread.sleep(1200);
        open(home, "EmberMoth");
        Thread.sleep(1500);
        snap(prefix, "09-large");
        fx(() -> {
            home.chatPanel().close();
            stage.setWidth(size[0]);
            stage.setHeight(size[1]);
            return null;
        });
        Thread.sleep(1200);

        // Each backend switch is followed by a wait for the matching state. For the slow URL, the
        // snapshot is taken 1200 ms after the restart, while the state is still expected to be
        // CONNECTING, and the wait comes after it.
        backend(base + "/slow");
        Thread.sleep(1200);
        snap(prefix, "10-connecting");
        waitFor(() -> fx(() -> ForgepathSocial.stateProperty().get() != ForgepathSocial.State.CONNECTING), 20);

        backend("http://127.0.0.1:9");
        waitFor(() -> fx(() -> ForgepathSocial.stateProperty().get() == ForgepathSocial.State.UNREACHABLE), 20);
        Thread.sleep(800);
        snap(prefix, "11-unreachable");

        backend(base + "/authfail");
        waitFor(() -> fx(() -> ForgepathSocial.stateProperty().get() == ForgepathSocial.State.AUTH_FAILED), 20);
        Thread.sleep(800);
        snap(prefix, "12-auth-failed");
        // The backend goes back to the base URL before the accounts are removed, so the no-account
        // snapshots are taken against the working backend.
        backend(base);

        // Remove all accounts temporarily to capture the no-account state.
        List<Account> saved = fx(() -> {
            List<Account> all = new ArrayList<>(Accounts.getAccounts());
            Accounts.getAccounts().clear();
            return all;
        });
        Thread.sleep(1200);
        snap(prefix, "13-no-account");

        // Capture the no-account state in compact mode too, before the accounts come back.
        fx(() -> {
            @Nullable ForgepathSocialPanel social = home.socialPanel();
            if (social != null)
                social.setCompact(true);
            return null;
        });
        Thread.sleep(900);
        snap(prefix, "14-no-account-compact");

        fx(() -> {
            @Nullable ForgepathSocialPanel social = home.socialPanel();
            if (social != null)
                social.setCompact(false);
            Accounts.getAccounts().setAll(saved);
            Accounts.selectedAccountProperty().set(tester);
            return null;
        });
    }

    /**
     * The property is set on the script thread before the restart is queued, so it is already in
     * place when the restart runs on the FX thread.
     */
    private static void backend(String url) throws Exception {
        System.setProperty("forgepath.social.url", url);
        fx(() -> {
            ForgepathSocial.restart();
            return null;
        });
    }

    /**
     * A friend name that is not found is only logged. The script continues, and the next snapshot
     * shows whatever is on screen.
     */
    private static void open(ForgepathHome home, String name) throws Exception {
        fx(() -> {
            ForgepathSocial.@Nullable Friend f = ForgepathSocial.friendByName(name);
            if (f != null)
                home.chatPanel().open(f);
            else
                Logger.LOG.warning("social demo: no friend " + name);
            return null;
        });
    }

    /**
     * Polls 60 times at 500 ms, about 30 seconds. Gives null if the stage or scene is missing or
     * the tree has no ForgepathHome.
     */
    private static @Nullable ForgepathHome waitHome() throws Exception {
        for (int i = 0; i < 60; i++) {
            @Nullable ForgepathHome home = fx(() -> {
                Stage stage = Controllers.getStage();
                return stage != null && stage.getScene() != null ? findHome(stage.getScene().getRoot()) : null;
            });
            if (home != null)
                return home;
            Thread.sleep(500);
        }
        return null;
    }

    /**
     * Depth-first search that returns the first match in child order. Nodes that are not a Parent
     * are treated as leaves.
     */
    private static @Nullable ForgepathHome findHome(Node node) {
        if (node instanceof ForgepathHome home)
            return home;
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                @Nullable ForgepathHome found = findHome(child);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Blocks the caller until the FX thread has run the supplier. After 30 seconds get throws
     * TimeoutException, and a failure inside the supplier comes back as an ExecutionException.
     * Calling this from the FX thread itself would wait on work queued behind that same thread
     * until the timeout.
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
     * Checks seconds * 2 times with 500 ms between checks. For example, 20 gives 40 checks, about
     * 20 seconds plus the time each check takes. A timeout is logged and does not throw.
     */
    private static void waitFor(Check condition, int seconds) throws Exception {
        for (int i = 0; i < seconds * 2; i++) {
            if (condition.get())
                return;
            Thread.sleep(500);
        }
        Logger.LOG.warning("social demo: timed out waiting");
    }

    /**
     * Needed because Supplier cannot throw checked exceptions, and the conditions call fx, which
     * throws Exception.
     */
    private interface Check {
        boolean get() throws Exception;
    }

    /**
     * If there is no stage or scene, the snapshot is skipped without any log. A failed write is
     * logged and not thrown, so one missing image does not stop the script.
     */
    private static void snap(String prefix, String name) throws Exception {
        fx(() -> {
            Stage stage = Controllers.getStage();
            if (stage == null || stage.getScene() == null)
                return null;
            // Passing null makes JavaFX allocate a new image sized to the scene.
            WritableImage image = stage.getScene().snapshot(null);
            int w = (int) image.getWidth();
            int h = (int) image.getHeight();
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            PixelReader reader = image.getPixelReader();
            // Pixels are copied one by one as ARGB into a BufferedImage, which is the type ImageIO
            // writes.
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    out.setRGB(x, y, reader.getArgb(x, y));
            try {
                ImageIO.write(out, "png", new File(prefix + "-" + name + ".png"));
                Logger.LOG.info("social demo: saved " + name);
            } catch (IOException e) {
                Logger.LOG.warning("social demo snapshot failed", e);
            }
            return null;
        });
    }
}
