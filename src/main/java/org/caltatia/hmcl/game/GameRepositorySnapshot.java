/*
 * Keeps a fixed, read-only view of a repository's instances keyed by id, so lookups and listings
 * never touch the disk.
 */
package org.caltatia.hmcl.game;

import java.util.Collection;
import java.util.Map;

/** The instances a repository held when it was last read. */
public final class GameRepositorySnapshot {
    private final Map<GameInstanceID, GameInstance> instances;

    public GameRepositorySnapshot(Map<GameInstanceID, ? extends GameInstance> instances) {
        // Map.copyOf takes an unmodifiable copy, so later changes to the caller's map don't show
        // here; it rejects null keys or values, and its iteration order is not the caller's.
        this.instances = Map.copyOf(instances);
    }

    public boolean hasInstance(GameInstanceID id) {
        return instances.containsKey(id);
    }

    public GameInstance getInstance(GameInstanceID id) throws NoSuchGameInstanceException {
        GameInstance instance = instances.get(id);
        if (instance == null) {
            throw new NoSuchGameInstanceException(id);
        }
        return instance;
    }

    public int getInstanceCount() {
        return instances.size();
    }

    public Collection<GameInstance> getInstances() {
        return instances.values();
    }
}
