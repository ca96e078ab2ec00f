package org.caltatia.hmcl.auth.microsoft;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.caltatia.hmcl.auth.Account;
import org.caltatia.hmcl.auth.AuthInfo;
import org.caltatia.hmcl.auth.AuthenticationException;
import org.caltatia.hmcl.auth.ServerDisconnectException;
import org.caltatia.hmcl.auth.ServerResponseMalformedException;
import org.caltatia.hmcl.util.logging.Logger;

/** A Microsoft account, signed in through the sign-in service at {@code forgepath.signin.url}. */
public final class MicrosoftAccount extends Account {
    public static final String TYPE = "microsoft";
    private static final String DEFAULT_SIGNIN_URL = "https://login.microsoft.example";

    private final String username;
    private String profileName;
    private UUID profileId;
    private String accessToken;
    /** When the token expires, in epoch milliseconds. */
    private long expiresAt;

    private MicrosoftAccount(String username, String profileName, UUID profileId, String accessToken, long expiresAt) {
        this.username = username;
        this.profileName = profileName;
        this.profileId = profileId;
        this.accessToken = accessToken;
        this.expiresAt = expiresAt;
    }

    /** Signs in with the user name and returns the account. Blocks on the network. */
    public static MicrosoftAccount signIn(String username) throws AuthenticationException {
        MicrosoftAccount account = new MicrosoftAccount(username, "", new UUID(0, 0), "", 0);
        account.refresh();
        return account;
    }

    public static MicrosoftAccount fromJson(JsonObject json) {
        Logger.registerAccessToken(json.get("accessToken").getAsString());
        return new MicrosoftAccount(json.get("username").getAsString(), json.get("name").getAsString(),
                UUID.fromString(json.get("uuid").getAsString()), json.get("accessToken").getAsString(),
                json.get("expiresAt").getAsLong());
    }

    /** The stored token while it is valid, else a new sign-in. */
    @Override
    public synchronized AuthInfo logIn() throws AuthenticationException {
        if (System.currentTimeMillis() >= expiresAt) {
            refresh();
        }
        return new AuthInfo(profileName, profileId, accessToken);
    }

    private void refresh() throws AuthenticationException {
        String base = System.getProperty("forgepath.signin.url", DEFAULT_SIGNIN_URL).replaceAll("/+$", "");
        JsonObject request = new JsonObject();
        request.addProperty("username", username);
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "/signin").openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code >= 500) {
                throw new ServerDisconnectException("Sign-in server answered " + code);
            }
            if (code != 200) {
                throw new AuthenticationException("Sign-in refused (" + code + ")");
            }
            try (InputStream in = connection.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new ServerDisconnectException("Cannot reach the sign-in server", e);
        }
        try {
            JsonObject response = JsonParser.parseString(body).getAsJsonObject();
            JsonObject profile = response.getAsJsonObject("profile");
            String token = response.get("accessToken").getAsString();
            UUID id = UUID.fromString(profile.get("id").getAsString()
                    .replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{12})", "$1-$2-$3-$4-$5"));
            String name = profile.get("name").getAsString();
            long expiresIn = response.get("expiresIn").getAsLong();
            profileName = name;
            profileId = id;
            accessToken = token;
            expiresAt = System.currentTimeMillis() + expiresIn * 1000;
        } catch (RuntimeException e) {
            throw new ServerResponseMalformedException("Unexpected sign-in response", e);
        }
        Logger.registerAccessToken(accessToken);
    }

    @Override
    public String getProfileName() {
        return profileName;
    }

    @Override
    public UUID getProfileID() {
        return profileId;
    }

    @Override
    public synchronized JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", TYPE);
        json.addProperty("username", username);
        json.addProperty("name", profileName);
        json.addProperty("uuid", profileId.toString());
        json.addProperty("accessToken", accessToken);
        json.addProperty("expiresAt", expiresAt);
        return json;
    }
}
