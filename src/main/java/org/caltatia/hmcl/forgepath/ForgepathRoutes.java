package org.caltatia.hmcl.forgepath;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.norvino.nbt.io.NBTCodec;
import org.norvino.nbt.tag.CompoundTag;
import org.norvino.nbt.tag.ListTag;
import org.norvino.nbt.tag.StringTag;
import org.norvino.nbt.tag.Tag;
import org.caltatia.hmcl.Metadata;
import org.caltatia.hmcl.util.i18n.I18n;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

import static org.caltatia.hmcl.util.logging.Logger.LOG;

/**
 * Entry-point (route) switcher. Fetches a JSON config that enumerates entry
 * points (each with an optional capacity cap), probes latency with a TCP
 * connect, and picks the entry point for a launch from the player's
 * preference, the route API's assignment, the measured latency and the player
 * counts of route-load.json.
 *
 * <p>The choice is computed by {@link #resolveForLaunch(UUID)} on the launch
 * thread within a time budget; on any failure it falls back to the default
 * entry point, so a join always proceeds.
 */
@NotNullByDefault
public final class ForgepathRoutes {

    /** Default entry point. May be overridden via {@code -Dforgepath.entry}. */
    public static final String DEFAULT_ENTRY =
            System.getProperty("forgepath.entry", "mc.game-network.example");

    public static final String ROUTES_URL =
            System.getProperty("forgepath.routes", "https://game-network.example/launcher/routes.json");

    /** Time budget for the whole route resolution at launch. */
    static final long TOTAL_BUDGET_MILLIS = 2000;
    /** Timeout for loading routes.json on the launch path. */
    static final int CONFIG_TIMEOUT_MILLIS = 700;
    /** A route-load.json older than this is ignored. */
    static final long LOAD_MAX_AGE_SECONDS = 180;
    static final String KEY_PREFERENCE = "route";

    // ==== Entry selection ==================================================
    //
    // Resolution order:
    //
    //   1. manual preference — the chosen entry is kept when it is reachable
    //      and either assigned by the server or not full; otherwise the best
    //      other entry is used and reported as MANUAL_FALLBACK.
    //   2. server assignment — kept when reachable, unless it is slower than
    //      the fastest other reachable entry by more than the threshold below.
    //   3. automatic pick — lowest latency among reachable entries with spare
    //      seats; when all are full, the default entry, else the fastest one.

    /** The server's assignment is dropped when it is slower than the fastest other entry by more than this. */
    static final long SERVER_MAX_EXTRA_LATENCY_MILLIS = 80;

    /** Routes used for a manual preference when routes.json is not available. */
    static final Config BUILTIN_MANUAL = new Config(List.of(
            new Route("tw", "", System.getProperty("forgepath.entry.tw", "tw.game-network.example"), 25565, 0),
            new Route("gl", "", DEFAULT_ENTRY, 25565, 0)), "", "", "gl");

    public record Route(String id, String name, String host, int port, int cap) {
        /** The address as written in servers.dat; the default port is omitted. */
        public String address() {
            // The default port is omitted so the address matches how servers.dat usually stores
            // it.
            return port == 25565 ? host : host + ":" + port;
        }
    }

    public record Config(@Unmodifiable List<Route> routes, String loadUrl, String apiUrl, String defaultId) {
        @Nullable
        Route find(@Nullable String id) {
            if (id == null)
                return null;
            for (Route route : routes)
                if (route.id().equals(id))
                    return route;
            return null;
        }
    }

    public enum Preference {
        AUTO("auto"),
        TW("tw"),
        GL("gl");

        final String id;

        Preference(String id) {
            this.id = id;
        }

        static Preference of(@Nullable String id) {
            if (id != null)
                for (Preference p : values())
                    if (p.id.equalsIgnoreCase(id.trim()))
                        return p;
            return AUTO;
        }
    }

    /** Why the chosen entry was chosen. */
    public enum Reason {
        /** The player's concrete entry. */
        MANUAL,
        /** The player's concrete entry was full or unreachable; another entry was used instead. */
        MANUAL_FALLBACK,
        /** The route API's assignment. */
        SERVER,
        /** Automatic: lowest latency among reachable entries with spare seats. */
        LOWEST_LATENCY,
        /** Every reachable entry is full — still join. */
        ALL_FULL,
    }

