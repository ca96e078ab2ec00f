/*
 * Motion helpers for a JavaFX UI: entrance fades, hover and press scaling, a pulsing halo,
 * page-switch producers and window fades. Each helper that starts motion checks enabled() first.
 * Entrance helpers set the start state, play a transition, and snap nodes to rest when it
 * finishes. A node's, halo's or stage's property map holds its current animation under the
 * ForgepathMotion.class key, so a new animation can stop the one already running. decorate() walks
 * a scene tree and applies the scale behaviours by style class, marking each node with DECORATED
 * so the walk can be repeated.
 */
package org.caltatia.hmcl.forgepath;

import java.util.List;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.caltatia.hmcl.setting.SettingsManager;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/**
 * Motion helpers for the Forgepath UI. Everything respects the user's
 * animation switch and leaves nodes in their final state when animation
 * is disabled.
 */
@NotNullByDefault
public final class ForgepathMotion {
    private ForgepathMotion() {}

    // cubic-bezier(0.2, 0, 0, 1) — arrive
    public static final Interpolator ARRIVE = Interpolator.SPLINE(0.2, 0.0, 0.0, 1.0);
    // cubic-bezier(0.4, 0, 1, 1) — leave
    public static final Interpolator LEAVE = Interpolator.SPLINE(0.4, 0.0, 1, 1);

    /**
     * Entrance timings. INTRO_RISE is how many pixels below rest an intro node starts.
     */
    static final Duration INTRO = Duration.millis(380);
    static final Duration INTRO_STAGGER = Duration.millis(60);
    static final double INTRO_RISE = 14.0;
    static final Duration HOVER = Duration.millis(140);
    static final Duration PRESS = Duration.millis(70);
    /**
     * Window fades: hiding takes 160 ms and showing takes 220 ms.
     */
    static final Duration WINDOW_OUT = Duration.millis(160);
    static final Duration WINDOW_IN = Duration.millis(220);

    /** When non-null, overrides the animation setting. */
    @Nullable static Boolean forced;

    /**
     * This is read when an animation would start, not once at setup. A change to the setting
     * affects the next animation, not ones already playing.
     */
    public static boolean enabled() {
        Boolean f = forced;
        if (f != null) return f;
        // Any Throwable while reading settings yields false, so callers skip motion instead of
        // failing.
        try {
            return !SettingsManager.settings().isAnimationDisabled();
        } catch (Throwable e) {
            // settings not readable yet — show content, just without motion
            return false;
        }
    }

    /** Staggered fade-and-rise intro for a group of nodes. */
    public static void intro(List<? extends Node> nodes) {
        // When motion is off, this returns before touching the nodes, so they keep their current
        // opacity and offset.
        if (!enabled()) return;
        ParallelTransition all = new ParallelTransition();
        for (int i = 0; i < nodes.size(); i++) {
            Node n = nodes.get(i);
            // The start state is applied at once, not when each delay ends. Waiting nodes stay
            // hidden instead of showing at full opacity and then jumping.
            n.setOpacity(0);
            n.setTranslateY(INTRO_RISE);
            // The delay is (i + 1) × 60 ms, so even the first node waits. With three nodes, the
            // last starts at 180 ms and ends at 180 + 380 = 560 ms.
            Duration delay = INTRO_STAGGER.multiply(i + 1);
            var fade = new FadeTransition(INTRO, n);
            fade.setFromValue(0);
            fade.setToValue(1);
            fade.setDelay(delay);
            fade.setInterpolator(ARRIVE);
            var rise = new TranslateTransition(INTRO, n);
            rise.setFromY(INTRO_RISE);
            rise.setToY(0);
            rise.setDelay(delay);
            rise.setInterpolator(ARRIVE);
            all.getChildren().addAll(fade, rise);
        }
        // This snaps every node to rest once the whole group completes, so no node is left with a
        // partial offset.
        all.setOnFinished(e -> nodes.forEach(n -> {
            n.setOpacity(1);
            n.setTranslateY(0);
        }));
        all.play();
    }

