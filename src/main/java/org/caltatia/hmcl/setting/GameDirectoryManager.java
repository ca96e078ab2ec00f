/*
 * Keeps the list of game directories and which one is selected, persisting both to a JSON file
 * under the launcher's data folder. It hands out one game repository per directory id. Reads and
 * writes of the stored state, the repository cache and the selected repository happen under the
 * class lock, while repository refreshes run outside it. Each repository gets refresh and
 * selection listeners. While it is the selected one, these push its selected instance into an
 * observable property and notify version listeners on the JavaFX thread.
 */
package org.caltatia.hmcl.setting;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import org.caltatia.hmcl.Metadata;
import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.game.HMCLGameRepository;
import org.caltatia.hmcl.util.PortablePath;
import org.caltatia.hmcl.util.gson.JsonUtils;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * The launcher's game directories, persisted in {@code game-directories.json}; the selected one
 * and its repository. The default directory, {@code <data folder>/game}, is always there.
 */
public final class GameDirectoryManager {
    public static final String DEFAULT_ID = "default";

    /**
     * Resolved once at class load from the data folder; stored() reads it lazily and save()
     * rewrites it whole.
     */
    private static final Path FILE = Metadata.HMCL_LOCAL_HOME.resolve("game-directories.json");
    /**
     * Built here rather than stored, so it is present even when the file is missing or unreadable;
     * its id is the one Stored.selected starts with.
     */
    private static final GameDirectory DEFAULT = new GameDirectory(DEFAULT_ID, null,
            PortablePath.fromPath(Metadata.HMCL_LOCAL_HOME.resolve("game")));

    /**
     * Copy-on-write so the JavaFX-thread loop in the refresh listener can iterate while another
     * thread registers a listener.
     */
    private static final List<Consumer<HMCLGameRepository>> versionsListeners = new CopyOnWriteArrayList<>();
    /**
     * One repository per directory id, created on first use and then reused; it is a plain
     * HashMap, so every shown access happens with the class lock held.
     */
    private static final Map<String, HMCLGameRepository> repositories = new HashMap<>();
    private static final ReadOnlyObjectWrapper<@Nullable HMCLGameInstance> selectedInstance = new ReadOnlyObjectWrapper<>();

    @Nullable
    private static Stored stored;
    /**
     * Volatile because the repository listeners compare against it without taking the lock; it is
     * only written inside synchronized blocks.
     */
    @Nullable
    private static volatile HMCLGameRepository selectedRepository;

    private GameDirectoryManager() {
    }

    /** The default directory first, then the ones the player added. */
    public static synchronized Iterable<GameDirectory> getGameDirectories() {
        List<GameDirectory> all = new ArrayList<>();
        all.add(DEFAULT);
        // Only player-added entries are stored, so the default never appears twice.
        all.addAll(stored().directories);
        return all;
    }

    public static String newGameDirectoryId() {
        // A random UUID string, which cannot equal DEFAULT_ID.
        return UUID.randomUUID().toString();
    }

    public static synchronized void addUserGameDirectory(GameDirectory directory) {
        stored().directories.add(directory);
        // Rewrites the whole file; a failed write is only logged and the directory stays in
        // memory.
        save();
    }

    /** Selects {@code directory} and loads its repository again, even when it was already selected. */
    public static void setSelectedGameDirectory(GameDirectory directory) {
        HMCLGameRepository repository;
        synchronized (GameDirectoryManager.class) {
            stored().selected = directory.getId();
            save();
            // A cached repository for this id is reused, so switching back to a directory reloads
            // the same object.
            repository = repository(directory);
            selectedRepository = repository;
        }
        // Refreshed outside the lock so loading the directory does not block other callers; since
        // it is now the selected repository, its refresh listener then notifies the version
        // listeners.
        repository.refresh();
    }

