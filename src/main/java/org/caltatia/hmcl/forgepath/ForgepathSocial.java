/*
 * Keeps a friend list and direct messages from a social gate server in step with the launcher UI.
 * Two polls, friendsTick and messagesTick, run on one worker thread and reschedule themselves
 * after each run. Each poll calls authed, which mints a bearer through ensureToken: account login,
 * then the ForgepathGate join challenge, then POST /v1/social/login. Results reach the FX thread
 * through Platform.runLater, and a generation counter bumped by restart drops any result that
 * belongs to a previous account. start must run first because it creates the executor; without it
 * restart schedules nothing, pokeMessages does nothing and deliver marks the message FAILED.
 */
package org.caltatia.hmcl.forgepath;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.stage.Stage;

import org.caltatia.hmcl.Metadata;
import org.caltatia.hmcl.auth.Account;
import org.caltatia.hmcl.auth.AuthInfo;
import org.caltatia.hmcl.auth.AuthenticationException;
import org.caltatia.hmcl.auth.ServerDisconnectException;
import org.caltatia.hmcl.auth.ServerResponseMalformedException;
import org.caltatia.hmcl.auth.microsoft.MicrosoftAccount;
import org.caltatia.hmcl.auth.offline.OfflineAccount;
import org.caltatia.hmcl.setting.Accounts;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.FXUtils;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.Nullable;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;

/**
 * ForgePath friends + chat.
 *
 * <p>This client holds a launcher-internal bearer minted by the gate after a
 * join-check ceremony and renews it only when it is about to expire.
 *
 * <p>Cadence: friends poll every 15 s, dropping to 60 s while the window is
 * hidden or the game is running; an open conversation polls every 3 s, idle
 * chats every 15 s. An unchanged friend list does not touch the UI.
 *
 * <p>Threading: all state lives on the FX thread (properties). The pollers run
 * on one daemon thread and marshal results back with {@code Platform.runLater}.
 */
public final class ForgepathSocial {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private ForgepathSocial() {}

    // ── cadence (seconds) ────────────────────────────────────────────────
    static final int FRIENDS_SECONDS = 15;
    /**
     * Used for the friends poll while idle is set, and as the back-off after a LoginException.
     */
    static final int IDLE_SECONDS = 60;
    /**
     * messagesTick uses this delay while a conversation is open (chatOpen).
     */
    static final int CHAT_SECONDS = 3;
    /**
     * messagesTick uses this delay when no chat is open, and as the minimum delay after any failed
     * fetch, even with a chat open.
     */
    static final int MESSAGES_SECONDS = 15;
    /**
     * Delay before the next friends poll after an HTTP error, an IOException or an unparseable
     * response.
     */
    static final int RETRY_SECONDS = 30;

    public static final int MAX_TEXT = 200;

    /**
     * One shared instance parses responses, serialises request bodies and reads and writes the
     * read-cursor file.
     */
    private static final Gson GSON = new Gson();

    // ── observable state (FX thread) ─────────────────────────────────────

    public enum State { DISABLED, NO_ACCOUNT, CONNECTING, ONLINE, UNREACHABLE, AUTH_FAILED }

    /**
     * Starts at CONNECTING before start runs. start and restart move it to DISABLED, NO_ACCOUNT or
     * CONNECTING; a successful friendsTick sets ONLINE; fail sets UNREACHABLE or AUTH_FAILED.
     */
    private static final ObjectProperty<State> state = new SimpleObjectProperty<>(State.CONNECTING);
    public static ObjectProperty<State> stateProperty() { return state; }

    /** The signed-in player's identity on this server, once logged in. */
    private static final ObjectProperty<@Nullable Me> me = new SimpleObjectProperty<>();
    /**
     * Set only from a friends response, and only when the value differs. restart clears it to
     * null.
     */
    public static ObjectProperty<@Nullable Me> meProperty() { return me; }

    /** Our own identity. */
    public record Me(String uuid, String name) {}

    /** @param status "game" (playing) | "launcher" (online here) | "offline". */
    public record Friend(String uuid, String name, String status, @Nullable String server) {
        /**
         * status has already passed through status(), so it is always "game", "launcher" or
         * "offline".
         */
        public boolean inGame() { return "game".equals(status); }
        public boolean inLauncher() { return "launcher".equals(status); }
        @Nullable
        public String server() { return server; }
    }

    /** The friend list, replaced wholesale only when it actually changed. */
    private static final ObservableList<Friend> friends = FXCollections.observableArrayList();
    /**
     * Returns the live list. friendsTick calls setAll only when the new records differ, and record
     * equality covers uuid, name, status and server. An unchanged poll therefore fires no list
     * change.
     */
    public static ObservableList<Friend> friends() { return friends; }

    /** Bumps whenever unread counts change — badges bind to it and re-read {@link #unread}. */
    private static final IntegerProperty unreadRevision = new SimpleIntegerProperty();
    /**
     * The value itself means nothing; only its changes do. restart, markRead and merge increment
     * it.
     */
    public static IntegerProperty unreadRevisionProperty() { return unreadRevision; }

