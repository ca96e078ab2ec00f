/*
 * Page transitions offered as enum constants. NONE returns no animation, so a TransitionPane swaps
 * the nodes at once. NONE is also its own opposite, so going back switches at once too.
 */
package org.caltatia.hmcl.ui.animation;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.util.Duration;
import org.jetbrains.annotations.Nullable;

/** Built-in page transitions. */
public enum ContainerAnimations implements TransitionPane.AnimationProducer {
    /** Switches at once. */
    NONE {
        @Override
        public @Nullable Animation animate(Pane container, Node previous, Node next, Duration duration, Interpolator interpolator) {
            return null;
        }

        @Override
        public TransitionPane.AnimationProducer opposite() {
            return this;
        }
    }
}
