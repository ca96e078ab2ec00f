/*
 * Builds the help page as a two-column grid. One card has support link buttons. The other has
 * buttons that open the selected instance's run directory or its logs and crash-reports
 * subfolders, plus a repair action. The repository and instance are read once, in the constructor,
 * so the page keeps the selection from the moment it was built. With no instance, the folder
 * buttons are disabled and repair does nothing. The repair button and its hint follow
 * ForgepathPlayState's phase property. Repair restores broken config files and then runs the
 * completion task, finishing with one dialog on the JavaFX thread.
 */
package org.caltatia.hmcl.forgepath;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.game.HMCLGameRepository;
import org.caltatia.hmcl.modpack.server.ServerModpackCompletionTask;
import org.caltatia.hmcl.setting.GameDirectoryManager;
import org.caltatia.hmcl.task.Schedulers;
import org.caltatia.hmcl.task.Task;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.ui.construct.MessageDialogPane.MessageType;
import org.caltatia.hmcl.util.TaskCancellationAction;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;

/**
 * Help page: support links and the game-file self-repair. The repair restores
 * broken config files, then reruns Forgepath's own completion task.
 */
@NotNullByDefault
public final class ForgepathHelpPage extends ForgepathPage {

    private final HMCLGameRepository repository;
    /**
     * Null when the repository has no selected instance; every action checks this before touching
     * the run directory.
     */
    private final @Nullable HMCLGameInstance instance;

    public ForgepathHelpPage() {
        super(i18n("forgepath.rail.help"), ForgepathRail.Tab.HELP);
        // The selection is captured here only, so switching instances later needs a new page for
        // the buttons to act on it.
        this.repository = GameDirectoryManager.getSelectedRepository();
        this.instance = repository.getSelectedInstance();

        Label title = new Label(i18n("forgepath.rail.help"));
        title.getStyleClass().add("fp-page-title");

        GridPane grid = new GridPane();
        grid.setHgap(14);
        grid.setVgap(14);
        ColumnConstraints half = new ColumnConstraints();
        half.setPercentWidth(50);
        // One constraints object is shared by both columns, each taking 50%, so the two cards
        // split the width evenly.
        grid.getColumnConstraints().setAll(half, half);
        grid.add(askCard(), 0, 0);
        grid.add(filesCard(), 1, 0);

        VBox content = new VBox(14, title, grid);
        content.setPadding(new Insets(22, 28, 22, 28));
        ScrollPane scroll = new ScrollPane(content);
        // Fitting the content to the viewport width lets the wrapping hint labels reflow instead
        // of scrolling sideways.
        scroll.setFitToWidth(true);
        FXUtils.smoothScrolling(scroll);
        setBody(scroll);
    }

    private Node askCard() {
        Label hint = new Label(i18n("forgepath.help.report_hint"));
        hint.getStyleClass().add("fp-muted");
        hint.setWrapText(true);
        return ForgepathSettingsPage.card(i18n("forgepath.help.support"),
                ForgepathSettingsPage.row(i18n("forgepath.help.faq"),
                        ForgepathSettingsPage.button(i18n("forgepath.help.faq_button"), () -> FXUtils.openLink("https://site.example/faq.html"))),
                ForgepathSettingsPage.divided(ForgepathSettingsPage.row(i18n("forgepath.help.report"),
                        ForgepathSettingsPage.button("Discord", () -> FXUtils.openLink("https://discord.gg/EXAMPLE_INVITE")))),
                hint);
    }

    private Node filesCard() {
        Button repair = ForgepathSettingsPage.button(i18n("forgepath.help.recheck"),
                () -> repair(repository, instance));
        Button folder = ForgepathSettingsPage.button(i18n("forgepath.help.open"),
                () -> openGameFolder(instance, null));
        Button logs = ForgepathSettingsPage.button(i18n("forgepath.help.logs"),
                () -> openGameFolder(instance, "logs"));
        Button crashes = ForgepathSettingsPage.button(i18n("forgepath.help.crashes"),
                () -> openGameFolder(instance, "crash-reports"));
        HBox logBox = new HBox(8, logs, crashes);
        logBox.setAlignment(Pos.CENTER_RIGHT);
        // These buttons are disabled once, with no binding, because the instance field never
        // changes after construction.
        for (Button b : List.of(folder, logs, crashes)) b.setDisable(instance == null);

        ObjectProperty<ForgepathPlayState.Phase> phase = ForgepathPlayState.phaseProperty();
        // The binding lists only phase as a dependency, so busy() is re-read only when the phase
        // property changes.
        repair.disableProperty().bind(Bindings.createBooleanBinding(
                () -> instance == null || ForgepathPlayState.busy(), phase));

        Label hint = new Label();
        // A missing instance takes priority over busy, which takes priority over the normal repair
        // hint.
        hint.textProperty().bind(Bindings.createStringBinding(
                () -> instance == null ? i18n("forgepath.install_first")
                        : ForgepathPlayState.busy()
                        ? i18n("forgepath.help.recheck_busy")
                        : i18n("forgepath.help.repair_hint"),
                phase));
        hint.getStyleClass().add("fp-muted");
        hint.setWrapText(true);

        return ForgepathSettingsPage.card(i18n("forgepath.help.game_files"),
                ForgepathSettingsPage.row(i18n("forgepath.help.repair"), repair),
                ForgepathSettingsPage.divided(ForgepathSettingsPage.row(i18n("forgepath.help.game_folder"), folder)),
                ForgepathSettingsPage.divided(ForgepathSettingsPage.row(i18n("forgepath.help.log_folder"), logBox)),
                hint);
    }

