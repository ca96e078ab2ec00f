package org.caltatia.hmcl.auth.offline;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import org.caltatia.hmcl.auth.Account;
import org.caltatia.hmcl.auth.AuthInfo;

/** An account with a chosen name and UUID and no sign-in. */
public final class OfflineAccount extends Account {
    public static final String TYPE = "offline";
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

    private final String name;
    private final UUID uuid;

    /** Refuses a name Minecraft would not accept (3 to 16 letters, digits or underscores). */
    public OfflineAccount(String name, UUID uuid) {
        if (!isValidName(name)) {
            throw new IllegalArgumentException("Invalid player name: " + name);
        }
        this.name = name;
        this.uuid = uuid;
    }

    private static boolean isValidName(String name) {
        return NAME.matcher(name).matches();
    }

    /** The UUID an offline player of that name gets. */
    public static UUID uuidFor(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public static OfflineAccount fromJson(JsonObject json) {
        return new OfflineAccount(json.get("name").getAsString(), UUID.fromString(json.get("uuid").getAsString()));
    }

    @Override
    public AuthInfo logIn() {
        return new AuthInfo(name, uuid, UUID.randomUUID().toString().replace("-", ""));
    }

    @Override
    public String getProfileName() {
        return name;
    }

    @Override
    public UUID getProfileID() {
        return uuid;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", TYPE);
        json.addProperty("name", name);
        json.addProperty("uuid", uuid.toString());
        return json;
    }
}
