package org.caltatia.hmcl.game;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.caltatia.hmcl.util.gson.JsonUtils;

/** A draft that writes each instance's manifest to {@code versions/<id>/<id>.json}. */
public class DefaultGameRepositoryDraft implements GameRepositoryDraft {
    private final GameRepository repository;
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
            writeManifest(repository.getLayout().getInstanceManifestFile(entry.getKey()), entry.getValue());
        }
        pending.clear();
        repository.refresh();
    }

    /** Writes a manifest through a temporary file, so a reader never sees half of it. */
    static void writeManifest(Path file, GameInstanceManifest manifest) throws IOException {
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, JsonUtils.GSON.toJson(manifest), StandardCharsets.UTF_8);
        Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
}
