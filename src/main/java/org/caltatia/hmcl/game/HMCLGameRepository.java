/*
 * Reads the instances under one game directory into a snapshot, renames and deletes them on disk,
 * and remembers the selected one in a small JSON file in the base directory. refresh rebuilds the
 * snapshot from each versions/<id>/<id>.json and then calls the refresh listeners; a rename that
 * gets past its checks, and every removal, end with a refresh, whether they succeeded or not.
 * Lookups read only the current snapshot, so they see nothing new until a refresh runs. The
 * selection is read from disk on each call, and setSelectedInstance notifies the selection
 * listeners.
 */
package org.caltatia.hmcl.game;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import org.caltatia.hmcl.download.DownloadProvider;
import org.caltatia.hmcl.setting.GameSettings;
import org.caltatia.hmcl.setting.SettingsManager;
import org.caltatia.hmcl.util.gson.JsonUtils;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.Nullable;

/** The launcher's repository over one game directory. */
public class HMCLGameRepository implements GameRepository {
    /** Remembers the selected instance, in the base directory. */
    static final String SELECTION_FILE = "selected-instance.json";

    private final GameRepositoryLayout layout;
    private final HMCLDependencyManager dependency;
    /**
     * Copy-on-write lists let listeners be added while another thread is iterating them in refresh
     * or setSelectedInstance.
     */
    private final List<Consumer<HMCLGameRepository>> refreshListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<HMCLGameRepository>> selectionListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a snapshot published by a refresh on one thread is seen by the others; it starts
     * empty, so lookups find nothing until the first refresh.
     */
    private volatile GameRepositorySnapshot snapshot = new GameRepositorySnapshot(Map.of());

    public HMCLGameRepository(Path baseDirectory) {
        this.layout = new GameRepositoryLayout(baseDirectory);
        // The manager is handed this repository while its snapshot is still the empty one.
        this.dependency = new HMCLDependencyManager(this, DownloadProvider.DIRECT);
    }

    @Override
    public GameRepositoryLayout getLayout() {
        return layout;
    }

    @Override
    public GameRepositorySnapshot getSnapshot() {
        return snapshot;
    }

    @Override
    public DefaultGameRepositoryDraft openDraft() {
        return new DefaultGameRepositoryDraft(this);
    }

    /** Called after every refresh, on the refreshing thread. */
    public void addRefreshListener(Consumer<HMCLGameRepository> listener) {
        refreshListeners.add(listener);
    }

    /** Called after the selected instance changed, on the changing thread. */
    public void addSelectionListener(Consumer<HMCLGameRepository> listener) {
        selectionListeners.add(listener);
    }

    /** Reads every {@code versions/<id>/<id>.json}; a folder without a readable one is no instance. */
    @Override
    public void refresh() {
        // Ordered by the id string; two folders with the same name can't both appear, and the
        // snapshot copies the entries.
        Map<GameInstanceID, HMCLGameInstance> instances = new TreeMap<>(
                (a, b) -> a.id().compareTo(b.id()));
        Path versions = layout.getVersionsDirectory();
        if (Files.isDirectory(versions)) {
            try (Stream<Path> list = Files.list(versions)) {
                // Every entry is taken as a folder name; a plain file such as versions/foo fails
                // the manifest check below, since versions/foo/foo.json can't exist, and is
                // skipped.
                for (Path dir : (Iterable<Path>) list::iterator) {
                    GameInstanceID id = new GameInstanceID(dir.getFileName().toString());
                    Path file = layout.getInstanceManifestFile(id);
                    if (!Files.isRegularFile(file)) {
                        continue;
                    }
                    try {
                        GameInstanceManifest manifest = JsonUtils.GSON.fromJson(
                                Files.readString(file, StandardCharsets.UTF_8), GameInstanceManifest.class);
                        // Gson gives null for empty text, so an empty manifest is skipped like a
                        // missing one.
                        if (manifest != null) {
                            instances.put(id, new HMCLGameInstance(this, id, manifest));
                        }
                    } catch (IOException | JsonParseException e) {
                        Logger.LOG.warning("Unable to read game instance " + file, e);
                    }
                }
            } catch (IOException e) {
                // A failed listing is only logged; the snapshot below is still published with
                // whatever was read.
                Logger.LOG.warning("Unable to list " + versions, e);
            }
        }
        // The whole map is swapped in one write, so readers see the old set or the new one, never
        // a half-built one; listeners run only after it.
        snapshot = new GameRepositorySnapshot(instances);
        for (Consumer<HMCLGameRepository> listener : refreshListeners) {
            listener.accept(this);
        }
    }

