package org.caltatia.hmcl.forgepath.intro;

import com.google.gson.JsonObject;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.AnimationTimer;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.caltatia.hmcl.forgepath.ForgepathLaunchStages;
import org.caltatia.hmcl.forgepath.ForgepathMotion;
import org.caltatia.hmcl.task.Task;
import org.caltatia.hmcl.task.TaskExecutor;
import org.caltatia.hmcl.task.TaskListener;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.util.i18n.I18n;
import org.caltatia.hmcl.util.logging.Logger;
import org.caltatia.hmcl.util.platform.NativeUtils;
import org.caltatia.hmcl.util.platform.OperatingSystem;
import org.caltatia.hmcl.util.platform.windows.WinReg;
import org.jetbrains.annotations.Nullable;

/**
 * The launcher side of the intro: a window of its own, sized to the game
 * window and placed over it while the game starts.
 *
 * <p>It plays the animation (or shows a simple screen with the brand title),
 * a progress bar with the current stage text, a skip button and a
 * "never show again" box. When the mod reports that it took over, the
 * window fades out and the game has the screen.
 *
 * <p>Any launcher dialog shown during preparation makes the intro step
 * aside, so the dialog is never hidden under it.
 */
public final class ForgepathIntro {

    static final long FADE_MS = 180;
    /** No hello from the mod this long after the game window appeared → finish. */
    static final long NO_HELLO_MS = 3_000;
    /** Hello arrived but no takeover → finish, so the game window is never
     *  covered indefinitely. */
    static final long NO_TAKEOVER_MS = 20_000;
    /** The game window never appeared at all → get out of the way. */
    static final long NO_WINDOW_MS = 180_000;
    /** Longest wait for the first decoded frame before showing the window anyway. */
    static final long FIRST_FRAME_WAIT_MS = 2_500;
    /** Decoder look-ahead in milliseconds. */
    static final long LEAD_MS = 120;
    /** Decoded frames buffered ahead. */
    static final int RING = 3;
    /** Frame shown when motion is disabled. */
    static final int STILL_FRAME = 21;

    /** Colours of the built-in simple screen. */
    static final Color SIMPLE_TOP = Color.web("#141B33");
    static final Color SIMPLE_BOTTOM = Color.web("#0A0E1C");
    static final String FONT = "Microsoft JhengHei UI";

    private static final Pattern MODS = Pattern.compile("Loading (\\d+) mods");

    @Nullable
    private static ForgepathIntro current;

    public static @Nullable ForgepathIntro current() {
        return current;
    }

    public static boolean supported() {
        return OperatingSystem.CURRENT_OS == OperatingSystem.WINDOWS;
    }

    /** Starts an intro: opens the channel to the mod and reads the animation
     *  in the background. Returns {@code null} when unsupported or on failure. */
    public static @Nullable ForgepathIntro begin(Path gameDir, Path modsDir,
                                                 int gameW, int gameH,
                                                 boolean fullscreen,
                                                 long estimateMs) {
        if (!supported()) return null;
        if (current != null) {
            current.closeNow(false);
        }
        try {
            ForgepathIntro intro = new ForgepathIntro(
                    gameDir.resolve("config"), modsDir, gameW, gameH, fullscreen, estimateMs);
            current = intro;
            intro.start();
            return intro;
        } catch (Throwable e) {
            Logger.LOG.warning("Forgepath intro: unable to start", e);
            return null;
        }
    }

    /** Steps aside for a launcher dialog so it is not hidden under the intro.
     *  No-op when no intro is running. */
    public static void onDialog(Object node) {
        ForgepathIntro i = current;
        if (i != null) {
            Logger.LOG.info("Forgepath intro: yielding to a dialog (" + node.getClass().getSimpleName() + ")");
            i.yieldToLauncher();
        }
    }

    private final Path configDir;
    private final Path modsDir;
    private final IntroServer server;
    private final String jvmArg;
    private final long estimateMs;
    private final boolean still;
    /** Requested game window size. */
    private final int gameW;
    private final int gameH;
    private final boolean fullscreen;
    /** The launcher's own PID — key presses count while its window is in
     *  the foreground. */
    private final long selfPid = ProcessHandle.current().pid();

    private volatile IntroMath.State state;
    /** The animation; null when none could be loaded. */
    private volatile @Nullable Fpla art;
    /** The animation read is done (art may still be null). */
    private volatile boolean artDone;
    /** An animation found after mod sync — applied on the FX thread once its
     *  first frame is decoded. */
    private volatile @Nullable Fpla pendingArt;
    private volatile long startMs = -1;

    private volatile boolean closed;

    // -- decoding (background thread) --

    private final ArrayDeque<Frame> ring = new ArrayDeque<>();
    private volatile @Nullable Thread decoder;

    // -- state (FX thread) --

    private final long beginMs = nowMs();
    private boolean shown;
    private boolean yielded;
    private boolean mainHidden;
    private boolean helloSeen;
    /** Whether the "never show again" box is ticked. */
    private volatile boolean neverChecked;
    /** The mode the mod announced in its hello. */
    private String helloMode = "anim";
    private float bar;
    private String text;
    private volatile long processStartMs = -1;
    private volatile long gamePid = -1;
    private long windowSeenMs = -1;
    private long fadeStartMs = -1;
    private volatile boolean windowSeen;
    private volatile int modCount = -1;

    // -- skip keys (FX thread) --

    /** Skip-key state machine, fed from the tick. */
    private final IntroMath.Keys keys = new IntroMath.Keys();

    // -- UI (FX thread) --

    private Stage stage;
    private Pane root;
    private Pane frameBox;
    private ImageView frameView;
    private Rectangle simpleBg;
    private Rectangle goldLine;
    private Rectangle shade;
    private Rectangle barBack;
    private Rectangle barFill;
    private Rectangle barHi;
    private Rectangle barHead;
    private Text title;
    private Text caption;
    private Text hint;
    private Button skipButton;
    private CheckBox neverBox;
    private AnimationTimer timer;
    /** Output scale: physical pixels per logical unit. */
    private double scale = 1;
    private int pw;
    private int ph;
    private int[] barRect;

    // -- custom window chrome and the quit confirmation --

    static final double WIN_BTN_W = 46;
    static final double WIN_BTN_H = 32;
    private HBox winBar;
    /** Height of the custom title bar. */
    static final double TB_H = 32;
    /** The root plus the title bar. */
    private Pane shell;
    private HBox titleBar;
    private ImageView titleIcon;
    private Label titleLabel;
    /** Whether the title bar sits above the game area rather than over it. */
    private boolean barStacked;

    // -- title bar colours follow the system theme --

    private boolean darkBar;
    // Offset between the pointer and the stage's top-left while dragging
    // by the title bar.
    private double dragDX;
    private double dragDY;
    /** Stroke colour of the window-button glyphs, opposite to the bar
     *  background. */
    private static Color glyphColor = Color.web("#1A1A1A");
    /** Title bar background. */
    private static Color barBg = Color.WHITE;
    private Button minButton;
    private Button maxButton;
    private Button closeButton;
    private Tooltip maxTip;
    private Pane confirmPane;
    private Rectangle confirmMask;
    private VBox confirmBox;
    private Label confirmTitle;
    private Label confirmBody;
    private Button confirmOk;
    private Button confirmCancel;
    private boolean maxed;
    /** Game rect in physical pixels; restore target after un-maximizing. */
    private int @Nullable [] gameRect;
    /** Game windows we minimized ourselves — only these get restored. */
    private final List<Pointer> minimizedGame = new ArrayList<>();
    /** Stops the launch from the quit confirmation; when null the game
     *  process is destroyed directly. */
    private volatile @Nullable Runnable quitAction;

    static final String WIN_HOVER = "rgba(235,203,139,0.16)";
    static final String WIN_PRESS = "rgba(235,203,139,0.28)";
    static final String CLOSE_HOVER = "#B4501C";
    static final String CLOSE_PRESS = "#8E3D14";
    static final Color GLYPH = Color.web("#E8D9C0");
    /** Close button hover/press colours on the title bar. */
    static final String BAR_CLOSE_HOVER = "#C42B1C";
    static final String BAR_CLOSE_PRESS = "#A12619";

