/*
 * Keeps the launcher's accounts and the selected one in static observable state backed by a JSON
 * file. The static initializer loads the file first and only then attaches listeners. After that,
 * any change to the list or the selection rewrites the whole file, with the selection stored as an
 * index into the accounts array. load can point the store at another file, and its loading flag
 * keeps the listeners from writing while the state is being replaced.
 */
package org.caltatia.hmcl.setting;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import org.caltatia.hmcl.Metadata;
import org.caltatia.hmcl.auth.Account;
import org.caltatia.hmcl.auth.AuthenticationException;
import org.caltatia.hmcl.auth.microsoft.MicrosoftAccount;
import org.caltatia.hmcl.auth.offline.OfflineAccount;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.Nullable;

/** The player's accounts and the selected one, kept in {@code accounts.json} in the launcher's data folder. */
public final class Accounts {
    /** Makes offline accounts; refuses an invalid player name with an IllegalArgumentException. */
    public static final OfflineFactory FACTORY_OFFLINE = new OfflineFactory();
    /** Makes Microsoft accounts by signing in. */
    public static final MicrosoftFactory FACTORY_MICROSOFT = new MicrosoftFactory();

    private static final ObservableList<Account> ACCOUNTS = FXCollections.observableArrayList();
    private static final ObjectProperty<@Nullable Account> SELECTED = new SimpleObjectProperty<>();
    private static Path file = Metadata.HMCL_LOCAL_HOME.resolve("accounts.json");
    /**
     * True only while load replaces the state; save does nothing then.
     */
    private static boolean loading;

    static {
        load(file);
        ACCOUNTS.addListener((javafx.collections.ListChangeListener<Account>) change -> {
            // A removed selection moves to the first account left, or to none.
            if (SELECTED.get() != null && !ACCOUNTS.contains(SELECTED.get())) {
                // Example: with accounts A, B and C and B selected, removing B selects A, and
                // removing the last account selects none.
                SELECTED.set(ACCOUNTS.isEmpty() ? null : ACCOUNTS.get(0));
            }
            save();
        });
        SELECTED.addListener(o -> save());
    }

    private Accounts() {
    }

    public static ObservableList<Account> getAccounts() {
        return ACCOUNTS;
    }

    public static ObjectProperty<@Nullable Account> selectedAccountProperty() {
        return SELECTED;
    }

    /** Replaces the accounts and selection with those stored in the file, which later changes are saved to. */
    static void load(Path from) {
        loading = true;
        try {
            // Set before reading, so later saves go to this file even when it is missing or
            // unreadable.
            file = from;
            List<Account> accounts = new ArrayList<>();
            int selected = -1;
            if (Files.isRegularFile(from)) {
                try {
                    // A missing accounts array, a non-object entry or a bad field throws into the
                    // catch. Accounts read before the failure are kept, and the selection stays
                    // none.
                    JsonObject json = JsonParser.parseString(Files.readString(from, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (JsonElement element : json.getAsJsonArray("accounts")) {
                        JsonObject account = element.getAsJsonObject();
                        // Any type other than the Microsoft one is read as an offline account.
                        accounts.add(MicrosoftAccount.TYPE.equals(account.get("type").getAsString())
                                ? MicrosoftAccount.fromJson(account) : OfflineAccount.fromJson(account));
                    }
                    selected = json.has("selected") ? json.get("selected").getAsInt() : -1;
                } catch (IOException | RuntimeException e) {
                    Logger.LOG.warning("Unreadable accounts " + from, e);
                }
            }
            // The list is set before the selection because the list listener may move a vanished
            // selection to the first account; the next line then applies the stored one.
            ACCOUNTS.setAll(accounts);
            // An index outside the list, such as 2 with two accounts, selects none.
            SELECTED.set(selected >= 0 && selected < accounts.size() ? accounts.get(selected) : null);
        } finally {
            loading = false;
        }
    }

    private static void save() {
        if (loading) {
            return;
        }
        JsonArray accounts = new JsonArray();
        ACCOUNTS.forEach(account -> accounts.add(account.toJson()));
        JsonObject json = new JsonObject();
        json.add("accounts", accounts);
        // No selection gives index -1, which load reads back as none.
        json.addProperty("selected", ACCOUNTS.indexOf(SELECTED.get()));
        GameSettings.write(file, json);
    }

    /** Makes offline accounts. */
    public static final class OfflineFactory {
        private OfflineFactory() {
        }

        public Account create(String username, UUID uuid) {
            return new OfflineAccount(username, uuid);
        }
    }

    /** Makes Microsoft accounts. */
    public static final class MicrosoftFactory {
        private MicrosoftFactory() {
        }

        /** Signs in with the user name; blocks on the network. */
        public Account create(String username) throws AuthenticationException {
            return MicrosoftAccount.signIn(username);
        }
    }
}
