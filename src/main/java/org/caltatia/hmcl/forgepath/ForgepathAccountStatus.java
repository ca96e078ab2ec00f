/*
 * Tracks the Discord link and membership state of the selected account and shows it as badges plus
 * a bind dialog. refresh moves to the FX thread, bumps a generation counter and hands the fetch to
 * a single background thread, which reuses or issues a bearer session (sign-in, join challenge,
 * /v1/session), reads /v1/account and parses the reply into a Status. The result returns to the FX
 * thread and is written to the shared PHASE and STATUS properties only if no newer refresh started
 * meanwhile. The badge block and the bind dialog both observe those two properties; the dialog's
 * code, OAuth and ticket tabs send their own challenge-backed requests on the same thread, and the
 * dialog closes itself once a published status reports the account linked. The static parse
 * helpers turn an HTTP code and JSON text into results and treat malformed or non-object JSON as a
 * failed reply.
 */
package org.caltatia.hmcl.forgepath;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialogLayout;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.caltatia.hmcl.auth.Account;
import org.caltatia.hmcl.auth.AuthInfo;
import org.caltatia.hmcl.auth.AuthenticationException;
import org.caltatia.hmcl.auth.microsoft.MicrosoftAccount;
import org.caltatia.hmcl.auth.offline.OfflineAccount;
import org.caltatia.hmcl.setting.Accounts;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.ui.construct.DialogCloseEvent;
import org.caltatia.hmcl.util.i18n.I18n;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * The Discord status area under the selected account: Discord connected / booster / Member badges
 * from account-api GET /v1/account. Hidden when no account API URL is available or the selected
 * account is not usable.
 *
 * Network work runs on one background daemon thread, all property changes on the FX thread.
 */
public final class ForgepathAccountStatus {

    /**
     * Interval of the OAuth wait poll; together with OAUTH_POLL_TIMES the wait ends after 60
     * ticks, 60 × 3 s = 180 s after the handoff URL arrives.
     */
    static final int OAUTH_POLL_SECONDS = 3;
    static final int OAUTH_POLL_TIMES = 60;

    /**
     * Holds only static members, so no instance is ever created.
     */
    private ForgepathAccountStatus() {
    }

    public enum Phase {
        HIDDEN,        // no account API URL or no usable account selected
        LOADING,
        READY,
        UNAVAILABLE    // status request failed - the badges show unknown
    }

    public enum Dc {
        OK,            // connected and booster
        NOT_LINKED,
        NOT_BOOSTING,
        UNKNOWN        // any other reason
    }

    /**
     * Discord-related URLs from the API. An empty string marks a link as absent, and NONE has
     * every field empty, so codeTarget on NONE gives CodeTarget.NONE and ticketUrl gives an empty
     * string.
     */
    public record Links(String invite, String linkChannelUrl, String dmUrl, String ticketUrl) {
        static final Links NONE = new Links("", "", "", "");
    }

    /**
     * Parsed /v1/account reply. linked is null when the reply neither states the link nor implies
     * it through dcReason; until is set only for a non-permanent member whose memberUntil parses;
     * alts is whatever ForgepathAlts.parse returns and may be null.
     */
    public record Status(
            Dc dc,
            @Nullable Boolean linked,
            boolean member,
            boolean permanent,
            @Nullable LocalDate until,
            Links links,
            boolean oauth,
            ForgepathAlts.@Nullable Alts alts
    ) {
        @Nullable
        public Boolean linked() {
            return linked;
        }

        @Nullable
        public LocalDate until() {
            return until;
        }
    }

    /**
     * Both properties are static: every badge block and every bind dialog observes the same two
     * instances, and within this class they are written by refreshOnFx and by the result it
     * publishes.
     */
    public static ObjectProperty<Phase> phaseProperty() {
        return PHASE;
    }

    public static ObjectProperty<@Nullable Status> statusProperty() {
        return STATUS;
    }

    /**
     * Starts HIDDEN with a null status until the first refresh decides otherwise.
     */
    private static final ObjectProperty<Phase> PHASE = new SimpleObjectProperty<>(Phase.HIDDEN);
    private static final ObjectProperty<@Nullable Status> STATUS = new SimpleObjectProperty<>();

    /**
     * A single daemon thread: status fetches, code requests and OAuth starts queue in submission
     * order and never run in parallel, and the thread does not keep the JVM running at exit.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "forgepath-account-status");
        thread.setDaemon(true);
        return thread;
    });

    /** Bumped on every refresh; stale worker results are ignored. */
    private static final AtomicInteger GENERATION = new AtomicInteger();

    /**
     * The last issued session, shared across refreshes; fetchStatus reuses it only while usableFor
     * accepts the current base, uuid and clock, and otherwise replaces it or clears it to null.
     */
    private static volatile @Nullable Session session;
    /**
     * Set once, on the FX thread, so the selected-account listener is added a single time however
     * often refresh runs.
     */
    private static boolean listening;
    /** Dev snapshot driver: auto-open the bind dialog once when STATUS confirms not-linked. */
    private static boolean snapshotBindOpened;

    // -- config --------------------------------------------------------------

    static String baseUrl() {
        // A non-blank system property forgepath.account.url replaces the route default; a blank
        // value counts as no override.
        String override = System.getProperty("forgepath.account.url", "").trim();
        String base = override.isEmpty() ? ForgepathRoutes.accountApi() : override;
        // Strips every trailing slash so paths such as "/v1/account" join with exactly one slash;
        // a base ending in "api//" becomes one ending in "api". An empty result makes refreshOnFx
        // hide the block.
        return base.replaceAll("/+$", "");
    }

    /** Microsoft accounts only; dev builds also accept offline accounts. */
    static boolean usable(@Nullable Account a) {
        // A null account fails both instanceof tests, so null is never usable.
        return a instanceof MicrosoftAccount
                || (ForgepathBootstrap.DEV
                && a instanceof OfflineAccount);
    }

    // -- /v1/account ---------------------------------------------------------