    /** Logo entrance: fades in while settling from a slight over-scale. */
    public static void forge(Node logo) {
        if (!enabled()) return;
        logo.setOpacity(0);
        // The fade has no from value, so it starts at the opacity set just above. Because it takes
        // 300 ms against the 520 ms scale, the logo is fully opaque while it is still shrinking
        // from 1.06.
        var fade = new FadeTransition(Duration.millis(300), logo);
        fade.setToValue(1);
        fade.setInterpolator(ARRIVE);
        var settle = new ScaleTransition(Duration.millis(520), logo);
        settle.setFromX(1.06);
        settle.setFromY(1.06);
        settle.setToX(1);
        settle.setToY(1);
        settle.setInterpolator(ARRIVE);
        var p = new ParallelTransition(fade, settle);
        p.setOnFinished(e -> {
            logo.setOpacity(1);
            logo.setScaleX(1);
            logo.setScaleY(1);
        });
        p.play();
    }

    /** Hover-lift and press-compression on a control, independent of its skin. */
    public static void pressFeedback(Node node) {
        // The defaults are a 1.025 hover lift and a 0.97 press.
        pressFeedback(node, 1.025, 0.97);
    }

    public static void pressFeedback(Node node, double hoverScale, double pressScale) {
        // Only decorate() reads this marker. It tells that walk to skip the node.
        node.getProperties().put(DECORATED, Boolean.TRUE);
        // Hovering while not pressed targets hoverScale over 140 ms. Leaving hover, or a hover
        // change while pressed, targets 1.0. The press listener handles the press scale.
        node.hoverProperty().addListener((obs, was, hover) ->
            scaleTo(node, hover && !node.isPressed() ? hoverScale : 1.0, HOVER));
        // A press compresses quickly, in 70 ms. A release goes back over 140 ms to hoverScale if
        // the pointer is still over the node, otherwise to 1.0. For a primary button from
        // decorate(), that is 0.97 on press and then 1.04 on release while hovered.
        node.pressedProperty().addListener((obs, was, pressed) ->
                scaleTo(node, pressed ? pressScale : (node.isHover() ? hoverScale : 1.0),
                        pressed ? PRESS : HOVER));
    }

    /** Spring-physics hover and press scale; a new target is taken up in
     *  place while the spring is still moving. */
    public static void spring(Node node) {
        // The Spring is stored under Spring.class in the node's properties, next to the DECORATED
        // marker.
        node.getProperties().put(DECORATED, Boolean.TRUE);
        var s = new Spring(node);
        node.getProperties().put(Spring.class, s);
        // Both listeners use the same priority: pressed gives 0.92, then hover gives 1.06, then
        // rest gives 1.0. Whichever event fires last sets a consistent goal.
        node.hoverProperty().addListener((obs, was, hover) ->
                s.to(node.isPressed() ? 0.92 : hover ? 1.06 : 1.0));
        node.pressedProperty().addListener((obs, was, pressed) ->
                s.to(pressed ? 0.92 : (node.isHover() ? 1.06 : 1.0)));
    }

