/*
 * Declares a store of game instances whose lookups read one snapshot and whose paths come from the
 * layout. Each snapshot-backed default method calls getSnapshot() anew, so it reflects the last
 * refresh, and refreshAsync runs refresh as a task.
 */
package org.caltatia.hmcl.game;

import java.nio.file.Path;

import org.caltatia.hmcl.task.Task;
import org.jetbrains.annotations.NotNullByDefault;

@NotNullByDefault
public interface GameRepository {
    GameRepositoryLayout getLayout();
    default Path getBaseDirectory() {
        return getLayout().getBaseDirectory();
    }

    GameRepositorySnapshot getSnapshot();

    /// Open a draft over the current repository.
    GameRepositoryDraft openDraft();

    default boolean hasInstance(GameInstanceID instanceId) {
        return getSnapshot().hasInstance(instanceId);
    }

    /**
     * A missing id surfaces as NoSuchGameInstanceException from the snapshot's getInstance, before
     * any manifest is read.
     */
    default GameInstanceManifest getInstanceManifest(GameInstanceID instanceId) throws NoSuchGameInstanceException {
        return getSnapshot().getInstance(instanceId).getManifest();
    }

    default int getInstanceCount() {
        return getSnapshot().getInstanceCount();
    }

    default GameInstance getInstance(GameInstanceID id) throws NoSuchGameInstanceException {
        return getSnapshot().getInstance(id);
    }

    /// Refresh the in-memory snapshot.
    void refresh();

    default Task<Void> refreshAsync() {
        return Task.runAsync(this::refresh);
    }

    /**
     * Goes through the layout and never consults the snapshot.
     */
    default Path getInstanceRoot(GameInstanceID instanceId) {
        return getLayout().getInstanceRoot(instanceId);
    }

    boolean renameInstance(GameInstanceID oldId, GameInstanceID newId);
}