    /** A human line for the current state. */
    private static final StringProperty problem = new SimpleStringProperty("");
    /**
     * fail sets this text; a successful friends poll and a switch to NO_ACCOUNT reset it to "".
     */
    public static StringProperty problemProperty() { return problem; }

    // ── conversations + read tracking ─────────────────────────────────────

    public enum Delivery { SENT, SENDING, FAILED }

    /**
     * Keyed by the key() form of the other player's uuid. conversation() creates entries lazily,
     * and restart clears them all.
     */
    private static final Map<String, ObservableList<ChatItem>> conversations = new HashMap<>();
    /**
     * Values are message ids kept as strings; a missing entry means nothing has been read. restart
     * does not clear this map, so cursors survive account switches. loadRead fills it and saveRead
     * persists it.
     */
    private static final Map<String, String> lastRead = new HashMap<>(); // friendKey → read-cursor id
    /**
     * Holds the uuid of the conversation on screen, or null. The listener in start copies it into
     * chatOpen, marks that conversation read and pokes the messages poll; restart resets it to
     * null.
     */
    private static final ObjectProperty<@Nullable String> openChat = new SimpleObjectProperty<>();
    public static ObjectProperty<@Nullable String> openChatProperty() { return openChat; }

    /**
     * One chat bubble. id, delivery and error are mutable so an optimistic outgoing bubble can be
     * updated in place when its send completes.
     */
    public static final class ChatItem {
        /**
         * Once deliver stores the server id here, merge skips a polled message with the same id in
         * this conversation.
         */
        @Nullable String id; // null while an outgoing message is still in flight
        final boolean mine;
        final String text;
        /**
         * Epoch milliseconds: System.currentTimeMillis for local sends, parseTime of the "at"
         * field for polled messages.
         */
        final long at;
        /**
         * Outgoing bubbles start as SENDING; polled messages are created as SENT.
         */
        final ObjectProperty<Delivery> delivery;
        final StringProperty error = new SimpleStringProperty("");
        /** Friend identity this bubble belongs to (the conversation key). */
        final String to;

        /**
         * For a local send, to is the friendUuid exactly as passed to send and is also posted as
         * the "to" field. For a polled message it is the key() form of the other party.
         */
        ChatItem(@Nullable String id, boolean mine, String text, long at, Delivery delivery, String to) {
            this.id = id;
            this.mine = mine;
            this.text = text;
            this.at = at;
            this.delivery = new SimpleObjectProperty<>(delivery);
            this.to = to;
        }

        public boolean mine() { return mine; }
        public String text() { return text; }
        public long at() { return at; }
        public ObjectProperty<Delivery> deliveryProperty() { return delivery; }
        public StringProperty errorProperty() { return error; }
    }

    /** Conversation of a friend — empty (not null) until the first message arrives. */
    public static ObservableList<ChatItem> conversation(String friendUuid) {
        // computeIfAbsent stores the new empty list, so a later unread or markRead finds an empty
        // list rather than null. Example: "AB-cd" and "abcd" both map to key "abcd" and share one
        // list.
        return conversations.computeIfAbsent(key(friendUuid), k -> FXCollections.observableArrayList());
    }

