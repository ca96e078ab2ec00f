/*
 * Lists the resource packs of an instance by scanning the resourcepacks folder in its run
 * directory. It keeps subfolders and .zip files, sorts them by path, and shows each by its file
 * name. The list reloads whenever the page is attached to a scene.
 */
package org.caltatia.hmcl.ui.instances;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ListCell;
import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.ui.FXUtils;
import org.jetbrains.annotations.Nullable;

/** The resource packs in an instance's {@code resourcepacks} folder: zip files and folders. Re-read each time it is shown. */
public final class ResourcePackListPage extends InstanceListPage<Path> {

    public ResourcePackListPage(ObjectProperty<HMCLGameInstance.Optional> instance) {
        super(instance, "resourcepack.empty");
        list.setCellFactory(v -> new PackCell());
        // Packs installed from the search page show up when the list is shown again.
        FXUtils.onChange(sceneProperty(), scene -> {
            // The scene becomes null when the page is detached, and only attaching triggers a
            // reload.
            if (scene != null) {
                refresh();
            }
        });
    }

    @Override
    protected List<Path> load(HMCLGameInstance instance) throws IOException {
        Path dir = instance.getRunDirectory().resolve("resourcepacks");
        // A missing folder gives an empty list, not an error, so the placeholder shows the empty
        // text.
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            // The suffix match is case-sensitive, so a file ending in ".ZIP" is left out. The
            // try-with-resources closes the directory stream.
            return files.filter(p -> Files.isDirectory(p) || p.getFileName().toString().endsWith(".zip"))
                    .sorted()
                    .toList();
        }
    }

    private static final class PackCell extends ListCell<Path> {
        PackCell() {
            getStyleClass().add("fp-pack-name");
        }

        @Override
        protected void updateItem(@Nullable Path pack, boolean empty) {
            super.updateItem(pack, empty);
            setText(empty || pack == null ? null : pack.getFileName().toString());
        }
    }
}
