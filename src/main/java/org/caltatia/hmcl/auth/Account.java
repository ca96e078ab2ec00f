package org.caltatia.hmcl.auth;

import java.util.UUID;

import com.google.gson.JsonObject;
import org.jetbrains.annotations.Nullable;

/** An account the game can be played with. */
public abstract class Account {
    /** Signs in (when needed) and returns what the game gets. May block on the network. */
    public abstract AuthInfo logIn() throws AuthenticationException;

    /** The player name. */
    public abstract String getProfileName();

    /** The player UUID. */
    public abstract @Nullable UUID getProfileID();

    /** The account as stored in {@code accounts.json}. */
    public abstract JsonObject toJson();
}
