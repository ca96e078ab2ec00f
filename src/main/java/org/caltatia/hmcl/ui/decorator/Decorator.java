package org.caltatia.hmcl.ui.decorator;

import javafx.animation.Interpolator;
import javafx.animation.PauseTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import org.caltatia.hmcl.forgepath.ForgepathMotion;
import org.caltatia.hmcl.forgepath.intro.ForgepathIntro;
import org.caltatia.hmcl.ui.DialogUtils;
import org.caltatia.hmcl.ui.animation.ContainerAnimations;
import org.caltatia.hmcl.ui.animation.Motion;
import org.caltatia.hmcl.ui.animation.TransitionPane;
import org.caltatia.hmcl.ui.construct.DialogCloseEvent;

/** The window's content: the current page, the dialogs above it and the toasts on top. */
public final class Decorator extends StackPane {
    /** Node property naming the AnimationProducer to use when that node is left, instead of the one asked for. */
    public static final String PROPERTY_ANIMATION = "hmcl.navigator.animation";

    private static final Duration TOAST_TIME = Duration.seconds(3);

    private final Node home;
    private final TransitionPane pages = new TransitionPane();
    private final StackPane dialogs = new StackPane();
    private final VBox toasts = new VBox(8);

    public Decorator(Node home) {
        this.home = home;
        getStyleClass().add("fp-decorator");
        // Hidden while no dialog shows, and an invisible node takes no mouse events away from the
        // page.
        dialogs.setVisible(false);
        toasts.setAlignment(Pos.BOTTOM_CENTER);
        toasts.setPadding(new Insets(24));
        // Toasts never catch clicks meant for the page or the dialogs below them.
        toasts.setMouseTransparent(true);
        // Child order is stacking order: pages at the bottom, dialogs above them, toasts on top.
        getChildren().setAll(pages, dialogs, toasts);
        // There is no previous node yet, so this only places home.
        pages.setContent(home, ContainerAnimations.NONE, Duration.ZERO, Interpolator.LINEAR);
    }

    /** Goes back to the home page. */
    public void goHome() {
        navigate(home, ForgepathMotion.crossFade(), Motion.SHORT4, Motion.EASE);
    }

    /**
     * Shows {@code node}. When the page being left carries {@link #PROPERTY_ANIMATION}, that producer is
     * used (once) instead of {@code producer}.
     */
    public void navigate(Node node, TransitionPane.AnimationProducer producer, Duration duration, Interpolator interpolator) {
        Node leaving = pages.getCurrentNode();
        if (leaving != null && leaving != node
                && leaving.getProperties().remove(PROPERTY_ANIMATION) instanceof TransitionPane.AnimationProducer own) {
            producer = own;
        }
        pages.setContent(node, producer, duration, interpolator);
    }

    /** The layer holding the dialogs; its properties hold {@link DialogUtils#PROPERTY_DIALOG_INSTANCE} while one shows. */
    public StackPane getDialogContainer() {
        return dialogs;
    }

    /** Shows {@code content} above the page and above earlier dialogs, until a {@link DialogCloseEvent} is fired inside it. */
    public void showDialog(Region content) {
        StackPane holder = new StackPane(content);
        // Keeps the content at its preferred size, centred in the overlay, rather than stretched
        // to the window.
        holder.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        StackPane overlay = new StackPane(holder);
        overlay.getStyleClass().add("fp-dialog-overlay");
        // The overlay keeps its content, so closing the top dialog can restore the one beneath as
        // the dialog instance.
        overlay.setUserData(content);
        // A handler on the holder runs after the content's own handlers, as the event bubbles up.
        holder.addEventHandler(DialogCloseEvent.CLOSE, e -> {
            // Consumed, so the close goes no further up than this dialog.
            e.consume();
            closeDialog(overlay);
        });
        dialogs.getChildren().add(overlay);
        dialogs.getProperties().put(DialogUtils.PROPERTY_DIALOG_INSTANCE, content);
        dialogs.setVisible(true);
        content.requestFocus();
        ForgepathIntro.onDialog(content);
    }

    private void closeDialog(StackPane overlay) {
        // A second close for the same dialog finds it gone and stops here.
        if (!dialogs.getChildren().remove(overlay)) return;
        if (dialogs.getChildren().isEmpty()) {
            dialogs.getProperties().remove(DialogUtils.PROPERTY_DIALOG_INSTANCE);
            dialogs.setVisible(false);
        } else {
            // The last child is the topmost dialog still open.
            Node top = dialogs.getChildren().get(dialogs.getChildren().size() - 1);
            dialogs.getProperties().put(DialogUtils.PROPERTY_DIALOG_INSTANCE, top.getUserData());
        }
    }

    /** Shows {@code text} briefly at the bottom of the window. */
    public void showToast(String text) {
        Label toast = new Label(text);
        toast.getStyleClass().add("fp-toast");
        toast.setWrapText(true);
        toasts.getChildren().add(toast);
        PauseTransition wait = new PauseTransition(TOAST_TIME);
        // Each toast leaves on its own timer, 3 seconds after it was added, whatever others are
        // showing.
        wait.setOnFinished(e -> toasts.getChildren().remove(toast));
        wait.play();
    }
}