    @Nullable
    static Status parse(String json, ZoneId zone) {
        // object returns null for malformed text or a non-object root, which the following check
        // maps to a null (unavailable) status.
        JsonObject o = object(json);
        // dcBonus/member are mandatory: a reply without them is treated as unavailable.
        if (o == null || !bool(o, "ok") || !o.has("dcBonus") || !o.has("member")) return null;
        // Worked example: {"ok":true,"dcBonus":false,"dcReason":"not_boosting","member":false}
        // gives Dc.NOT_BOOSTING and, with no dcLinked, linked TRUE; a missing dcReason reads as ""
        // through str and gives UNKNOWN with linked null.
        Dc dc = bool(o, "dcBonus") ? Dc.OK
                : switch (str(o, "dcReason")) {
                    case "not_linked" -> Dc.NOT_LINKED;
                    case "not_boosting" -> Dc.NOT_BOOSTING;
                    default -> Dc.UNKNOWN;
                };
        // Without dcLinked, infer the linked state from the reason; unknown otherwise.
        JsonElement linkedEl = o.get("dcLinked");
        // dcLinked counts only as a JSON boolean; a string "true", a number or a null falls
        // through to the inference on the next lines.
        @Nullable Boolean linked = linkedEl != null && linkedEl.isJsonPrimitive()
                && linkedEl.getAsJsonPrimitive().isBoolean()
                ? Boolean.valueOf(linkedEl.getAsBoolean())
                : (dc == Dc.NOT_BOOSTING ? Boolean.TRUE : dc == Dc.NOT_LINKED ? Boolean.FALSE : null);
        boolean member = bool(o, "member");
        // memberPermanent is ignored unless member is true, so a non-member never shows as
        // permanent.
        boolean permanent = member && bool(o, "memberPermanent");
        LocalDate until = null;
        // A date is read only for a timed membership; a permanent one leaves until null even when
        // memberUntil is sent.
        if (member && !permanent && !str(o, "memberUntil").isEmpty()) {
            try {
                // memberUntil must be an ISO-8601 instant for Instant.parse; converting in the
                // given zone picks the local calendar day, so one instant can fall on different
                // days in different zones.
                until = Instant.parse(str(o, "memberUntil")).atZone(zone).toLocalDate();
            } catch (DateTimeParseException ignored) {
                until = null;   // unparseable date: show membership without a date
            }
        }
        // Links absent from the reply fall back to NONE, that is empty strings; a missing
        // oauthEnabled reads false, which keeps the OAuth tab out of the bind dialog.
        return new Status(dc, linked, member, permanent, until, links(o, Links.NONE),
                bool(o, "oauthEnabled"), ForgepathAlts.parse(o));
    }

    // -- /v1/discord/link ----------------------------------------------------

    enum BindKind { CODE, ALREADY_LINKED, REFUSED, FAILED }

    /**
     * code is non-empty only for kind CODE; links carries the refreshed or fallback links for
     * every kind.
     */
    record BindResult(BindKind kind, String code, Links links) {
    }

    /** Links default to {@code fallback} per field; an already-linked reply refreshes them too. */
    static BindResult parseBind(int httpCode, String json, Links fallback) {
        // Malformed text gives a null object and falls through to the error branch with an empty
        // error string.
        JsonObject o = object(json);
        if (o != null && bool(o, "ok")) {
            Links links = links(o, fallback);
            // An already-linked reply carries no code, but its links still replace the fallback
            // per field.
            if (bool(o, "linked")) {
                return new BindResult(BindKind.ALREADY_LINKED, "", links);
            }
            String code = str(o, "code");
            // An ok reply with no code is FAILED, yet its links are kept, so the dialog can still
            // offer a ticket or invite.
            return code.isEmpty()
                    ? new BindResult(BindKind.FAILED, "", links)
                    : new BindResult(BindKind.CODE, code, links);
        }
        // 403, "not_verified" and "bad_challenge" mean refused; everything else is a failure.
        String error = o == null ? "" : str(o, "error");
        // Example: a 403 with an unparseable body is REFUSED; a 500 with error "not_verified" is
        // also REFUSED; a 500 with any other error is FAILED. Every error result returns the
        // fallback links unchanged.
        boolean refused = httpCode == 403
                || "not_verified".equals(error) || "bad_challenge".equals(error);
        return new BindResult(refused ? BindKind.REFUSED : BindKind.FAILED, "", fallback);
    }

    // -- /v1/session ---------------------------------------------------------

    /** A cached bearer token, usable only for the base URL and uuid it was issued for. */
    record Session(String base, UUID uuid, String token, long renewAtMs) {
        /**
         * Strict less-than: at exactly renewAtMs the session already counts as stale.
         */
        boolean usableFor(String base, UUID uuid, long now) {
            return this.base.equals(base) && this.uuid.equals(uuid) && now < renewAtMs;
        }
    }

    static @Nullable Session parseSession(String base, UUID uuid, int httpCode, String json, long now) {
        JsonObject o = object(json);
        // Any non-200 code, a body without ok=true or an empty token yields no session;
        // fetchStatus then reports the status as unavailable.
        if (httpCode != 200 || o == null || !bool(o, "ok") || str(o, "token").isEmpty()) return null;
        long ttl;
        try {
            // str gives a JSON number as its text, so expiresIn may arrive as number or string;
            // anything that is not a whole long, such as "3600.0", falls back to 300 s.
            ttl = Long.parseLong(str(o, "expiresIn"));
        } catch (NumberFormatException e) {
            ttl = 300;
        }
        // Renew a minute before expiry.
        return new Session(base, uuid, str(o, "token"), now + Math.max(0, ttl - 60) * 1000);
    }

    // -- /v1/discord/oauth/start ----------------------------------------------

    enum OAuthKind { URL, ALREADY_LINKED, DISABLED, REFUSED, FAILED }

    /**
     * url is non-empty only for kind URL.
     */
    record OAuthResult(OAuthKind kind, String url) {
    }

    /**
     * A malformed body falls through to the error branch with an empty error, ending as REFUSED on
     * 403 and FAILED otherwise.
     */
    static OAuthResult parseOAuth(int httpCode, String json) {
        JsonObject o = object(json);
        if (o != null && bool(o, "ok")) {
            if (bool(o, "linked")) return new OAuthResult(OAuthKind.ALREADY_LINKED, "");
            String url = str(o, "url");
            // Opened straight into the system browser - accept only an absolute Discord
            // authorize URL.
            if (!url.startsWith("https://discord.com/oauth2/authorize?")) {
                // Any other value, including an empty or missing url, ends as FAILED and nothing
                // is opened.
                return new OAuthResult(OAuthKind.FAILED, "");
            }
            return new OAuthResult(OAuthKind.URL, url);
        }
        String error = o == null ? "" : str(o, "error");
        // oauth_disabled is tested before the refusal rule, so it wins even when the code is 403.
        if ("oauth_disabled".equals(error)) return new OAuthResult(OAuthKind.DISABLED, "");
        boolean refused = httpCode == 403 || "not_verified".equals(error) || "bad_challenge".equals(error);
        return new OAuthResult(refused ? OAuthKind.REFUSED : OAuthKind.FAILED, "");
    }