    /**
     * Breathing halo behind the play button. It idles while the window is not
     * showing, the button is disabled, busy or in maintenance, or motion is off.
     * Returns a pane holding the halo and the button.
     */
    public static StackPane emberHalo(Button button) {
        // The halo is unmanaged, so the StackPane neither lays it out nor counts it in its size.
        // The bounds listener below places it. Being mouse-transparent, it takes no clicks.
        var halo = new Region();
        halo.getStyleClass().add("fp-play-halo");
        halo.setMouseTransparent(true);
        halo.setOpacity(0);
        halo.setManaged(false);

        var holder = new StackPane(halo, button);
        // Capping at the preferred size stops the holder from stretching beyond the button inside
        // a larger layout.
        holder.setMaxWidth(Region.USE_PREF_SIZE);
        holder.setMaxHeight(Region.USE_PREF_SIZE);

        // the halo follows the button's layout bounds
        button.boundsInParentProperty().addListener((obs, old, b) -> {
            Bounds lb = button.getLayoutBounds();
            halo.resizeRelocate(button.getLayoutX(), button.getLayoutY(),
                    lb.getWidth(), lb.getHeight());
        });

        // idle = motion off, window hidden, busy, or disabled
        var breathe = new Runnable[1];
        // Each run plays one breath or waits 700 ms, then runs again. Conditions are re-checked
        // only between cycles, so disabling the button takes effect at the next cycle boundary.
        breathe[0] = () -> {
            boolean showing = holder.getScene() != null
                    && holder.getScene().getWindow() != null
                    && holder.getScene().getWindow().isShowing();
            boolean clickable = !button.isDisabled()
                    && !button.getStyleClass().contains("busy")
                    && !button.getStyleClass().contains("maintenance");
            if (showing && clickable && enabled()) {
                // The halo opacity rises from 0 to 0.55 by 260 ms. It then fades to 0 by 2400 ms
                // while scaling to 1.10 wide and 1.45 tall, so it stretches mostly vertically.
                var t = new Timeline(
                        new KeyFrame(Duration.ZERO,
                                new KeyValue(halo.opacityProperty(), 0),
                                new KeyValue(halo.scaleXProperty(), 1),
                                new KeyValue(halo.scaleYProperty(), 1)),
                        new KeyFrame(Duration.millis(260),
                                new KeyValue(halo.opacityProperty(), 0.55, ARRIVE)),
                        new KeyFrame(HALO_PERIOD,
                                new KeyValue(halo.opacityProperty(), 0, Interpolator.EASE_OUT),
                                new KeyValue(halo.scaleXProperty(), 1.10, ARRIVE),
                                new KeyValue(halo.scaleYProperty(), 1.45, ARRIVE)));
                t.setOnFinished(e -> breathe[0].run());
                // The current cycle is stored so the scene listener can stop it.
                halo.getProperties().put(ForgepathMotion.class, t);
                t.play();
            } else {
                // Idle cycles clear the opacity, so no halo stays visible while the button is
                // unavailable.
                halo.setOpacity(0);
                var wait = new PauseTransition(Duration.millis(700));
                wait.setOnFinished(e -> breathe[0].run());
                halo.getProperties().put(ForgepathMotion.class, wait);
                wait.play();
            }
        };
        // Stopping the stored animation does not run its finish handler, so the old loop ends. A
        // new loop starts only when there is a scene, and never more than one at a time.
        holder.sceneProperty().addListener((obs, old, scene) -> {
            Object removed = halo.getProperties().remove(ForgepathMotion.class);
            if (removed instanceof Animation running) running.stop();
            if (scene != null) breathe[0].run();
        });
        return holder;
    }

    /**
     * DECORATED is the marker key used by decorate(). HALO_PERIOD is the length of one breath.
     */
    static final String DECORATED = "forgepath.motion.decorated";
    static final Duration HALO_PERIOD = Duration.millis(2400);

    /** Walks the tree and gives rail items a spring, buttons press feedback,
     *  and both click sounds. Idempotent per node, so repeated calls never
     *  stack behaviors. */
    public static void decorate(Parent root) {
        // This is a breadth-first walk from the root.
        var todo = new java.util.ArrayDeque<Node>();
        todo.add(root);
        while (!todo.isEmpty()) {
            Node n = todo.poll();
            // Children are queued before the marker check, so decorated containers are still
            // descended. Nodes added later get decorated on a later call.
            todo.addAll(children(n));
            if (n.getProperties().containsKey(DECORATED)) continue;
            var c = n.getStyleClass();
            // The else-if chain stops at the first match. A node with both fp-btn-primary and
            // fp-btn gets the primary scales. Rail items and primary buttons pass true to
            // attach(), other buttons pass false.
            if (c.contains("fp-rail-item")) {
                // springs settle under damped physics rather than play an arrival
                spring(n);
                ForgepathSounds.attach(n, true);
            } else if (c.contains("fp-btn-primary")) {
                pressFeedback(n, 1.04, 0.97);
                ForgepathSounds.attach(n, true);
            } else if (c.contains("fp-btn")) {
                // secondary actions: a gentler scale than the primary lift
                pressFeedback(n, 1.02, 0.98);
                ForgepathSounds.attach(n, false);
            }
        }
    }