    /** The entry chosen for one launch plus the measurement behind it (for UI display). */
    public record Choice(Route route, Reason reason, long latencyMillis, @Nullable Route wanted) {
        public String address() {
            return route.address();
        }

        /** The entry the player wanted but this launch could not use — only {@link Reason#MANUAL_FALLBACK}. */
        @Nullable
        public Route wanted() {
            return wanted;
        }
    }

    /** Reply of the route API: the entry assigned to this account and the membership flag. */
    public record ServerAnswer(String route, boolean member) {
    }

    private static volatile @Nullable Config config;
    /** False until a config fetch gave a definite answer (a config, a 404 or unusable JSON). */
    private static volatile boolean configLoaded;
    /** The {@code account_api} base URL from routes.json, or "" when it declares none. */
    private static volatile String accountApi = "";
    /** The config behind the last launch decision, or null when no route was chosen. */
    private static volatile @Nullable Config launchConfig;

    /** What {@link #resolveForLaunch} picked for the upcoming launch — observable on the settings screen. */
    private static final ObjectProperty<@Nullable Choice> lastChoice = new SimpleObjectProperty<>();
    /** The membership flag of the last route API answer — null while unknown. */
    private static final ObjectProperty<@Nullable Boolean> member = new SimpleObjectProperty<>();

