/*
 * Turns the "alts" object of an account-status JSON reply into an immutable Alts record and
 * renders it as badge text, remaining-slot text and a JavaFX detail dialog. parse normalizes every
 * missing or malformed field to a sentinel, usually -1 or an empty string, so the UI code below
 * only tests sentinels and never touches JSON. current() reads the record from the selected
 * account's status property, and showDialog and fill draw the dialog from that one snapshot. A
 * separate process-wide map, written by remember and read by isAlt, keys each account's role by a
 * dash-free, lower-case UUID.
 */
package org.caltatia.hmcl.forgepath;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialogLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.caltatia.hmcl.auth.Account;
import org.caltatia.hmcl.setting.Accounts;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.construct.DialogCloseEvent;
import org.jetbrains.annotations.Nullable;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;

/**
 * Alts-pool UI: badge text, remaining-slot text and the detail dialog.
 * Values are rendered as the server sent them; anything missing is shown as unknown.
 */
public final class ForgepathAlts {
    /**
     * The class only holds static helpers, so it is never instantiated.
     */
    private ForgepathAlts() {}

    /** Spending thresholds shown in the ladder hint. */
    static final int[] LADDER = {1_000, 5_000};
    /** Highest number of accounts the ladder allows. */
    static final int MAX_ACCOUNTS = 3;

    /** One bound account exactly as the server reported it. */
    public record Bound(String name, String uuid, boolean main) {}

    /** Parsed alts block of a status response. */
    public record Alts(
            // null = the server omitted it; false disables the alts details.
            @Nullable Boolean enabled,
            String role,            // "main" | "alt" | "none" | "" (unknown)
            String mainName,
            String mainUuid,
            long totalTwd,          // -1 = unknown
            int allowedAccounts,    // <= 0 = unknown
            int boundAccounts,      // -1 = unknown
            int coolingSlots,       // <= 0 = none / unknown
            long nextThreshold,     // -1 = unknown, -1 also = no further tier
            boolean nextKnown,      // false = the server didn't send a threshold
            List<Bound> accounts) {
        /**
         * Returns -1 unless both the total and a positive threshold are known, so it can never be
         * negative. For example, a total of 3,200 against a threshold of 5,000 gives 1,800, and a
         * total of 6,000 gives 0.
         */
        public long missingTwd() {
            return totalTwd < 0 || nextThreshold <= 0 ? -1 : Math.max(0, nextThreshold - totalTwd);
        }

        /** This account is an alt, as reported by the server's {@code role}. */
        public boolean isAlt() {
            return "alt".equals(role);
        }
    }

    // ---- parse ----

    @Nullable
    static Alts parse(JsonObject o) {
        // Returns null when "alts" is absent or not an object, and every caller treats that as "no
        // information".
        JsonElement e = o.get("alts");
        if (e == null || !e.isJsonObject()) return null;
        JsonObject a = e.getAsJsonObject();
        @Nullable Boolean enabled = null;
        JsonElement en = a.get("enabled");
        // Only a real boolean counts; anything else stays unknown.
        if (en != null && en.isJsonPrimitive() && en.getAsJsonPrimitive().isBoolean()) {
            enabled = en.getAsBoolean();
        }
        String role = str(a, "role");
        // Any other role string, including one with different casing, falls back to "" (unknown).
        if (!role.equals("main") && !role.equals("alt") && !role.equals("none")) role = "";
        long next = num(a, "nextThreshold");
        // num returns Long.MIN_VALUE for a missing or non-numeric value, so nextKnown needs both
        // the key and a real number.
        boolean nextKnown = a.has("nextThreshold") && next != Long.MIN_VALUE;
        List<Bound> accounts = new ArrayList<>();
        JsonElement list = a.get("accounts");
        if (list != null && list.isJsonArray()) {
            for (JsonElement item : list.getAsJsonArray()) {
                if (!item.isJsonObject()) continue;
                JsonObject b = item.getAsJsonObject();
                String name = str(b, "name"), uuid = str(b, "uuid");
                // Entries with neither a name nor a uuid cannot be displayed or matched, so they
                // are dropped.
                if (name.isEmpty() && uuid.isEmpty()) continue;
                JsonElement m = b.get("main");
                // An account counts as main only for a literal JSON true; a missing value, a
                // string or a number all give false.
                boolean main = m != null && m.isJsonPrimitive() && m.getAsJsonPrimitive().isBoolean() && m.getAsBoolean();
                accounts.add(new Bound(name, uuid, main));
            }
        }
        // Math.max(-1, next) folds any negative threshold into -1. With nextKnown true, that means
        // "no further tier", which fill checks before anything else. List.copyOf makes the account
        // list unmodifiable.
        return new Alts(enabled, role, str(a, "mainName"), str(a, "mainUuid"),
                clamp(num(a, "totalTwd")), (int) clamp(num(a, "allowedAccounts")),
                (int) clamp(num(a, "boundAccounts")), (int) clamp(num(a, "coolingSlots")),
                nextKnown ? Math.max(-1, next) : -1, nextKnown, List.copyOf(accounts));
    }

