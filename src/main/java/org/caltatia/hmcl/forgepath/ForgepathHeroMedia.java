package org.caltatia.hmcl.forgepath;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.caltatia.hmcl.forgepath.intro.Fpla;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/**
 * The home hero's looping wallpaper surface.
 *
 * <p> Shows an optional {@code .fpla} animation and any number of still images as
 * scenes inside a clipped, mouse-transparent layer. Scenes crossfade one into the
 * next; stills slowly zoom and drift (Ken Burns), animated scenes are decoded frame
 * by frame on a background thread at no more than {@value #MAX_FPS} fps.
 *
 * <p> Playback runs only while the user has not paused it, motion is enabled, the
 * game is idle and the window is showing and not iconified.
 */
@NotNullByDefault
public final class ForgepathHeroMedia extends Region {

    /**
     * Length of the crossfade between scenes. Ken Burns holds are lengthened by it, so a still
     * keeps moving while the next scene fades in over it.
     */
    static final Duration FADE = Duration.millis(1200);
    /** Widest width images and frames are decoded at. */
    static final int MAX_DECODE_WIDTH = 1280;
    /** Ken-burns dial: the scale a still zooms to over one hold. */
    static final double KB_SCALE = 1.08;
    /** Horizontal drift across one hold, as a fraction of the hero width. Direction alternates per scene. */
    static final double KB_SHIFT = 0.025;

    /** Highest frame rate animated scenes are decoded at; faster ones skip frames to stay under it. */
    static final int MAX_FPS = 15;

    /** One wallpaper: either an animated scene or a still image. */
    record Scene(@Nullable Fpla fpla, @Nullable Image image) {
    }

    /**
     * Replaced as a whole on the FX thread when a load finishes. An empty list means nothing is
     * shown and hasScenes is false.
     */
    private final List<Scene> scenes = new ArrayList<>();
    /**
     * -1 until the first load lands. refreshPlayback treats a negative index as nothing shown yet.
     */
    private int index = -1;
    private final BooleanProperty userPaused = new SimpleBooleanProperty(false);
    private final ReadOnlyBooleanWrapper hasScenes = new ReadOnlyBooleanWrapper(false);
    /**
     * Read on the loader thread for each load, so the run directory in use at load time decides
     * where the video is looked up.
     */
    private final Supplier<@Nullable Path> runDirectory;
    /** Bumped per load so a stale load does not replace a newer one. */
    private int generation;

    public ForgepathHeroMedia(Supplier<@Nullable Path> runDirectory) {
        this.runDirectory = runDirectory;
        getStyleClass().add("fp-r-media");
        // Two views swap roles. The child at index 0 is the back view, which is filled and then
        // moved to the front. The last child is the one on screen.
        for (int i = 0; i < 2; i++) {
            ImageView v = new ImageView();
            v.setPreserveRatio(true);
            v.setSmooth(true);
            v.setManaged(false); // positioned manually in layoutChildren
            getChildren().add(v);
        }
        // Crop the cover-scaled images to this region.
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(widthProperty());
        clip.heightProperty().bind(heightProperty());
        setClip(clip);
        // A wallpaper layer, so clicks pass through to whatever sits beneath it.
        setMouseTransparent(true);

        userPaused.addListener((o, a, b) -> refreshPlayback());
        sceneProperty().addListener((o, a, b) -> refreshPlayback());
        ForgepathPlayState.phaseProperty().addListener((o, a, b) -> refreshPlayback());

        // One cheap poll covers the state that has no property to listen on
        // (the motion setting, window showing and iconified).
        Timeline watchdog = new Timeline(new KeyFrame(Duration.seconds(2), e -> {
            // Refreshes only when the computed run state has changed. Restarting on every tick
            // would reset the scene timer every 2 seconds, and a slide would never advance.
            if (shouldRun() != lastRun) refreshPlayback();
        }));
        watchdog.setCycleCount(Timeline.INDEFINITE);
        watchdog.play();
    }

    /**
     * The run state as of the last refreshPlayback. The watchdog compares against it to detect
     * changes it cannot listen for.
     */
    private boolean lastRun;