    /**
     * Counts inbound bubbles whose server id is newer than the read cursor; own and in-flight
     * bubbles never count. Example: with cursor "41" and inbound ids 40, 42 and 43, the result is
     * 2. With no cursor ("") every inbound bubble that has an id counts, because compareIds treats
     * any non-empty id as newer than "".
     */
    public static int unread(String friendUuid) {
        @Nullable ObservableList<ChatItem> list = conversations.get(key(friendUuid));
        if (list == null) {
            return 0;
        }
        String read = lastRead.getOrDefault(key(friendUuid), "");
        int n = 0;
        for (ChatItem item : list) {
            if (!item.mine && item.id != null && compareIds(item.id, read) > 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * The keys are already in key() form and key() returns such a string unchanged, so unread(k)
     * finds the same list.
     */
    public static int totalUnread() {
        int n = 0;
        for (String k : conversations.keySet()) {
            n += unread(k);
        }
        return n;
    }

    /**
     * Reads the system property on every call, so the result follows the property's current value.
     */
    public static boolean enabled() {
        return baseUrl() != null;
    }

    // ── lifecycle ────────────────────────────────────────────────────────

    private static volatile boolean chatOpen;
    /**
     * Written by updateIdle on the FX thread and read by friendsTick on the worker; volatile makes
     * the write visible across threads.
     */
    private static volatile boolean idle;
    /**
     * The account the worker logs in with; null when the selected account is not usable.
     */
    @Nullable private static volatile Account account;
    // The token is written by the worker but reset by the FX thread on
    // account switch.
    @Nullable private static volatile String token;
    /**
     * Epoch milliseconds after which ensureToken mints a new bearer even though token is set.
     */
    private static volatile long tokenExpires;
    /**
     * Own uuid in key() form, from the login or friends response. merge uses it to tell sent
     * messages from received ones; restart resets it to "".
     */
    private static volatile String myUuid = "";
    /**
     * Highwater cursor sent as ?after= on each messages poll. Only tasks on the executor write it.
     */
    private static String after = "0";

    /**
     * Each restart increments it. Ticks and sends capture the value at their start, and FX-side
     * updates and reschedules are skipped once it has moved on.
     */
    private static final AtomicInteger generation = new AtomicInteger();
    @Nullable private static ScheduledExecutorService executor;
    @Nullable private static ScheduledFuture<?> friendsTask;
    @Nullable private static ScheduledFuture<?> messagesTask;
    /**
     * Set on the first call, even when social is disabled, so start runs its setup once.
     */
    private static boolean started;

    /** Idempotent: starts the pollers on the FX thread and follows account
     * switches. Does nothing (state → DISABLED) when the gate URL is turned off. */
    public static void start() {
        if (started) return;
        started = true;
        if (!enabled()) {
            state.set(State.DISABLED);
            return;
        }
        // Runs on the calling thread, before the executor exists.
        loadRead();
        // A single daemon thread, so ticks, sends and read-file writes never overlap, and the
        // thread does not keep the JVM alive.
        ScheduledExecutorService ex = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "forgepath-social");
            t.setDaemon(true);
            return t;
        });
        executor = ex;
        // start schedules no ticks itself; restart, driven by the selected-account property,
        // clears state and schedules the polls.
        FXUtils.onChangeAndOperate(Accounts.selectedAccountProperty(), a -> restart());
        // Chat cadence: a bubble is on screen → fast poll, and mark as read.
        openChat.addListener((obs, old, now) -> {
            // Mirrored into a volatile field because messagesTick reads it on the worker.
            chatOpen = now != null;
            if (now != null) {
                markRead(now);
                pokeMessages();
            }
        });
        // The idle flag is recomputed on play-phase changes and, below, whenever the stage is
        // shown, hidden, iconified or restored.
        FXUtils.onChangeAndOperate(ForgepathPlayState.phaseProperty(), p -> updateIdle());
        Stage stage = Controllers.getStage();
        if (stage != null) {
            stage.showingProperty().addListener((obs, o, n) -> updateIdle());
            stage.iconifiedProperty().addListener((obs, o, n) -> updateIdle());
        }
    }

    /** (Re)start against the selected account — identity is per account, so a
     * switch forgets the token, the friend list and the highwater. */
    static void restart() {
        // Bumped first, so a tick or send already in flight for the old account has its result
        // dropped when it lands.
        generation.incrementAndGet();
        // Clearing the token makes ensureToken mint a new one for the new account, because it only
        // reuses a non-null token.
        token = null;
        friends.clear();
        conversations.clear();
        me.set(null);
        openChat.set(null);
        // Bumped so unread badges re-read and show zero for the cleared conversations.
        unreadRevision.set(unreadRevision.get() + 1);

        Account a = Accounts.selectedAccountProperty().get();
        if (!enabled()) {
            state.set(State.DISABLED);
            return;
        }
        // Without a usable account, polling stops and pokeMessages does nothing, because account
        // is null.
        if (!usable(a)) {
            account = null;
            state.set(State.NO_ACCOUNT);
            problem.set("");
            cancel();
            return;
        }
        account = a;
        myUuid = "";
        state.set(State.CONNECTING);
        // cancel(false) does not stop a tick that is already running; the generation bump above
        // keeps that tick from rescheduling itself.
        cancel();
        ScheduledExecutorService ex = executor;
        if (ex == null) return;
        // Queued on the executor rather than assigned here, so the reset runs after any tick
        // already executing and before the two new ticks.
        ex.execute(() -> after = "0");
        // The messages poll starts 400 ms after the friends poll so that the friends tick can mint
        // the token first. If the token is still null, messagesTick waits another 2 s.
        friendsTask = ex.schedule(ForgepathSocial::friendsTick, 0, TimeUnit.SECONDS);
        messagesTask = ex.schedule(ForgepathSocial::messagesTick, 400, TimeUnit.MILLISECONDS);
    }

    /** Manual retry: reconnect now. */
    public static void retry() {
        // With no account (no usable one selected, or start not yet run), a retry falls back to a
        // full restart.
        if (account == null) {
            restart();
            return;
        }
        // The generation is not bumped, so the token, cached friends and conversations survive;
        // the problem text stays until the next successful friends poll.
        state.set(State.CONNECTING);
        ScheduledExecutorService ex = executor;
        if (ex == null) return;
        // Swapped on the worker, between ticks: a tick still running would otherwise reschedule
        // itself beside the new one and leave two loops.
        ex.execute(() -> {
            cancel();
            friendsTask = ex.schedule(ForgepathSocial::friendsTick, 0, TimeUnit.SECONDS);
            messagesTask = ex.schedule(ForgepathSocial::messagesTick, 400, TimeUnit.MILLISECONDS);
        });
    }