    /**
     * A ScrollPane counts as having only its content as a child, or none if the content is null.
     * The walk reaches the content instead of the ScrollPane's skin children.
     */
    static List<Node> children(Node n) {
        if (n instanceof javafx.scene.control.ScrollPane sp) {
            return sp.getContent() == null ? List.of() : List.of(sp.getContent());
        }
        if (n instanceof Parent p) return p.getChildrenUnmodifiable();
        return List.of();
    }

    /**
     * Page switch: the leaving page's body fades out and shifts against
     * {@code direction}, then the new body rises in from the side given by
     * {@code direction}. The reverse transition is a plain cross-fade.
     */
    public static org.caltatia.hmcl.ui.animation.TransitionPane.AnimationProducer railShift(
            Node leaving, int direction) {
        // When motion is off, the NONE producer is returned and no timeline is built.
        if (!enabled()) return org.caltatia.hmcl.ui.animation.ContainerAnimations.NONE;
        return new org.caltatia.hmcl.ui.animation.TransitionPane.AnimationProducer() {
            @Override
            public Animation animate(Pane container, Node previous, Node next, Duration duration, Interpolator interpolator) {
                // A previous page that is not the leaving one is hidden at once. If the leaving
                // page is detached, it is reinserted at index 0, behind the rest, so its body can
                // animate out.
                if (previous != leaving) previous.setOpacity(0);
                if (leaving.getParent() == null && previous != leaving)
                    container.getChildren().add(0, leaving);
                Node oldBody = body(leaving);
                Node newBody = body(next);
                // The next page itself is shown fully. Only its body fades in.
                next.setOpacity(1);
                newBody.setOpacity(0);
                // With direction 1, the new body starts 16 px down and rises, while the old body
                // drifts 10 px up. With -1 the directions swap.
                newBody.setTranslateY(direction * PAGE_SHIFT_IN);
                // The old body leaves over 0–150 ms. The new body holds its start state until 60
                // ms and arrives by 400 ms, so the two overlap between 60 and 150 ms. The duration
                // and interpolator arguments are not used.
                var t = new Timeline(
                        new KeyFrame(Duration.ZERO,
                                new KeyValue(oldBody.opacityProperty(), 1.0),
                                new KeyValue(oldBody.translateYProperty(), 0.0)),
                        new KeyFrame(PAGE_OUT,
                                new KeyValue(oldBody.opacityProperty(), 0.0, LEAVE),
                                new KeyValue(oldBody.translateYProperty(), -direction * PAGE_SHIFT_OUT, LEAVE)),
                        new KeyFrame(PAGE_IN_DELAY,
                                new KeyValue(newBody.opacityProperty(), 0.0),
                                new KeyValue(newBody.translateYProperty(), direction * PAGE_SHIFT_IN)),
                        new KeyFrame(PAGE_IN_DELAY.add(PAGE_IN),
                                new KeyValue(newBody.opacityProperty(), 1.0, ARRIVE),
                                new KeyValue(newBody.translateYProperty(), 0.0, ARRIVE)));
                // This detaches the leaving page and returns both bodies and the previous page to
                // full opacity and zero offset.
                t.setOnFinished(e -> {
                    container.getChildren().remove(leaving);
                    // put the outgoing body back to rest for its next use
                    oldBody.setOpacity(1);
                    oldBody.setTranslateY(0);
                    previous.setOpacity(1);
                    newBody.setOpacity(1);
                    newBody.setTranslateY(0);
                });
                return new ParallelTransition(t);
            }

            @Override
            public org.caltatia.hmcl.ui.animation.TransitionPane.AnimationProducer opposite() {
                return crossFade();
            }
        };
    }

