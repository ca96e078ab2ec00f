package org.caltatia.hmcl.forgepath;

import javafx.animation.Animation;
import javafx.animation.AnimationTimer;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/**
 * A thin launch progress bar.
 *
 * <p>Targets only ever rise, so a late or out-of-order signal never moves the bar backwards.
 *
 * <p>The fill moves by rate-based exponential approach: the distance to the target closes at a
 * constant fraction per second. Because it works from the current value, a target rising
 * mid-flight continues from wherever the bar stands. With motion disabled the fill jumps straight
 * to the target. When nothing has happened for a while, a glint sweeps across the fill and the
 * fill gently pulses.
 */
@NotNullByDefault
public final class ForgepathProgress extends Pane {

    /** Stage codes accepted by {@link #target}. */
    private static final int STAGE_PREPARING = 0;
    private static final int STAGE_UPDATING = 1;
    private static final int STAGE_STARTING = 2;
    private static final int STAGE_FINISHING = 3;

    /** Exponential approach rate, per second. */
    static final double RATE = 5;
    /** Snap once within this absolute distance, so the approach tail never animates invisibly. */
    static final double SNAP = 0.001;
    /** After this much silence with room left to traverse, the glint idles in. */
    static final long IDLE_MILLIS = 8000;
    /** How long the error tint is held. */
    static final long ERROR_MILLIS = 1200;

    /** The bar’s thickness, shared by layout, clip and drawing. */
    static final double HEIGHT = 6;

    /**
     * Maps a stage and its fractions to a bar target. Only the updating stage uses the file
     * fraction, and only the finishing stage uses the boot estimate, which tops out at 0.99.
     */
    static double target(int stage, double filesFraction, double bootEstimate) {
        return switch (stage) {
            case STAGE_PREPARING -> 0.08;
            // Stages form rising bands: preparing 0.08, updating 0.12 to 0.75, starting 0.82,
            // finishing 0.88 to 0.99, so each later stage lands above the one before.
            case STAGE_UPDATING -> 0.12 + 0.63 * clamp(filesFraction);
            case STAGE_STARTING -> 0.82;
            case STAGE_FINISHING -> 0.88 + 0.11 * clamp(bootEstimate);
            // Codes past finishing fill the bar; negative codes give 0.
            default -> stage > STAGE_FINISHING ? 1.0 : 0.0;
        };
    }

    /** Closes {@code 1 − e^(−RATE·dt)} of the remaining distance; snaps inside {@link #SNAP}. */
    static double approach(double shown, double target, double dtSeconds) {
        // Never moves backward, even if the target is lower.
        if (target <= shown) return shown;
        // Without the snap the exponential tail would never reach the target exactly.
        if (target - shown < SNAP) return target;
        // Example: at 60 fps, dt is about 0.0167 s and k is about 0.08, so the bar closes roughly
        // 8% of the remaining gap each frame; a negative dt moves nothing.
        double k = 1 - Math.exp(-RATE * Math.max(0, dtSeconds));
        return shown + (target - shown) * k;
    }

    private static double clamp(double v) {
        // NaN becomes 0, so a bad fraction cannot poison the goal through Math.max.
        return Double.isNaN(v) ? 0 : Math.max(0, Math.min(1, v));
    }

    private final Region fill = new Region();
    private final Region glint = new Region();
    private final AnimationTimer timer;

    private double shown;
    private double goal;
    /**
     * The idle clock starts when the bar is built, so the glint can appear after 8 s even before
     * any signal arrives.
     */
    private long lastEvent = System.currentTimeMillis();
    private long lastFrame;
    private @Nullable Animation idleSweep;
    private @Nullable PauseTransition errorHold;

    public ForgepathProgress() {
        getStyleClass().add("fp-progress");
        fill.getStyleClass().add("fp-progress-fill");
        glint.getStyleClass().add("fp-progress-glint");
        glint.setVisible(false);
        fill.setManaged(false);
        glint.setManaged(false);
        getChildren().addAll(fill, glint);
        setMinHeight(HEIGHT);
        setPrefHeight(HEIGHT);
        setMaxHeight(HEIGHT);
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(widthProperty());
        clip.heightProperty().bind(heightProperty());
        // Round the clip's corners with an arc matching the bar's height.
        clip.setArcWidth(HEIGHT);
        clip.setArcHeight(HEIGHT);
        setClip(clip);
        widthProperty().addListener((b, o, n) -> draw());
        timer = new AnimationTimer() {
            @Override
            public void handle(long now) {
                // The first frame after a (re)start gets dt 0, so time spent off the scene does
                // not show up as one big jump.
                double dt = lastFrame == 0 ? 0 : (now - lastFrame) / 1e9;
                lastFrame = now;
                frame(dt, System.currentTimeMillis());
            }
        };
        // The timer runs only while the bar is in a scene; detaching also stops the glint and
        // restores full opacity.
        sceneProperty().addListener((b, o, scene) -> {
            if (scene == null) {
                timer.stop();
                stopIdle();
            } else {
                lastFrame = 0;
                timer.start();
            }
        });
    }