    /**
     * Microsoft accounts always qualify; offline accounts qualify only when ForgepathBootstrap.DEV
     * is set.
     */
    private static boolean usable(@Nullable Account a) {
        return a instanceof MicrosoftAccount
                || (ForgepathBootstrap.DEV && a instanceof OfflineAccount);
    }

    /**
     * Cancelling with false lets a tick that is already running finish, and that tick may still
     * reschedule itself. For this reason restart bumps the generation and retry does its swap on
     * the worker.
     */
    private static void cancel() {
        if (friendsTask != null) friendsTask.cancel(false);
        if (messagesTask != null) messagesTask.cancel(false);
    }

    /**
     * Idle when there is no stage, the stage is hidden or iconified, or the game is booting or
     * running. Only the friends cadence reads this flag.
     */
    private static void updateIdle() {
        Stage stage = Controllers.getStage();
        boolean hidden = stage == null || !stage.isShowing() || stage.isIconified();
        ForgepathPlayState.Phase phase = ForgepathPlayState.phaseProperty().get();
        idle = hidden || phase == ForgepathPlayState.Phase.BOOTING || phase == ForgepathPlayState.Phase.RUNNING;
    }

    /**
     * Does nothing before start, without a usable account, or in NO_ACCOUNT state.
     */
    private static void pokeMessages() {
        ScheduledExecutorService ex = executor;
        if (ex == null || account == null || state.get() == State.NO_ACCOUNT) {
            return;
        }
        // Restarting the messages poll now gives a just-opened chat fresh messages without waiting
        // for the next tick. Done on the worker, so a running tick has rescheduled itself first.
        ex.execute(() -> {
            if (messagesTask != null) messagesTask.cancel(false);
            messagesTask = ex.schedule(ForgepathSocial::messagesTick, 0, TimeUnit.SECONDS);
        });
    }

    // ── read tracking (local) ─────────────────────────────────────────────

    /** Mark a conversation read up to the newest inbound message (FX thread). */
    public static void markRead(String friendUuid) {
        // Moves the cursor to the highest id in the conversation, counting own messages too, and
        // never moves it backward because the search starts from the current cursor. Example:
        // cursor "10" with ids 8, 12 and 11 becomes "12". The file is written only when the cursor
        // changes, but the revision is bumped every time so badges refresh.
        @Nullable ObservableList<ChatItem> list = conversations.get(key(friendUuid));
        if (list == null) {
            return;
        }
        String best = lastRead.getOrDefault(key(friendUuid), "");
        for (ChatItem item : list) {
            if (item.id != null && compareIds(item.id, best) > 0) {
                best = item.id;
            }
        }
        if (!best.equals(lastRead.getOrDefault(key(friendUuid), ""))) {
            lastRead.put(key(friendUuid), best);
            saveRead();
        }
        unreadRevision.set(unreadRevision.get() + 1);
    }

    // ── sending ──────────────────────────────────────────────────────────

    /** Send a message. Optimistic bubble first, then the POST. FX thread. */
    public static void send(String friendUuid, String text) {
        // Whitespace-only text is ignored; otherwise the stripped text is shown at once as a
        // SENDING bubble with no id.
        String clean = text.strip();
        if (clean.isEmpty()) return;
        ChatItem item = new ChatItem(null, true, clean, System.currentTimeMillis(), Delivery.SENDING, friendUuid);
        conversation(friendUuid).add(item);
        deliver(item);
    }

    /** Resend a FAILED message in place (same ordering slot). FX thread. */
    public static void resend(ChatItem item) {
        // Only FAILED bubbles are resent; a bubble that is SENDING or SENT is left alone, so one
        // click cannot post twice.
        if (item.delivery.get() != Delivery.FAILED) return;
        item.delivery.set(Delivery.SENDING);
        item.error.set("");
        deliver(item);
    }

    /**
     * Captures the generation on the FX thread, runs the POST on the worker, and applies the
     * outcome on the FX thread only if no restart happened in between.
     */
    private static void deliver(ChatItem item) {
        ScheduledExecutorService ex = executor;
        int gen = generation.get();
        if (ex == null) {
            item.delivery.set(Delivery.FAILED);
            item.error.set(i18n("forgepath.social.send_failed"));
            return;
        }
        ex.execute(() -> {
            @Nullable JsonObject message = null;
            @Nullable String error;
            try {
                JsonObject body = new JsonObject();
                body.addProperty("to", item.to);
                body.addProperty("text", item.text);
                Resp r = authed("POST", "/v1/social/send", body);
                JsonObject json = r.json();
                // Success needs a 2xx status, a JSON object body and "ok": true. Anything else is
                // a failure, described by errorText.
                if (r.code() / 100 == 2 && json != null && json.has("ok") && json.get("ok").getAsBoolean()) {
                    // Tolerate a missing or non-object "message".
                    message = json.has("message") && json.get("message").isJsonObject()
                            ? json.getAsJsonObject("message") : new JsonObject();
                    error = null;
                } else {
                    error = errorText(json, r.code());
                }
            } catch (IOException e) {
                Logger.LOG.warning("[social] 送出失敗：" + e);
                error = i18n("forgepath.social.send_unreachable");
            } catch (LoginException e) {
                error = e.getMessage();
            }
            @Nullable JsonObject sent = message;
            @Nullable String err = error;
            Platform.runLater(() -> {
                // After an account switch the bubble belongs to a conversation that restart has
                // cleared, so the outcome is discarded.
                if (gen != generation.get()) return;
                if (err != null) {
                    item.error.set(err);
                    item.delivery.set(Delivery.FAILED);
                } else {
                    // Storing the server id lets merge recognise the polled copy of this message.
                    // Without an id the bubble stays out of unread counts and read cursors.
                    if (sent != null && sent.has("id")) {
                        item.id = str(sent, "id");
                    }
                    item.delivery.set(Delivery.SENT);
                    markRead(item.to); // our own send implies we read the thread
                }
            });
        });
    }

