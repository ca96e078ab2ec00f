package org.caltatia.hmcl.game;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.caltatia.hmcl.util.gson.JsonUtils;

/** A draft that writes each instance's manifest to {@code versions/<id>/<id>.json}. */
public class DefaultGameRepositoryDraft implements GameRepositoryDraft {
    private final GameRepository repository;
    /**
     * Insertion order is the write order; putting an existing id again keeps its original
     * position.
     */
    private final Map<GameInstanceID, GameInstanceManifest> pending = new LinkedHashMap<>();

    public DefaultGameRepositoryDraft(GameRepository repository) {
        this.repository = repository;
    }

    /** Adds or replaces the instance {@code id} with {@code manifest}. */
    public synchronized void putInstance(GameInstanceID id, GameInstanceManifest manifest) {
        pending.put(id, manifest);
    }

    /** Writes the pending instances and refreshes the repository. */
    public synchronized void commit() throws IOException {
        for (Map.Entry<GameInstanceID, GameInstanceManifest> entry : pending.entrySet()) {
            JsonUtils.writeToJsonFile(repository.getLayout().getInstanceManifestFile(entry.getKey()), entry.getValue());
        }
        // If a write throws, nothing is cleared and refresh is skipped, so the next commit
        // rewrites every pending manifest, including those already written.
        pending.clear();
        repository.refresh();
    }
}