    // -- target selection -------------------------------------------------------

    enum CodeTarget { CHANNEL, DM, INVITE, NONE }

    /**
     * Priority is channel, then DM, then invite; links with a dmUrl and an invite but no channel
     * give DM.
     */
    static CodeTarget codeTarget(Links links) {
        if (!links.linkChannelUrl().isEmpty()) return CodeTarget.CHANNEL;
        if (!links.dmUrl().isEmpty()) return CodeTarget.DM;
        if (!links.invite().isEmpty()) return CodeTarget.INVITE;
        return CodeTarget.NONE;
    }

    /**
     * Returns the URL of the target codeTarget picked; NONE gives "", and renderCode keeps the
     * open button disabled in that case.
     */
    static String codeUrl(Links links) {
        return switch (codeTarget(links)) {
            case CHANNEL -> links.linkChannelUrl();
            case DM -> links.dmUrl();
            case INVITE -> links.invite();
            case NONE -> "";
        };
    }

    /** Open ticket: API link when present, otherwise the invite. */
    static String ticketUrl(Links links) {
        // Example: links with ticketUrl "" and a non-empty invite return the invite; with both
        // empty the result is "" and renderTicket disables the open button.
        return links.ticketUrl().isEmpty() ? links.invite() : links.ticketUrl();
    }

    /** Account details for a support ticket. */
    static String accountInfo(String name, UUID uuid) {
        // Two lines, name then profile UUID, shown in the ticket tab and copied to the clipboard.
        return "Minecraft: " + name + "\nUUID: " + uuid;
    }

    /**
     * Merges field by field, so a reply carrying only ticketUrl keeps the other three fallback
     * links.
     */
    private static Links links(JsonObject o, Links fallback) {
        return new Links(
                or(str(o, "invite"), fallback.invite()),
                or(str(o, "linkChannelUrl"), fallback.linkChannelUrl()),
                or(str(o, "dmUrl"), fallback.dmUrl()),
                or(str(o, "ticketUrl"), fallback.ticketUrl()));
    }

    private static String or(String value, String fallback) {
        // Empty or whitespace-only values fall back; non-blank values are trimmed before use.
        return value.isBlank() ? fallback : value.trim();
    }

    // -- state machine ---------------------------------------------------------

    /** Re-check /v1/account for the current selected account (FX thread; bump the generation,
     *  show LOADING unless a status is already shown, fetch off-thread, publish the result if
     *  still current). */
    public static void refresh() {
        // Callable from any thread: runLater moves the work to the FX thread, or runs it inline
        // when already there.
        runLater(ForgepathAccountStatus::refreshOnFx);
    }

    private static void refreshOnFx() {
        if (!listening) {
            listening = true;
            // Re-poll whenever the selected account changes.
            Accounts.selectedAccountProperty().addListener((obs, oldValue, newValue) -> refreshOnFx());
        }
        // Incremented on every call, including calls that end HIDDEN, so a fetch still running
        // from before is discarded if the account became unusable meanwhile.
        int generation = GENERATION.incrementAndGet();
        String base = baseUrl();
        @Nullable Account account = Accounts.selectedAccountProperty().get();
        // A usable account without a profile ID is hidden as well; HIDDEN also clears STATUS so
        // neither badges nor a dialog act on a stale status.
        if (base.isEmpty() || !usable(account) || account.getProfileID() == null) {
            PHASE.set(Phase.HIDDEN);
            STATUS.set(null);
            return;
        }
        // account and uuid are captured now; a later selection change starts its own refresh,
        // which makes this one stale.
        UUID uuid = account.getProfileID();
        // Keep a known status visible while re-polling.
        if (PHASE.get() != Phase.READY) PHASE.set(Phase.LOADING);
        // Overlapping refreshes run one after another on the single executor; older ones still
        // finish their network calls but publish nothing.
        EXECUTOR.execute(() -> {
            @Nullable Status status = null;
            // Any failure counts as an unavailable status.
            try {
                status = fetchStatus(base, account, uuid);
                if (status == null) Logger.LOG.info("Forgepath account: /v1/account unavailable, showing unavailable");
            } catch (Exception e) {
                Logger.LOG.info("Forgepath account: status unavailable: " + e);
            }
            @Nullable Status result = status;
            // Cache the alts snapshot on every successful poll.
            if (result != null) ForgepathAlts.remember(uuid, result.alts());
            runLater(() -> {
                if (generation != GENERATION.get()) return;   // superseded by a newer refresh
                // STATUS is written before PHASE, so STATUS listeners briefly see the new status
                // paired with the previous phase before the PHASE write follows.
                STATUS.set(result);
                PHASE.set(result == null ? Phase.UNAVAILABLE : Phase.READY);
            });
        });
    }

    // -- badge block ------------------------------------------------------------