    // ── worker ticks ─────────────────────────────────────────────────────

    private static void friendsTick() {
        // Chooses the next delay from idle when the tick starts: 15 s, or 60 s when idle. After an
        // HTTP error, an IOException or a parse failure the delay is 30 s; after a login failure
        // it is 60 s.
        int gen = generation.get();
        int next = idle ? IDLE_SECONDS : FRIENDS_SECONDS;
        try {
            Resp r = authed("GET", "/v1/social/friends", null);
            JsonObject json = r.json();
            if (r.code() / 100 == 2 && json != null) {
                @Nullable Me m = null;
                if (json.has("me") && json.get("me").isJsonObject()) {
                    // The uuid is normalised with key() so it compares equal to message from/to
                    // fields.
                    m = new Me(key(str(json.getAsJsonObject("me"), "uuid")), str(json.getAsJsonObject("me"), "name"));
                }
                List<Friend> list = new ArrayList<>();
                if (json.has("friends") && json.get("friends").isJsonArray()) {
                    for (JsonElement e : json.getAsJsonArray("friends")) {
                        // Entries that are not objects are skipped; missing fields become ""
                        // through str().
                        if (!e.isJsonObject()) continue;
                        JsonObject f = e.getAsJsonObject();
                        // A blank server field becomes null, so Friend.server() is either a real
                        // value or null.
                        String server = str(f, "server");
                        list.add(new Friend(key(str(f, "uuid")), str(f, "name"),
                                status(str(f, "status")), server.isBlank() ? null : server));
                    }
                }
                @Nullable Me meNow = m;
                if (meNow != null) {
                    // Written on the worker straight away, so the next messages tick can tell sent
                    // messages from received ones before the FX update runs.
                    myUuid = meNow.uuid();
                }
                Platform.runLater(() -> {
                    if (gen != generation.get()) return;
                    if (meNow != null && !meNow.equals(me.get())) {
                        me.set(meNow);
                    }
                    if (!list.equals(friends)) { // replace only on change
                        friends.setAll(list);
                    }
                    // Every successful poll sets ONLINE and clears the problem text, which ends
                    // any earlier failure state.
                    state.set(State.ONLINE);
                    problem.set("");
                });
            } else {
                Logger.LOG.warning("[social] friends HTTP " + r.code());
                fail(gen, State.UNREACHABLE, i18n("forgepath.social.unreachable_detail"));
                next = RETRY_SECONDS;
            }
        } catch (IOException e) {
            Logger.LOG.warning("[social] 好友清單讀取失敗：" + e);
            fail(gen, State.UNREACHABLE, i18n("forgepath.social.unreachable_detail"));
            next = RETRY_SECONDS;
        } catch (LoginException e) {
            // The exception's flag decides whether the UI shows UNREACHABLE or AUTH_FAILED.
            fail(gen, e.unreachable ? State.UNREACHABLE : State.AUTH_FAILED, e.getMessage());
            next = IDLE_SECONDS;
        } catch (RuntimeException e) {
            // A malformed response must not end the polling loop.
            Logger.LOG.warning("[social] 好友清單格式不對", e);
            fail(gen, State.UNREACHABLE, i18n("forgepath.social.unreachable_detail"));
            next = RETRY_SECONDS;
        }
        // Runs after every outcome; reschedule itself drops the loop once the generation has
        // changed.
        reschedule(gen, true, next);
    }

