/*
 * Searches the addon repository for one project type on behalf of a chosen game instance and lets
 * the user pick a version to install. loadInstance sets the target and runs search; picking a
 * result runs loadVersions. Pressing install, or double-clicking a version, hands the choice to
 * the callback together with the target's provider, repository and id. Both lookups run as
 * background tasks whose answers return on the JavaFX thread. Each lookup carries a request
 * number, so only the newest answer is applied. Nothing is searched until loadInstance has been
 * called.
 */
package org.caltatia.hmcl.ui.instances;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import org.caltatia.hmcl.addon.AddonRepository;
import org.caltatia.hmcl.addon.RemoteAddon;
import org.caltatia.hmcl.download.DownloadProvider;
import org.caltatia.hmcl.game.GameInstanceID;
import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.game.HMCLGameRepository;
import org.caltatia.hmcl.task.Schedulers;
import org.caltatia.hmcl.task.Task;
import org.jetbrains.annotations.Nullable;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;
import static org.caltatia.hmcl.util.logging.Logger.LOG;

/**
 * Searches the addon repository for one kind of project; selecting a result lists its versions, and
 * choosing a version hands it to the {@link DownloadCallback}.
 */
public class DownloadListPage extends VBox {
    /**
     * The most results one search asks the repository for.
     */
    private static final int LIMIT = 30;
    /**
     * Shows only the day of a publish date, formatted in the system time zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());

    /** What the page does with the version the user chose. */
    @FunctionalInterface
    public interface DownloadCallback {
        void download(DownloadProvider provider, HMCLGameRepository repository, @Nullable GameInstanceID instance,
                      RemoteAddon addon, RemoteAddon.Version version);
    }

    private final String projectType;
    private final DownloadCallback callback;
    /**
     * Taken once, when the page is built.
     */
    private final AddonRepository repository = AddonRepository.fromProperty();
    private final HBox searchBar;
    private final TextField query = new TextField();
    private final Label status = new Label();
    private final ListView<RemoteAddon> results = new ListView<>();
    private final Label versionsTitle = new Label();
    private final ListView<RemoteAddon.Version> versions = new ListView<>();
    private final Button install = new Button(i18n("addon.install"));
    /**
     * Null until loadInstance. Until then search, loadVersions and install all return without
     * doing anything.
     */
    private @Nullable HMCLGameInstance.Optional target;
    /** Counts requests, so an answer that arrives after a newer request is dropped. */
    private int searchRequest;
    /**
     * Works like searchRequest, but for version lookups.
     */
    private int versionRequest;

