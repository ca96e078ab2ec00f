package org.caltatia.hmcl.game;

/** An installed game instance. */
public interface GameInstance {
    /**
     * DefaultGameInstance can replace this value through updateManifest.
     */
    GameInstanceManifest getManifest();
}