    /**
     * Build the status block once: a badge row whose pills follow the status property, plus a
     * bind button that only shows while the account is loaded and not linked. The whole block is
     * hidden while {@link #PHASE} is HIDDEN.
     */
    public static VBox createBadges() {
        // Each badge is a Label inside a styled HBox; setState later swaps only the HBox state
        // class, never the label.
        Label dc = new Label();
        HBox dcBox = badge(dc);
        Label member = new Label();
        HBox memberBox = badge(member);
        Label linked = new Label(I18n.i18n("forgepath.account.linked_ok"));
        HBox linkedBox = badge(linked);
        // The linked badge always carries the ok state; update only shows or hides it.
        setState(linkedBox, "ok");

        JFXButton bind = new JFXButton(I18n.i18n("forgepath.account.bind"));
        bind.getStyleClass().add("fp-acct-bind");
        bind.setOnAction(e -> showBindDialog());
        Label dcHint = new Label();
        dcHint.getStyleClass().add("fp-acct-hint");
        dcHint.setWrapText(true);

        // Alts badge plus the overseas-alt hint under the badges.
        JFXButton alts = new JFXButton();
        alts.getStyleClass().add("fp-alts-badge");
        alts.setOnAction(e -> ForgepathAlts.showDialog());

        // Row order is Discord badge, member badge, linked badge, alts button, bind button; hidden
        // ones are unmanaged and take no space.
        HBox row = new HBox(8, dcBox, memberBox, linkedBox, alts, bind);
        row.setAlignment(Pos.CENTER_LEFT);
        Label altHint = new Label(I18n.i18n("forgepath.alts.alt_overseas"));
        altHint.getStyleClass().add("fp-alts-warn");
        altHint.setWrapText(true);
        VBox box = new VBox(4, row, dcHint, altHint);
        box.getStyleClass().add("fp-acct-row");
        // Small left inset to line up the block.
        box.setPadding(new Insets(0, 0, 0, 4));

        // Each run first resets every element to a neutral state (unknown badges, hidden hint,
        // bind button and linked badge), then applies the current phase, so the result depends
        // only on PHASE and STATUS, never on earlier runs.
        Runnable update = () -> {
            Phase phase = PHASE.get();
            @Nullable Status s = STATUS.get();
            // Any phase but HIDDEN shows the block, including LOADING and UNAVAILABLE.
            show(box, phase != Phase.HIDDEN);
            setState(dcBox, "unknown");
            setState(memberBox, "unknown");
            dcHint.setText("");
            show(dcHint, false);
            show(bind, false);
            show(linkedBox, false);
            // Alts badge + overseas hint only for a loaded login whose account-api answered.
            show(alts, phase == Phase.READY && s != null && s.alts() != null);
            if (s != null && s.alts() != null) alts.setText(ForgepathAlts.badgeText(s.alts()));
            show(altHint, phase == Phase.READY && s != null && s.alts() != null
                    && s.alts().isAlt());
            // LOADING only appears while no status is shown yet, because refreshOnFx keeps READY
            // during re-polls; both badges then show loading text in the unknown state.
            if (phase == Phase.LOADING) {
                dc.setText(I18n.i18n("forgepath.account.dc_loading"));
                member.setText(I18n.i18n("forgepath.account.member_loading"));
                return;
            }
            if (phase == Phase.READY && s != null) {
                // A null linked hides both the linked badge and the bind button: only TRUE shows
                // the badge and only FALSE shows bind.
                show(linkedBox, Boolean.TRUE.equals(s.linked()));
                switch (s.dc()) {
                    case OK -> {
                        dc.setText(I18n.i18n("forgepath.account.dc_ok"));
                        setState(dcBox, "ok");
                    }
                    case NOT_LINKED, NOT_BOOSTING -> {
                        dc.setText(I18n.i18n("forgepath.account.dc_no"));
                        dcHint.setText(I18n.i18n(s.dc() == Dc.NOT_LINKED
                                ? "forgepath.account.dc_how_link" : "forgepath.account.dc_how_boost"));
                        show(dcHint, true);
                        setState(dcBox, "no");
                    }
                    // UNKNOWN keeps the Discord badge in the unknown state and shows no hint.
                    case UNKNOWN -> dc.setText(I18n.i18n("forgepath.account.dc_unknown"));
                }
                if (Boolean.FALSE.equals(s.linked())) {
                    show(bind, true);
                    // Dev snapshot driver (forgepath.snapshot.bind): open the bind dialog once
                    // when a not-linked status first shows.
                    if (ForgepathBootstrap.DEV && Boolean.getBoolean("forgepath.snapshot.bind")
                            && !snapshotBindOpened) {
                        snapshotBindOpened = true;
                        showBindDialog();
                    }
                }
                if (!s.member()) {
                    member.setText(I18n.i18n("forgepath.account.member_no"));
                    setState(memberBox, "no");
                } else {
                    // Permanent wins over any date; a timed member with a parsed date passes
                    // LocalDate.toString (yyyy-MM-dd) into the message, and without a date the
                    // plain member text is used.
                    member.setText(s.permanent() ? I18n.i18n("forgepath.account.member_permanent")
                            : s.until() != null
                            ? I18n.i18n("forgepath.account.member_until", s.until().toString())
                            : I18n.i18n("forgepath.account.member_ok"));
                    setState(memberBox, "ok");
                }
                return;
            }
            // UNAVAILABLE: both badges show unknown.
            dc.setText(I18n.i18n("forgepath.account.dc_unknown"));
            member.setText(I18n.i18n("forgepath.account.member_unknown"));
        };
        // Both listeners run the same update, so a publication changing both properties runs it
        // twice and the second run sees the final pair.
        PHASE.addListener((obs, oldValue, newValue) -> update.run());
        STATUS.addListener((obs, oldValue, newValue) -> update.run());
        // Runs once now so the block matches the current properties before any change arrives.
        update.run();
        // Its first call also installs the selected-account listener.
        refresh();   // initial load
        return box;
    }

    private static HBox badge(Label label) {
        HBox box = new HBox(label);
        box.setAlignment(Pos.CENTER_LEFT);
        box.getStyleClass().add("fp-acct-badge");
        return box;
    }

    /**
     * Removes all three state classes before adding one, so exactly one state class is present
     * afterwards.
     */
    private static void setState(HBox box, String state) {
        box.getStyleClass().removeAll("ok", "no", "unknown");
        box.getStyleClass().add(state);
    }

    /**
     * Used for every toggled element, so hidden badges and hints leave no gap.
     */
    private static void show(Node node, boolean visible) {
        node.setVisible(visible);
        node.setManaged(visible);   // hidden elements take no space in the row/block
    }

    // -- bind dialog (FX thread) ----------------------------------------------------

    private static final class BindDialog {

        /**
         * Field initializers run at construction, so account, base and the first links come from
         * the moment the dialog is opened, even if the selection changes while it is open.
         */
        private final JFXDialogLayout layout = new JFXDialogLayout();
        private final @Nullable Account account = Accounts.selectedAccountProperty().get();
        private final String base = ForgepathAccountStatus.baseUrl();
        /**
         * Starts from the shown status, or NONE without one; each code reply replaces it.
         */
        private Links links = STATUS.get() == null ? Links.NONE : STATUS.get().links();

        /**
         * Changed only by the tab listener; render and the open button branch on it.
         */
        private Mode mode = Mode.CODE;
        /**
         * Set by the done button and by already-linked replies; onStatusChanged clears it at the
         * first non-LOADING publication, so only a requested check ends in a failure or
         * still-not-linked message.
         */
        private boolean checking;