    private ForgepathIntro(Path configDir, Path modsDir, int gameW, int gameH,
                           boolean fullscreen, long estimateMs) throws IOException {
        this.configDir = configDir;
        this.modsDir = modsDir;
        this.gameW = gameW;
        this.gameH = gameH;
        this.fullscreen = fullscreen;
        this.estimateMs = estimateMs;
        this.still = !ForgepathMotion.enabled();
        // Start in the simple state when the player turned the intro off.
        boolean off = !IntroMath.introEnabled(configDir);
        this.neverChecked = off;
        this.state = IntroMath.initial(off);
        this.text = I18n.i18n(ForgepathLaunchStages.KEYS[0]);
        this.server = new IntroServer(new IntroServer.Listener() {
            @Override public void onHello(JsonObject hello) {
                FXUtils.runInFX(() -> handleHello(hello));
            }

            @Override public void onMessage(JsonObject msg) {
                FXUtils.runInFX(() -> handle(msg));
            }

            @Override public void onClosed() {
                FXUtils.runInFX(() -> finish("連線結束"));
            }
        });
        this.jvmArg = server.jvmArg();
    }

    public @Nullable String jvmArg() {
        return closed ? null : jvmArg;
    }

    /** Tracks the preparation stages on the progress bar and caption. */
    public void follow(TaskExecutor executor) {
        // Stage updates arrive from the executor's thread; the bar and caption are only changed on
        // the FX thread, and only while the game process has not started yet, so a late
        // preparation stage never drags the bar back from the Java phase.
        executor.addTaskListener(new TaskListener() {
            @Override public void onRunning(Task<?> task) {
                int i = ForgepathLaunchStages.index(task.getInheritedStage());
                if (i < 0) return;
                FXUtils.runInFX(() -> {
                    if (closed || processStartMs >= 0) return;
                    float target = IntroMath.prepBar(i, ForgepathLaunchStages.KEYS.length);
                    // The bar only moves forward: a stage whose target lies below the current fill
                    // leaves both bar and text alone. The very first stage still counts while the
                    // bar is at zero.
                    if (target > bar || bar == 0) {
                        bar = IntroMath.advance(bar, target);
                        text = I18n.i18n(ForgepathLaunchStages.KEYS[i]);
                    }
                });
            }

            @Override public void onStop(boolean success, TaskExecutor ex) {
                // A failed launch must not leave the intro on screen.
                if (!success) FXUtils.runInFX(ForgepathIntro.this::abort);
            }
        });
    }

    public void status(@Nullable String detail) {
        FXUtils.runInFX(() -> {
            if (closed || processStartMs >= 0) return;
            text = detail != null ? detail : I18n.i18n(ForgepathLaunchStages.KEYS[1]);
        });
    }

    /** Called after mod sync: if the animation appeared only now, start
     *  playing it. */
    public void modsChanged() {
        // Only worth a second read when the first read finished empty-handed, nothing is pending
        // and the animation state still holds; this read runs on the calling thread, not the FX
        // thread.
        if (closed || !artDone || art != null || pendingArt != null || state != IntroMath.State.ANIM) return;
        Fpla loaded;
        try {
            loaded = Fpla.load(modsDir);
        } catch (Throwable e) {
            Logger.LOG.warning("Forgepath intro: unable to read the animation after mod sync", e);
            return;
        }
        if (loaded == null) return;
        FXUtils.runInFX(() -> {
            // Rechecked on the FX thread because the state may have changed while the mods folder
            // was read. Once the mod has sent its hello, the mode it was told must not change
            // under it.
            if (closed || art != null || pendingArt != null || state != IntroMath.State.ANIM || helloSeen) return;
            Logger.LOG.info("Forgepath intro: animation found after mod sync, starting it");
            pendingArt = loaded;
            // The decoder aims LEAD_MS ahead of the real start, so its first frame is ready when
            // tick() later resets startMs to the moment the art is swapped in.
            startMs = nowMs() + LEAD_MS;
            startDecoder(loaded);
        });
    }

    /** Sets the action that stops the launch from the intro window. */
    public void setQuitAction(@Nullable Runnable action) {
        this.quitAction = action;
    }

    // -- public signals from the launching (non-FX) thread --

    public void processStarted(long pid) {
        // The pid is stored before processStartMs, so once tick() sees processStartMs set, a key
        // poll or window lookup already has the game pid to match against.
        this.gamePid = pid;
        this.processStartMs = nowMs();
        FXUtils.runInFX(() -> {
            if (closed) return;
            bar = IntroMath.advance(bar, IntroMath.PREP_END);
            text = I18n.i18n("forgepath.intro.java");
            // Stay above the freshly created game window.
            if (stage != null) stage.setAlwaysOnTop(true);
        });
    }

    public void onLog(String line) {
        if (closed || line == null) return;
        // The mod count is parsed once; the first "Loading N mods" line wins and later ones are
        // ignored.
        if (modCount < 0) {
            Matcher m = MODS.matcher(line);
            if (m.find()) {
                // The pattern only matches digits, but a count too long for an int still throws
                // here on the log thread.
                int n = Integer.parseInt(m.group(1));
                modCount = n;
                FXUtils.runInFX(() -> {
                    if (!closed && !windowSeen) text = I18n.i18n("forgepath.intro.mods", n);
                });
            }
        }
        // The LWJGL version line is taken as the sign that the game window exists. It starts the
        // NO_HELLO_MS and NO_TAKEOVER_MS clocks in tick().
        if (!windowSeen && line.toLowerCase(Locale.ROOT).contains("lwjgl version")) {
            windowSeen = true;
            FXUtils.runInFX(() -> {
                if (closed) return;
                windowSeenMs = nowMs();
                bar = IntroMath.advance(bar, IntroMath.WINDOW);
                text = I18n.i18n("forgepath.intro.window");
            });
        }
    }

    public void processExited() {
        // Game gone → intro must not linger.
        FXUtils.runInFX(() -> closeNow(false));
    }

    public void abort() {
        yieldToLauncher();
    }

    /** The launcher needs the screen — close immediately and bring the
     *  main window back. */
    public void yieldToLauncher() {
        if (closed) return;
        yielded = true;
        closeNow(true);
    }

    // -- channel --

    private void handleHello(JsonObject hello) {
        if (closed) return;
        helloSeen = true;
        // A missing mode counts as "anim".
        helloMode = IntroProtocol.mode(IntroProtocol.str(hello, "mode", "anim"));
        Logger.LOG.info("Forgepath intro: mod connected (mod "
                + IntroProtocol.str(hello, "mod", "?") + ", mode " + helloMode + ")");
        // A mod that plays nothing: leave the animation right away.
        if ("simple".equals(helloMode)) {
            // The skip comes before the ack, so the ack already reports the simple state.
            skip(false);
        }
        // Every hello, even a repeated one, gets a fresh ack with the current position and
        // progress.
        sendAck();
    }

    /** Tells the mod the mode to use, the play position and the progress
     *  to continue from. */
    private void sendAck() {
        long now = nowMs();
        // Play position in ms since the animation started; 0 while still, not started, or not
        // animating. For example, startMs 1000 with now 1750 gives 750.
        long pos = (state == IntroMath.State.ANIM && startMs >= 0 && !still) ? now - startMs : 0;
        String mine = (state == IntroMath.State.ANIM && art != null)
                ? (still ? "still" : "anim")
                : "simple";
        // The mode actually sent is whichever of the launcher's and the mod's modes
        // IntroProtocol.calmer picks.
        String mode = IntroProtocol.calmer(mine, helloMode);
        // The mod continues from at least 0.4, the fill given when the game window appeared, even
        // if the launcher's own bar is still lower.
        float base = Math.max(bar, IntroMath.WINDOW);
        // The animation's name goes along with the mode.
        Fpla art = this.art;
        server.send(IntroProtocol.ack(System.currentTimeMillis(), pos, mode, base, text,
                selfPid, art == null ? "" : art.name()));
    }