    // ---- pure helpers ----

    /** Remaining unbound slots; {@code -1} = unknown. */
    static int remaining(@Nullable Alts alts, int running) {
        // running is the number of games already open. For example, 3 allowed with 1 running
        // leaves 2, and 3 allowed with 5 running gives 0 rather than a negative number.
        return alts == null || alts.allowedAccounts() <= 0 ? -1 : Math.max(0, alts.allowedAccounts() - running);
    }

    static String remainingText(@Nullable Alts alts, int running) {
        int n = remaining(alts, running);
        if (n < 0) return i18n("forgepath.alts.remaining_unknown");
        // n is non-negative here only when alts is non-null, so calling allowedAccounts() cannot
        // hit a null.
        return n == 0 ? i18n("forgepath.alts.remaining_none", alts.allowedAccounts())
                : i18n("forgepath.alts.remaining", n);
    }

    static String twd(long amount) {
        // The root locale groups digits with commas, and any no-break space separator is also
        // turned into a comma. For example, 5000 becomes "NT$5,000".
        return "NT$" + NumberFormat.getIntegerInstance(Locale.ROOT).format(amount).replace('\u00A0', ',');
    }

    static String normalize(String uuid) {
        // Removing hyphens and lower-casing lets dashed and undashed forms of the same UUID
        // compare equal.
        return uuid.replace("-", "").toLowerCase(Locale.ROOT);
    }

    // ---- runtime registry: uuid -> role ----

    private static final Map<String, String> ROLES = new ConcurrentHashMap<>();

    /** Record the role of a status result for the given account, or forget it when unknown. */
    static void remember(UUID uuid, @Nullable Alts alts) {
        // The key uses the same normalize form that isAlt looks up.
        String key = normalize(uuid.toString());
        // An unknown result removes any older entry, so a role from an earlier status cannot
        // outlive a newer unknown one.
        if (alts != null && !alts.role().isEmpty()) ROLES.put(key, alts.role());
        else ROLES.remove(key);
    }

    /**
     * TRUE only when the server positively said the account is an alt (role {@code "alt"}).
     * A role missing from the registry returns FALSE.
     */
    public static boolean isAlt(@Nullable UUID uuid) {
        // Both a null uuid and an unregistered one give false.
        return uuid != null && "alt".equals(ROLES.get(normalize(uuid.toString())));
    }

    /** Games running on this machine: our own launch (busy) + other HMCL lock holders. */
    public static int runningGames() {
        // Adds 1 for this launcher's own running game to the count from the lock; the sum is the
        // running argument for remaining.
        return (ForgepathPlayState.busy() ? 1 : 0) + ForgepathGameLock.countElsewhere();
    }

    /** The alts block of the status for the currently selected account (null = none/unknown). */
    @Nullable
    public static Alts current() {
        // Reads the property's current value once; null means no status has been loaded for the
        // selection.
        ForgepathAccountStatus.@Nullable Status s = ForgepathAccountStatus.statusProperty().get();
        return s == null ? null : s.alts();
    }

    // ---- badge label ----

    static String badgeText(@Nullable Alts alts) {
        // Without a known allowance the badge shows the short label, not a count.
        if (alts == null || alts.allowedAccounts() <= 0) return i18n("forgepath.alts.badge_short");
        // When the server gave no bound count, the badge uses the number of listed accounts
        // instead.
        int bound = alts.boundAccounts() >= 0 ? alts.boundAccounts() : alts.accounts().size();
        return i18n("forgepath.alts.badge", bound, alts.allowedAccounts());
    }

    // ---- detail dialog ----

