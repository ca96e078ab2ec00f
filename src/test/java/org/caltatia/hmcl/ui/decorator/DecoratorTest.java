package org.caltatia.hmcl.ui.decorator;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;
import org.caltatia.hmcl.ui.FxThread;
import org.caltatia.hmcl.ui.animation.ContainerAnimations;
import org.caltatia.hmcl.ui.animation.Motion;
import org.caltatia.hmcl.ui.animation.TransitionPane;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DecoratorTest {

    @Test
    void goHomeBringsBackTheHomePage() throws Exception {
        StackPane home = new StackPane();
        StackPane page = new StackPane();
        Decorator decorator = FxThread.call(() -> new Decorator(home));
        FxThread.run(() -> decorator.navigate(page, ContainerAnimations.NONE, Motion.SHORT4, Motion.EASE));
        assertNull(home.getParent());
        FxThread.run(() -> {
            page.getProperties().put(Decorator.PROPERTY_ANIMATION, ContainerAnimations.NONE);
            decorator.goHome();
        });
        assertNotNull(home.getParent());
        assertNull(page.getParent());
    }

    @Test
    void leavingPageChoosesItsOwnAnimation() throws Exception {
        List<Node> left = new ArrayList<>();
        TransitionPane.AnimationProducer own = new TransitionPane.AnimationProducer() {
            @Override
            public Animation animate(Pane container, Node previous, Node next, Duration duration, Interpolator interpolator) {
                left.add(previous);
                return null;
            }

            @Override
            public TransitionPane.AnimationProducer opposite() {
                return this;
            }
        };
        TransitionPane.AnimationProducer asked = new TransitionPane.AnimationProducer() {
            @Override
            public Animation animate(Pane container, Node previous, Node next, Duration duration, Interpolator interpolator) {
                throw new AssertionError("the leaving page's animation must be used");
            }

            @Override
            public TransitionPane.AnimationProducer opposite() {
                return this;
            }
        };
        StackPane home = new StackPane();
        StackPane page = new StackPane();
        page.getProperties().put("hmcl.navigator.animation", own);
        Decorator decorator = FxThread.call(() -> new Decorator(home));
        FxThread.run(() -> {
            decorator.navigate(page, ContainerAnimations.NONE, Motion.SHORT4, Motion.EASE);
            decorator.navigate(new StackPane(), asked, Motion.SHORT4, Motion.EASE);
        });
        assertEquals(List.of(page), left);
    }
}