    private void handle(JsonObject msg) {
        if (closed) return;
        switch (IntroProtocol.type(msg)) {
            case "stage" -> {
                double p = IntroProtocol.dbl(msg, "p", -1);
                if (p >= 0) bar = IntroMath.advance(bar, (float) p);
                String t = IntroProtocol.str(msg, "text", "");
                if (!t.isEmpty()) text = t;
            }
            case "window" -> {
                // Missing fields default to 0, and a zero or negative size is dropped rather than
                // used to place the window.
                int x = (int) IntroProtocol.num(msg, "x", 0);
                int y = (int) IntroProtocol.num(msg, "y", 0);
                int w = (int) IntroProtocol.num(msg, "w", 0);
                int h = (int) IntroProtocol.num(msg, "h", 0);
                // While maximized, place() only records the rect.
                if (w > 0 && h > 0) place(x, y, w, h);
            }
            case "takeover" -> {
                Logger.LOG.info("Forgepath intro: mod took over at "
                        + IntroProtocol.num(msg, "pos", 0) + " ms ("
                        + IntroProtocol.str(msg, "via", "?") + ")");
                // This comes before finish() so the game process may take the foreground as soon
                // as the intro fades out.
                allowGameForeground();
                finish("模組接手");
            }
            case "skip" -> skip(false);
            case "bye" -> finish("模組結束：" + IntroProtocol.str(msg, "why", ""));
            default -> {
                // Unknown messages are ignored.
            }
        }
    }

    // -- skipping (input, mod message, or the never-again toggle) --

    void skip(boolean local) {
        // IntroMath.skip decides the next state. When it returns the same state, nothing happens,
        // so repeated skips send nothing more to the mod.
        IntroMath.State next = IntroMath.skip(state);
        if (next == state) return;
        state = next;
        Logger.LOG.info("Forgepath intro: skipped (" + (local ? "launcher" : "mod") + ")");
        // The decoder stops and its buffer is cleared before layout(), so no stale frame remains
        // for pumpFrame.
        stopDecoder();
        // Only a local skip is reported to the mod. A skip that came from the mod is not echoed
        // back.
        if (local) server.send(IntroProtocol.skip("launcher", neverChecked));
        if (stage != null) layout();
    }

    private void setNever(boolean never) {
        neverChecked = never;
        // Saved off the FX thread so a click never waits on a write.
        Path dir = configDir;
        // Each toggle starts its own writer thread. The writes take turns and each saves the box's
        // latest value, so the last one to finish matches the box.
        Thread t = new Thread(() -> {
            try {
                synchronized (dir) { IntroMath.setIntroEnabled(dir, !neverChecked); }
            } catch (Exception e) {
                Logger.LOG.warning("Forgepath intro: unable to save the preference", e);
            }
        }, "forgepath-intro-prefs");
        t.setDaemon(true);
        t.start();
        // Ticking it also skips the intro now.
        if (never) skip(true);
    }

    // -- animation source (background) --

    private void start() {
        // The loader thread runs only in the animation state. Otherwise artDone is set at once, so
        // tick() does not wait FIRST_FRAME_WAIT_MS for a read that never happens.
        if (state == IntroMath.State.ANIM) {
            Thread loader = new Thread(() -> {
                Fpla loaded = null;
                try {
                    loaded = Fpla.load(modsDir);
                } catch (Throwable e) {
                    Logger.LOG.warning("Forgepath intro: unable to read the animation", e);
                }
                // art is written before artDone, so tick() never sees the read as done while the
                // result is still unset.
                art = loaded;
                artDone = true;
                // Decoding starts here, off the FX thread.
                if (loaded != null && !closed && state == IntroMath.State.ANIM) {
                    startDecoder(loaded);
                }
            }, "forgepath-intro-load");
            loader.setDaemon(true);
            loader.start();
        } else {
            artDone = true;
        }
        timer = new AnimationTimer() {
            @Override public void handle(long now) {
                tick();
            }
        };
        timer.start();
    }

    private void show() {
        shown = true;
        // Read still running: fall back to the simple screen. After an empty read the state stays
        // ANIM (layout shows the simple screen while art is null), so an animation found after
        // mod sync still replaces it.
        if (art == null && !artDone && state == IntroMath.State.ANIM) state = IntroMath.State.SIMPLE;
        build();
        Stage main = Controllers.getStage();
        if (main != null) {
            // The launcher's icons for the intro window and its title bar.
            stage.getIcons().setAll(main.getIcons());
            if (!main.getIcons().isEmpty()) titleIcon.setImage(main.getIcons().get(0));
            // Hide the launcher while the intro is on screen.
            if (main.isShowing()) {
                mainHidden = true;
                main.hide();
            }
        }
        stage.show();
        stage.toFront();
        stage.requestFocus();
        // The clock is reset at show, so frames decoded earlier against the loader-time startMs
        // are discarded or caught up by pumpFrame.
        if (state == IntroMath.State.ANIM) startMs = nowMs();
        // Once the game process exists, stay above its window.
        if (processStartMs >= 0) stage.setAlwaysOnTop(true);
    }

    /** Ends the intro: fades out when shown, otherwise closes at once. */
    private void finish(String why) {
        // fadeStartMs >= 0 means a fade is already running. A second finish (say a takeover and
        // then a bye) does not restart it.
        if (closed || fadeStartMs >= 0) return;
        Logger.LOG.info("Forgepath intro: finishing (" + why + ")");
        if (shown && stage != null) {
            fadeStartMs = nowMs();
        } else {
            closeNow(false);
        }
    }

    /**
     * @param restoreMain bring the launcher window back — only when the
     * intro steps aside for the launcher, not when the game takes over.
     */
    private void closeNow(boolean restoreMain) {
        if (closed) return;
        // closed is set first, so the callbacks and background threads below stop at their own
        // closed checks instead of touching a half-torn-down intro.
        closed = true;
        // Only clears the shared slot when it still points to this intro, so a newer intro started
        // by begin() keeps its place.
        if (current == this) current = null;
        if (timer != null) timer.stop();
        stopDecoder();
        server.close();
        art = null;
        if (stage != null) {
            // Always-on-top is dropped before hiding, so the stage does not keep that flag if it
            // is shown again.
            stage.setAlwaysOnTop(false);
            stage.hide();
        }
        if (restoreMain && mainHidden) {
            Stage main = Controllers.getStage();
            if (main != null) {
                // The launcher's opacity is reset to full before it is shown again.
                main.setOpacity(1.0);
                main.show();
                main.toFront();
            }
        }
    }

    // -- tick (FX thread) --

    private void tick() {
        if (closed) return;
        long now = nowMs();

        if (!shown) {
            // Show once the first frame is decoded (or there is no
            // animation), or after FIRST_FRAME_WAIT_MS at the latest.
            boolean ready = state != IntroMath.State.ANIM || (artDone && (art == null || peekReady()));
            if (!ready && now - beginMs < FIRST_FRAME_WAIT_MS) return;
            show();
        }

        if (fadeStartMs >= 0) {
            double a = IntroMath.fade(now - fadeStartMs, FADE_MS);
            // Opacity comes from IntroMath.fade over FADE_MS (180 ms). Once it reaches 0 the
            // window closes without restoring the launcher, because the game has the screen.
            stage.setOpacity(a);
            if (a <= 0) {
                closeNow(false);
                return;
            }
        }

        if (processStartMs >= 0 && !windowSeen) {
            // Between process start and the window line, the bar creeps forward by elapsed time
            // against the launch estimate. advance() keeps it from moving back.
            bar = IntroMath.advance(bar, IntroMath.javaBar(now - processStartMs, estimateMs));
        }

        // Never keep the game covered indefinitely.
        if (windowSeenMs >= 0) {
            // No hello within NO_HELLO_MS (3 s) of the window line means no mod is listening, so
            // the intro ends. With a hello, the intro waits up to NO_TAKEOVER_MS (20 s) in total.
            if (!helloSeen && now - windowSeenMs >= NO_HELLO_MS) {
                finish("模組沒有連線（舊版模組）");
            } else if (now - windowSeenMs >= NO_TAKEOVER_MS) {
                finish("模組沒有接手");
            }
        } else if (processStartMs >= 0 && now - processStartMs >= NO_WINDOW_MS) {
            finish("遊戲視窗一直沒出現");
        }

        pollKeys();

        // An animation found after mod sync replaces the simple screen once
        // its first frame is decoded, unless the mod already connected.
        Fpla pending = pendingArt;
        // pendingArt is cleared even when it is not applied, so a mod that connected in between
        // keeps the mode it was told.
        if (pending != null && peekReady()) {
            pendingArt = null;
            if (state == IntroMath.State.ANIM && !helloSeen) {
                art = pending;
                startMs = now;
                layout();
            }
        }

        if (state == IntroMath.State.ANIM && art != null) {
            pumpFrame(now);
        }

        updateBar();
    }