    private static void messagesTick() {
        int gen = generation.get();
        // The cadence follows whether a chat is on screen when the tick starts: 3 s with one open,
        // 15 s without.
        int next = chatOpen ? CHAT_SECONDS : MESSAGES_SECONDS;
        try {
            if (token == null) {
                // friendsTick owns login + failure presentation; wait a tick
                reschedule(gen, false, 2);
                return;
            }
            // authed may still mint here if the token has expired. The cursor is URL-encoded
            // because ids are opaque strings.
            Resp r = authed("GET", "/v1/social/messages?after=" + URLEncoder.encode(after, StandardCharsets.UTF_8), null);
            JsonObject json = r.json();
            if (r.code() / 100 == 2 && json != null) {
                List<JsonObject> incoming = new ArrayList<>();
                if (json.has("messages") && json.get("messages").isJsonArray()) {
                    for (JsonElement e : json.getAsJsonArray("messages")) {
                        if (e.isJsonObject()) incoming.add(e.getAsJsonObject());
                    }
                }
                // The server's "last" cursor is preferred; without it, the id of the final message
                // is used. With neither, the cursor stays put.
                String last = str(json, "last");
                if (!last.isBlank()) {
                    after = last;
                } else if (!incoming.isEmpty()) {
                    after = str(incoming.get(incoming.size() - 1), "id");
                }
                // Snapshot of own uuid at fetch time, passed to merge on the FX thread.
                String mine = myUuid;
                // An empty batch schedules no FX work and bumps no revision.
                if (!incoming.isEmpty()) {
                    Platform.runLater(() -> {
                        if (gen == generation.get()) merge(incoming, mine);
                    });
                }
            }
        } catch (IOException | LoginException | RuntimeException e) {
            Logger.LOG.warning("[social] 訊息讀取失敗：" + e);
            // After a failure the next attempt waits at least 15 s, even with a chat open.
            next = Math.max(next, MESSAGES_SECONDS);
        }
        reschedule(gen, false, next);
    }

    /**
     * Returns without scheduling when the executor is missing or shut down, or when the generation
     * has moved on. This is what ends an old account's loops.
     */
    private static void reschedule(int gen, boolean friendsLoop, int seconds) {
        ScheduledExecutorService ex = executor;
        if (ex == null || gen != generation.get() || ex.isShutdown()) return;
        if (friendsLoop) {
            friendsTask = ex.schedule(ForgepathSocial::friendsTick, seconds, TimeUnit.SECONDS);
        } else {
            messagesTask = ex.schedule(ForgepathSocial::messagesTick, seconds, TimeUnit.SECONDS);
        }
    }

    /**
     * Runs on the FX thread and is dropped if a restart happened after the failing tick began.
     */
    private static void fail(int gen, State s, String why) {
        Platform.runLater(() -> {
            if (gen != generation.get()) return;
            // Keep showing the cached contacts when ONLINE fails to reach the
            // server; only the problem line changes.
            if (s == State.UNREACHABLE && state.get() == State.ONLINE && !friends.isEmpty()) {
                problem.set(why);
                return;
            }
            problem.set(why);
            state.set(s);
        });
    }

    /** Fold polled messages into the right conversations (FX thread). */
    private static void merge(List<JsonObject> incoming, String mine) {
        // Direction: once own uuid is known, a message is ours when from equals it. Before that, a
        // message is treated as ours when its to is a known friend. The conversation key is the
        // other party. Example: with mine "aa", a message from "aa" to "bb" is ours and lands in
        // "bb".
        for (JsonObject m : incoming) {
            String id = str(m, "id");
            String from = key(str(m, "from"));
            String to = key(str(m, "to"));
            boolean fromMe = !mine.isEmpty() ? from.equals(mine) : (!to.isEmpty() && friendsContain(to));
            String other = fromMe ? to : from;
            ObservableList<ChatItem> list = conversation(other);
            boolean known = false;
            for (ChatItem item : list) {
                if (id.equals(item.id)) { known = true; break; } // dedupe own-echo + retries
            }
            // Skips ids already in this conversation, such as a sent message whose id deliver
            // stored, or a message polled twice.
            if (known) continue;
            long at = parseTime(m.get("at"));
            list.add(new ChatItem(id, fromMe, str(m, "text"), at, Delivery.SENT, other));
        }
        @Nullable String open = openChat.get();
        // markRead bumps the revision itself, so only the branch without an open chat bumps it
        // here.
        if (open != null) {
            markRead(open); // the open thread is being read as it lands
        } else {
            unreadRevision.set(unreadRevision.get() + 1);
        }
    }

    /**
     * Linear scan; the stored uuids are in key() form, matching the argument merge passes.
     */
    private static boolean friendsContain(String uuid) {
        for (Friend f : friends) {
            if (f.uuid().equals(uuid)) return true;
        }
        return false;
    }

    // ── HTTP + auth ──────────────────────────────────────────────────────