        // code tab state
        private String code = "";
        /**
         * null while a code request runs or before the first one; renderCode then shows the
         * requesting text.
         */
        private @Nullable BindKind codeState;
        /**
         * After the first request, later visits to the code tab keep the current code instead of
         * asking for another.
         */
        private boolean codeRequested;

        // OAuth tab state: the handoff URL once /oauth/start answered, then a silent
        // /v1/account poll every 3 s up to 60 times (~3 min) until the link lands.
        private enum OAuthStep { STARTING, WAITING, TIMEOUT, REFUSED, FAILED }
        /**
         * null before OAuth starts and after an already-linked or disabled reply.
         */
        private @Nullable OAuthStep oauthStep;
        private String oauthUrl = "";
        /**
         * The running poll timeline or null; stopPoll must run before a new one starts and when
         * the dialog closes, or its refreshes keep firing.
         */
        private @Nullable Timeline poll;

        private final ToggleButton oauthTab = new ToggleButton(I18n.i18n("forgepath.account.bind_tab_oauth"));
        private final ToggleButton codeTab = new ToggleButton(I18n.i18n("forgepath.account.bind_tab_code"));
        private final VBox body = new VBox(10.0);
        /**
         * One reused label that render keeps at the bottom of the body across tabs.
         */
        private final Label status = hint("");
        /**
         * Its text and action change with the mode; see the open.setOnAction handler.
         */
        private final JFXButton open = new JFXButton();
        private final JFXButton done = new JFXButton(I18n.i18n("forgepath.account.bind_done"));
        private final JFXButton close = new JFXButton(I18n.i18n("forgepath.account.bind_close"));

        // Fires on every published status, even one equal to the status shown, so a check always ends in an answer.
        private final InvalidationListener watch = obs -> onStatusChanged();

        /**
         * Builds the tabs, actions and listeners, selects the starting tab, then shows the layout
         * through Controllers.dialog.
         */
        void open() {
            layout.setHeading(new Label(I18n.i18n("forgepath.account.bind_title")));

            ToggleGroup group = new ToggleGroup();
            ToggleButton ticketTab = new ToggleButton(I18n.i18n("forgepath.account.bind_tab_ticket"));
            // The OAuth tab only exists when the status reports Discord OAuth enabled; otherwise
            // only the code/ticket pair is shown.
            boolean oauth = STATUS.get() != null && STATUS.get().oauth();
            oauthTab.setToggleGroup(group);
            codeTab.setToggleGroup(group);
            ticketTab.setToggleGroup(group);
            // The HBox holds the tabs; the DISABLED branch in startOAuth later removes the OAuth
            // tab from this same HBox.
            HBox seg = oauth ? new HBox(oauthTab, codeTab, ticketTab) : new HBox(codeTab, ticketTab);
            seg.getStyleClass().addAll("fp-seg", "fp-acct-tabs");
            seg.setMaxWidth(Region.USE_PREF_SIZE);
            // Never allow de-selecting to nothing; first code visit requests a fresh code
            group.selectedToggleProperty().addListener((obs, oldValue, newValue) -> {
                // Clicking the selected toggle clears the group; reselecting oldValue undoes that
                // and fires this listener again with a non-null value.
                if (newValue == null) {
                    group.selectToggle(oldValue);
                    return;
                }
                // Any toggle other than the ticket and OAuth tabs means CODE.
                mode = newValue == ticketTab ? Mode.TICKET : newValue == oauthTab ? Mode.OAUTH : Mode.CODE;
                status.setText("");
                // requestCode renders by itself, so only the other branch calls render.
                if (mode == Mode.CODE && !codeRequested) {
                    requestCode();
                } else {
                    render();
                }
            });

            VBox root = new VBox(14.0, seg, body);
            root.setPadding(new Insets(4, 0, 0, 0));
            root.setPrefWidth(500);
            root.setMaxWidth(500);
            layout.setBody(root);

            open.getStyleClass().add("dialog-accept");
            // Outside OAuth, the button opens the ticket or code target URL and does nothing when
            // that URL is empty.
            open.setOnAction(e -> {
                if (mode == Mode.OAUTH) {
                    startOAuth();   // doubles as retry after timeout/failure: fresh URL + fresh poll
                    return;
                }
                String url = mode == Mode.TICKET ? ticketUrl(links) : codeUrl(links);
                if (!url.isEmpty()) FXUtils.openLink(url);
            });
            done.getStyleClass().add("dialog-accept");
            done.setOnAction(e -> {
                // checking is set before refresh so onStatusChanged reports the outcome of this
                // particular check.
                checking = true;
                status.setText(I18n.i18n("forgepath.account.bind_checking"));
                refresh();
            });
            close.setButtonType(JFXButton.ButtonType.FLAT);
            close.getStyleClass().add("dialog-cancel");
            close.setOnAction(e -> layout.fireEvent(new DialogCloseEvent()));
            layout.setActions(open, done, close);

            // Both properties are watched because a refresh may change the phase only, the status
            // only, or both.
            STATUS.addListener(watch);
            PHASE.addListener(watch);
            // Closing removes both listeners, so a closed dialog no longer reacts to refreshes,
            // and stops the poll so its refreshes end.
            layout.addEventHandler(DialogCloseEvent.CLOSE, e -> {
                STATUS.removeListener(watch);
                PHASE.removeListener(watch);
                stopPoll();
            });
            // Dev snapshot driver only: forgepath.snapshot.bindTab selects the starting tab.
            String snapshotTab = ForgepathBootstrap.DEV
                    ? System.getProperty("forgepath.snapshot.bindTab", "") : "";
            // Selecting a toggle here fires the listener added above, which does the first render
            // or code request; the listener must be in place before this call or the body would
            // stay empty.
            group.selectToggle(switch (snapshotTab) {
                case "ticket" -> ticketTab;
                case "code" -> codeTab;
                default -> oauth ? oauthTab : codeTab;
            });
            // After this call, in a dev build with forgepath.snapshot.oauthAuto, startOAuth runs
            // at once when the starting tab is OAuth.
            Controllers.dialog(layout);
            // Dev snapshot driver only (forgepath.snapshot.oauthAuto): start OAuth right away when
            // the dialog opens on the OAuth tab.
            if (mode == Mode.OAUTH && ForgepathBootstrap.DEV
                    && Boolean.getBoolean("forgepath.snapshot.oauthAuto")) startOAuth();
        }