    /**
     * A null sub opens the run directory itself, while a sub such as "logs" opens
     * runDirectory/logs.
     */
    static void openGameFolder(@Nullable HMCLGameInstance instance, @Nullable String sub) {
        if (instance == null) return;
        FXUtils.openFolder(sub == null ? instance.getRunDirectory()
                : instance.getRunDirectory().resolve(sub));
    }

    /**
     * Does nothing without an instance, and starts nothing while play state is busy, showing a
     * warning instead.
     */
    static void repair(HMCLGameRepository repository, @Nullable HMCLGameInstance instance) {
        if (instance == null) return;
        if (ForgepathPlayState.busy()) {
            Controllers.dialog(i18n("forgepath.help.recheck_busy"),
                    i18n("forgepath.help.check_failed"), MessageType.WARNING);
            return;
        }
        try {
            // These are thread-safe lists because the restore step fills them on a background
            // thread and the completion callback reads them on the JavaFX thread.
            List<String> restored = new CopyOnWriteArrayList<>();
            List<String> notRestored = new CopyOnWriteArrayList<>();
            // The completion task is kept in a variable so the callback can ask it whether the
            // update check was skipped. An exception while creating it is caught by the outer
            // catch.
            ServerModpackCompletionTask completion =
                    ForgepathBootstrap.completionTask(repository.getDependency(), instance);
            Task<Void> task =
                    Task.runAsync(() -> {
                        var result = ForgepathConfigRepair.restoreBroken(instance.getRunDirectory());
                        restored.addAll(result.restored());
                        notRestored.addAll(result.failed());
                    })
                    .thenComposeAsync(completion)
                    .whenComplete(Schedulers.javafx(), e -> {
                        // With notRestored [a.toml, b.json] this gives "\n\n" + label +
                        // "\n・a.toml\n・b.json". An empty list gives "", so every dialog below can
                        // append it unconditionally.
                        String notRestoredText = notRestored.isEmpty() ? ""
                                : "\n\n" + i18n("forgepath.help.config_not_restored")
                                + "\n・" + String.join("\n・", notRestored);
                        // A skipped update check counts as an offline warning even though the task
                        // itself succeeded; only the failed restores are listed then.
                        if (e == null && completion.isUpdateCheckSkipped()) {
                            Controllers.dialog(i18n("forgepath.help.check_offline") + notRestoredText,
                                    i18n("forgepath.help.check_failed"), MessageType.WARNING);
                        } else if (e == null) {
                            // The success dialog lists the restored files, and its type drops from
                            // SUCCESS to WARNING when any config could not be restored.
                            Controllers.dialog(i18n("forgepath.help.check_done")
                                            + (restored.isEmpty() ? ""
                                            : "\n\n" + i18n("forgepath.help.config_restored")
                                            + "\n・" + String.join("\n・", restored))
                                            + notRestoredText,
                                    i18n("forgepath.help.check_done.title"),
                                    notRestored.isEmpty() ? MessageType.SUCCESS : MessageType.WARNING);
                        } else {
                            // When describe returns null for an error, a generic message that
                            // includes the exception message is shown instead.
                            String problem = ForgepathSyncErrors.describe(e);
                            Controllers.dialog((problem != null ? problem
                                            : i18n("forgepath.help.check_error", e.getMessage()))
                                            + notRestoredText,
                                    i18n("forgepath.help.check_failed"), MessageType.ERROR);
                        }
                    });
            // The chained task goes to the task dialog with the NORMAL cancellation action, and
            // the result dialog comes from the whenComplete callback above.
            Controllers.taskDialog(task, i18n("forgepath.help.checking"), TaskCancellationAction.NORMAL);
        } catch (Exception e) {
            Controllers.dialog(i18n("forgepath.help.check_start_failed", e.getMessage()),
                    i18n("forgepath.help.check_failed"), MessageType.ERROR);
        }
    }
}