    // -- skip keys: read globally while the launcher or the game is in front --

    private void pollKeys() {
        // Only while the animation plays and before the fade; the quit
        // confirmation handles its own keys.
        if (state != IntroMath.State.ANIM || fadeStartMs >= 0) return;
        if (confirmPane != null && confirmPane.isVisible()) return;
        Win w = Win.INSTANCE;
        if (w == null) return;
        try {
            // Key state is global, so the foreground window's owner is checked first. Without
            // that, keys typed into another program would skip the intro.
            Pointer fg = w.GetForegroundWindow();
            if (fg == null) return;
            IntByReference pid = new IntByReference();
            w.GetWindowThreadProcessId(fg, pid);
            long p = pid.getValue();
            // Foreign foreground window: its keys are not ours.
            if (p != selfPid && p != gamePid) {
                // A foreign window feeds "nothing pressed", which lets the key state machine see a
                // release before the next press counts.
                keys.feed(false, false);
                return;
            }
            // Read the keys directly so they count while the game window
            // has the focus too.
            boolean esc = (w.GetAsyncKeyState(0x1B) & 0x8000) != 0;
            boolean space = (w.GetAsyncKeyState(0x20) & 0x8000) != 0;
            if (keys.feed(esc, space)) skip(true);
        } catch (Throwable ignored) {
            // A JNA failure on one tick is no reason to stop.
        }
    }

    /** Lets the game process take the foreground once the mod took over. */
    private void allowGameForeground() {
        Win w = Win.INSTANCE;
        long pid = gamePid;
        if (w == null || pid <= 0) return;
        try {
            // The pid is narrowed to int for the user32 call.
            w.AllowSetForegroundWindow((int) pid);
        } catch (Throwable ignored) {
        }
    }

    // -- decoding --

    private boolean peekReady() {
        synchronized (ring) {
            return !ring.isEmpty();
        }
    }

    private void startDecoder(Fpla anim) {
        Thread t = new Thread(() -> decodeLoop(anim), "forgepath-intro-decode");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        // decoder is set before start(), so decodeLoop's owner check passes from its first pass. A
        // later startDecoder replaces the field, and the older loop ends.
        decoder = t;
        t.start();
    }

    private void stopDecoder() {
        Thread t = decoder;
        decoder = null;
        if (t != null) t.interrupt();
        // The buffer is cleared under its lock, so pumpFrame never reads a frame from a stopped
        // decoder.
        synchronized (ring) {
            ring.clear();
        }
    }

    private void decodeLoop(Fpla anim) {
        long next = 0;
        try {
            // The loop ends once the intro closes, another decoder replaces this one, or the state
            // leaves the animation.
            while (!closed && decoder == Thread.currentThread() && state == IntroMath.State.ANIM) {
                synchronized (ring) {
                    // While RING (3) frames wait, the loop polls every 15 ms. Waking on notifyAll
                    // from pumpFrame, or on the timeout, lets it also notice closing.
                    while (ring.size() >= RING && !closed) {
                        ring.wait(15);
                    }
                }
                // Frame index modulo the file's own frame count.
                long sm = startMs;
                // Target sequence at now plus LEAD_MS. Before the start time is known, it decodes
                // from frame 0.
                long want = sm < 0 ? 0 : IntroMath.seqAt(nowMs() - sm + LEAD_MS, anim.fps);
                // With motion off, only STILL_FRAME is decoded; otherwise IntroMath.nextDecode
                // picks between the next frame in order and the wanted one.
                long seq = still ? STILL_FRAME : IntroMath.nextDecode(next, want);
                // The sequence keeps growing while the index wraps: with 48 frames, sequence 50
                // decodes frame 2.
                int index = (int) (seq % anim.frames);
                // An undecodable JPEG shows up as an error image, not as an
                // exception.
                Image img = new Image(anim.jpeg(index));
                if (img.isError()) {
                    throw new IllegalStateException("JPEG 解不開（第 " + seq + " 張）", img.getException());
                }
                synchronized (ring) {
                    ring.addLast(new Frame(seq, img));
                }
                next = seq + 1;
                // A still decoder stops after its single frame; the ring then holds that one frame
                // for good.
                if (still) return; // one frame is all there is
            }
        } catch (InterruptedException e) {
            // An interrupt from stopDecoder is an ordinary stop and does not switch the screen to
            // simple.
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            Logger.LOG.warning("Forgepath intro: decoding stopped, switching to the simple screen", e);
            FXUtils.runInFX(() -> {
                if (!closed && state == IntroMath.State.ANIM) {
                    state = IntroMath.State.SIMPLE;
                    if (stage != null) layout();
                }
            });
        }
    }

    private void pumpFrame(long now) {
        // When still, Long.MAX_VALUE lets the single decoded frame always be consumable. A missing
        // art falls back to 12 fps only to keep the arithmetic defined.
        long want = still ? Long.MAX_VALUE : IntroMath.seqAt(now - Math.max(0, startMs), art == null ? 12 : art.fps);
        Image img = null;
        synchronized (ring) {
            long[] seqs = new long[ring.size()];
            int i = 0;
            for (Frame f : ring) seqs[i++] = f.seq;
            // n frames at the head are due by now. Only the last of them is shown; the earlier
            // ones are dropped so playback catches up instead of lagging.
            int n = IntroMath.consumable(seqs, want);
            for (int k = 0; k < n; k++) {
                img = ring.pollFirst().img;
            }
            // Wakes the decoder waiting on a full buffer.
            if (n > 0) ring.notifyAll();
        }
        // With nothing due, the previous frame stays on screen.
        if (img != null) frameView.setImage(img);
    }

    // -- UI --