        // -- OAuth ------------------------------------------------------------

        private void startOAuth() {
            // Stops any running poll first so a retry never leaves two timelines refreshing.
            stopPoll();
            oauthStep = OAuthStep.STARTING;
            status.setText("");
            render();
            // account may be null here; requestOAuth answers FAILED for it without signing in.
            EXECUTOR.execute(() -> {
                OAuthResult r = requestOAuth(base, account);
                runLater(() -> {
                    switch (r.kind()) {
                        case URL -> {
                            oauthUrl = r.url();
                            oauthStep = OAuthStep.WAITING;
                            // The browser opens unless this is a dev build with
                            // forgepath.snapshot.noBrowser set; the poll starts either way.
                            if (!ForgepathBootstrap.DEV
                                    || !Boolean.getBoolean("forgepath.snapshot.noBrowser")) {
                                FXUtils.openLink(oauthUrl);   // validated absolute URL at parse time
                            }
                            startPoll();
                        }
                        case ALREADY_LINKED -> {
                            oauthStep = null;   // the dialog closes as soon as the refreshed
                            checking = true;    // status turns linked (shared close-on-link)
                            refresh();
                        }
                        case DISABLED -> {
                            // Discord OAuth went away; the other tabs keep working.
                            // render() is skipped - selecting the code tab renders again.
                            oauthStep = null;
                            ((HBox) oauthTab.getParent()).getChildren().remove(oauthTab);
                            // Selecting the code tab fires the toggle listener, which switches
                            // mode to CODE and requests a code or renders.
                            codeTab.getToggleGroup().selectToggle(codeTab);
                            return;
                        }
                        case REFUSED -> oauthStep = OAuthStep.REFUSED;
                        case FAILED -> oauthStep = OAuthStep.FAILED;
                    }
                    // Reached for URL, ALREADY_LINKED, REFUSED and FAILED; DISABLED returned
                    // above.
                    render();
                });
            });
        }

        private void startPoll() {
            stopPoll();
            // A one-element array so the KeyFrame lambda can decrement a counter it captured.
            int[] left = new int[]{OAUTH_POLL_TIMES};
            Timeline t = new Timeline(new KeyFrame(Duration.seconds(OAUTH_POLL_SECONDS), e -> {
                // Worked example: left starts at 60; ticks 1 to 59 each refresh, and tick 60
                // brings left to 0 and switches to TIMEOUT, about 180 s after the poll began.
                if (--left[0] <= 0) {
                    stopPoll();
                    oauthStep = OAuthStep.TIMEOUT;
                    render();
                    return;
                }
                refresh();   // silent: only the linked transition surfaces
            }));
            // The cycle count equals the tick count, so the timeline would also end by itself
            // after the last tick.
            t.setCycleCount(OAUTH_POLL_TIMES);
            poll = t;
            t.play();
        }

        private void stopPoll() {
            // A no-op when no poll is running, so it can be called at any point.
            if (poll != null) {
                poll.stop();
                poll = null;
            }
        }

        /**
         * Each call asks for a new code through a fresh challenge; the retry and new-code buttons
         * reuse it.
         */
        private void requestCode() {
            // State is reset before the request so render shows the requesting text meanwhile and
            // the old code disappears.
            codeRequested = true;
            codeState = null;
            code = "";
            render();
            // The worker gets this copy, so it never reads the dialog's fields off the FX thread.
            Links fallback = links;
            EXECUTOR.execute(() -> {
                BindResult r = ForgepathAccountStatus.requestCode(base, account, fallback);
                runLater(() -> {
                    // The reply's links replace the dialog's even for REFUSED and FAILED, where
                    // they equal the fallback.
                    links = r.links();
                    code = r.code();
                    codeState = r.kind();
                    // Already linked: refresh so the dialog self-closes once the refreshed
                    // status shows the linked badge.
                    if (r.kind() == BindKind.ALREADY_LINKED) refresh();
                    render();
                    // Dev snapshot driver (forgepath.snapshot.bindAutoCheck): after a code is
                    // issued, press "I've done it" once after a 1.5 s pause.
                    if (r.kind() == BindKind.CODE && ForgepathBootstrap.DEV
                            && Boolean.getBoolean("forgepath.snapshot.bindAutoCheck")) {
                        PauseTransition later = new PauseTransition(Duration.seconds(1.5));
                        later.setOnFinished(e -> done.fire());
                        later.play();
                    }
                });
            });
        }

        /**
         * Rebuilds the whole body for the current mode on every call.
         */
        private void render() {
            body.getChildren().clear();
            // Re-enabled on every render; each renderer disables it again where its target is
            // absent or a step is running.
            open.setDisable(false);
            switch (mode) {
                case OAUTH -> renderOAuth();
                case TICKET -> renderTicket();
                case CODE -> renderCode();
            }
            // Added last so messages stay under every tab's content; the tab listener clears the
            // text on a tab switch.
            body.getChildren().add(status);
        }

