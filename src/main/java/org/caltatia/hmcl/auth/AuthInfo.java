package org.caltatia.hmcl.auth;

import java.util.UUID;

/** What a signed-in account gives the game: player name, UUID and access token. */
public final class AuthInfo {
    private final String username;
    private final UUID uuid;
    private final String accessToken;

    public AuthInfo(String username, UUID uuid, String accessToken) {
        this.username = username;
        this.uuid = uuid;
        this.accessToken = accessToken;
    }

    public String getUsername() {
        return username;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
