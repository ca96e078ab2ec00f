/*
 * Lists an instance's mod files, each with a checkbox to turn it on or off and a button to delete
 * it. Files matched by the locked name set get a disabled checkbox and a lock label in place of
 * the delete button. Loading rescans the mod manager on the worker thread. Every toggle or
 * deletion, whether or not it succeeds, calls refresh to read the files again.
 */
package org.caltatia.hmcl.ui.instances;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import org.caltatia.hmcl.addon.mod.LocalModFile;
import org.caltatia.hmcl.forgepath.ForgepathAddons;
import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.construct.MessageDialogPane;
import org.jetbrains.annotations.Nullable;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;
import static org.caltatia.hmcl.util.logging.Logger.LOG;

/** The mods of an instance: each can be turned on or off, or removed, unless it is locked. */
public final class ModListPage extends InstanceListPage<LocalModFile> {
    /**
     * Empty until setLockedFileNames is called, so no mod is locked at first.
     */
    private Set<String> locked = Set.of();

    public ModListPage(ObjectProperty<HMCLGameInstance.Optional> instance) {
        super(instance, "mods.empty");
        list.setCellFactory(v -> new ModCell());
    }

    /** Files that cannot be turned off or removed, by name (their .disabled twins too). */
    public void setLockedFileNames(Set<String> names) {
        // Set.copyOf keeps later changes to the caller's set from changing the locks, and it
        // throws on a null name. list.refresh then redraws the existing cells against the new set
        // without reloading any files.
        locked = Set.copyOf(names);
        list.refresh();
    }

    @Override
    protected List<LocalModFile> load(HMCLGameInstance instance) throws IOException {
        // The manager's refresh runs before its files are read. The result is copied so the list
        // handed to the FX thread is separate from the manager's own collection.
        instance.getModManager().refresh();
        return List.copyOf(instance.getModManager().getLocalFiles());
    }

    private boolean isLocked(LocalModFile mod) {
        return ForgepathAddons.isManaged(locked, mod.getFile());
    }

    private void setActive(LocalModFile mod, boolean active) {
        try {
            // A failed toggle is only logged. The refresh below runs either way, so the row is
            // redrawn from a fresh load rather than left at the checkbox's own state.
            mod.setActive(active);
        } catch (IOException e) {
            LOG.warning("Unable to " + (active ? "enable " : "disable ") + mod.getFile(), e);
        }
        refresh();
    }

    private void remove(LocalModFile mod) {
        // Nothing is deleted until the player confirms in a warning dialog, and cancelling does
        // nothing. deleteIfExists does not fail when the file is already gone.
        Controllers.dialog(new MessageDialogPane.Builder(i18n("mods.remove.confirm", mod.getName()),
                i18n("mods.remove"), MessageDialogPane.MessageType.WARNING)
                .addAction(i18n("mods.remove"), () -> {
                    try {
                        Files.deleteIfExists(mod.getFile());
                    } catch (IOException e) {
                        LOG.warning("Unable to delete " + mod.getFile(), e);
                    }
                    refresh();
                })
                .addCancel(null)
                .build());
    }

    private final class ModCell extends ListCell<LocalModFile> {
        private final CheckBox active = new CheckBox();
        private final Label name = new Label();
        private final Label file = new Label();
        private final Label lock = new Label("🔒 " + i18n("mods.locked"));
        private final Button delete = new Button(i18n("mods.remove"));
        private final HBox box;

        ModCell() {
            name.getStyleClass().add("fp-pack-name");
            file.getStyleClass().add("fp-muted");
            lock.getStyleClass().add("fp-muted");
            delete.getStyleClass().add("fp-btn");
            VBox text = new VBox(1, name, file);
            HBox.setHgrow(text, Priority.ALWAYS);
            box = new HBox(10, active, text, lock, delete);
            box.setAlignment(Pos.CENTER_LEFT);
            box.getStyleClass().add("fp-row");
        }

        @Override
        protected void updateItem(@Nullable LocalModFile mod, boolean empty) {
            super.updateItem(mod, empty);
            // Cells are reused across rows, so every control is set again for the current mod. An
            // empty row drops the graphic entirely.
            if (empty || mod == null) {
                setGraphic(null);
                return;
            }
            boolean isLocked = isLocked(mod);
            name.setText(mod.getName());
            file.setText(mod.getFile().getFileName().toString());
            active.setSelected(mod.isActive());
            active.setDisable(isLocked);
            // Handlers are replaced on each update so that a reused cell acts on its current mod,
            // not the one it showed before.
            active.setOnAction(e -> setActive(mod, active.isSelected()));
            lock.setVisible(isLocked);
            // setManaged(false) together with setVisible(false) takes the hidden control out of
            // the HBox layout so it leaves no gap. Exactly one of the lock label and the delete
            // button is shown.
            lock.setManaged(isLocked);
            delete.setVisible(!isLocked);
            delete.setManaged(!isLocked);
            delete.setOnAction(e -> remove(mod));
            setGraphic(box);
        }
    }
}
