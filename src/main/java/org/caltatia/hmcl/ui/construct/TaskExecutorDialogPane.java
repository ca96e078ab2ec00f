package org.caltatia.hmcl.ui.construct;

import com.jfoenix.controls.JFXButton;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import org.caltatia.hmcl.task.Task;
import org.caltatia.hmcl.task.TaskExecutor;
import org.caltatia.hmcl.task.TaskListener;
import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.util.TaskCancellationAction;
import org.jetbrains.annotations.Nullable;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;

/** A dialog that shows a running task's progress and closes when its executor stops. */
public final class TaskExecutorDialogPane extends VBox {
    private final Label title = new Label();
    /**
     * -1 shows an indeterminate bar until a progress value arrives.
     */
    private final ProgressBar bar = new ProgressBar(-1);
    private final JFXButton cancel = new JFXButton(i18n("button.cancel"));
    private @Nullable TaskExecutor executor;

    /** The cancel button shows only when {@code cancellation} is enabled. */
    public TaskExecutorDialogPane(TaskCancellationAction cancellation) {
        getStyleClass().add("jfx-dialog-layout");
        setSpacing(12);
        setPrefWidth(420);

        title.getStyleClass().addAll("jfx-layout-heading", "title");
        title.setWrapText(true);
        bar.setMaxWidth(Double.MAX_VALUE);
        VBox body = new VBox(bar);
        body.getStyleClass().add("jfx-layout-body");

        cancel.getStyleClass().add("dialog-cancel");
        cancel.setOnAction(e -> {
            // Null until setExecutor is called. Before then, cancel only runs the cancellation
            // action and closes.
            TaskExecutor running = executor;
            if (running != null) running.cancel();
            cancellation.accept(this);
            close();
        });
        HBox actions = new HBox(cancel);
        actions.getStyleClass().add("jfx-layout-actions");
        actions.setAlignment(Pos.CENTER_RIGHT);
        boolean cancellable = cancellation.isEnabled();
        // Hidden and unmanaged, so a dialog that cannot be cancelled keeps no empty button row.
        actions.setVisible(cancellable);
        actions.setManaged(cancellable);

        getChildren().setAll(title, body, actions);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /** Follows {@code executor} running {@code task}: the bar shows the task's progress, and the dialog closes on stop. */
    public void setExecutor(TaskExecutor executor, Task<?> task) {
        this.executor = executor;
        // Progress can change on a worker thread, so the bar is updated through runInFX.
        ChangeListener<Number> progress = (o, oldValue, value) -> FXUtils.runInFX(() -> show(value.doubleValue()));
        task.progressProperty().addListener(progress);
        // The listener fires only on changes, so the current value is shown now.
        show(task.progressProperty().get());
        executor.addTaskListener(new TaskListener() {
            @Override
            public void onStop(boolean success, TaskExecutor stopped) {
                // Removed on stop, so later progress changes no longer reach this pane.
                task.progressProperty().removeListener(progress);
                FXUtils.runInFX(TaskExecutorDialogPane.this::close);
            }
        });
    }

    private void show(double value) {
        // A negative or NaN value shows the indeterminate bar, and values above 1 are capped, e.g.
        // 1.2 shows a full bar.
        bar.setProgress(value < 0 || Double.isNaN(value) ? -1 : Math.min(1, value));
    }

    /** Closes the dialog; a second close (cancel, then the executor's stop) finds it gone and does nothing. */
    private void close() {
        fireEvent(new DialogCloseEvent());
    }
}
