package org.caltatia.hmcl.ui.decorator;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import org.jetbrains.annotations.Nullable;

/** A page with a side part on the left and its body in the center. */
public class DecoratorAnimatedPage extends Control {
    private final ObjectProperty<@Nullable Region> left = new SimpleObjectProperty<>(this, "left");
    private final ObjectProperty<@Nullable Parent> center = new SimpleObjectProperty<>(this, "center");

    public DecoratorAnimatedPage() {
        getStyleClass().add("gray-background");
    }

    public Region getLeft() {
        return left.get();
    }

    public void setLeft(@Nullable Region node) {
        left.set(node);
    }

    public Parent getCenter() {
        return center.get();
    }

    /** Sets the body; it must be a Parent. */
    public void setCenter(Node node) {
        // A node that is not a Parent throws ClassCastException here, and the property keeps its
        // old value.
        center.set((Parent) node);
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        // Without a skin set elsewhere, the page lays itself out with the skin below.
        return new DecoratorAnimatedPageSkin<>(this);
    }

    /** Lays the left part and the body out side by side. */
    public static class DecoratorAnimatedPageSkin<T extends DecoratorAnimatedPage> extends SkinBase<T> {
        public DecoratorAnimatedPageSkin(T control) {
            super(control);
            DecoratorAnimatedPage page = control;
            BorderPane root = new BorderPane();
            // Bound, so later setLeft and setCenter calls show at once. The BorderPane's own
            // setters would throw while bound.
            root.leftProperty().bind(page.left);
            root.centerProperty().bind(page.center);
            getChildren().setAll(root);
        }
    }
}