        private void renderCode() {
            // No answer yet: only the requesting text, with open disabled.
            if (codeState == null) {
                body.getChildren().add(text(I18n.i18n("forgepath.account.bind_requesting")));
                open.setText(I18n.i18n("forgepath.account.bind_open"));
                open.setDisable(true);
                return;
            }
            switch (codeState) {
                case ALREADY_LINKED -> {
                    body.getChildren().add(text(I18n.i18n("forgepath.account.bind_already")));
                    open.setDisable(true);
                    return;
                }
                case REFUSED, FAILED -> {
                    body.getChildren().add(text(I18n.i18n(codeState == BindKind.REFUSED
                            ? "forgepath.account.bind_refused" : "forgepath.account.bind_failed")));
                    JFXButton retry = smallButton(I18n.i18n("forgepath.account.bind_new_code"));
                    retry.setOnAction(e -> requestCode());
                    body.getChildren().add(retry);
                    open.setText(I18n.i18n("forgepath.account.bind_open"));
                    open.setDisable(true);
                    return;
                }
                case CODE -> { /* below */ }
            }
            CodeTarget target = codeTarget(links);
            // where picks the suffix of the step keys; NONE also uses the invite keys, with open
            // disabled.
            String where = target == CodeTarget.CHANNEL ? "channel"
                    : target == CodeTarget.DM ? "dm" : "invite";
            open.setText(I18n.i18n(target == CodeTarget.CHANNEL ? "forgepath.account.bind_open_channel"
                    : target == CodeTarget.DM ? "forgepath.account.bind_open_dm"
                    : "forgepath.account.bind_open"));
            // Disabled only when links hold no channel, DM or invite URL.
            open.setDisable(target == CodeTarget.NONE);

            Label value = new Label(code);
            value.getStyleClass().add("fp-acct-code");
            JFXButton copy = smallButton(I18n.i18n("forgepath.account.bind_copy_code"));
            copy.setOnAction(e -> {
                // Copies the code currently shown; a new request replaces code and rebuilds this
                // row.
                FXUtils.copyText(code, null);
                copy.setText(I18n.i18n("forgepath.account.bind_copied"));
            });
            JFXButton again = smallButton(I18n.i18n("forgepath.account.bind_new_code"));
            again.setOnAction(e -> requestCode());
            HBox codeRow = new HBox(10.0, value, copy, again);
            codeRow.setAlignment(Pos.CENTER_LEFT);

            body.getChildren().addAll(
                    step(1, I18n.i18n("forgepath.account.bind_code_step1_" + where)),
                    step(2, I18n.i18n("forgepath.account.bind_code_step2_" + where)),
                    codeRow,
                    step(3, I18n.i18n("forgepath.account.bind_code_step3")));
            // The DM-blocked hint appears for every target but the channel, NONE included.
            if (target != CodeTarget.CHANNEL) {
                body.getChildren().add(hint(I18n.i18n("forgepath.account.bind_dm_blocked")));
            }
        }

        private void renderOAuth() {
            open.setText(I18n.i18n("forgepath.account.bind_open_oauth"));
            // Disabled while starting or waiting; after TIMEOUT, REFUSED or FAILED it is enabled
            // again and acts as retry.
            open.setDisable(oauthStep == OAuthStep.STARTING || oauthStep == OAuthStep.WAITING);

            body.getChildren().addAll(
                    step(1, I18n.i18n("forgepath.account.bind_oauth_step1")),
                    step(2, I18n.i18n("forgepath.account.bind_oauth_step2")),
                    step(3, I18n.i18n("forgepath.account.bind_oauth_step3")));

            if (oauthStep == null) return;   // not started or already linked: open stays armed
            switch (oauthStep) {
                case STARTING -> body.getChildren().add(hint(I18n.i18n("forgepath.account.bind_oauth_starting")));
                case WAITING -> {
                    JFXButton reopen = smallButton(I18n.i18n("forgepath.account.bind_oauth_reopen"));
                    reopen.setOnAction(e -> FXUtils.openLink(oauthUrl));
                    HBox row = new HBox(10.0, hint(I18n.i18n("forgepath.account.bind_oauth_waiting")), reopen);
                    row.setAlignment(Pos.CENTER_LEFT);
                    // The waiting hint takes the spare width so the reopen button sits at the
                    // right end.
                    HBox.setHgrow(row.getChildren().get(0), Priority.ALWAYS);
                    body.getChildren().add(row);
                }
                case TIMEOUT -> body.getChildren().add(hint(I18n.i18n("forgepath.account.bind_oauth_timeout")));
                case REFUSED -> body.getChildren().add(hint(I18n.i18n("forgepath.account.bind_oauth_refused")));
                case FAILED -> body.getChildren().add(hint(I18n.i18n("forgepath.account.bind_oauth_failed")));
            }
        }

        private void renderTicket() {
            // direct picks the ticket-specific wording; without a ticket URL the steps and button
            // refer to the invite.
            boolean direct = !links.ticketUrl().isEmpty();
            open.setText(I18n.i18n(direct ? "forgepath.account.bind_open_ticket"
                    : "forgepath.account.bind_open"));
            // Disabled only when both ticketUrl and invite are empty.
            open.setDisable(ticketUrl(links).isEmpty());

            // No account means empty info; the copy button is disabled whenever the profile ID is
            // null, with or without an account.
            String name = account == null ? "" : account.getProfileName();
            UUID uuid = account == null ? null : account.getProfileID();
            JFXButton copy = smallButton(I18n.i18n("forgepath.account.bind_copy_info"));
            copy.setDisable(uuid == null);
            copy.setOnAction(e -> {
                FXUtils.copyText(accountInfo(name, uuid), null);
                copy.setText(I18n.i18n("forgepath.account.bind_copied"));
            });
            Label info = new Label(uuid == null ? "" : accountInfo(name, uuid));
            info.getStyleClass().add("fp-acct-info");
            HBox infoRow = new HBox(10.0, info, copy);
            infoRow.setAlignment(Pos.CENTER_LEFT);

            body.getChildren().addAll(
                    step(1, I18n.i18n(direct ? "forgepath.account.bind_ticket_step1"
                            : "forgepath.account.bind_ticket_step1_invite")),
                    step(2, I18n.i18n("forgepath.account.bind_ticket_step2")),
                    infoRow,
                    step(3, I18n.i18n("forgepath.account.bind_ticket_step3")));
        }

        /** Close automatically as soon as a refresh shows the account linked; otherwise keep the
         *  dialog open and explain why nothing changed. */
        private void onStatusChanged() {
            // LOADING is not a final answer; wait for READY or UNAVAILABLE before judging.
            if (PHASE.get() == Phase.LOADING) return;
            @Nullable Status s = STATUS.get();
            // Closes on linked whether or not a check was requested, so OAuth polls and
            // already-linked replies end the dialog without a button press.
            if (PHASE.get() == Phase.READY && s != null && Boolean.TRUE.equals(s.linked())) {
                layout.fireEvent(new DialogCloseEvent());
                return;
            }
            // Silent refreshes, such as OAuth polls, stop here and leave the status text alone.
            if (!checking) return;
            checking = false;
            // UNAVAILABLE reports a failed check rather than claiming the account is still not
            // linked. So does a missing status: a failed refresh publishes it while the phase still
            // reads READY.
            status.setText(I18n.i18n(PHASE.get() != Phase.READY || s == null ? "forgepath.account.bind_check_failed"
                    : switch (mode) {
                        case OAUTH -> "forgepath.account.bind_still_oauth";
                        case TICKET -> "forgepath.account.bind_still_ticket";
                        case CODE -> "forgepath.account.bind_still_code";
                    }));
        }

        /**
         * Example: step(2, "Paste the code") yields "2. Paste the code" with the step style.
         */
        private static Label step(int n, String text) {
            Label label = text(n + ". " + text);
            label.getStyleClass().add("fp-acct-step");
            return label;
        }