    private void build() {
        stage = new Stage(StageStyle.UNDECORATED);
        stage.setTitle(I18n.i18n("forgepath.brand"));
        stage.setResizable(false);

        root = new Pane();
        root.setStyle("-fx-background-color: #0D0A08;");

        simpleBg = new Rectangle();
        // Clipped to the render rect, so the cover-cropped art does not spill.
        frameBox = new Pane();
        frameBox.setClip(new Rectangle());
        frameView = new ImageView();
        frameView.setSmooth(true);
        frameView.setPreserveRatio(false);
        frameBox.getChildren().add(frameView);
        // The clip is kept in userData too, though layout() reads it back through getClip().
        frameBox.setUserData(frameBox.getClip());
        title = new Text(I18n.i18n("forgepath.brand"));
        title.setFill(Color.web("#F7F1E4"));
        title.setTextAlignment(TextAlignment.CENTER);
        title.setTextOrigin(VPos.BOTTOM);
        goldLine = new Rectangle();
        goldLine.setFill(Color.web("#EBCB8B", 0.5803921568627451));
        shade = new Rectangle();
        barBack = new Rectangle();
        barBack.setFill(Color.web("#100C0A", 0.7529411764705882));
        barFill = new Rectangle();
        barFill.setFill(Color.web("#B4501C"));
        barHi = new Rectangle();
        barHi.setFill(Color.web("#FFD9A0", 0.3764705882352941));
        barHead = new Rectangle();
        barHead.setFill(Color.web("#FFB24A")); // the advancing edge
        caption = new Text();
        caption.setFill(Color.web("#E8D9C0"));
        caption.setTextAlignment(TextAlignment.CENTER);
        caption.setTextOrigin(VPos.BOTTOM);
        hint = new Text(I18n.i18n("forgepath.intro.hint"));
        hint.setFill(Color.web("#8D93A8"));
        hint.setTextOrigin(VPos.BOTTOM);
        skipButton = new Button(I18n.i18n("forgepath.intro.skip"));
        skipButton.setFocusTraversable(false);
        skipButton.setOnAction(e -> skip(true));
        neverBox = new CheckBox(I18n.i18n("forgepath.intro.never"));
        neverBox.setFocusTraversable(false);
        neverBox.setSelected(neverChecked);
        neverBox.selectedProperty().addListener((obs, was, never) -> setNever(never));

        // Title bar colours follow the system theme, read once at build.
        darkBar = systemDark();
        // barBg and glyphColor are static and are set before the glyph builders read them; another
        // intro building later overwrites them for all.
        barBg = darkBar ? Color.web("#202020") : Color.WHITE;
        glyphColor = darkBar ? Color.WHITE : Color.web("#1A1A1A");

        buildWindowButtons();
        buildTitleBar();
        buildConfirm();
        // A click on a control is its action alone — it must never reach
        // the whole-stage skip handler.
        for (Node n : new Node[]{skipButton, neverBox, titleBar, confirmPane}) {
            // The clicks are consumed at these nodes before they bubble to root, whose handler
            // would skip.
            n.addEventHandler(MouseEvent.MOUSE_CLICKED, Event::consume);
        }
        root.getChildren().addAll(simpleBg, frameBox, title, goldLine,
                shade, barBack, barFill, barHi, barHead, caption, hint,
                skipButton, neverBox, confirmPane);
        // A click anywhere else skips.
        root.setOnMouseClicked(ev -> skip(true));

        shell = new Pane(root, titleBar);
        shell.setStyle("-fx-background-color: #0D0A08;");
        Scene scene = new Scene(shell);
        scene.setFill(Color.web("#0D0A08"));
        // A filter, so the keys are seen before any control consumes them.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, ev -> {
            // The quit confirmation handles the keys first.
            if (confirmPane.isVisible()) {
                if (ev.getCode() == KeyCode.ESCAPE) {
                    showConfirm(false);
                } else if (ev.getCode() == KeyCode.ENTER) {
                    quitGame();
                }
                ev.consume();
                return;
            }
            if (ev.getCode() == KeyCode.ESCAPE || ev.getCode() == KeyCode.SPACE) {
                skip(true);
                ev.consume();
            }
        });
        stage.setScene(scene);
        // A close request from the system is a skip, not an exit.
        stage.setOnCloseRequest(e -> {
            e.consume();
            skip(true);
        });
        // Coming back from minimized restores the game windows we minimized.
        stage.iconifiedProperty().addListener((obs, was, min) -> {
            if (!min) restoreGameWindows();
        });

        Screen primary = Screen.getPrimary();
        // A non-positive output scale is treated as 1 so divisions by scale stay finite.
        scale = primary.getOutputScaleX() > 0 ? primary.getOutputScaleX() : 1;
        javafx.geometry.Rectangle2D bounds = primary.getBounds();
        // Expected game rect on the primary screen, in physical pixels.
        int[] rect = IntroMath.gameRect(
                (int) Math.round(bounds.getMinX() * scale),
                (int) Math.round(bounds.getMinY() * scale),
                (int) Math.round(bounds.getWidth() * scale),
                (int) Math.round(bounds.getHeight() * scale),
                gameW, gameH, fullscreen);
        // The window starts at the expected game rect; "window" messages from the mod replace it
        // later.
        place(rect[0], rect[1], rect[2], rect[3]);
    }

    /** A game rect report in physical pixels; while maximized it is only
     *  recorded. */
    private void place(int x, int y, int w, int h) {
        if (stage == null) return;
        // The rect is always recorded, so un-maximizing returns to the latest reported position
        // even if it arrived while maximized.
        gameRect = new int[]{x, y, w, h};
        if (maxed) return;
        apply(x, y, w, h);
    }

    private void apply(int x, int y, int w, int h) {
        pw = w;
        ph = h;
        double wx = x / scale;
        // wy is where the stage top would be with the title bar stacked above the game area.
        double wy = y / scale - TB_H;
        // The title bar goes above the game area when the screen has room
        // for it there; otherwise it lies over the top of the game area.
        List<Screen> on = Screen.getScreensForRectangle(wx, y / scale,
                Math.max(1, w / scale), Math.max(1, h / scale));
        javafx.geometry.Rectangle2D vb = (on.isEmpty()
                ? Screen.getPrimary() : on.get(0)).getVisualBounds();
        // Stacked only when not fullscreen and the bar still fits inside the visual bounds. The
        // 0.5 allows for rounding: game top 32 px below the work area's top on a 1.0 scale gives
        // wy 0, which is still accepted.
        barStacked = !fullscreen && wy >= vb.getMinY() - 0.5;
        double leftover = barStacked ? TB_H : 0;
        stage.setX(wx);
        stage.setY(barStacked ? wy : y / scale);
        stage.setWidth(w / scale);
        // The stage is one title-bar taller when the bar is stacked, so the game area itself keeps
        // the game's size.
        stage.setHeight(h / scale + leftover);
        layout();
    }

    /** The whole stage in logical units: geometry is physical ÷ scale,
     *  sizes are render px × guiScale ÷ scale. */
    private void layout() {
        // Does nothing until build() and a first placement have given a positive size.
        if (root == null || pw <= 0 || ph <= 0) return;
        double k = scale;
        double lw = pw / k;
        double lh = ph / k;
        // Everything shifts down under a stacked title bar.
        root.setLayoutY(barStacked ? TB_H : 0);
        layoutTitleBar(lw);
        // Simple whenever no art is applied, even in the animation state. This covers the gap
        // before a pending animation is swapped in.
        boolean simple = state != IntroMath.State.ANIM || art == null;
        // Sizes come from a GUI scale derived from the physical size; px1 is one scaled pixel, at
        // least 1.
        int gs = IntroMath.guiScale(pw, ph);
        int px1 = Math.max(1, gs);

        // Gradient for the simple screen, the cover-cropped art otherwise.
        simpleBg.setWidth(lw);
        simpleBg.setHeight(lh);
        simpleBg.setFill(new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
                new Stop(0, SIMPLE_TOP), new Stop(1, SIMPLE_BOTTOM)));
        simpleBg.setVisible(simple);
        frameBox.setVisible(!simple);
        Rectangle clip = (Rectangle) frameBox.getClip();
        clip.setWidth(lw);
        clip.setHeight(lh);
        Fpla anim = art;
        if (anim != null) {
            // cover() gives the x, y, w and h that fill the render rect while keeping the art's
            // ratio. The overflow is cut by frameBox's clip.
            int[] cover = IntroMath.cover(pw, ph, anim.width, anim.height);
            frameView.setLayoutX(cover[0] / k);
            frameView.setLayoutY(cover[1] / k);
            frameView.setFitWidth(cover[2] / k);
            frameView.setFitHeight(cover[3] / k);
        }
        if (simple) frameView.setImage(null);

        // Title and gold rule, on the simple screen only.
        int ty = ph * 42 / 100;
        // Title size is ph / 14 physical pixels, at least 24. At 1080 tall that is 77, shown as 77
        // / k logical units.
        title.setFont(Font.font(FONT, FontWeight.BOLD, Math.max(24, ph / 14) / k));
        title.setWrappingWidth(lw);
        title.setLayoutX(0);
        title.setLayoutY(ty / k);
        title.setVisible(simple);
        int glw = Math.max(40, pw / 9);
        int glh = Math.max(1, gs / 2);
        int gly = ty + Math.max(6, ph / 60);
        goldLine.setX((pw - glw) / 2.0 / k);
        goldLine.setY(gly / k);
        goldLine.setWidth(glw / k);
        goldLine.setHeight(glh / k);
        goldLine.setVisible(simple);
        // Body text size, floored at 12.
        double fs = Math.max(12, 9 * gs) / k;
        caption.setFont(Font.font(FONT, FontWeight.BOLD, fs));
        caption.setWrappingWidth(lw);
        caption.setLayoutX(0);
        // The skip hint only where there is an animation to skip.
        hint.setFont(Font.font(FONT, FontWeight.BOLD, fs));
        hint.setVisible(!simple);
        // The hint's font is set before its width is read, so the right-alignment uses the new
        // size.
        double hw = hint.getLayoutBounds().getWidth();
        hint.setLayoutX((pw - 10 * px1) / k - hw);
        hint.setLayoutY((ph - 6 * px1) / k);
        // Skip button top-right, never-again box bottom-left.
        String btn = "-fx-background-color: rgba(13,10,8,0.45); -fx-text-fill: #E8D9C0;"
                + " -fx-background-radius: 4; -fx-border-color: rgba(232,217,192,0.35);"
                + " -fx-border-radius: 4; -fx-cursor: hand;"
                + " -fx-padding: 3 12 3 12; -fx-font-family: '" + FONT + "'; -fx-font-weight: bold;"
                + " -fx-font-size: " + fs + "px;";
        skipButton.setStyle(btn);
        skipButton.setVisible(!simple);
        // applyCss and autosize give the controls their real size now. Without them the widths and
        // heights read below would be stale or zero.
        skipButton.applyCss();
        skipButton.autosize();
        // The x offset is 10 * px1 / k in integer division. With px1 3 and k 1.5 it comes to 20
        // logical units.
        skipButton.setLayoutX(lw - skipButton.getWidth() - 10 * px1 / k);
        // Below the title bar when it lies over the game area.
        skipButton.setLayoutY((barStacked ? 0 : TB_H) + 8 * px1 / k);
        neverBox.setStyle("-fx-text-fill: #8D93A8; -fx-font-family: '" + FONT + "';"
                + " -fx-font-size: " + fs + "px;");
        neverBox.applyCss();
        neverBox.autosize();
        neverBox.setLayoutX(10 * px1 / k);
        neverBox.setLayoutY((ph - 6 * px1) / k - neverBox.getHeight());

        // Progress bar, kept clear of the never-again box and the hint.
        int leftEnd = (int) Math.ceil((neverBox.getLayoutX() + neverBox.getWidth()) * k);
        int rightStart = simple ? pw : (int) Math.floor(hint.getLayoutX() * k);
        double topL = neverBox.getLayoutY() * k;
        double topR = simple ? ph : (hint.getLayoutY() - hint.getLayoutBounds().getHeight()) * k;
        // barClear moves the bar clear of the controls with 8 scaled pixels of gap. Index 4 of the
        // result is the top of the shaded band.
        barRect = IntroMath.barClear(IntroMath.bar(pw, ph, gs), pw, leftEnd, rightStart,
                (int) Math.floor(Math.min(topL, topR)), 8 * px1);
        int bx = barRect[0];
        int by = barRect[1];
        int bw = barRect[2];
        int bh = barRect[3];
        // A fade under the bar keeps the caption readable over the art.
        shade.setX(0);
        shade.setY(barRect[4] / k);
        shade.setWidth(lw);
        shade.setHeight(Math.max(0, ph - barRect[4]) / k);
        shade.setFill(new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
                new Stop(0, Color.web("#0D0A08", 0.0)),
                new Stop(1, Color.web("#0D0A08", 0.5490196078431373))));
        barBack.setX((bx - px1) / k);
        barBack.setY((by - px1) / k);
        barBack.setWidth((bw + 2 * px1) / k);
        barBack.setHeight((bh + 2 * px1) / k);
        caption.setLayoutY((by - 4 * px1) / k);
        layoutWindowButtons(lw, lh, fs);
        updateBar();
    }

    /** Updates the progress bar fill and the caption. */
    private void updateBar() {
        if (barRect == null) return;
        double k = scale;
        int px1 = Math.max(1, IntroMath.guiScale(pw, ph));
        int bx = barRect[0];
        int by = barRect[1];
        int bw = barRect[2];
        int bh = barRect[3];
        // bar is clamped to 0..1 before being scaled. A fill that rounds to 0 pixels hides all
        // three bar pieces.
        int fw = Math.round(bw * IntroMath.clamp01(bar));
        boolean any = fw > 0;
        barFill.setVisible(any);
        barHi.setVisible(any);
        barHead.setVisible(any);
        if (any) {
            barFill.setX(bx / k);
            barFill.setY(by / k);
            barFill.setWidth(fw / k);
            barFill.setHeight(bh / k);
            barHi.setX(bx / k);
            barHi.setY(by / k);
            barHi.setWidth(fw / k);
            barHi.setHeight(px1 / k);
            // The head is the last 2 px1 of the fill, or the whole fill when it is narrower, and
            // it reaches 1 px1 past the bar on top and bottom.
            int hx = Math.max(bx, bx + fw - 2 * px1);
            barHead.setX(hx / k);
            barHead.setY((by - px1) / k);
            barHead.setWidth((bx + fw - hx) / k);
            barHead.setHeight((bh + 2 * px1) / k);
        }
        // Only touch the caption when the text changed.
        if (!text.equals(caption.getText())) caption.setText(text);
    }

    /** Sets the stroke colour of the Lines in a glyph group. */
    private static void recolor(Node g, Color c) {
        if (g instanceof Group grp) {
            for (Node n : grp.getChildren()) {
                if (n instanceof Line l) l.setStroke(c);
            }
        }
    }

    /** Whether the title bar should be dark: the override property, the
     *  launcher's dark mode, then the Windows app theme. */
    private static boolean systemDark() {
        String force = System.getProperty("forgepath.intro.dark");
        // A set property decides alone, and any value other than "true" means light.
        if (force != null) {
            return Boolean.parseBoolean(force);
        }
        try {
            // The launcher's dark-mode setting comes before the Windows theme; the registry is
            // only read when it is absent.
            if (FXUtils.DARK_MODE != null) return FXUtils.DARK_MODE.get();
            WinReg reg = WinReg.INSTANCE;
            if (reg == null) return false;
            Object v = reg.queryValue(WinReg.HKEY.HKEY_CURRENT_USER,
                    "Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
                    "AppsUseLightTheme");
            // AppsUseLightTheme at 0 means dark. A missing value or one that is not an integer
            // counts as light.
            return v instanceof Integer i && i == 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void buildTitleBar() {
        titleIcon = new ImageView();
        titleIcon.setFitWidth(16);
        titleIcon.setFitHeight(16);
        titleIcon.setPreserveRatio(true);
        titleIcon.setSmooth(true);
        // Built-in icon until show() sets the launcher's.
        try {
            titleIcon.setImage(FXUtils.newBuiltinImage("/assets/img/icon.png"));
        } catch (Throwable ignored) {
            // no icon — the title bar still works.
        }
        titleLabel = new Label(I18n.i18n("forgepath.brand"));
        titleLabel.setTextFill(darkBar ? Color.WHITE : Color.web("#1A1A1A"));
        titleLabel.setStyle("-fx-font-family: '" + FONT + "'; -fx-font-size: 12px;");
        Pane spacer = new Pane();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox left = new HBox(8, titleIcon, titleLabel);
        left.setAlignment(Pos.CENTER_LEFT);
        left.setPadding(new Insets(0, 0, 0, 10));
        titleBar = new HBox(left, spacer, winBar);
        titleBar.setAlignment(Pos.CENTER_LEFT);
        // Fixed height.
        titleBar.setMinHeight(TB_H);
        titleBar.setPrefHeight(TB_H);
        titleBar.setMaxHeight(TB_H);
        titleBar.setBackground(new Background(
                new BackgroundFill(barBg, null, null)));
        // A hairline under the title bar.
        titleBar.setBorder(new Border(new BorderStroke(
                darkBar ? Color.web("#2B2B2B") : Color.web("#E5E5E5"),
                BorderStrokeStyle.SOLID, null, new BorderWidths(0, 0, 1, 0))));
        // Drag the window by its title bar.
        titleBar.setOnMousePressed(e -> {
            // The offset is recorded on every press, including presses on the buttons. Dragging
            // ignores a button target, so it does not move the window.
            dragDX = e.getScreenX() - stage.getX();
            dragDY = e.getScreenY() - stage.getY();
        });
        titleBar.setOnMouseDragged(e -> {
            // A maximized window stays put while dragged.
            if (!maxed && !(e.getTarget() instanceof Button)) {
                stage.setX(e.getScreenX() - dragDX);
                stage.setY(e.getScreenY() - dragDY);
            }
        });
        // Double-click on the title bar toggles maximize.
        titleBar.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && !(e.getTarget() instanceof Button)) toggleMaximize();
        });
    }

    /** Title bar geometry for the current width. */
    private void layoutTitleBar(double lw) {
        if (titleBar == null) return;
        titleBar.setMinWidth(lw);
        titleBar.setPrefWidth(lw);
        titleBar.setMaxWidth(lw);
        titleBar.resizeRelocate(0, 0, lw, TB_H);
    }

    // -- window buttons --

    private void buildWindowButtons() {
        // Hover and press overlays follow the bar's theme.
        String hover = darkBar ? "rgba(255,255,255,0.09)" : "rgba(0,0,0,0.06)";
        String press = darkBar ? "rgba(255,255,255,0.16)" : "rgba(0,0,0,0.12)";
        minButton = windowButton(glyphMinimize(), hover, press,
                new Tooltip(I18n.i18n("forgepath.intro.win.minimize")));
        maxTip = new Tooltip(I18n.i18n("forgepath.intro.win.maximize"));
        maxButton = windowButton(glyphMaximize(), hover, press, maxTip);
        closeButton = windowButton(glyphClose(), BAR_CLOSE_HOVER, BAR_CLOSE_PRESS,
                new Tooltip(I18n.i18n("forgepath.intro.win.close")));
        // The close glyph turns white on the red hover.
        closeButton.hoverProperty().addListener((obs, was, in) ->
                recolor(closeButton.getGraphic(), in ? Color.WHITE : glyphColor));
        minButton.setOnAction(e -> minimize());
        maxButton.setOnAction(e -> toggleMaximize());
        closeButton.setOnAction(e -> showConfirm(true));
        winBar = new HBox(minButton, maxButton, closeButton);
        // Only the buttons catch the mouse; the rest of the bar stays
        // draggable.
        winBar.setPickOnBounds(false);
    }

    private static Button windowButton(Node glyph, String hover, String press,
                                       Tooltip tip) {
        Button b = new Button();
        b.setGraphic(glyph);
        b.setFocusTraversable(false);
        b.setMinSize(WIN_BTN_W, WIN_BTN_H);
        b.setPrefSize(WIN_BTN_W, WIN_BTN_H);
        b.setMaxSize(WIN_BTN_W, WIN_BTN_H);
        String base = "-fx-background-radius: 0; -fx-border-width: 0; -fx-padding: 0;"
                + " -fx-cursor: hand; -fx-background-insets: 0; -fx-background-color: ";
        // Press beats hover, and with neither the background is transparent. It is repainted on
        // every change of either state.
        Runnable paint = () -> b.setStyle(base + (b.isPressed() ? press
                : b.isHover() ? hover : "transparent") + ";");
        b.hoverProperty().addListener((o, a, c) -> paint.run());
        b.pressedProperty().addListener((o, a, c) -> paint.run());
        paint.run();
        tip.setStyle("-fx-font-family: '" + FONT + "';");
        Tooltip.install(b, tip);
        return b;
    }

    // -- glyphs: thin stroked shapes in the glyph colour --

    private static Line stroke(double x1, double y1, double x2, double y2) {
        Line l = new Line(x1, y1, x2, y2);
        l.setStroke(glyphColor);
        l.setStrokeWidth(1);
        l.setStrokeLineCap(StrokeLineCap.SQUARE);
        return l;
    }

    private static Rectangle box(double x, double y, double s, Color fill) {
        Rectangle r = new Rectangle(x, y, s, s);
        r.setFill(fill);
        r.setStroke(glyphColor);
        r.setStrokeWidth(1);
        return r;
    }

    /** Minimize: a horizontal stroke; the transparent frame gives the glyph
     *  the same size as the others. */
    private static Group glyphMinimize() {
        Rectangle frame = new Rectangle(0, 0, 11, 11);
        frame.setFill(Color.TRANSPARENT);
        return new Group(
                frame,
                stroke(0.5, 5.5, 10.5, 5.5));
    }

    private static Group glyphMaximize() {
        return new Group(box(0.5, 0.5, 10, Color.TRANSPARENT));
    }

    private static Group glyphRestore() {
        // Two overlapping boxes, the front one filled with the bar colour.
        return new Group(
                box(2.5, 0.5, 8, Color.TRANSPARENT), // back box (right, top)
                box(0.5, 2.5, 8, barBg)); // front box (left, bottom, on top)
    }

    private static Group glyphClose() {
        return new Group(
                stroke(0.5, 0.5, 10.5, 10.5),
                stroke(10.5, 0.5, 0.5, 10.5));
    }

    // -- quit confirmation --

    private void buildConfirm() {
        confirmTitle = new Label(I18n.i18n("forgepath.intro.quit.title"));
        confirmTitle.setTextFill(Color.web("#F7F1E4"));
        confirmBody = new Label(I18n.i18n("forgepath.intro.quit.body"));
        confirmBody.setTextFill(Color.web("#C9BFAE"));
        confirmBody.setWrapText(true);
        confirmOk = new Button(I18n.i18n("forgepath.intro.quit.ok"));
        confirmCancel = new Button(I18n.i18n("forgepath.intro.quit.cancel"));
        confirmOk.setFocusTraversable(false);
        confirmCancel.setFocusTraversable(false);
        confirmOk.setOnAction(e -> quitGame());
        confirmCancel.setOnAction(e -> showConfirm(false));
        HBox buttons = new HBox(10, confirmCancel, confirmOk);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        confirmBox = new VBox(10, confirmTitle, confirmBody, buttons);
        confirmBox.setPadding(new Insets(18, 22, 16, 22));
        confirmBox.setStyle("-fx-background-color: linear-gradient(to bottom,"
                + " #141B33, #0A0E1C); -fx-background-radius: 6;"
                + " -fx-border-color: rgba(235,203,139,0.58);"
                + " -fx-border-radius: 6; -fx-border-width: 1;");
        confirmMask = new Rectangle();
        confirmMask.setFill(Color.web("#05070F", 0.62));
        // The pane spans the whole stage, so the dialog is modal for the
        // whole window.
        confirmPane = new Pane(confirmMask, confirmBox);
        confirmPane.setVisible(false);
        confirmMask.setOnMouseClicked(e -> showConfirm(false));
    }

    private void layoutWindowButtons(double lw, double lh, double fs) {
        if (winBar == null) return;
        // The maximize button doubles as restore; glyph and tooltip name
        // its next action.
        maxButton.setGraphic(maxed ? glyphRestore() : glyphMaximize());
        maxTip.setText(I18n.i18n(maxed ? "forgepath.intro.win.restore"
                : "forgepath.intro.win.maximize"));
        // Mask over the whole stage, dialog centred.
        confirmMask.setWidth(lw);
        confirmMask.setHeight(lh);
        String font = " -fx-font-family: '" + FONT + "';";
        confirmTitle.setStyle("-fx-font-weight: bold; -fx-font-size: " + fs * 1.25 + "px;" + font);
        confirmBody.setStyle("-fx-font-size: " + fs + "px;" + font);
        String btn = " -fx-background-radius: 4; -fx-border-radius: 4; -fx-cursor: hand;"
                + " -fx-padding: 4 16 4 16; -fx-font-weight: bold; -fx-font-size: " + fs + "px;" + font;
        confirmOk.setStyle("-fx-background-color: #B4501C; -fx-text-fill: #F7F1E4;"
                + " -fx-border-color: #FFB24A;" + btn);
        confirmCancel.setStyle("-fx-background-color: rgba(13,10,8,0.45); -fx-text-fill: #E8D9C0;"
                + " -fx-border-color: rgba(232,217,192,0.35);" + btn);
        // Dialog width grows with the font size, bounded by the stage.
        double bw = Math.max(200, Math.min(lw - 32, Math.max(320, fs * 26)));
        confirmBox.applyCss();
        // The height is taken from the chosen width so the wrapped body text fits.
        double bh = confirmBox.prefHeight(bw);
        confirmBox.resizeRelocate((lw - bw) / 2, (lh - bh) / 2, bw, bh);
    }

    /** Shows or hides the quit confirmation. */
    private void showConfirm(boolean show) {
        if (confirmPane == null || closed) return;
        confirmPane.setVisible(show);
        // Laying out on show sizes the mask and the dialog to the stage as it is now.
        if (show && stage != null) layout();
    }

    // -- minimize: take the game windows along --

    private void minimize() {
        if (stage == null) return;
        // Only windows minimized by this call are remembered, so windows the player minimized
        // before are left minimized on restore.
        minimizedGame.clear();
        Win w = Win.INSTANCE;
        if (w != null) {
            for (Pointer h : gameWindows()) {
                try {
                    if (!w.IsIconic(h)) {
                        w.ShowWindow(h, 7); // SW_SHOWMINNOACTIVE
                        minimizedGame.add(h);
                    }
                } catch (Throwable ignored) {
                    // One window failing to minimize is no reason to drop the rest.
                }
            }
        }
        // The intro window goes down after the game windows, so it does not end up behind them.
        stage.setIconified(true);
    }

    /** Restores only the game windows we minimized ourselves. */
    private void restoreGameWindows() {
        Win w = Win.INSTANCE;
        if (w != null) {
            for (Pointer h : minimizedGame) {
                try {
                    if (w.IsIconic(h)) {
                        w.ShowWindow(h, 4); // SW_SHOWNOACTIVATE — back, without taking focus
                    }
                } catch (Throwable ignored) {
                    // One window that stays minimized is no reason to stop.
                }
            }
        }
        // The list is cleared even for windows that failed to restore; a later restore does not
        // retry them.
        minimizedGame.clear();
        // Back above the game once it is running.
        if (stage != null && !closed && processStartMs >= 0) {
            stage.setAlwaysOnTop(true);
            stage.toFront();
        }
    }

    // -- maximize --

    private void toggleMaximize() {
        if (stage == null) return;
        maxed = !maxed;
        if (maxed) {
            // Maximizing covers the full bounds, not the visual bounds, of the screen the stage is
            // on, so it also covers the taskbar area.
            javafx.geometry.Rectangle2D b = screenOfStage().getBounds();
            // Fill the screen the stage is on, with the title bar on top.
            barStacked = true;
            pw = (int) Math.round(b.getWidth() * scale);
            // The game area is the screen height less the stacked title bar, in physical pixels.
            ph = (int) Math.round((b.getHeight() - TB_H) * scale);
            stage.setX(b.getMinX());
            stage.setY(b.getMinY());
            stage.setWidth(b.getWidth());
            stage.setHeight(b.getHeight());
            layout();
        } else if (gameRect != null) {
            apply(gameRect[0], gameRect[1], gameRect[2], gameRect[3]);
        } else {
            layout();
        }
        // The game windows follow, unless the game runs fullscreen.
        Win w = Win.INSTANCE;
        if (!fullscreen && w != null) {
            for (Pointer h : gameWindows()) {
                try {
                    boolean zoomed = w.IsZoomed(h);
                    // Only game windows not already in the target state get a ShowWindow call, so
                    // a window the player sized is not toggled the wrong way.
                    if (maxed && !zoomed) {
                        w.ShowWindow(h, 3); // SW_MAXIMIZE
                    } else if (!maxed && zoomed) {
                        w.ShowWindow(h, 9); // SW_RESTORE
                    }
                } catch (Throwable ignored) {
                    // One window failing to resize is no reason to stop.
                }
            }
        }
        // Stay above the game once it is running.
        if (processStartMs >= 0) {
            stage.setAlwaysOnTop(true);
            stage.toFront();
        }
    }

    private Screen screenOfStage() {
        List<Screen> on = Screen.getScreensForRectangle(
                stage.getX(), stage.getY(),
                Math.max(1, stage.getWidth()), Math.max(1, stage.getHeight()));
        return on.isEmpty() ? Screen.getPrimary() : on.get(0);
    }

    /**
     * The player chose to quit from the confirmation: stop the launch (or,
     * without a quit action, destroy the game process) and step aside.
     */
    private void quitGame() {
        if (closed) return;
        Logger.LOG.info("Forgepath intro: player closed the game from the intro window");
        confirmPane.setVisible(false);
        Runnable quit = quitAction;
        try {
            // With a quit action, that alone stops the launch. Without one, only a known game pid
            // is destroyed, and with neither nothing is stopped before the intro steps aside.
            if (quit != null) quit.run();
            else if (gamePid > 0) ProcessHandle.of(gamePid).ifPresent(ProcessHandle::destroy);
        } catch (Throwable e) {
            Logger.LOG.warning("Forgepath intro: unable to stop the launch", e);
        }
        // The list is emptied first, so that closing will not restore game windows that are being
        // shut down.
        minimizedGame.clear();
        yieldToLauncher();
    }

    /** Visible top-level windows of the game process. */
    private List<Pointer> gameWindows() {
        List<Pointer> out = new ArrayList<>();
        Win w = Win.INSTANCE;
        long pid = gamePid;
        if (w == null || pid <= 0) return out;
        try {
            // The callback returns true to keep enumerating. Only visible windows whose owning pid
            // equals the game pid are collected.
            w.EnumWindows((hwnd, data) -> {
                IntByReference p = new IntByReference();
                w.GetWindowThreadProcessId(hwnd, p);
                // The pid read into the int reference is compared as a long with the stored game
                // pid.
                if (p.getValue() == pid && w.IsWindowVisible(hwnd)) out.add(hwnd);
                return true;
            }, null);
        } catch (Throwable ignored) {
        }
        return out;
    }

    private static long nowMs() {
        // Monotonic milliseconds: unlike System.currentTimeMillis, they do not jump with clock
        // changes, so timeouts and frame timing stay steady. Wall time is only used in the ack.
        return System.nanoTime() / 1_000_000;
    }

    /**
     * seq is the ever-growing frame sequence, not the index within the file, so pumpFrame can
     * compare frames across loops.
     */
    private record Frame(long seq, Image img) {}

    /** The user32 calls the intro needs. */
    interface Win extends StdCallLibrary {
        /** null off Windows or without JNA. */
        @Nullable
        Win INSTANCE = NativeUtils.USE_JNA && Platform.isWindows()
                ? NativeUtils.load("user32", Win.class) : null;

        Pointer GetForegroundWindow();

        int GetWindowThreadProcessId(Pointer hwnd, IntByReference pid);

        short GetAsyncKeyState(int vKey);

        boolean AllowSetForegroundWindow(int pid);

        boolean EnumWindows(EnumProc proc, Pointer data);

        boolean IsWindowVisible(Pointer hwnd);

        boolean IsIconic(Pointer hwnd);

        boolean IsZoomed(Pointer hwnd);

        boolean ShowWindow(Pointer hwnd, int cmd);

        interface EnumProc extends StdCallLibrary.StdCallCallback {
            boolean callback(Pointer hwnd, Pointer data);
        }
    }
}