    @Override
    public boolean renameInstance(GameInstanceID oldId, GameInstanceID newId) {
        Path oldRoot = getInstanceRoot(oldId);
        Path newRoot = getInstanceRoot(newId);
        // Refuses when the source is missing or the target exists, so nothing is overwritten; this
        // return is outside the try, so no refresh follows it.
        if (!Files.isDirectory(oldRoot) || Files.exists(newRoot)) {
            return false;
        }
        try {
            // Read before anything moves, so a failure here leaves the disk as it was.
            GameInstanceManifest manifest = getInstanceManifest(oldId);
            Files.move(oldRoot, newRoot);
            // The moved folder still holds <old>.json and <old>.jar; renaming a to b drops
            // versions/b/a.json, moves versions/b/a.jar to versions/b/b.jar and writes
            // versions/b/b.json below.
            Files.deleteIfExists(newRoot.resolve(oldId.id() + ".json"));
            Path jar = newRoot.resolve(oldId.id() + ".jar");
            if (Files.exists(jar)) {
                Files.move(jar, layout.getClientJar(newId));
            }
            // The manifest is rewritten with the new id inside, not just under the new file name.
            JsonUtils.writeToJsonFile(layout.getInstanceManifestFile(newId), manifest.withId(newId.id()));
            // Keeps the saved selection pointing at the same instance under its new name.
            if (oldId.equals(readSelection())) {
                writeSelection(newId);
            }
            return true;
        } catch (IOException | NoSuchGameInstanceException e) {
            Logger.LOG.warning("Unable to rename game instance " + oldId.id() + " to " + newId.id(), e);
            return false;
        } finally {
            // Runs after success or failure, so the snapshot matches whatever state the disk was
            // left in.
            refresh();
        }
    }

    @Nullable
    public HMCLGameInstance findInstance(GameInstanceID id) {
        try {
            // Reads only the snapshot, so an instance on disk that no refresh has read yet gives
            // null; the cast holds because refresh stores only HMCLGameInstance.
            return (HMCLGameInstance) snapshot.getInstance(id);
        } catch (NoSuchGameInstanceException e) {
            return null;
        }
    }

    /** The remembered instance, or the first one when that is gone; null in an empty repository. */
    @Nullable
    public HMCLGameInstance getSelectedInstance() {
        @Nullable GameInstanceID selected = readSelection();
        @Nullable HMCLGameInstance instance = selected == null ? null : findInstance(selected);
        // The saved id may name an instance that no longer exists; then the first one the snapshot
        // lists is returned, and the file is not rewritten.
        if (instance == null) {
            return snapshot.getInstances().stream().map(HMCLGameInstance.class::cast).findFirst().orElse(null);
        }
        return instance;
    }

    public void setSelectedInstance(HMCLGameInstance instance) {
        // The file is written only when the selection changes, but the listeners are told on every
        // call.
        if (!instance.getId().equals(readSelection())) {
            writeSelection(instance.getId());
        }
        for (Consumer<HMCLGameRepository> listener : selectionListeners) {
            listener.accept(this);
        }
    }

    /** Deletes the instance's folder; false when part of it could not be deleted. */
    public boolean removeInstanceFromDisk(GameInstanceID id) {
        try {
            // deleteRecursively returns quietly for a missing folder, so removing an absent
            // instance reports true.
            deleteRecursively(getInstanceRoot(id));
            return true;
        } catch (IOException e) {
            Logger.LOG.warning("Unable to delete game instance " + id.id(), e);
            return false;
        } finally {
            refresh();
        }
    }

    public HMCLDependencyManager getDependency() {
        return dependency;
    }

    /** The launcher-wide settings an instance's own settings fall back to. */
    public GameSettings.Preset getParentGameSettings(@Nullable GameSettings settings) {
        return SettingsManager.settings().getGameSettings();
    }

    private static void deleteRecursively(Path directory) throws IOException {
        if (!Files.exists(directory)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(directory)) {
            // Reverse order puts each path after everything inside it, e.g. a/b/c, then a/b, then
            // a, so every directory is empty when deleted; the first failure stops the loop and
            // leaves the rest.
            for (Path path : (Iterable<Path>) walk.sorted(java.util.Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }

    @Nullable
    private GameInstanceID readSelection() {
        Path file = getBaseDirectory().resolve(SELECTION_FILE);
        try {
            if (Files.isRegularFile(file)) {
                // Expects {"instance": "<id>"}; a missing key or another shape throws a
                // RuntimeException, which is caught and gives null like a missing file.
                JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                return new GameInstanceID(json.get("instance").getAsString());
            }
        } catch (IOException | RuntimeException e) {
            Logger.LOG.warning("Unable to read " + file, e);
        }
        return null;
    }

    private void writeSelection(GameInstanceID id) {
        Path file = getBaseDirectory().resolve(SELECTION_FILE);
        JsonObject json = new JsonObject();
        json.addProperty("instance", id.id());
        try {
            // Creates the base directory first so a save into a fresh directory works; a failed
            // write is only logged, and the next read falls back as if nothing was saved.
            Files.createDirectories(file.getParent());
            Files.writeString(file, json.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.LOG.warning("Unable to save " + file, e);
        }
    }
}