    static void showDialog() {
        // The record is read once when the dialog opens, and all sections are built from that
        // snapshot.
        @Nullable Alts alts = current();
        JFXDialogLayout layout = new JFXDialogLayout();
        Label heading = new Label("◆ " + i18n("forgepath.alts.title"));
        heading.getStyleClass().add("fp-alts-heading");
        layout.setHeading(heading);

        VBox body = new VBox(12);
        body.setPrefWidth(480);
        body.setMaxWidth(480); // pin the dialog body size

        // A null enabled (field omitted) falls through to the full details; only an explicit false
        // hides them.
        if (alts == null) {
            body.getChildren().add(text(i18n("forgepath.alts.unavailable")));
        } else if (Boolean.FALSE.equals(alts.enabled())) {
            // Explicitly disabled: show none of the details.
            body.getChildren().add(text(i18n("forgepath.alts.disabled")));
        } else {
            fill(body, alts);
        }

        JFXButton close = new JFXButton(i18n("forgepath.account.bind_close"));
        close.setButtonType(JFXButton.ButtonType.FLAT);
        close.getStyleClass().add("dialog-cancel");
        // Closing works by firing a DialogCloseEvent from the layout itself.
        close.setOnAction(e -> layout.fireEvent(new DialogCloseEvent()));

        layout.setBody(body);
        layout.setActions(close);
        Controllers.dialog(layout);
    }

    private static void fill(VBox body, Alts alts) {
        // Totals: unknown stays unknown.
        VBox totalCol = new VBox(2,
                hint(i18n("forgepath.alts.total")),
                value(alts.totalTwd() >= 0 ? twd(alts.totalTwd()) : i18n("forgepath.alts.unknown")),
                hint(i18n("forgepath.alts.total_note")));
        // The value shows the server's allowance next to the MAX_ACCOUNTS cap.
        String slots = alts.allowedAccounts() > 0
                ? i18n("forgepath.alts.slots_value", alts.allowedAccounts(), MAX_ACCOUNTS)
                : i18n("forgepath.alts.unknown");
        // Notes are added only for known values, so with neither known the hint below is an empty
        // string.
        List<String> slotNotes = new ArrayList<>();
        if (alts.boundAccounts() >= 0) slotNotes.add(i18n("forgepath.alts.bound_n", alts.boundAccounts()));
        if (alts.coolingSlots() > 0) slotNotes.add(i18n("forgepath.alts.cooling_n", alts.coolingSlots()));
        VBox slotCol = new VBox(2, hint(i18n("forgepath.alts.slots")), value(slots),
                hint(String.join(" · ", slotNotes)));
        // Both columns get extra width with the same priority, so they share the row.
        HBox.setHgrow(totalCol, Priority.ALWAYS);
        HBox.setHgrow(slotCol, Priority.ALWAYS);
        totalCol.setMaxWidth(Double.MAX_VALUE);
        slotCol.setMaxWidth(Double.MAX_VALUE);
        HBox top = new HBox(16, totalCol, slotCol);
        body.getChildren().add(card(top));

        // Next unlock: uses the server's threshold.
        VBox next = new VBox(6);
        long missing = alts.missingTwd();
        // This check must come first, because a fully unlocked ladder also makes missingTwd()
        // return -1.
        if (alts.nextKnown() && alts.nextThreshold() < 0) {
            next.getChildren().add(text(i18n("forgepath.alts.next_full", MAX_ACCOUNTS)));
        } else if (missing >= 0) {
            // The next tier is shown as one more slot than today. For example, 1 allowed displays
            // 2; with an unknown allowance the plain message is used.
            int unlocks = alts.allowedAccounts() > 0 ? alts.allowedAccounts() + 1 : -1;
            next.getChildren().add(text(unlocks > 0
                    ? i18n("forgepath.alts.next_missing", twd(missing), unlocks)
                    : i18n("forgepath.alts.next_missing_plain", twd(missing))));
            // Reaching this branch means totalTwd ≥ 0 and nextThreshold > 0, so the division is
            // safe. For example, 3,200 / 5,000 gives 0.64, and the value is capped at 1.
            ProgressBar bar = new ProgressBar(Math.min(1, (double) alts.totalTwd() / alts.nextThreshold()));
            bar.setMaxWidth(Double.MAX_VALUE);
            bar.getStyleClass().add("fp-alts-progress");
            next.getChildren().add(bar);
        } else {
            next.getChildren().add(text(i18n("forgepath.alts.next_unknown")));
        }
        // The ladder hint is shown in every case, whatever the threshold state.
        next.getChildren().add(hint(i18n("forgepath.alts.ladder", twd(LADDER[0]), twd(LADDER[1]), MAX_ACCOUNTS)));
        body.getChildren().add(card(next));

        // Bound accounts: names as reported, with main/alt/current tags.
        VBox list = new VBox(6, sectionTitle(i18n("forgepath.alts.accounts")));
        @Nullable Account selected = Accounts.selectedAccountProperty().get();
        // An empty string stands for "no selection", and the check below skips it so that no row
        // is tagged current.
        String selectedUuid = selected == null || selected.getProfileID() == null
                ? "" : normalize(selected.getProfileID().toString());
        if (alts.accounts().isEmpty()) {
            // An empty list under role "none" means not linked; any other role means the list is
            // unknown.
            list.getChildren().add(hint(i18n(alts.role().equals("none")
                    ? "forgepath.alts.not_linked" : "forgepath.alts.unknown")));
        }
        for (Bound b : alts.accounts()) {
            // A nameless entry shows its uuid, and parse guarantees at least one of the two is
            // non-empty.
            Label name = new Label(b.name().isEmpty() ? b.uuid() : b.name());
            name.getStyleClass().add("fp-alts-name");
            HBox row = new HBox(8, name);
            row.setAlignment(Pos.CENTER_LEFT);
            // Main or alt tag, from the account's main flag.
            if (b.main()) row.getChildren().add(tag(i18n("forgepath.alts.main_tag"), "main"));
            else row.getChildren().add(tag(i18n("forgepath.alts.alt_tag"), "alt"));
            // Both sides are normalized, so dashed and undashed UUIDs still match.
            if (!selectedUuid.isEmpty() && normalize(b.uuid()).equals(selectedUuid)) {
                row.getChildren().add(tag(i18n("forgepath.alts.current_tag"), "current"));
            }
            list.getChildren().add(row);
        }
        body.getChildren().add(card(list));

        // At most one warning is added: one for an alt, or the not-linked note for role "none".
        if (alts.isAlt()) {
            body.getChildren().add(warn(i18n("forgepath.alts.alt_overseas")));
        } else if (alts.role().equals("none")) {
            body.getChildren().add(warn(i18n("forgepath.alts.not_linked")));
        }
    }