    /** The user's own pause for the hero wallpaper. */
    public BooleanProperty userPausedProperty() {
        return userPaused;
    }

    /** Whether there is anything to show. */
    public ReadOnlyBooleanProperty hasScenesProperty() {
        return hasScenes.getReadOnlyProperty();
    }

    public int sceneCount() {
        return scenes.size();
    }

    /**
     * Reads and parses every scene of a hero off the FX thread, falling back to the
     * bundled wallpaper when none is usable, then shows the first scene. A load that
     * was superseded by a newer one is discarded.
     */
    public void load(ForgepathHero.Hero hero) {
        // Runs on the FX thread. The loader's runLater checks its captured gen against this value,
        // so only the newest load is applied. Example: if loads 3 and 4 overlap, load 3's result
        // is dropped.
        final int gen = ++generation;
        Thread t = new Thread(() -> {
            List<Scene> loaded = new ArrayList<>();
            try {
                @Nullable Path video = ForgepathHero.resolveVideo(hero.video(), runDirectory.get());
                if (video != null) {
                    long size = Files.size(video);
                    // Videos over 80 MiB are skipped and no error is logged. The whole file is
                    // read into memory for parsing.
                    if (size <= 80L * 1024 * 1024) loaded.add(new Scene(Fpla.parse(Files.readAllBytes(video)), null));
                }
            } catch (Exception e) {
                Logger.LOG.warning("Forgepath hero video unusable", e);
            }
            for (String ref : hero.images()) {
                // Images are capped at 4 MiB. A null path skips that reference only, not the whole
                // hero.
                @Nullable Path p = ForgepathHero.media(ref, ForgepathHero.MAX_IMAGE_BYTES);
                if (p == null) continue;
                try (InputStream in = Files.newInputStream(p)) {
                    Image img = new Image(in, MAX_DECODE_WIDTH, 0, true, true);
                    // A decode error leaves the image out rather than adding a blank scene.
                    if (!img.isError()) loaded.add(new Scene(null, img));
                } catch (Exception e) {
                    Logger.LOG.warning("Forgepath hero image unusable: " + ref, e);
                }
            }
            // Without usable media, fall back to the bundled wallpaper.
            if (loaded.isEmpty()) {
                try (InputStream in = ForgepathHeroMedia.class
                        .getResourceAsStream("/assets/img/wallpapers/forgepath.jpg")) {
                    // Any failure here is swallowed. The result may still be an empty list, in
                    // which case hasScenes becomes false and nothing is shown.
                    if (in != null) loaded.add(new Scene(null, new Image(in, MAX_DECODE_WIDTH, 0, true, true)));
                } catch (Exception ignored) {
                }
            }
            Platform.runLater(() -> {
                if (gen != generation) return;
                scenes.clear();
                scenes.addAll(loaded);
                hasScenes.set(!scenes.isEmpty());
                // Reset before show so that show(0) treats this as a fresh start. The first scene
                // appears without a crossfade.
                index = -1;
                show(0, false);
            });
        }, "Forgepath hero load");
        // Daemon, so a slow load does not keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    /** Advances to the next scene now. */
    public void next() {
        // With a single scene there is nothing to advance to, and a crossfade onto itself would
        // flicker.
        if (scenes.size() > 1) show(index + 1, true);
    }

    private void show(int i, boolean crossfade) {
        if (scenes.isEmpty()) return;
        // floorMod wraps past the end, so show(index + 1) loops back to 0.
        index = Math.floorMod(i, scenes.size());
        Scene s = scenes.get(index);
        stopFrames();
        stopKenBurns();

        ImageView old = frontView();
        ImageView incoming = backView();
        // The back view may carry zoom and drift from its previous turn as a still. It is reset so
        // the new scene starts unscaled and centred.
        incoming.setScaleX(1);
        incoming.setScaleY(1);
        incoming.setTranslateX(0);
        // An animated scene shows its first frame straight away. The decoder thread then replaces
        // it once playback runs.
        incoming.setImage(s.image() != null ? s.image() : firstFrame(s.fpla()));
        layoutView(incoming);
        incoming.toFront();

        // Fades only when something is already on screen to fade from and motion is on. Otherwise
        // the swap is instant.
        if (crossfade && old.getImage() != null && ForgepathMotion.enabled()) {
            incoming.setOpacity(0);
            FadeTransition ft = new FadeTransition(FADE, incoming);
            ft.setToValue(1);
            ft.setInterpolator(Interpolator.EASE_BOTH);
            ft.play();
        } else {
            incoming.setOpacity(1);
        }
        // Restarts the timer, frames or Ken Burns for the new front view.
        refreshPlayback();
    }

    private ImageView frontView() {
        return (ImageView) getChildren().get(getChildren().size() - 1);
    }

    private ImageView backView() {
        return (ImageView) getChildren().get(0);
    }

    /**
     * Returns null for no animation or on any decode failure. The view is then left blank.
     */
    private @Nullable Image firstFrame(@Nullable Fpla f) {
        if (f == null) return null;
        try (InputStream in = f.jpeg(0)) {
            return new Image(in, Math.min(f.width, MAX_DECODE_WIDTH), 0, true, true);
        } catch (Exception e) {
            return null;
        }
    }

    private @Nullable PauseTransition sceneTimer;

    private @Nullable ScaleTransition kbScale;
    private @Nullable TranslateTransition kbMove;

    private void refreshPlayback() {
        boolean run = shouldRun();
        // Any pending scene timer is cancelled, so it is never left running twice. A refresh while
        // running restarts the hold from zero.
        if (sceneTimer != null) sceneTimer.stop();
        lastRun = run;
        if (!run) {
            stopFrames();
            // Paused rather than stopped, so a resumed still does not jump back to its starting
            // zoom. startKenBurns builds new transitions from the current scale, though.
            if (kbScale != null) kbScale.pause();
            if (kbMove != null) kbMove.pause();
            return;
        }
        // Playback may be allowed before the first load has landed. There is nothing to start yet.
        if (index < 0 || scenes.isEmpty()) return;
        Scene s = scenes.get(index);
        ImageView view = frontView();
        double seconds;
        if (s.fpla() != null) {
            startFrames(s.fpla(), view);
            // Holds an animated scene for two loops, and at least 12 seconds. Example: a 4500 ms
            // loop gives max(12, 9.0) = 12 seconds; a 9000 ms loop gives 18 seconds.
            seconds = Math.max(12, s.fpla().loopMs() * 2L / 1000.0);
        } else {
            startKenBurns(view);
            seconds = ForgepathHero.heroProperty().get().slideSeconds();
        }
        if (scenes.size() > 1) {
            PauseTransition t = new PauseTransition(Duration.seconds(seconds));
            t.setOnFinished(e -> show(index + 1, true));
            sceneTimer = t;
            t.play();
        }
    }

    private boolean shouldRun() {
        return !userPaused.get()
                && ForgepathMotion.enabled()
                && ForgepathPlayState.phaseProperty().get() == ForgepathPlayState.Phase.IDLE
                && getScene() != null && isVisible() && getScene().getWindow() != null
                && getScene().getWindow().isShowing()
                // iconified windows keep isShowing()==true and would decode frames on
                // the decoder thread; only a real Stage can be iconified, so narrow first
                && !(getScene().getWindow() instanceof Stage st && st.isIconified());
    }

    // ---------------------------------------------------------- still scenes (Ken Burns)

    /**
     * A slow, pausable zoom and horizontal drift of a still over its hold, lasting the
     * slide time plus the crossfade.
     */
    private void startKenBurns(ImageView view) {
        stopKenBurns();
        // Example: 8 slide seconds plus the 1.2 s fade gives a 9.2 s zoom. The still keeps moving
        // under the incoming crossfade.
        double seconds = ForgepathHero.heroProperty().get().slideSeconds() + FADE.toSeconds();
        ScaleTransition sc = new ScaleTransition(Duration.seconds(seconds), view);
        sc.setFromX(view.getScaleX());
        sc.setFromY(view.getScaleY());
        sc.setToX(KB_SCALE);
        sc.setToY(KB_SCALE);
        sc.setInterpolator(Interpolator.LINEAR);
        TranslateTransition mv = new TranslateTransition(Duration.seconds(seconds), view);
        // Drift direction alternates with the scene index. Even scenes move left, odd scenes move
        // right. Example: a 1000 px-wide hero drifts 25 px.
        mv.setToX((index % 2 == 0 ? -1 : 1) * getWidth() * KB_SHIFT);
        mv.setInterpolator(Interpolator.LINEAR);
        kbScale = sc;
        kbMove = mv;
        sc.play();
        mv.play();
    }

    private void stopKenBurns() {
        if (kbScale != null) kbScale.stop();
        if (kbMove != null) kbMove.stop();
        kbScale = null;
        kbMove = null;
    }

    // ------------------------------------------------------------------ frame decode

    private @Nullable ScheduledFuture<?> frameTask;
    private int frameGen;
    /**
     * A single thread, so frames decode one at a time. A slow decode delays the next tick rather
     * than overlapping with it.
     */
    private final ScheduledExecutorService decoder = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Forgepath hero frames");
        t.setDaemon(true);
        return t;
    });

    private void startFrames(Fpla f, ImageView view) {
        stopFrames();
        // Example: a 30 fps source gives fps 15, step 2 and a period of 66 ms, so every second
        // frame is shown. With a 24 fps source, ceil(1.6) gives step 2 and a period of 83 ms;
        // rounding up keeps a 20 fps source at step 2 too, under the cap.
        final int fps = Math.min(MAX_FPS, f.fps);
        final int step = Math.max(1, (int) Math.ceil((double) f.fps / fps));
        final int width = Math.min(f.width, MAX_DECODE_WIDTH);
        final long periodMs = 1000L * step / f.fps;
        final long start = System.nanoTime();
        // Frames finishing after a stop or restart check this value and are dropped, so a stale
        // frame never lands on a view now holding another scene.
        final int fg = ++frameGen;
        frameTask = decoder.scheduleAtFixedRate(() -> {
            long elapsedMs = (System.nanoTime() - start) / 1_000_000;
            // Each frame is picked from wall-clock time, not counted by tick. A late tick skips
            // ahead instead of playing slowly. Wrapping past the last frame is left to f.jpeg.
            int frame = (int) (elapsedMs * f.fps / 1000);
            // Snaps down to a multiple of step so that only the same subset of frames is ever
            // decoded.
            frame -= frame % step;
            try (InputStream in = f.jpeg(frame)) {
                Image img = new Image(in, width, 0, true, true);
                Platform.runLater(() -> {
                    if (fg == frameGen) view.setImage(img);
                });
            } catch (Exception e) {
                Logger.LOG.warning("Forgepath hero frame decode failed", e);
            }
        }, 0, periodMs, TimeUnit.MILLISECONDS);
    }

    private void stopFrames() {
        // Bumped before cancelling so that frames already queued for the FX thread are ignored.
        frameGen++;
        // cancel(false) lets a decode in progress finish. The generation check above discards its
        // result.
        if (frameTask != null) frameTask.cancel(false);
        frameTask = null;
    }

    // ---------------------------------------------------------------------- layout

    @Override
    protected void layoutChildren() {
        // Both views are recomputed on resize, including the hidden back view.
        for (Node n : getChildren()) layoutView((ImageView) n);
    }

    private void layoutView(ImageView v) {
        @Nullable Image img = v.getImage();
        double w = getWidth();
        double h = getHeight();
        if (img == null || w <= 0 || h <= 0) return;
        // cover: scale to fill, crop the overflow via the clip
        double scale = Math.max(w / img.getWidth(), h / img.getHeight());
        double fw = img.getWidth() * scale;
        double fh = img.getHeight() * scale;
        v.setFitWidth(fw);
        v.setFitHeight(fh);
        v.setLayoutX((w - fw) / 2);
        v.setLayoutY((h - fh) / 2);
    }

    @Override
    protected double computePrefWidth(double height) {
        // The media never asks for size of its own. The parent decides it, and the images cover
        // whatever they get.
        return 0;
    }

    @Override
    protected double computePrefHeight(double width) {
        return 0;
    }
}
