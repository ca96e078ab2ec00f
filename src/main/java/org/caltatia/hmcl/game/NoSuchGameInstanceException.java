package org.caltatia.hmcl.game;

/** Thrown when a repository has no instance with the requested id. */
public class NoSuchGameInstanceException extends Exception {
    public NoSuchGameInstanceException(GameInstanceID id) {
        // The message carries only the id string.
        super("No game instance " + id.id());
    }
}
