package org.caltatia.hmcl.ui.animation;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;
import org.jetbrains.annotations.Nullable;

/** A pane that shows one node and animates the switch to the next. */
public class TransitionPane extends StackPane {

    /** Builds the animation that replaces {@code previous} by {@code next} inside {@code container}. */
    public interface AnimationProducer {
        /** The animation to play, or null to switch at once. */
        @Nullable Animation animate(Pane container, Node previous, Node next, Duration duration, Interpolator interpolator);

        /** The transition used for the way back. */
        AnimationProducer opposite();
    }

    private @Nullable Node current;
    private @Nullable Animation running;

    public @Nullable Node getCurrentNode() {
        return current;
    }

    /** Shows {@code next}; the previous node leaves the pane when the animation ends. */
    public void setContent(Node next, AnimationProducer producer, Duration duration, Interpolator interpolator) {
        // A transition still playing is ended first, so at most one runs and its leaving node is
        // gone before the next begins.
        finishRunning();
        Node previous = current;
        current = next;
        // The producer needs next inside the pane. A node already there is not added again, since
        // JavaFX rejects a duplicate child.
        if (!getChildren().contains(next)) {
            getChildren().add(next);
        }
        // There is no animation for the very first node, or when the shown node is set again.
        Animation animation = previous == null || previous == next
                ? null : producer.animate(this, previous, next, duration, interpolator);
        if (animation == null) {
            getChildren().setAll(next);
            return;
        }
        running = animation;
        animation.setOnFinished(e -> {
            // A later setContent clears running first, so a replaced animation that still ends
            // does not settle over the newer one.
            if (running == animation) {
                running = null;
                settle();
            }
        });
        animation.play();
    }

    /** Ends a transition still playing, with the clean-up its parts do at their end. */
    private void finishRunning() {
        Animation animation = running;
        if (animation == null) return;
        running = null;
        // Jumping to the end leaves every animated value at its final state. Stop alone would
        // leave them wherever they were.
        animation.jumpTo(animation.getTotalDuration());
        animation.stop();
        // The producers return a ParallelTransition whose parts carry the clean-up.
        if (animation instanceof ParallelTransition p) {
            p.getChildren().forEach(part -> {
                // stop does not fire onFinished, so each part's handler is called here by hand,
                // with a null event.
                if (part.getOnFinished() != null) part.getOnFinished().handle(null);
            });
        }
        settle();
    }

    /**
     * Drops every child but the current node.
     */
    private void settle() {
        if (current != null) {
            getChildren().setAll(current);
        }
    }
}