    record Resp(int code, String body) {
        /**
         * Returns null when the body is empty, is not a JSON object or cannot be parsed, so
         * callers treat all of these as "no JSON".
         */
        @Nullable
        JsonObject json() {
            try {
                return GSON.fromJson(body, JsonObject.class);
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    /**
     * unreachable is true when the failure lies in reaching the servers rather than in the
     * identity. friendsTick maps it to UNREACHABLE, and otherwise to AUTH_FAILED.
     */
    static final class LoginException extends Exception {
        final boolean unreachable;
        LoginException(String message, boolean unreachable) {
            super(message);
            this.unreachable = unreachable;
        }
    }

    /**
     * On a 401 the token is dropped and minted again, and the request is retried exactly once; a
     * second 401 is returned to the caller.
     */
    private static Resp authed(String method, String path, @Nullable JsonObject body)
            throws IOException, LoginException {
        ensureToken();
        Resp r = http(method, path, body, token);
        if (r.code() == 401) {
            token = null; // token rejected: re-mint once
            ensureToken();
            r = http(method, path, body, token);
        }
        return r;
    }

    /**
     * Reuses the current token until tokenExpires. Otherwise it logs the account in, gets a join
     * challenge from the gate and exchanges it for a bearer. synchronized keeps callers from
     * minting at the same time.
     */
    private static synchronized void ensureToken() throws IOException, LoginException {
        if (token != null && System.currentTimeMillis() < tokenExpires) {
            return;
        }
        String base = baseUrl();
        Account a = account;
        if (base == null || a == null) {
            // With no account this is a LoginException with unreachable false, which friendsTick
            // shows as AUTH_FAILED.
            throw new LoginException(i18n("forgepath.social.no_account_detail"), false);
        }
        AuthInfo auth;
        try {
            auth = a.logIn();
        } catch (AuthenticationException e) {
            Logger.LOG.warning("[social] 微軟帳號登入失敗：" + e);
            // Network trouble reads as "can't reach"; anything else as an
            // expired session.
            if (isConnectionProblem(e)) {
                throw new LoginException(i18n("forgepath.social.unreachable_detail"), true);
            }
            throw new LoginException(i18n("forgepath.social.auth_expired"), false);
        }
        String challengeId;
        try {
            // The shared join ceremony lives in ForgepathGate.
            challengeId = ForgepathGate.joinChallenge(base, auth);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure from the join step is wrapped as an IOException, so callers treat
            // it as unreachable.
            throw new IOException(e);
        }
        if (challengeId == null) {
            // The gate refused the join check.
            throw new LoginException(i18n("forgepath.social.auth_refused"), false);
        }
        JsonObject login = new JsonObject();
        login.addProperty("challengeId", challengeId);
        login.addProperty("name", auth.getUsername());
        // Login is posted without a bearer, since none exists yet.
        Resp r = http("POST", "/v1/social/login", login, null);
        JsonObject json = r.json();
        if (r.code() / 100 == 2 && json != null && json.has("token")) {
            String t = json.get("token").getAsString();
            // Mask the social bearer in logs from the moment it exists.
            Logger.registerAccessToken(t);
            // ttl is in seconds and defaults to 3600. The token is renewed 60 s early, with a
            // floor of 60 s. Example: ttl 3600 gives 3540 s; ttl 30 gives 60 s.
            long ttl = json.has("ttl") ? json.get("ttl").getAsLong() : 3600;
            tokenExpires = System.currentTimeMillis() + Math.max(60, ttl - 60) * 1000L;
            token = t;
            if (json.has("uuid")) {
                myUuid = key(json.get("uuid").getAsString());
            }
            Logger.LOG.info("[social] 已登入好友系統（" + str(json, "name") + "）");
            return;
        }
        Logger.LOG.warning("[social] login HTTP " + r.code());
        // A 5xx status or a body that is not JSON counts as a connection failure. Any other status
        // uses the server's message or the text errorText picks for that status.
        if (r.code() >= 500 || json == null) {
            // The gate (or the hop to it) broke — connection, not identity.
            throw new LoginException(i18n("forgepath.social.unreachable_detail"), true);
        }
        throw new LoginException(errorText(json, r.code()), false);
    }

    /** Was this failure about reaching the servers rather than the identity?
     * Walks the cause chain. */
    static boolean isConnectionProblem(Throwable e) {
        // Follows getCause until null; the check below ends the walk when a throwable names itself
        // as its cause.
        for (@Nullable Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof ServerDisconnectException
                    || t instanceof ServerResponseMalformedException
                    || t instanceof IOException) {
                return true;
            }
            if (t.getCause() == t) break; // self-caused: stop (no infinite chain)
        }
        return false;
    }

    /**
     * Returns the status code and body for every HTTP status; only transport failures throw. The
     * timeouts are 3 s to connect and 6 s to read, and the connection is always disconnected.
     */
    private static Resp http(String method, String path, @Nullable JsonObject body, @Nullable String bearer)
            throws IOException {
        String base = baseUrl();
        if (base == null) {
            throw new IOException("social disabled");
        }
        HttpURLConnection conn = (HttpURLConnection) URI.create(base + path).toURL().openConnection();
        try {
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(6000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("user-agent", "ForgepathLauncher/" + Metadata.VERSION);
            conn.setRequestProperty("accept", "application/json");
            if (bearer != null) {
                conn.setRequestProperty("authorization", "Bearer " + bearer);
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("content-type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which may be null; the
            // body is then "".
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = "";
            if (in != null) {
                try (InputStream stream = in) {
                    text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return new Resp(code, text);
        } finally {
            conn.disconnect();
        }
    }

    // ── helpers ──────────────────────────────────────────────────────────

    /** The gate base URL without trailing slashes, or null when
     * {@code -Dforgepath.social.url} is empty or {@code off}. */
    @Nullable
    static String baseUrl() {
        // The property value is trimmed, so whitespace alone counts as empty and disables social.
        String u = System.getProperty("forgepath.social.url", "https://social.example").trim();
        if (u.isEmpty() || u.equalsIgnoreCase("off")) {
            return null;
        }
        // Trailing slashes are stripped so that appending a path starting with "/" never produces
        // "//".
        return u.replaceAll("/+$", "");
    }

    /**
     * A non-blank "message" in the body wins. Otherwise the status picks the text: 401, 403 and
     * 429 each have their own, and every other status gets the generic send-failed text.
     */
    static String errorText(@Nullable JsonObject json, int code) {
        if (json != null) {
            String m = str(json, "message");
            if (!m.isBlank()) {
                return m;
            }
        }
        return switch (code) {
            case 401 -> i18n("forgepath.social.auth_refused");
            case 403 -> i18n("forgepath.social.not_friend");
            case 429 -> i18n("forgepath.social.rate_limited");
            default -> i18n("forgepath.social.send_failed");
        };
    }

    /** Conversation key: dash-free lowercase uuid, so ids with and without
     * dashes compare equal. */
    static String key(@Nullable String uuid) {
        // Example: "12AB-cd" becomes "12abcd"; null becomes "".
        return uuid == null ? "" : uuid.replace("-", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Any value other than "game" or "launcher", including "", becomes "offline".
     */
    static String status(String s) {
        return switch (s) {
            case "game", "launcher" -> s;
            default -> "offline";
        };
    }

    /**
     * A missing field or JSON null becomes ""; primitives come back as their string value, and
     * arrays or objects as their JSON text.
     */
    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** Compares ids numerically, falling back to string order. */
    static int compareIds(String a, String b) {
        // An empty b means no cursor, so any non-empty a is newer. Otherwise ids are compared as
        // longs when both parse, and as strings when either does not. Example: "9" vs "10" gives
        // -1 numerically, while "a9" vs "a10" gives 1 by string order.
        if (b.isEmpty()) return a.isEmpty() ? 0 : 1;
        try {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    /**
     * A missing or null value, or one that cannot be parsed, becomes the current time. Numbers
     * below 100_000_000_000 are taken as seconds: 1000 becomes 1_000_000 ms. Strings are tried as
     * an ISO offset date-time, then as an ISO instant.
     */
    static long parseTime(@Nullable JsonElement e) {
        if (e == null || e.isJsonNull()) return System.currentTimeMillis();
        try {
            if (e.getAsJsonPrimitive().isNumber()) {
                long v = e.getAsLong();
                return v < 100_000_000_000L ? v * 1000 : v; // seconds vs millis
            }
            return OffsetDateTime.parse(e.getAsString()).toInstant().toEpochMilli();
        } catch (RuntimeException ex) {
            try {
                return Instant.parse(e.getAsString()).toEpochMilli();
            } catch (RuntimeException ignored) {
                return System.currentTimeMillis();
            }
        }
    }

    // ── read-cursor persistence (local file, written on the worker) ──

    private static Path readFile() {
        // One file under the launcher's local home directory holds every read cursor as a flat
        // JSON object.
        return Metadata.HMCL_LOCAL_HOME.resolve("forgepath-social-read.json");
    }

    /**
     * Only primitive values are loaded. A read or parse failure leaves cursors unset, so every
     * message counts as unread.
     */
    private static void loadRead() {
        try {
            Path f = readFile();
            if (Files.isRegularFile(f)) {
                JsonObject o = GSON.fromJson(Files.readString(f), JsonObject.class);
                if (o != null) {
                    for (var e : o.entrySet()) {
                        if (e.getValue().isJsonPrimitive()) {
                            lastRead.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            Logger.LOG.warning("[social] 已讀紀錄讀取失敗（當作全部未讀）：" + e);
        }
    }

    private static void saveRead() {
        // The map is copied on the calling thread so the worker writes a snapshot. Before start
        // creates the executor, nothing is written.
        Map<String, String> copy = new LinkedHashMap<>(lastRead);
        ScheduledExecutorService ex = executor;
        Runnable write = () -> {
            try {
                Files.createDirectories(readFile().getParent());
                Files.writeString(readFile(), GSON.toJson(copy));
            } catch (IOException e) {
                Logger.LOG.warning("[social] 已讀紀錄寫入失敗：" + e);
            }
        };
        if (ex != null) {
            ex.execute(write);
        }
    }

    /** The friend with the given name, or null if none. */
    @Nullable
    static Friend friendByName(String name) {
        // Returns the first friend whose name matches exactly, case-sensitive, scanning the
        // current list in order.
        for (Friend f : friends) {
            if (Objects.equals(f.name(), name)) {
                return f;
            }
        }
        return null;
    }
}