    // ---- small builders (fp-* style classes) ----

    private static VBox card(Region content) {
        VBox card = new VBox(content);
        card.getStyleClass().add("fp-alts-card");
        card.setPadding(new Insets(10, 12, 10, 12));
        return card;
    }

    private static Label sectionTitle(String s) {
        Label l = new Label("◆ " + s);
        l.getStyleClass().add("fp-alts-section");
        return l;
    }

    private static Label hint(String s) {
        Label l = new Label(s);
        l.setWrapText(true);
        l.getStyleClass().add("fp-acct-hint");
        return l;
    }

    private static Label value(String s) {
        Label l = new Label(s);
        l.getStyleClass().add("fp-alts-value");
        return l;
    }

    private static Label text(String s) {
        Label l = new Label(s);
        l.setWrapText(true);
        l.getStyleClass().add("fp-acct-step");
        return l;
    }

    private static Label warn(String s) {
        Label l = new Label(s);
        l.setWrapText(true);
        l.getStyleClass().add("fp-alts-warn");
        return l;
    }

    private static Label tag(String s, String kind) {
        Label l = new Label(s);
        l.getStyleClass().addAll("fp-alts-tag", kind);
        return l;
    }

    // ---- json helpers ----

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Nested objects, arrays and JSON null all give ""; numbers and booleans give their text
        // form, trimmed.
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString().trim();
    }

    private static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Long.MIN_VALUE is the "missing" sentinel that parse and clamp check for.
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return Long.MIN_VALUE;
        // Fractions round to the nearest whole number, so 4999.6 gives 5000; a conversion that
        // throws becomes the missing sentinel.
        try { return Math.round(e.getAsDouble()); } catch (RuntimeException ex) { return Long.MIN_VALUE; }
    }

    /** Missing or negative values become -1 (unknown). */
    private static long clamp(long v) {
        // Both the sentinel and negatives become -1, while 0 stays 0. For example, -5 gives -1 and
        // 0 gives 0.
        return v == Long.MIN_VALUE || v < 0 ? -1 : v;
    }
}
