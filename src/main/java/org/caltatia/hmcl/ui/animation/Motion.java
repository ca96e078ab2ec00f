package org.caltatia.hmcl.ui.animation;

import javafx.animation.Interpolator;
import javafx.util.Duration;

/** Durations and easing shared by page transitions. */
public final class Motion {
    /** A short transition. */
    public static final Duration SHORT4 = Duration.millis(200);
    /** The standard easing. */
    public static final Interpolator EASE = Interpolator.SPLINE(0.2, 0.0, 0.0, 1.0);

    /**
     * Constants only; the private constructor keeps the class from being instantiated.
     */
    private Motion() {
    }
}
