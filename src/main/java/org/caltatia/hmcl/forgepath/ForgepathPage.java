package org.caltatia.hmcl.forgepath;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Skin;

import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.ui.decorator.DecoratorAnimatedPage;
import org.caltatia.hmcl.ui.decorator.DecoratorPage;
import org.jetbrains.annotations.NotNullByDefault;

/**
 * Common scaffold for the Forgepath first-party pages: a page without the
 * gray background and the shared left rail. Subclasses put their content in
 * the center.
 */
@NotNullByDefault
public abstract class ForgepathPage extends DecoratorAnimatedPage implements DecoratorPage {

    private final ReadOnlyObjectWrapper<State> state;

    protected ForgepathPage(String title, ForgepathRail.Tab tab) {
        this.state = new ReadOnlyObjectWrapper<>(State.fromTitle(title));

        // Dropping the gray-background class is what gives these pages their own background via
        // fp-page.
        getStyleClass().remove("gray-background");
        getStyleClass().add("fp-page");

        setLeft(ForgepathRail.create(tab));

        // Once we are in a scene, decorate the body and stagger the page's
        // cards in.
        sceneProperty().addListener(new ChangeListener<>() {
            @Override
            public void changed(ObservableValue<? extends Scene> o, Scene oldScene, Scene scene) {
                if (scene == null) {
                    return;
                }
                // The listener removes itself, so decoration and the stagger run once, on the
                // first non-null scene only.
                ForgepathPage.this.sceneProperty().removeListener(this);
                ForgepathMotion.decorate(getCenter());
                ForgepathMotion.stagger(listItems(getCenter()));
            }
        });
    }

    /**
     * The individual list items to stagger-reveal: just the cards and the
     * server-folder row, capped at twelve. Other rows stay put.
     */
    static List<Node> listItems(Parent body) {
        List<Node> out = new ArrayList<>();
        ArrayDeque<Node> todo = new ArrayDeque<>(List.of(body));
        // Stops at twelve items; nodes past that are never visited and appear without the reveal.
        while (!todo.isEmpty() && out.size() < 12) {
            Node n = todo.poll();
            if (n.getStyleClass().contains("fp-card")
                    || n.getStyleClass().contains("fp-news-card")
                    || n.getStyleClass().contains("fp-pack-row-server")) {
                out.add(n);
            } else {
                todo.addAll(ForgepathMotion.children(n));
            }
        }
        return out;
    }

    protected void setBody(Node body) {
        setCenter(body);
    }

    @Override
    public ReadOnlyObjectProperty<State> stateProperty() {
        return state.getReadOnlyProperty();
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        Skin<?> skin = new DecoratorAnimatedPageSkin<ForgepathPage>(this) { };
        // The rail width is limited to 76 when the skin is created, after setLeft has placed it.
        FXUtils.setLimitWidth(getLeft(), ForgepathRail.WIDTH);
        return skin;
    }
}
