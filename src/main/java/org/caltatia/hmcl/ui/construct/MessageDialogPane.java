package org.caltatia.hmcl.ui.construct;

import java.util.Locale;

import com.jfoenix.controls.JFXButton;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import org.caltatia.hmcl.ui.FXUtils;
import org.jetbrains.annotations.Nullable;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;

/** A dialog with a title, a message and a row of buttons; each button closes it. */
public final class MessageDialogPane extends VBox {

    /** The kind of message; it becomes a style class of the pane. */
    public enum MessageType {
        INFO, WARNING, ERROR, SUCCESS
    }

    private final VBox body = new VBox(8);
    // Buttons that do not fit in one row wrap to the next.
    private final FlowPane actions = new FlowPane(8, 8);

    private MessageDialogPane(String text, String title, MessageType type) {
        // The type's lower-cased name is added as a style class, e.g. WARNING gives "warning".
        // Locale.ROOT keeps that the same in every locale.
        getStyleClass().addAll("jfx-dialog-layout", "fp-message-dialog", type.name().toLowerCase(Locale.ROOT));
        setSpacing(12);
        setPrefWidth(460);

        Label heading = new Label(title);
        heading.getStyleClass().addAll("jfx-layout-heading", "title");
        heading.setWrapText(true);

        Label message = new Label(text);
        message.setWrapText(true);
        body.getStyleClass().add("jfx-layout-body");
        body.getChildren().add(message);

        actions.getStyleClass().add("jfx-layout-actions");
        actions.setAlignment(Pos.CENTER_RIGHT);
        getChildren().setAll(heading, body, actions);
    }

    /**
     * Buttons appear in the order they are added. A null action means the button only closes the
     * dialog.
     */
    private void addButton(String text, @Nullable Runnable action, String styleClass) {
        JFXButton button = new JFXButton(text);
        button.getStyleClass().add(styleClass);
        button.setOnAction(e -> {
            // Closed first, so an action that opens the next dialog finds this one gone.
            fireEvent(new DialogCloseEvent());
            if (action != null) action.run();
        });
        actions.getChildren().add(button);
    }

    /** Builds a {@link MessageDialogPane}. */
    public static final class Builder {
        /**
         * The pane is created up front. Every builder call changes it, and build returns that same
         * instance each time.
         */
        private final MessageDialogPane pane;

        public Builder(String text, String title, MessageType type) {
            pane = new MessageDialogPane(text, title, type);
        }

        /** Adds an accept button that closes the dialog, then runs {@code action}. */
        public Builder addAction(String text, @Nullable Runnable action) {
            pane.addButton(text, action, "dialog-accept");
            return this;
        }

        /** Adds a cancel button that closes the dialog, then runs {@code action}. */
        public Builder addCancel(String text, @Nullable Runnable action) {
            pane.addButton(text, action, "dialog-cancel");
            return this;
        }

        /** Adds a "Cancel" button that closes the dialog, then runs {@code action}. */
        public Builder addCancel(@Nullable Runnable action) {
            return addCancel(i18n("button.cancel"), action);
        }

        /** Adds a link under the message. */
        public Builder addHyperLink(String text, String url) {
            Hyperlink link = new Hyperlink(text);
            link.setOnAction(e -> FXUtils.openLink(url));
            // Links go into the body under the message, in the order added, not among the buttons.
            pane.body.getChildren().add(link);
            return this;
        }

        /** Adds an "OK" button that closes the dialog, then runs {@code action}. */
        public Builder ok(@Nullable Runnable action) {
            return addAction(i18n("button.ok"), action);
        }

        public MessageDialogPane build() {
            return pane;
        }
    }
}