    public static org.caltatia.hmcl.ui.animation.TransitionPane.AnimationProducer crossFade() {
        if (!enabled()) return org.caltatia.hmcl.ui.animation.ContainerAnimations.NONE;
        return new org.caltatia.hmcl.ui.animation.TransitionPane.AnimationProducer() {
            @Override
            public Animation animate(Pane container, Node previous, Node next, Duration duration, Interpolator interpolator) {
                // This is a symmetric 260 ms fade using EASE_BOTH.
                var t = new Timeline(
                        new KeyFrame(Duration.ZERO,
                                new KeyValue(previous.opacityProperty(), 1.0),
                                new KeyValue(next.opacityProperty(), 0.0)),
                        new KeyFrame(CROSS_FADE,
                                new KeyValue(previous.opacityProperty(), 0.0, Interpolator.EASE_BOTH),
                                new KeyValue(next.opacityProperty(), 1.0, Interpolator.EASE_BOTH)));
                // restore the outgoing page so it isn't left invisible
                t.setOnFinished(e -> previous.setOpacity(1));
                return new ParallelTransition(t);
            }

            @Override
            public org.caltatia.hmcl.ui.animation.TransitionPane.AnimationProducer opposite() {
                // A cross-fade reversed is the same cross-fade.
                return this;
            }
        };
    }

    /** The part of a page that the shift moves: the center of a decorated
     *  page, otherwise the page itself. */
    private static Node body(Node page) {
        // For a DecoratorAnimatedPage only the center moves, so the page's outer frame stays in
        // place.
        return page instanceof org.caltatia.hmcl.ui.decorator.DecoratorAnimatedPage p
                ? p.getCenter() : page;
    }

    static final Duration LIST_STAGGER = Duration.millis(50);
    static final Duration LIST_IN = Duration.millis(320);
    static final double LIST_RISE = 10.0;
    /**
     * A page arrival ends at 60 + 340 = 400 ms.
     */
    static final Duration PAGE_IN = Duration.millis(340);
    static final Duration PAGE_IN_DELAY = Duration.millis(60);
    static final Duration PAGE_OUT = Duration.millis(150);
    static final double PAGE_SHIFT_IN = 16.0;
    static final double PAGE_SHIFT_OUT = 10.0;
    static final Duration CROSS_FADE = Duration.millis(260);

    /** Staggered fade-and-rise for list rows; the delay stops growing after
     *  the tenth row. */
    public static void stagger(List<? extends Node> items) {
        // An empty list returns early, so no empty transition is played.
        if (!enabled() || items.isEmpty()) return;
        ParallelTransition all = new ParallelTransition();
        for (int i = 0; i < items.size(); i++) {
            Node n = items.get(i);
            n.setOpacity(0);
            n.setTranslateY(LIST_RISE);
            // The first row starts at once. Row 5 waits 250 ms, and row 10 and every later row
            // wait 500 ms, so even a long list ends by 820 ms.
            Duration delay = LIST_STAGGER.multiply(Math.min(i, 10));
            var fade = new FadeTransition(LIST_IN, n);
            fade.setFromValue(0);
            fade.setToValue(1);
            fade.setDelay(delay);
            fade.setInterpolator(ARRIVE);
            var rise = new TranslateTransition(LIST_IN, n);
            rise.setFromY(LIST_RISE);
            rise.setToY(0);
            rise.setDelay(delay);
            rise.setInterpolator(ARRIVE);
            all.getChildren().addAll(fade, rise);
        }
        all.setOnFinished(e -> items.forEach(n -> {
            n.setOpacity(1);
            n.setTranslateY(0);
        }));
        all.play();
    }

    /**
     * This stops the node's stored animation first. The new ScaleTransition has no from value, so
     * an interrupted hover continues from the current scale instead of jumping.
     */
    static void scaleTo(Node node, double scale, Duration duration) {
        if (node.getProperties().get(ForgepathMotion.class) instanceof Animation running) {
            running.stop();
        }
        // When motion is off, the scale is reset to 1 rather than set to the requested target.
        if (!enabled()) {
            node.setScaleX(1);
            node.setScaleY(1);
            return;
        }
        var t = new ScaleTransition(duration, node);
        t.setToX(scale);
        t.setToY(scale);
        t.setInterpolator(ARRIVE);
        node.getProperties().put(ForgepathMotion.class, t);
        t.play();
    }

