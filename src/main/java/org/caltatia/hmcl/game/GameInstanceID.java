package org.caltatia.hmcl.game;

/** The id of a game instance: the name of its folder under versions/. */
public record GameInstanceID(String id) {
}
