package org.caltatia.hmcl.game;

import java.io.IOException;

/** Pending changes to a repository, written by {@link #commit()}. */
public interface GameRepositoryDraft {
    /** Adds or replaces the instance {@code id} with {@code manifest}. */
    void putInstance(GameInstanceID id, GameInstanceManifest manifest);

    /** Writes the pending instances and refreshes the repository. */
    void commit() throws IOException;
}
