package org.caltatia.hmcl.game;

/** Pending changes to a repository; {@link DefaultGameRepositoryDraft} is the one in use. */
public interface GameRepositoryDraft {
}
