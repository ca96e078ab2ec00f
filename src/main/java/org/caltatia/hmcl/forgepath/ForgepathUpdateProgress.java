/*
 * Builds the body of a launcher-update dialog with a title, a message, a progress bar with a
 * percentage label, and a cancel button. `bind` ties the bar to a task's progress property, and
 * `show` turns each progress value into what the bar and label display. `close` unbinds and fires
 * a single `DialogCloseEvent`; the cancel button and Esc both close before running the caller's
 * `onCancel`.
 */
package org.caltatia.hmcl.forgepath;

import com.jfoenix.controls.JFXButton;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.caltatia.hmcl.task.Task;
import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.ui.construct.DialogCloseEvent;
import org.caltatia.hmcl.util.i18n.I18n;
import org.jetbrains.annotations.Nullable;

/// A dialog with a progress bar for a Forgepath launcher update.
final class ForgepathUpdateProgress extends VBox {

    private final ProgressBar bar = new ProgressBar(-1);
    private final Label percent = new Label();
    private @Nullable Task<?> task;
    /**
     * One shared listener instance lets `bind` remove exactly what it added; progress can change
     * off the FX thread, so each update is posted through `runInFX`.
     */
    private final ChangeListener<Number> listener = (obs, old, value) -> FXUtils.runInFX(() -> show(value.doubleValue()));
    private boolean closed;

    ForgepathUpdateProgress(String version, Runnable onCancel) {
        getStyleClass().add("jfx-dialog-layout");
        setSpacing(12);
        setPrefWidth(440);

        StackPane titlePane = new StackPane();
        titlePane.getStyleClass().addAll("jfx-layout-heading", "title");
        titlePane.setAlignment(Pos.CENTER_LEFT);
        titlePane.getChildren().setAll(new Label(I18n.i18n("forgepath.updater.progress_title")));

        Label message = new Label(I18n.i18n("forgepath.resume.updating_launcher", version));
        message.setWrapText(true);
        message.setStyle("-fx-font-size: 14px;");
        bar.setMaxWidth(Double.MAX_VALUE);
        HBox progressRow = new HBox(10, bar, percent);
        progressRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(bar, Priority.ALWAYS);
        VBox body = new VBox(10, message, progressRow);
        body.getStyleClass().add("jfx-layout-body");

        JFXButton cancel = new JFXButton(I18n.i18n("button.cancel"));
        cancel.setButtonType(JFXButton.ButtonType.FLAT);
        cancel.getStyleClass().add("dialog-cancel");
        cancel.setOnAction(e -> {
            // Closing before `onCancel` means the dialog is already unbound and marked closed when
            // the caller reacts.
            close();
            onCancel.run();
        });
        HBox actions = new HBox(cancel);
        actions.getStyleClass().add("jfx-layout-actions");

        getChildren().setAll(titlePane, body, actions);
        FXUtils.onEscPressed(this, cancel::fire);
        show(-1);
    }

    void bind(@Nullable Task<?> task) {
        // Detaching from the previous task first keeps an older task from still driving the bar.
        if (this.task != null) {
            this.task.progressProperty().removeListener(listener);
        }
        this.task = task;
        if (task != null) {
            task.progressProperty().addListener(listener);
            // The current value is shown at once, since the listener fires only on later changes.
            show(task.progressProperty().get());
        } else {
            show(-1);
        }
    }

    boolean isClosed() {
        return closed;
    }

    void close() {
        // Repeated calls, such as cancel followed by a caller's close, fire only one close event.
        if (closed) {
            return;
        }
        closed = true;
        bind(null);
        fireEvent(new DialogCloseEvent());
    }

    private void show(double value) {
        // A negative or NaN value gives an indeterminate bar with an empty label; larger values
        // are capped at 1, so 0.456 shows "46%" and 1.2 shows "100%".
        if (value < 0 || Double.isNaN(value)) {
            bar.setProgress(-1);
            percent.setText("");
        } else {
            double v = Math.min(1.0, value);
            bar.setProgress(v);
            percent.setText(Math.round(v * 100) + "%");
        }
    }
}
