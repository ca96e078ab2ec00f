/*
 * Holds one instance's id, its repository and its current manifest. The instance root is looked up
 * from the repository, and updateManifest writes the manifest file before it swaps the in-memory
 * copy.
 */
package org.caltatia.hmcl.game;

import java.nio.file.Path;

import org.caltatia.hmcl.util.gson.JsonUtils;

/** An instance read from {@code versions/<id>/<id>.json}. */
public class DefaultGameInstance implements GameInstance {
    private final GameRepository repository;
    private final GameInstanceID id;
    /**
     * Volatile, so a manifest set by updateManifest is seen by getManifest on other threads.
     */
    private volatile GameInstanceManifest manifest;

    public DefaultGameInstance(GameRepository repository, GameInstanceID id, GameInstanceManifest manifest) {
        this.repository = repository;
        this.id = id;
        this.manifest = manifest;
    }

    public GameInstanceID getId() {
        return id;
    }

    public GameRepository getRepository() {
        return repository;
    }

    @Override
    public GameInstanceManifest getManifest() {
        return manifest;
    }

    public Path getInstanceRoot() {
        return repository.getInstanceRoot(id);
    }

    /** Replaces the manifest, on disk first. */
    protected void updateManifest(GameInstanceManifest newManifest) throws java.io.IOException {
        // If the write throws, the field keeps the old manifest, so memory never runs ahead of the
        // file.
        JsonUtils.writeToJsonFile(repository.getLayout().getInstanceManifestFile(id), newManifest);
        manifest = newManifest;
    }
}
