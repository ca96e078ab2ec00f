package org.caltatia.hmcl.ui;

import java.util.Objects;

import com.jfoenix.controls.JFXButton;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.caltatia.hmcl.forgepath.ForgepathHome;
import org.caltatia.hmcl.forgepath.ForgepathMotion;
import org.caltatia.hmcl.setting.GameDirectoryManager;
import org.caltatia.hmcl.task.Task;
import org.caltatia.hmcl.task.TaskExecutor;
import org.caltatia.hmcl.ui.account.AccountListPage;
import org.caltatia.hmcl.ui.animation.Motion;
import org.caltatia.hmcl.ui.construct.DialogCloseEvent;
import org.caltatia.hmcl.ui.construct.MessageDialogPane;
import org.caltatia.hmcl.ui.construct.MessageDialogPane.MessageType;
import org.caltatia.hmcl.ui.construct.TaskExecutorDialogPane;
import org.caltatia.hmcl.ui.decorator.Decorator;
import org.caltatia.hmcl.ui.instances.Instances;
import org.caltatia.hmcl.ui.main.SettingsPage;
import org.caltatia.hmcl.util.FutureCallback;
import org.caltatia.hmcl.util.TaskCancellationAction;
import org.jetbrains.annotations.Nullable;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;

/** The launcher window and everything shown in it. */
public final class Controllers {
    private static final String STYLESHEET = "/assets/css/forgepath.css";

    private static @Nullable Stage stage;
    private static @Nullable Decorator decorator;
    private static @Nullable AccountListPage accountListPage;
    private static @Nullable SettingsPage settingsPage;

    private Controllers() {
    }

    /** Builds the window's scene: the core style sheet and the decorator with the home page. */
    public static void initialize(Stage primary) {
        stage = primary;
        primary.setTitle(i18n("forgepath.brand"));
        FXUtils.setIcon(primary);
        decorator = new Decorator(createHome());
        // Initial window size: 1340 by 720.
        Scene scene = new Scene(decorator, 1340, 720);
        // A missing style sheet fails at startup with its path as the message.
        scene.getStylesheets().add(Objects.requireNonNull(Controllers.class.getResource(STYLESHEET), STYLESHEET).toExternalForm());
        primary.setScene(scene);
    }

    /** The home page on the selected instance; Play launches it (or installs the pack first). */
    private static Node createHome() {
        // The selected instance is read when Play is pressed, not when the page is built.
        return new ForgepathHome(GameDirectoryManager.selectedInstanceProperty(),
                () -> Instances.launch(GameDirectoryManager.selectedInstanceProperty().get()));
    }

    public static @Nullable Stage getStage() {
        return stage;
    }

    /** The window's content; null before {@link #initialize}. */
    public static @Nullable Decorator getDecorator() {
        return decorator;
    }

    /** Shows the window in front; a second start of the launcher asks for this. */
    public static void bringToFront() {
        if (stage != null) {
            // Restores a minimized window before showing it and bringing it to the front.
            stage.setIconified(false);
            stage.show();
            stage.toFront();
            stage.requestFocus();
        }
    }

    /** The shared account list page. */
    public static AccountListPage getAccountListPage() {
        // Created on first use and reused afterwards.
        if (accountListPage == null) accountListPage = new AccountListPage();
        return accountListPage;
    }

    /** The shared full settings page. */
    public static SettingsPage getSettingsPage() {
        if (settingsPage == null) settingsPage = new SettingsPage();
        return settingsPage;
    }

    /** Shows {@code page} with a cross-fade. */
    public static void navigate(Node page) {
        // Throws NullPointerException before initialize has run.
        Objects.requireNonNull(decorator).navigate(page, ForgepathMotion.crossFade(), Motion.SHORT4, Motion.EASE);
    }

    /** Shows {@code content} as a dialog; a {@link DialogCloseEvent} fired inside it closes it. */
    public static void dialog(Region content) {
        Objects.requireNonNull(decorator).showDialog(content);
    }

    /** Shows a message with an OK button. */
    public static void dialog(String text, String title, MessageType type) {
        dialog(text, title, type, null);
    }

    /** Shows a message with an OK button that runs {@code onAccept} after closing. */
    public static void dialog(String text, String title, MessageType type, @Nullable Runnable onAccept) {
        dialog(new MessageDialogPane.Builder(text, title, type).ok(onAccept).build());
    }

    /** Runs {@code task} and shows its progress until it stops. */
    public static void taskDialog(Task<?> task, String title, TaskCancellationAction cancellation) {
        TaskExecutor executor = task.executor();
        TaskExecutorDialogPane pane = new TaskExecutorDialogPane(cancellation);
        pane.setTitle(title);
        // The pane is bound to the executor before it starts, so it sees events from the first
        // task on.
        pane.setExecutor(executor, task);
        dialog(pane);
        // Started last, after the dialog is shown.
        executor.start();
    }

    public static void showToast(String text) {
        Objects.requireNonNull(decorator).showToast(text);
    }

    /**
     * Asks for a line of text. OK hands it to {@code callback}: resolve closes the dialog, reject shows
     * the message and keeps it open.
     */
    public static void prompt(String title, FutureCallback<String> callback) {
        VBox pane = new VBox(12);
        pane.getStyleClass().add("jfx-dialog-layout");
        pane.setPrefWidth(420);
        Label heading = new Label(title);
        heading.getStyleClass().addAll("jfx-layout-heading", "title");
        heading.setWrapText(true);
        TextField field = new TextField();
        Label error = new Label();
        error.getStyleClass().add("fp-warn");
        error.setWrapText(true);
        // Hidden and unmanaged, so the error label takes no space until a message arrives.
        error.setVisible(false);
        error.setManaged(false);
        VBox body = new VBox(8, field, error);
        body.getStyleClass().add("jfx-layout-body");

        JFXButton ok = new JFXButton(i18n("button.ok"));
        ok.getStyleClass().add("dialog-accept");
        JFXButton cancel = new JFXButton(i18n("button.cancel"));
        cancel.getStyleClass().add("dialog-cancel");
        cancel.setOnAction(e -> pane.fireEvent(new DialogCloseEvent()));
        ok.setOnAction(e -> {
            // Disabled until the callback answers, so a second press cannot call it again. Only
            // reject enables OK again.
            ok.setDisable(true);
            error.setVisible(false);
            error.setManaged(false);
            callback.call(field.getText(), new FutureCallback.ResultHandler() {
                @Override
                public void resolve() {
                    // The callback may answer from any thread, so the dialog is touched only on
                    // the FX thread.
                    FXUtils.runInFX(() -> pane.fireEvent(new DialogCloseEvent()));
                }

                @Override
                public void reject(String message) {
                    FXUtils.runInFX(() -> {
                        error.setText(message);
                        error.setVisible(true);
                        error.setManaged(true);
                        ok.setDisable(false);
                    });
                }
            });
        });
        // Enter fires OK; while OK is disabled, fire does nothing.
        field.setOnAction(e -> ok.fire());
        HBox actions = new HBox(8, cancel, ok);
        actions.getStyleClass().add("jfx-layout-actions");
        actions.setAlignment(Pos.CENTER_RIGHT);
        pane.getChildren().setAll(heading, body, actions);
        dialog(pane);
        field.requestFocus();
    }
}