    /**
     * Per-frame physics: x is the applied scale and v is its velocity. The node's scale is written
     * each frame until the spring settles.
     */
    static final class Spring extends javafx.animation.AnimationTimer {
        // underdamped: the scale overshoots slightly before settling
        static final double STIFFNESS = 420.0;
        static final double DAMPING = 18.0;
        private final Node node;
        /**
         * x starts at 1.0 and is not read back from the node, so the spring assumes the node
         * begins at rest scale.
         */
        private double x = 1.0;
        private double v = 0.0;
        double goal = 1.0;
        private long last;

        Spring(Node node) { this.node = node; }

        void to(double target) {
            goal = target;
            // When motion is off, the timer stops and the node snaps to 1, not to the target.
            if (!ForgepathMotion.enabled()) {
                stop();
                x = 1.0;
                v = 0.0;
                node.setScaleX(1);
                node.setScaleY(1);
                return;
            }
            // Zeroing last makes the first frame use a nominal 1/60 s step, not the gap since the
            // timer last ran.
            last = 0;
            start();
        }

        /** One physics step; returns true once settled. */
        boolean step(double dt) {
            // substep the integration so large frames stay stable
            int n = Math.max(1, (int) Math.ceil(dt / 0.004));
            double h = dt / n;
            for (int i = 0; i < n; i++) {
                // Velocity is updated before position (semi-implicit Euler), using the new
                // velocity for the position step.
                double a = -STIFFNESS * (x - goal) - DAMPING * v;
                v += a * h;
                x += v * h;
            }
            // Once the position is within 0.0005 of the goal and the speed is under 0.005, the
            // state snaps exactly to the goal.
            if (Math.abs(x - goal) < 0.0005 && Math.abs(v) < 0.005) {
                x = goal;
                v = 0.0;
                return true;
            }
            return false;
        }

        double value() { return x; }

        @Override
        public void handle(long now) {
            // The step is capped at 0.05 s, so a stall does not turn into one large jump.
            double dt = last == 0 ? 1.0 / 60 : Math.min(0.05, (now - last) / 1e9);
            last = now;
            // The scale is written after stop(), so the final frame applies the snapped goal.
            if (step(dt)) stop();
            node.setScaleX(x);
            node.setScaleY(x);
        }
    }

    /**
     * Window hide: fade out then hide, ending at opacity 1 so re-show never
     * inherits a half-faded window. Animation-off hides instantly.
     */
    public static void hideWindow(Stage stage) {
        // Cancelling first resets the opacity to 1, so the fade below always starts from full
        // opacity, even if a show fade was mid-way.
        stopWindowAnimation(stage);
        if (!enabled() || !stage.isShowing()) {
            stage.hide();
            return;
        }
        var t = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(stage.opacityProperty(), stage.getOpacity())),
                new KeyFrame(WINDOW_OUT, new KeyValue(stage.opacityProperty(), 0, LEAVE)));
        // The window is restored to opacity 1 after hiding, while it is not visible.
        t.setOnFinished(e -> {
            stage.hide();
            stage.setOpacity(1);
        });
        stage.getProperties().put(ForgepathMotion.class, t);
        t.play();
    }

    /** Window show: mirror of {@link #hideWindow}. Animation-off shows fully opaque. */
    public static void showWindow(Stage stage) {
        stopWindowAnimation(stage);
        // The window is de-iconified before showing, so a minimized window is restored.
        stage.setIconified(false);
        if (!enabled()) {
            stage.setOpacity(1);
            stage.show();
            stage.toFront();
            return;
        }
        // The opacity is set to 0 before show(), so the window appears transparent and then fades
        // in.
        stage.setOpacity(0);
        stage.show();
        stage.toFront();
        var t = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(stage.opacityProperty(), 0)),
                new KeyFrame(WINDOW_IN, new KeyValue(stage.opacityProperty(), 1, ARRIVE)));
        stage.getProperties().put(ForgepathMotion.class, t);
        t.play();
    }

    private static void stopWindowAnimation(Stage stage) {
        // A stopped Timeline does not run its finish handler. A cancelled hide leaves the window
        // showing, and the line below restores its opacity.
        if (stage.getProperties().remove(ForgepathMotion.class) instanceof Animation running)
            running.stop();
        stage.setOpacity(1);
    }
}