    // Daemon threads for the launch-time remote reads and latency probes.
    private static final ExecutorService PROBES = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "forgepath-route-probe");
        t.setDaemon(true);
        return t;
    });

    private ForgepathRoutes() {
    }

    public static ObjectProperty<@Nullable Choice> lastChoiceProperty() {
        return lastChoice;
    }

    /** The membership flag of the last route API answer — null while unknown. */
    public static ObjectProperty<@Nullable Boolean> memberProperty() {
        return member;
    }

    private static Path settingsFile() {
        return Metadata.HMCL_LOCAL_HOME.resolve("forgepath_ui.properties");
    }

    // ==== Persisted preference =============================================

    public static Preference preference() {
        return Preference.of(ForgepathComponentGuard.readProperties(settingsFile()).getProperty(KEY_PREFERENCE));
    }

    public static void setPreference(Preference preference) {
        Path file = settingsFile();
        Properties p = ForgepathComponentGuard.readProperties(file);
        p.setProperty(KEY_PREFERENCE, preference.id);
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                p.store(out, "FORGEPATH launcher interface");
            }
        } catch (Exception e) {
            LOG.warning("Forgepath routes: unable to save the preference to " + file, e);
        }
    }

    // ==== Config ===========================================================

    /** (Re)fetch routes.json with a longer timeout; a network failure keeps the previous config. */
    static void refreshConfig() {
        loadConfig(8000);
    }

    private static void loadConfig(int timeoutMillis) {
        try {
            String text = fetch(ROUTES_URL, timeoutMillis);
            // The account API is read before the routes are parsed, so it still updates when the
            // routes array is unusable.
            String account = parseAccountApi(text);
            boolean accountChanged = !account.equals(accountApi);
            accountApi = account;
            // The account status is refreshed only when the URL changes, including a change to "".
            if (accountChanged)
                ForgepathAccountStatus.refresh();
            Config parsed = parseConfig(text);
            config = parsed;
            configLoaded = true;
            // A config with no usable route is still a definite answer, so it is not refetched on
            // launch.
            if (parsed == null)
                LOG.info("Forgepath routes: routes.json has no usable route, using mc.game-network.example");
        } catch (ForgepathData.NotFound e) {
            // A definite 404 means no routes are currently published. Treat that
            // as the established empty config.
            config = null;
            configLoaded = true;
        } catch (JsonParseException | IllegalStateException e) {
            // Broken JSON is a routes.json fault, not a network fault: fall back
            // to the default so the launcher stays usable.
            LOG.info("Forgepath routes: routes.json is not usable JSON, using mc.game-network.example: " + e);
            config = null;
            configLoaded = true;
        } catch (Exception e) {
            // Network trouble keeps the previous config and does NOT mark the
            // config loaded, so the next launch retries it.
            LOG.info("Forgepath routes: routes.json unavailable: " + e);
        }
    }

    /** Returns null when the document has no usable route. */
    @Nullable
    static Config parseConfig(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonElement array = root.get("routes");
        List<Route> routes = new ArrayList<>();
        Set<String> ids = new LinkedHashSet<>();
        if (array != null && array.isJsonArray()) {
            for (JsonElement element : array.getAsJsonArray()) {
                if (!element.isJsonObject())
                    continue;
                JsonObject o = element.getAsJsonObject();
                // Ids are lowercased so preference, API and load lookups match regardless of case.
                String id = str(o, "id").trim().toLowerCase(Locale.ROOT);
                String host = str(o, "host").trim();
                int port = intOr(o, "port", 25565);
                // Skip entries without an id or host, with an invalid port, or
                // with an id already seen.
                if (id.isEmpty() || host.isEmpty() || port <= 0 || port > 65535 || !ids.add(id))
                    continue;
                // A negative cap is clamped to 0, which means unlimited.
                routes.add(new Route(id, str(o, "name"), host, port, Math.max(0, intOr(o, "cap", 0))));
            }
        }
        if (routes.isEmpty())
            return null;
        return new Config(List.copyOf(routes), str(root, "load_url").trim(), str(root, "route_api").trim(),
                str(root, "default").trim().toLowerCase(Locale.ROOT));
    }

    /** The {@code account_api} base URL without trailing slashes, or "" when it is missing or the document is unparsable. */
    static String parseAccountApi(String json) {
        try {
            JsonElement root = JsonParser.parseString(json);
            // Trailing slashes are stripped so paths can be appended with a single slash.
            return root.isJsonObject() ? str(root.getAsJsonObject(), "account_api").trim().replaceAll("/+$", "") : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The account-status base URL from routes.json, or "" when the file declares none. */
    static String accountApi() {
        return accountApi;
    }

    /** Entry id -> player count. A document older than {@link #LOAD_MAX_AGE_SECONDS} yields an empty map. */
    static Map<String, Integer> parseLoad(String json, long nowEpochSeconds) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonElement ts = root.get("ts");
        if (ts != null && ts.isJsonPrimitive() && ts.getAsJsonPrimitive().isNumber()) {
            long t = ts.getAsLong();
            // Values above 10^12 are read as milliseconds and divided by 1000; e.g. 1700000000123
            // becomes 1700000000 seconds, while 1700000000 is kept as seconds.
            long seconds = t > 1_000_000_000_000L ? t / 1000 : t; // accept both seconds and ms
            // A timestamp in the future gives a negative age and is accepted; a missing or
            // non-numeric "ts" skips the age check entirely.
            if (nowEpochSeconds - seconds > LOAD_MAX_AGE_SECONDS) {
                LOG.info("Forgepath routes: route-load.json is stale (ts " + t + "), ignoring player counts");
                return Map.of();
            }
        }
        Map<String, Integer> load = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : root.entrySet()) {
            if (e.getKey().equals("ts"))
                continue;
            JsonElement v = e.getValue();
            if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber())
                load.put(e.getKey().toLowerCase(Locale.ROOT), v.getAsInt());
        }
        return Map.copyOf(load);
    }

    /** Parse the route API reply. */
    static ServerAnswer parseAnswer(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonElement m = root.get("member");
        // Only a JSON boolean true counts as member; strings or numbers give false.
        boolean isMember = m != null && m.isJsonPrimitive() && m.getAsJsonPrimitive().isBoolean() && m.getAsBoolean();
        return new ServerAnswer(str(root, "route").trim().toLowerCase(Locale.ROOT), isMember);
    }

    // ==== Decision =========================================================

    /**
     * The launch decision; see the section comment above for the order.
     *
     * @param config     routes.json result (non-empty)
     * @param preference the persisted preference ({@link Preference#AUTO} = automatic mode)
     * @param answer     the route API's assignment, or null when unavailable
     * @param latency    measured latency per entry id; entries absent here were unreachable or could not be measured in time
     * @param load       route-load.json (entry id -> count)
     */
    @Nullable
    static Choice choose(Config config, Preference preference, @Nullable ServerAnswer answer,
                         Map<String, Long> latency, Map<String, Integer> load) {
        // A concrete player choice always outranks the server's assignment.
        if (preference != Preference.AUTO) {
            @Nullable Route wanted = config.find(preference.id);
            if (wanted != null) {
                boolean serverOk = answer != null && wanted.id().equals(answer.route());
                // A full entry is still kept when the route API assigned it to this account, so an
                // assignment overrides the seat cap for the chosen entry.
                if (latency.containsKey(wanted.id()) && (serverOk || !isFull(wanted, load))) {
                    return new Choice(wanted, Reason.MANUAL, latency.get(wanted.id()), null);
                }
                // The chosen entry is unreachable or full: use the best other
                // one and report which entry was wanted.
                List<Route> others = new ArrayList<>(config.routes());
                // Record equality removes the wanted route; ids are unique after parsing, so at
                // most the one entry is dropped.
                others.remove(wanted);
                // The fallback pick treats a capped entry with no count as open, unlike the
                // automatic pick below.
                @Nullable Choice other = pick(config, others, latency, load, false);
                // Null here means no other entry answered the probe; the caller then joins the
                // default entry.
                return other == null ? null
                        : new Choice(other.route(), Reason.MANUAL_FALLBACK, other.latencyMillis(), wanted);
            }
        }

        if (answer != null) {
            // Keep the server's assignment unless it is slower than the fastest
            // other entry by more than the tolerance.
            @Nullable Route assigned = config.find(answer.route());
            if (assigned != null && latency.containsKey(assigned.id())) {
                long assignedMs = latency.get(assigned.id());
                long fastestOther = Long.MAX_VALUE;
                for (Route route : config.routes()) {
                    // Identity comparison is enough because assigned came from the same routes
                    // list.
                    if (route != assigned && latency.containsKey(route.id()))
                        fastestOther = Math.min(fastestOther, latency.get(route.id()));
                }
                // With no other reachable entry the assignment is kept. Example: assigned 150 ms,
                // fastest other 60 ms gives 90 > 80 and the assignment is dropped; 130 ms gives 70
                // and it stays.
                if (fastestOther != Long.MAX_VALUE
                        && assignedMs - fastestOther > SERVER_MAX_EXTRA_LATENCY_MILLIS) {
                    List<Route> others = new ArrayList<>(config.routes());
                    others.remove(assigned);
                    @Nullable Choice other = pick(config, others, latency, load, false);
                    // If every other entry is unreachable the slower assignment is used after all.
                    return other != null ? other
                            : new Choice(assigned, Reason.SERVER, assignedMs, null);
                }
                return new Choice(assigned, Reason.SERVER, assignedMs, null);
            }
        }

        // Automatic pick. When a load_url is configured, a capped entry with no
        // count is treated as full.
        return pick(config, config.routes(), latency, load, !config.loadUrl().isEmpty());
    }

    /**
     * The core pick, shared by the automatic mode and the fall-backs: lowest
     * latency among reachable entries with spare seats; when every reachable
     * entry is full, the default entry if reachable, else the fastest one.
     *
     * @param unknownIsFull a capped entry with no count is treated as full
     */
    @Nullable
    private static Choice pick(Config config, Collection<Route> candidates, Map<String, Long> latency,
                               Map<String, Integer> load, boolean unknownIsFull) {
        @Nullable Route best = null;
        @Nullable Route bestFull = null;
        for (Route route : candidates) {
            Long ms = latency.get(route.id());
            if (ms == null)
                continue; // unreachable or not measured in time
            if (isFull(route, load, unknownIsFull)) {
                // Among full entries the default id wins outright once seen; otherwise the faster
                // one replaces the current candidate.
                if (bestFull == null
                        || route.id().equals(config.defaultId())
                        || (!bestFull.id().equals(config.defaultId()) && ms < latency.get(bestFull.id())))
                    bestFull = route;
                continue;
            }
            // Ties keep the earlier candidate, so the order in routes.json breaks equal latencies.
            if (best == null || ms < latency.get(best.id()))
                best = route;
        }
        if (best != null)
            return new Choice(best, Reason.LOWEST_LATENCY, latency.get(best.id()), null);
        if (bestFull != null)
            return new Choice(bestFull, Reason.ALL_FULL, latency.get(bestFull.id()), null);
        return null;
    }

    /** cap<=0 means unlimited, so it is never full. An absent count counts as open. */
    static boolean isFull(Route route, Map<String, Integer> load) {
        return isFull(route, load, false);
    }

    /**
     * cap<=0 means unlimited. Otherwise the entry is full when its count reaches
     * the cap; when the count is absent, {@code unknownIsFull} decides.
     */
    static boolean isFull(Route route, Map<String, Integer> load, boolean unknownIsFull) {
        if (route.cap() <= 0)
            return false;
        Integer n = load.get(route.id());
        // A count equal to the cap is already full: cap 100 with 100 players is full, 99 is open.
        return n == null ? unknownIsFull : n >= route.cap();
    }

    // ==== Launch orchestration =============================================

    /**
     * Resolve the entry for this launch. Called on the launch thread; the
     * remote reads and latency probes run in parallel and share the budget of
     * {@link #TOTAL_BUDGET_MILLIS}. Whatever has not finished by the deadline
     * is treated as unavailable.
     *
     * @return the chosen entry, or null to join the default entry
     */
    @Nullable
    public static Choice resolveForLaunch(@Nullable UUID uuid) {
        long start = System.nanoTime();
        try {
            // Only a definite earlier answer skips the fetch; after a network failure each launch
            // retries with the short timeout.
            if (!configLoaded)
                loadConfig(CONFIG_TIMEOUT_MILLIS);
            @Nullable Config cfg = config;
            Preference wantedPreference = preference();
            if (cfg == null) {
                // Automatic mode without a config joins the default entry.
                if (wantedPreference == Preference.AUTO) {
                    launchConfig = null;
                    LOG.info("Forgepath routes: no routes.json, joining " + DEFAULT_ENTRY + " as before");
                    return null;
                }
                // A manual preference still uses the built-in routes.
                LOG.info("Forgepath routes: no routes.json, using the built-in routes for manual preference "
                        + wantedPreference);
                // The built-in config has no load or API URL, so only latency probes decide for
                // it.
                cfg = BUILTIN_MANUAL;
            }
            Config usedConfig = cfg;

            // The remaining budget (at least 800 ms) bounds the parallel work;
            // each single read or probe gets at most 1500 ms.
            long elapsed = (System.nanoTime() - start) / 1_000_000;
            // The floor of 800 ms means a slow config fetch can stretch the total past
            // TOTAL_BUDGET_MILLIS; e.g. 1500 ms elapsed still leaves 800 ms.
            long budget = Math.max(800, TOTAL_BUDGET_MILLIS - elapsed);
            // Each probe or read gets at most 1500 ms so one slow connect cannot use a whole large
            // budget.
            int timeout = (int) Math.min(budget, 1500L);

            CompletableFuture<@Nullable ServerAnswer> answerF = !usedConfig.apiUrl().isEmpty() && uuid != null
                    ? CompletableFuture.supplyAsync(() -> askServer(usedConfig.apiUrl(), uuid, timeout), PROBES)
                    : CompletableFuture.completedFuture(null);
            CompletableFuture<Map<String, Integer>> loadF = usedConfig.loadUrl().isEmpty()
                    ? CompletableFuture.completedFuture(Map.of())
                    : CompletableFuture.supplyAsync(() -> readLoad(usedConfig.loadUrl(), timeout), PROBES);
            Map<String, CompletableFuture<Long>> pings = new HashMap<>();
            for (Route route : usedConfig.routes())
                pings.put(route.id(), CompletableFuture.supplyAsync(() -> probe(route, timeout), PROBES));

            // The deadline is set after the tasks start, so all waits below share one end point
            // rather than each getting the full budget.
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budget);
            @Nullable ServerAnswer answer = await(answerF, deadline, null, "route API");
            Map<String, Integer> load = await(loadF, deadline, Map.of(), "route-load.json");
            Map<String, Long> latency = new HashMap<>();
            for (Map.Entry<String, CompletableFuture<Long>> e : pings.entrySet()) {
                // A probe that did not finish by the deadline yields -1 and is left out of the
                // latency map, the same as an unreachable entry.
                Long ms = await(e.getValue(), deadline, -1L, "ping " + e.getKey());
                if (ms >= 0)
                    latency.put(e.getKey(), ms);
            }

            // Alt accounts are sent to the gl entry when the config has one.
            Preference preference = wantedPreference;
            // The alt redirect overrides the stored preference only for this decision; the
            // persisted preference is not changed.
            if (ForgepathAlts.isAlt(uuid) && usedConfig.find(Preference.GL.id) != null)
                preference = Preference.GL;

            @Nullable Choice choice = choose(usedConfig, preference, answer, latency, load);
            // launchConfig is cleared whenever no route is chosen, so callers of launchConfig()
            // see null for a default join.
            launchConfig = choice == null ? null : usedConfig;

            long total = (System.nanoTime() - start) / 1_000_000;
            LOG.info("Forgepath routes: preference=" + preference + ", server=" + answer + ", latency=" + latency
                    + ", load=" + load + " \u2192 " + (choice == null
                            ? "default mc.game-network.example"
                            : choice.route().id() + " (" + choice.reason() + ", " + choice.address() + ")")
                    + " in " + total + " ms");
            Boolean isMember = answer == null ? null : answer.member();
            // The properties are bound to the settings screen, so they are updated on the JavaFX
            // thread.
            runLater(() -> {
                member.set(isMember);
                lastChoice.set(choice);
            });
            return choice;
        } catch (Throwable e) {
            launchConfig = null;
            LOG.warning("Forgepath routes: route selection failed, joining mc.game-network.example", e);
            return null;
        }
    }

    /** Wait for a result or for the shared deadline — whichever comes first — and take {@code none} on anything short of a result. */
    private static <T> T await(CompletableFuture<T> future, long deadlineNanos, T none, String what) {
        try {
            long left = Math.max(0, deadlineNanos - System.nanoTime());
            T value = future.get(left, TimeUnit.NANOSECONDS);
            // A task that completes with null is treated as no result.
            return value != null ? value : none;
        } catch (Exception e) {
            // A cancelled launch keeps its interrupt, so the launch stops at its next wait.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            LOG.info("Forgepath routes: " + what + " gave no result in time: " + e);
            // Cancelling does not interrupt work already running under CompletableFuture; the task
            // finishes on its daemon thread and its result is dropped.
            future.cancel(true);
            return none;
        }
    }

    @Nullable
    private static ServerAnswer askServer(String apiUrl, UUID uuid, int timeout) {
        try {
            // The uuid is appended as a query parameter, using & when the URL already has a query.
            String url = apiUrl + (apiUrl.contains("?") ? "&" : "?") + "uuid="
                    + URLEncoder.encode(uuid.toString(), StandardCharsets.UTF_8);
            return parseAnswer(fetch(url, timeout));
        } catch (Exception e) {
            LOG.info("Forgepath routes: route API unavailable: " + e);
            return null;
        }
    }

    private static Map<String, Integer> readLoad(String loadUrl, int timeout) {
        try {
            return parseLoad(fetch(loadUrl, timeout), System.currentTimeMillis() / 1000);
        } catch (Exception e) {
            LOG.info("Forgepath routes: route-load.json unavailable: " + e);
            return Map.of();
        }
    }

    /** Latency of a ping to the entry in ms (at least 1), or -1 when it is unreachable. */
    private static long probe(Route route, int timeout) {
        long t0 = System.nanoTime();
        try {
            ForgepathData.ping(route.host(), route.port(), timeout);
            // Clamped to at least 1 so a sub-millisecond connect is still positive and never
            // confused with the -1 failure value.
            return Math.max(1, (System.nanoTime() - t0) / 1_000_000);
        } catch (Exception e) {
            LOG.info("Forgepath routes: " + route.id() + " (" + route.address() + ") unreachable: " + e);
            return -1;
        }
    }

    /** Runs on the JavaFX thread, or directly when the toolkit is not running. */
    private static void runLater(Runnable r) {
        try {
            Platform.runLater(r);
        } catch (IllegalStateException e) {
            r.run();
        }
    }

    // ==== HTTP =============================================================

    /** GET a document as UTF-8 text. {@code file:} URLs are read directly. A 404 raises {@link ForgepathData.NotFound} so callers can distinguish absence from an outage; other non-2xx statuses raise {@link IOException}. */
    static String fetch(String url, int timeoutMillis) throws IOException {
        if (url.startsWith("file:"))
            return Files.readString(Path.of(URI.create(url)), StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        try {
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", "ForgepathLauncher");
            int code = conn.getResponseCode();
            if (code == 404)
                throw new ForgepathData.NotFound(url);
            // Redirects are followed before this check, so only the final status is tested.
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " for " + url);
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }

    // ==== servers.dat sync =================================================

    /**
     * Point every favorites entry that names one of the known entry points at
     * the chosen route. The file is replaced atomically (temp file + move).
     *
     * @return true when the file was rewritten
     */
    public static boolean updateServersDat(Path runDirectory, Config config, Choice choice) {
        Path file = runDirectory.resolve("servers.dat");
        if (!Files.isRegularFile(file))
            return false;
        Set<String> ours = new LinkedHashSet<>();
        // The default host is always matched, with and without its port, even when the config does
        // not list it.
        ours.add("mc.game-network.example".toLowerCase(Locale.ROOT));
        ours.add("mc.game-network.example:25565".toLowerCase(Locale.ROOT));
        for (Route route : config.routes()) {
            ours.add(route.address().toLowerCase(Locale.ROOT));
            ours.add((route.host() + ":" + route.port()).toLowerCase(Locale.ROOT));
        }

        try {
            CompoundTag root = NBTCodec.of().readTag(file, CompoundTag.class);
            Tag servers = root.get("servers");
            if (!(servers instanceof ListTag<?> list))
                return false;
            boolean changed = false;
            for (Tag entry : list) {
                if (!(entry instanceof CompoundTag server))
                    continue;
                String ip = server.getStringOrEmpty("ip").trim().toLowerCase(Locale.ROOT);
                // Entries already pointing at the chosen address are skipped, so an unchanged file
                // is not rewritten.
                if (!ours.contains(ip) || ip.equals(choice.address().toLowerCase(Locale.ROOT))
                        || !(server.get("ip") instanceof StringTag value))
                    continue;
                value.set(choice.address());
                changed = true;
            }
            if (!changed)
                return false;
            // Never touch the real file until the complete replacement tree has
            // serialized successfully.
            Path temp = file.resolveSibling("servers.dat.forgepath-tmp");
            Files.write(temp, NBTCodec.of().writeTagToByteArray(root));
            // The temp file sits beside servers.dat so the move stays on one file system, which
            // the atomic move needs.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (Exception e) {
            LOG.warning("Forgepath routes: unable to update " + file, e);
            return false;
        }
    }

    // ==== Display =========================================================

    /** Display name of an entry — the localized name by id, else the JSON name, else the id. */
    public static String displayName(Route route) {
        String key = "forgepath.route.name." + route.id();
        if (I18n.hasKey(key))
            return I18n.i18n(key);
        return route.name().isBlank() ? route.id() : route.name();
    }

    /** Display name plus measured latency for the settings screen. */
    public static String describe(Choice choice) {
        // A negative latency shows the name alone.
        return choice.latencyMillis() >= 0
                ? I18n.i18n("forgepath.route.with_latency", displayName(choice.route()),
                        choice.latencyMillis())
                : displayName(choice.route());
    }

    public static @Nullable Config config() {
        return config;
    }

    /** The config used by the last launch-thread route decision. */
    @Nullable
    public static Config launchConfig() {
        return launchConfig;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static int intOr(JsonObject o, String key, int fallback) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : fallback;
    }
}
