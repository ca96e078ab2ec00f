package org.caltatia.hmcl.launch;

import com.jfoenix.controls.JFXButton;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.caltatia.hmcl.forgepath.ForgepathLaunchStages;
import org.caltatia.hmcl.forgepath.ForgepathPlayState;
import org.caltatia.hmcl.forgepath.ForgepathPlayState.Phase;
import org.caltatia.hmcl.task.TaskExecutor;
import org.caltatia.hmcl.ui.construct.DialogCloseEvent;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;

/**
 * The launch dialog: the four-stage strip following one launch's executor, then the boot countdown
 * once the game process runs. It closes when the game window appears or the launch ends.
 */
public final class LaunchDialogPane extends VBox {
    private final Label title = new Label();
    /**
     * Kept in a field so the very same listener can be removed when the dialog closes.
     */
    private final ChangeListener<Phase> phaseListener = (o, oldPhase, phase) -> onPhase(phase);

    /** Follows {@code executor}, which must not be started yet; the cancel button runs {@code cancel}. */
    public LaunchDialogPane(String titleText, TaskExecutor executor, Runnable cancel) {
        getStyleClass().addAll("jfx-dialog-layout", "fp-launch-dialog");
        setSpacing(12);
        setPrefWidth(560);

        title.setText(titleText);
        title.getStyleClass().addAll("jfx-layout-heading", "title");
        title.setWrapText(true);
        ForgepathLaunchStages stages = new ForgepathLaunchStages();
        // Attached before the executor starts, so the strip sees its first stage.
        stages.follow(executor);
        VBox body = new VBox(stages);
        body.getStyleClass().add("jfx-layout-body");

        JFXButton cancelButton = new JFXButton(i18n("button.cancel"));
        cancelButton.getStyleClass().add("dialog-cancel");
        cancelButton.setOnAction(e -> cancel.run());
        HBox actions = new HBox(cancelButton);
        actions.getStyleClass().add("jfx-layout-actions");
        actions.setAlignment(Pos.CENTER_RIGHT);

        getChildren().setAll(title, body, actions);
        // This property is static and outlives the dialog. The listener is removed in onPhase when
        // the dialog closes.
        ForgepathPlayState.phaseProperty().addListener(phaseListener);
    }

    /**
     * BOOTING turns the title into the countdown. RUNNING or IDLE closes the dialog.
     */
    private void onPhase(Phase phase) {
        if (phase == Phase.BOOTING) {
            ForgepathPlayState.countdown(title.textProperty());
        } else if (phase == Phase.RUNNING || phase == Phase.IDLE) {
            // Removed before the close event fires, so a later phase change cannot close the
            // dialog a second time.
            ForgepathPlayState.phaseProperty().removeListener(phaseListener);
            fireEvent(new DialogCloseEvent());
        }
    }
}
