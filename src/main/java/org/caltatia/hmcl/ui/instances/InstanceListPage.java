/*
 * Shows a list of items read from the selected game instance: the subclass's load runs as a
 * background task and the result is written to the list on the JavaFX thread. Each refresh takes a
 * new request number, and a completion writes the list only if its number is still the newest.
 * Older loads that finish late are therefore dropped. With no instance selected, or when a load
 * fails, the list is cleared and the placeholder says why.
 */
package org.caltatia.hmcl.ui.instances;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.StackPane;
import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.task.Schedulers;
import org.caltatia.hmcl.task.Task;
import org.jetbrains.annotations.Nullable;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;
import static org.caltatia.hmcl.util.logging.Logger.LOG;

/** A list of things in an instance's folders, read off the JavaFX thread. */
abstract class InstanceListPage<T> extends StackPane {
    private final ObjectProperty<HMCLGameInstance.Optional> instance;
    protected final ListView<T> list = new ListView<>();
    private final Label placeholder = new Label();
    private final String emptyKey;
    /** Counts refreshes, so a slow one cannot overwrite a newer one. */
    private int request;

    InstanceListPage(ObjectProperty<HMCLGameInstance.Optional> instance, String emptyKey) {
        this.instance = instance;
        this.emptyKey = emptyKey;
        placeholder.getStyleClass().add("fp-muted");
        placeholder.setWrapText(true);
        list.setPlaceholder(placeholder);
        getChildren().add(list);
    }

    /** Reads the items on a worker thread; called there. */
    protected abstract List<T> load(HMCLGameInstance instance) throws Exception;

    /** Reads the list again. */
    public void refresh() {
        // The number is taken before the early return, so even the no-instance branch makes any
        // pending load stale.
        int current = ++request;
        @Nullable HMCLGameInstance target = instance.get().instance();
        if (target == null) {
            placeholder.setText(i18n("forgepath.install_first"));
            list.getItems().clear();
            return;
        }
        Task.supplyAsync(() -> load(target))
                .whenComplete(Schedulers.javafx(), (List<T> items, @Nullable Exception e) -> {
                    // A newer refresh has started since this one, and its result wins even if this
                    // one finishes later.
                    if (current != request) {
                        return;
                    }
                    if (e != null) {
                        LOG.warning("Unable to list the files of " + target.getId().id(), e);
                        placeholder.setText(e.getMessage());
                        list.getItems().clear();
                        return;
                    }
                    // The empty text is set only after a successful load, so an empty result shows
                    // the emptyKey message rather than an old error.
                    placeholder.setText(i18n(emptyKey));
                    list.getItems().setAll(items);
                })
                .start();
    }
}