    /** Moves the target (only ever upward) and resets the idle clock. */
    public void setTarget(double value) {
        touch();
        // max with the old goal makes targets monotone; a late, lower signal is ignored.
        goal = Math.max(goal, clamp(value));
        // With motion off the fill jumps straight to the goal instead of waiting for a frame.
        if (!ForgepathMotion.enabled()) {
            shown = goal;
        }
        draw();
    }

    /** The current monotone target, for callers that resume a ramp of their own. */
    public double getTarget() {
        return goal;
    }

    /** The currently drawn fraction. */
    public double getShown() {
        return shown;
    }

    /** Something happened: reset the idle clock and stop the glint. */
    public void touch() {
        lastEvent = System.currentTimeMillis();
        if (idleSweep != null) {
            stopIdle();
        }
    }

    /** Failure state: a brief error tint. */
    public void flashError() {
        touch();
        // The guard keeps repeated flashes from adding the class twice, since one remove would
        // then leave the tint on.
        if (!getStyleClass().contains("error")) {
            getStyleClass().add("error");
        }
        // Stopping the earlier hold restarts the 1200 ms from the latest flash, so an old hold
        // cannot clear a newer tint early.
        if (errorHold != null) {
            errorHold.stop();
        }
        PauseTransition hold = new PauseTransition(Duration.millis(ERROR_MILLIS));
        hold.setOnFinished(e -> getStyleClass().remove("error"));
        errorHold = hold;
        hold.play();
    }

    /** Moves the target to the end of the bar. */
    public void complete() {
        setTarget(1.0);
    }

    void frame(double dtSeconds, long nowMillis) {
        if (ForgepathMotion.enabled()) {
            shown = approach(shown, goal, dtSeconds);
        } else {
            shown = goal;
        }
        boolean idle = nowMillis - lastEvent >= IDLE_MILLIS
                && goal < 1.0 && ForgepathMotion.enabled();
        if (idle && idleSweep == null) {
            startIdle();
        } else if (!idle && idleSweep != null) {
            stopIdle();
        }
        if (idleSweep != null) {
            // Gentle opacity pulse with a 2.4 s period while idle.
            double phase = (nowMillis - lastEvent) / 2400.0 * 2.0 * Math.PI;
            // Opacity swings between 0.64 and 1.0, starting at full since cos 0 is 1.
            fill.setOpacity(0.82 + 0.18 * Math.cos(phase));
        }
        draw();
    }

    boolean isIdleShown() {
        return idleSweep != null;
    }

    private void draw() {
        double w = getWidth();
        fill.resizeRelocate(0, 0, Math.max(0, w * shown), HEIGHT);
        // The glint is 18% of the width but at least 18 px, capped at 60% of the filled length but
        // at least 8 px, so it fits the fill even when little is filled.
        glint.resize(Math.min(Math.max(18, w * 0.18), Math.max(8, w * shown * 0.6)), HEIGHT);
    }

    private void startIdle() {
        glint.setVisible(true);
        // End positions are computed once from the current fill; if the fill grows the sweep keeps
        // the old end until the idle glint restarts. The sweep takes 1.3 s, then pauses until 1.9
        // s before repeating.
        Timeline t = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(glint.layoutXProperty(), -glint.getWidth())),
                new KeyFrame(Duration.millis(1300), new KeyValue(glint.layoutXProperty(),
                        Math.max(-glint.getWidth() / 2, getWidth() * shown - glint.getWidth()),
                        Interpolator.EASE_BOTH)),
                new KeyFrame(Duration.millis(1900)));
        t.setCycleCount(Animation.INDEFINITE);
        idleSweep = t;
        t.play();
    }

    private void stopIdle() {
        if (idleSweep != null) {
            idleSweep.stop();
            idleSweep = null;
        }
        glint.setVisible(false);
        fill.setOpacity(1.0);
    }
}