    /** @param projectType the repository's project type: "mod", "resourcepack" or "shader" */
    protected DownloadListPage(String projectType, DownloadCallback callback) {
        super(10);
        this.projectType = projectType;
        this.callback = callback;

        query.getStyleClass().add("fp-field");
        query.setPromptText(i18n("addon.search.prompt"));
        query.setOnAction(e -> search());
        HBox.setHgrow(query, Priority.ALWAYS);
        Button searchButton = new Button(i18n("addon.search"));
        searchButton.getStyleClass().add("fp-btn-primary");
        searchButton.setOnAction(e -> search());
        searchBar = new HBox(8, query, searchButton);
        searchBar.setAlignment(Pos.CENTER_LEFT);

        status.getStyleClass().add("fp-muted");
        status.setWrapText(true);
        // An empty status line takes no room between the search bar and the results.
        status.managedProperty().bind(status.textProperty().isNotEmpty());
        status.visibleProperty().bind(status.managedProperty());

        results.setCellFactory(list -> new AddonCell());
        // A null selection clears the versions side. Any other selection starts a version lookup.
        results.getSelectionModel().selectedItemProperty().addListener((obs, old, now) -> loadVersions(now));
        HBox.setHgrow(results, Priority.ALWAYS);

        versionsTitle.getStyleClass().add("fp-card-title");
        versionsTitle.setWrapText(true);
        versions.setCellFactory(list -> new VersionCell());
        // A primary-button double-click installs the selected version. install checks the
        // selection itself, so a double-click on empty space does nothing.
        versions.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
                install();
            }
        });
        VBox.setVgrow(versions, Priority.ALWAYS);
        install.getStyleClass().add("fp-btn-primary");
        // The button stays disabled while no version is selected.
        install.disableProperty().bind(versions.getSelectionModel().selectedItemProperty().isNull());
        install.setOnAction(e -> install());
        VBox side = new VBox(8, versionsTitle, versions, install);
        side.getStyleClass().add("fp-card");
        side.setPrefWidth(300);
        side.setMinWidth(240);

        HBox body = new HBox(12, results, side);
        VBox.setVgrow(body, Priority.ALWAYS);
        getChildren().addAll(searchBar, status, body);
    }

    /** A tighter search bar, for pages that embed the list below their own header. */
    public void setCompactSearch(boolean compact) {
        searchBar.setSpacing(compact ? 4 : 8);
    }

    /** Sets the instance installs go to and shows the repository's first results. */
    public void loadInstance(HMCLGameInstance.Optional target) {
        this.target = target;
        search();
    }

    private void search() {
        if (target == null) {
            return;
        }
        // Suppose search A takes number 1 and search B takes 2. If A's answer arrives after B's, 1
        // differs from 2, so A is dropped and cannot overwrite B's results.
        int request = ++searchRequest;
        // The provider and query text are read here on the FX thread, so the background task
        // touches no controls.
        DownloadProvider provider = provider(target);
        String text = query.getText().trim();
        status.setText(i18n("addon.loading"));
        Task.supplyAsync(() -> repository.search(provider, projectType, text, LIMIT))
                .whenComplete(Schedulers.javafx(), (List<RemoteAddon> found, @Nullable Exception e) -> {
                    if (request != searchRequest) {
                        return;
                    }
                    if (e != null) {
                        LOG.warning("Addon search failed", e);
                        status.setText(i18n("addon.search.failed", e.getMessage()));
                        // Results are cleared on failure, so no results from an earlier search
                        // stay on screen under the error.
                        results.getItems().clear();
                        return;
                    }
                    // A non-empty answer sets the status to empty text, which collapses the status
                    // line through the binding in the constructor.
                    status.setText(found.isEmpty() ? i18n("addon.search.empty") : "");
                    results.getItems().setAll(found);
                })
                .start();
    }

    private void loadVersions(@Nullable RemoteAddon addon) {
        // The number goes up even for a null selection, so a pending answer for the previous addon
        // is dropped.
        int request = ++versionRequest;
        // Cleared at once, so the previous addon's versions do not show while the new ones load.
        versions.getItems().clear();
        if (addon == null || target == null) {
            versionsTitle.setText("");
            return;
        }
        versionsTitle.setText(i18n("addon.versions", addon.title()));
        DownloadProvider provider = provider(target);
        // The stream is collected into a list on the background thread, before the answer reaches
        // the FX thread.
        Task.supplyAsync(() -> repository.getRemoteVersionsById(provider, addon.id()).toList())
                .whenComplete(Schedulers.javafx(), (List<RemoteAddon.Version> found, @Nullable Exception e) -> {
                    if (request != versionRequest) {
                        return;
                    }
                    if (e != null) {
                        LOG.warning("Unable to list the versions of " + addon.slug(), e);
                        // A failure goes to the title line, since the versions side has no status
                        // label of its own.
                        versionsTitle.setText(i18n("addon.search.failed", e.getMessage()));
                        return;
                    }
                    versions.getItems().setAll(found);
                })
                .start();
    }

    private void install() {
        RemoteAddon addon = results.getSelectionModel().getSelectedItem();
        RemoteAddon.Version version = versions.getSelectionModel().getSelectedItem();
        // The button's binding covers only the version selection. A double-click also reaches this
        // method, so all three values are checked here.
        if (addon == null || version == null || target == null) {
            return;
        }
        callback.download(provider(target), target.getRepository(), target.getId(), addon, version);
    }

    private static DownloadProvider provider(HMCLGameInstance.Optional target) {
        // Each lookup and install uses the download provider of the target instance's repository.
        return target.getRepository().getDependency().getDownloadProvider();
    }

    private static final class AddonCell extends ListCell<RemoteAddon> {
        private final Label title = new Label();
        private final Label description = new Label();
        private final VBox box = new VBox(2, title, description);

        AddonCell() {
            title.getStyleClass().add("fp-pack-name");
            description.getStyleClass().add("fp-muted");
            description.setWrapText(true);
            description.setMaxWidth(Double.MAX_VALUE);
            // A zero preferred width lets the cell take the list's width rather than its text's,
            // so the description wraps.
            setPrefWidth(0);
        }

        @Override
        protected void updateItem(@Nullable RemoteAddon item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so an empty cell must drop its graphic or it would show a stale
            // addon.
            if (empty || item == null) {
                setGraphic(null);
            } else {
                title.setText(item.title());
                description.setText(item.description());
                setGraphic(box);
            }
        }
    }

    private static final class VersionCell extends ListCell<RemoteAddon.Version> {
        private final Label name = new Label();
        private final Label detail = new Label();
        private final VBox box = new VBox(2, name, detail);

        VersionCell() {
            name.getStyleClass().add("fp-pack-name");
            detail.getStyleClass().add("fp-muted");
            detail.setWrapText(true);
            setPrefWidth(0);
        }

        @Override
        protected void updateItem(@Nullable RemoteAddon.Version item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setGraphic(null);
            } else {
                // Falls back to the version number when the version has an empty name.
                name.setText(item.name().isEmpty() ? item.versionNumber() : item.name());
                // Copied into a new list, so adding loaders and the date leaves the version's own
                // list untouched. Game versions "1.20.1" and "1.20.2" with a loader named FORGE
                // give "1.20.1 · 1.20.2 · forge · " followed by the date.
                List<String> parts = new ArrayList<>(item.gameVersions());
                item.loaders().forEach(l -> parts.add(l.name().toLowerCase(Locale.ROOT)));
                parts.add(DATE.format(item.datePublished()));
                detail.setText(String.join(" · ", parts));
                setGraphic(box);
            }
        }
    }
}
