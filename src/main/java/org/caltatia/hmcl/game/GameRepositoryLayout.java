package org.caltatia.hmcl.game;

import java.nio.file.Path;

/** Where a repository keeps its files: {@code versions/<id>/} per instance, {@code libraries/} shared. */
public final class GameRepositoryLayout {
    private final Path baseDirectory;

    public GameRepositoryLayout(Path baseDirectory) {
        // Absolute and normalized once, so every path derived below is absolute even when the base
        // was given relative to the working directory.
        this.baseDirectory = baseDirectory.toAbsolutePath().normalize();
    }

    public Path getBaseDirectory() {
        return baseDirectory;
    }

    public Path getVersionsDirectory() {
        return baseDirectory.resolve("versions");
    }

    public Path getInstanceRoot(GameInstanceID id) {
        return getVersionsDirectory().resolve(id.id());
    }

    /** The merged launch manifest, {@code versions/<id>/<id>.json}. */
    public Path getInstanceManifestFile(GameInstanceID id) {
        return getInstanceRoot(id).resolve(id.id() + ".json");
    }

    /** The game jar, {@code versions/<id>/<id>.jar}. */
    public Path getClientJar(GameInstanceID id) {
        return getInstanceRoot(id).resolve(id.id() + ".jar");
    }

    public Path getLibrariesDirectory() {
        return baseDirectory.resolve("libraries");
    }

    public Path getLibraryFile(String path) {
        // Resolved as given: the path is expected relative to the libraries directory, since an
        // absolute one would replace it.
        return getLibrariesDirectory().resolve(path);
    }
}
