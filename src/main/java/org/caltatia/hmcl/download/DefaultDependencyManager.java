package org.caltatia.hmcl.download;

import org.caltatia.hmcl.game.GameRepository;

/** Holds the repository games are installed into and the download provider used for them. */
public class DefaultDependencyManager {
    private final GameRepository repository;
    private final DownloadProvider downloadProvider;

    public DefaultDependencyManager(GameRepository repository, DownloadProvider downloadProvider) {
        this.repository = repository;
        this.downloadProvider = downloadProvider;
    }

    public GameRepository getGameRepository() {
        return repository;
    }

    public DownloadProvider getDownloadProvider() {
        return downloadProvider;
    }
}