    /** The repository of the selected directory, read on first use. */
    public static HMCLGameRepository getSelectedRepository() {
        HMCLGameRepository repository;
        synchronized (GameDirectoryManager.class) {
            // Checked under the lock so two first callers do not both create and set the
            // repository.
            if (selectedRepository != null) {
                return selectedRepository;
            }
            repository = repository(selectedDirectory());
            selectedRepository = repository;
        }
        // Only the call that set the repository refreshes it; later calls return it as it is.
        repository.refresh();
        return repository;
    }

    /**
     * Calls {@code listener} on the JavaFX thread with the selected repository each time it is
     * (re)loaded, and once right away for the repository already loaded.
     */
    public static void registerVersionsListener(Consumer<HMCLGameRepository> listener) {
        // Added before the repository may be loaded for the first time, so the refresh that the
        // load triggers reaches this listener too.
        versionsListeners.add(listener);
        boolean loaded;
        synchronized (GameDirectoryManager.class) {
            loaded = selectedRepository != null;
        }
        HMCLGameRepository repository = getSelectedRepository();
        // When the repository was already loaded, no refresh happens here, so the listener is
        // called once directly; otherwise the first refresh calls it.
        if (loaded) {
            runInFx(() -> listener.accept(repository));
        }
    }

    /** The selected instance of the selected repository, updated on the JavaFX thread. */
    public static ReadOnlyObjectProperty<@Nullable HMCLGameInstance> selectedInstanceProperty() {
        return selectedInstance.getReadOnlyProperty();
    }

    /**
     * computeIfAbsent attaches the listeners only once, when the repository for that id is first
     * created.
     */
    private static HMCLGameRepository repository(GameDirectory directory) {
        return repositories.computeIfAbsent(directory.getId(), id -> {
            HMCLGameRepository repository = new HMCLGameRepository(directory.getPath().toPath());
            repository.addRefreshListener(loaded -> {
                // A refresh of a repository that is no longer selected is ignored, so only the
                // current directory drives the shared instance property and listeners.
                if (loaded == selectedRepository) {
                    runInFx(() -> {
                        selectedInstance.set(loaded.getSelectedInstance());
                        for (Consumer<HMCLGameRepository> listener : versionsListeners) {
                            listener.accept(loaded);
                        }
                    });
                }
            });
            // A selection change inside the selected repository updates only the instance
            // property, without notifying version listeners.
            repository.addSelectionListener(changed -> {
                if (changed == selectedRepository) {
                    runInFx(() -> selectedInstance.set(changed.getSelectedInstance()));
                }
            });
            return repository;
        });
    }

    /**
     * Falls back to the default directory when the stored id matches none of the listed
     * directories.
     */
    private static GameDirectory selectedDirectory() {
        for (GameDirectory directory : getGameDirectories()) {
            if (directory.getId().equals(stored().selected)) {
                return directory;
            }
        }
        return DEFAULT;
    }

    private static void runInFx(Runnable action) {
        // Runs inline when already on the JavaFX thread, which keeps the order of updates made
        // there.
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

    /**
     * Loaded once, and every shown caller holds the class lock. A missing file, a read error or a
     * null result all give a new Stored with the defaults.
     */
    private static Stored stored() {
        if (stored == null) {
            Stored loaded = null;
            if (Files.isRegularFile(FILE)) {
                try {
                    loaded = JsonUtils.fromMaybeMalformedJson(Files.readString(FILE, StandardCharsets.UTF_8), Stored.class);
                } catch (IOException e) {
                    Logger.LOG.warning("Unable to read " + FILE, e);
                }
            }
            stored = loaded != null ? loaded : new Stored();
        }
        return stored;
    }

    /**
     * Creates the data folder if needed and writes the selected id and the added directories as
     * JSON.
     */
    private static void save() {
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, JsonUtils.GSON.toJson(stored()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.LOG.warning("Unable to save " + FILE, e);
        }
    }

    /** The JSON form of {@code game-directories.json}. */
    private static final class Stored {
        /**
         * A new Stored starts with the default directory selected and no added directories.
         */
        String selected = DEFAULT_ID;
        List<GameDirectory> directories = new ArrayList<>();
    }
}