        private static Label text(String text) {
            Label label = new Label(text);
            // Wrap long text and let the label grow to its full height.
            label.setWrapText(true);
            label.setMinHeight(Control.USE_PREF_SIZE);
            return label;
        }

        /**
         * A wrapping text label with the hint style.
         */
        private static Label hint(String text) {
            Label label = text(text);
            label.getStyleClass().add("fp-acct-hint");
            return label;
        }

        private static JFXButton smallButton(String text) {
            JFXButton button = new JFXButton(text);
            button.getStyleClass().add("fp-acct-small");
            return button;
        }
    }

    /** Tabs of the bind dialog. */
    private enum Mode { OAUTH, CODE, TICKET }

    /**
     * Each call builds a fresh dialog with its own state and listeners.
     */
    static void showBindDialog() {
        new BindDialog().open();
    }

    // -- blocking network helpers (executor thread) -----------------------------

    private static @Nullable Status fetchStatus(String base, Account account, UUID uuid)
            throws Exception {
        // At most two attempts: the first may use the cached session, the second always signs in
        // again.
        for (int attempt = 0; attempt < 2; attempt++) {
            @Nullable Session s = attempt > 0 ? null : session;
            long now = System.currentTimeMillis();
            if (s == null || !s.usableFor(base, uuid, now)) {
                s = newSession(base, account, uuid);
                // Stores the new session, or null when none was issued, so an unusable cached
                // session is dropped either way.
                session = s;   // cache, or clear lapsed credentials
            }
            if (s == null) return null;
            ForgepathGate.Reply reply = ForgepathGate.getForReply(base + "/v1/account", s.token());
            if (reply.code() == 401) {
                // Token rejected: drop the cached session and retry once with a new one.
                session = null;
                continue;
            }
            // Any code other than 200 or 401 counts as unavailable; parse may also return null for
            // a 200 reply.
            return reply.code() == 200 ? parse(reply.body(), ZoneId.systemDefault()) : null;
        }
        // Reached only when both attempts got 401.
        return null;
    }

    /**
     * Blocking, on the executor: sign in, join a challenge, then trade the challengeId for a
     * bearer token at /v1/session.
     */
    private static @Nullable Session newSession(String base, Account account, UUID uuid) {
        try {
            AuthInfo auth = account.logIn();
            @Nullable String challengeId = ForgepathGate.joinChallenge(base, auth);
            // No challenge means no session, which fetchStatus reports as unavailable.
            if (challengeId == null) return null;
            JsonObject req = new JsonObject();
            req.addProperty("challengeId", challengeId);
            ForgepathGate.Reply reply = ForgepathGate.postForReply(base + "/v1/session", req);
            return parseSession(base, uuid, reply.code(), reply.body(), System.currentTimeMillis());
        } catch (Exception e) {
            Logger.LOG.info("Forgepath account: session token unavailable: " + e);
            return null;
        }
    }

    private static OAuthResult requestOAuth(String base, @Nullable Account account) {
        // account may be null here; the usable check rejects it before logIn is called.
        if (base.isEmpty() || !usable(account)) return new OAuthResult(OAuthKind.FAILED, "");
        try {
            AuthInfo auth = account.logIn();
            @Nullable String challengeId = ForgepathGate.joinChallenge(base, auth);
            // A missing challenge counts as refused, not as a failure, so the OAuth tab shows the
            // refused hint.
            if (challengeId == null) return new OAuthResult(OAuthKind.REFUSED, "");
            JsonObject req = new JsonObject();
            req.addProperty("challengeId", challengeId);
            ForgepathGate.Reply reply = ForgepathGate.postForReply(base + "/v1/discord/oauth/start", req);
            return parseOAuth(reply.code(), reply.body());
        } catch (AuthenticationException e) {
            Logger.LOG.info("Forgepath account: sign-in failed while starting Discord OAuth: " + e);
            return new OAuthResult(OAuthKind.REFUSED, "");
        } catch (Exception e) {
            Logger.LOG.info("Forgepath account: Discord OAuth unavailable: " + e);
            return new OAuthResult(OAuthKind.FAILED, "");
        }
    }

    private static BindResult requestCode(String base, @Nullable Account account, Links fallback) {
        // Same shape as requestOAuth, but every result also carries links, falling back to the
        // caller's on each early return.
        if (base.isEmpty() || !usable(account)) return new BindResult(BindKind.FAILED, "", fallback);
        try {
            // A fresh challenge per request.
            AuthInfo auth = account.logIn();
            @Nullable String challengeId = ForgepathGate.joinChallenge(base, auth);
            // A missing challenge is refused, keeping the fallback links.
            if (challengeId == null) return new BindResult(BindKind.REFUSED, "", fallback);
            JsonObject req = new JsonObject();
            req.addProperty("challengeId", challengeId);
            ForgepathGate.Reply reply = ForgepathGate.postForReply(base + "/v1/discord/link", req);
            return parseBind(reply.code(), reply.body(), fallback);
        } catch (AuthenticationException e) {
            Logger.LOG.info("Forgepath account: sign-in failed while binding Discord: " + e);
            return new BindResult(BindKind.REFUSED, "", fallback);
        } catch (Exception e) {
            Logger.LOG.info("Forgepath account: Discord link code unavailable: " + e);
            return new BindResult(BindKind.FAILED, "", fallback);
        }
    }

    // -- helpers --------------------------------------------------------------

    private static void runLater(Runnable r) {
        // Runs inline on the FX thread so FX-side callers see the effect before returning; from
        // any other thread the work is queued.
        try {
            if (Platform.isFxApplicationThread()) r.run();
            else Platform.runLater(r);
        } catch (IllegalStateException e) {   // toolkit not initialized
            r.run();
        }
    }

    /**
     * Gson throws runtime exceptions for malformed text; those and any non-object root, such as an
     * array or a bare string, give null.
     */
    private static @Nullable JsonObject object(String json) {
        try {
            JsonElement root = JsonParser.parseString(json);
            return root.isJsonObject() ? root.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Missing, JSON null, arrays and objects read false, and a conversion error in the catch also
     * reads false.
     */
    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e != null && e.isJsonPrimitive() && e.getAsBoolean();
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Numbers and booleans come back as their text; missing keys, JSON null, arrays and objects
     * give "".
     */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }
}
