/*
 * Obtains a launch ticket from a gate server before the game starts, then sends signed heartbeats
 * while it runs. obtain runs obtainNow on a daemon thread bounded by a deadline. obtainNow calls
 * joinChallenge, which asks the gate for a challenge and joins the Mojang sessionserver with the
 * returned serverId, then trades the challenge for a Ticket at /v1/launch. jvmArgs hands the
 * ticket to the game as system properties, and startHeartbeat uses its session key to sign
 * heartbeats and a single /v1/end. Every request goes through postJson; failures end as null or a
 * logged warning.
 */
package org.caltatia.hmcl.forgepath;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.caltatia.hmcl.Metadata;
import org.caltatia.hmcl.auth.AuthInfo;
import org.caltatia.hmcl.util.logging.Logger;
import org.caltatia.hmcl.util.platform.ManagedProcess;
import org.jetbrains.annotations.Nullable;

/**
 * 啟動閘門（啟動票證 + 工作階段心跳）客戶端。任何一步失敗都回 null 或吞掉，
 * 呼叫端照常啟動，不帶票證。
 *
 * 流程：challenge → sessionserver join → launch 取票證 → 心跳到遊戲結束。
 */
public final class ForgepathGate {

    /** 預設閘門位址。 */
    public static final String DEFAULT_URL = "https://gate.launcher.example";
    /**
     * Default sessionserver base; joinChallenge lets the forgepath.gate.mojang property replace
     * it.
     */
    private static final String MOJANG = "https://sessionserver.mojang.com";
    private static final Gson GSON = new Gson();

    /** 取得票證的總時限（毫秒）；逾時就略過票證，照常啟動。 */
    static final long OBTAIN_DEADLINE_MS = 5000L;

    /**
     * launchToken and sessionId reach the game through jvmArgs. sessionKey is a base64url HMAC key
     * used by signed. heartbeatInterval is in seconds: at least 15, or 60 when the gate sends
     * none.
     */
    public record Ticket(String launchToken, String sessionId, String sessionKey,
            int heartbeatInterval) {
        @Override
        public String toString() {
            // Only the sessionId is shown, so logging a ticket, as obtainNow does, never prints
            // the token or the key.
            return "Ticket[sid=" + sessionId + "]";
        }
    }

    private ForgepathGate() {
    }

    /** 閘門位址；-Dforgepath.gate.url=off 關閉。 */
    @Nullable
    static String baseUrl() {
        String u = System.getProperty("forgepath.gate.url", DEFAULT_URL).trim();
        if (u.isEmpty() || u.equalsIgnoreCase("off")) {
            return null;
        }
        return u.replaceAll("/+$", "");
    }

    /**
     * 取得啟動票證。失敗或逾時回 null。整段工作丟到 daemon 執行緒跑，
     * 超過 OBTAIN_DEADLINE_MS 就放棄。
     */
    @Nullable
    public static Ticket obtain(AuthInfo auth, String instance) {
        return obtain(auth, instance, OBTAIN_DEADLINE_MS);
    }

    /** {@link #obtain(AuthInfo, String)} 可指定時限的版本。 */
    @Nullable
    static Ticket obtain(AuthInfo auth, String instance, long deadlineMs) {
        // The executor starts a fresh daemon thread for the task, so a request still hanging after
        // the timeout cannot keep the JVM alive.
        CompletableFuture<Ticket> task = CompletableFuture.supplyAsync(
                () -> obtainNow(auth, instance), runnable -> {
                    Thread t = new Thread(runnable, "forgepath-gate-obtain");
                    t.setDaemon(true);
                    t.start();
                });
        try {
            // The deadline covers challenge, join and launch together. The per-request limits
            // alone (3 s connect plus 4–5 s read, three requests) could run well past it.
            return task.get(deadlineMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Logger.LOG.warning("[gate] 換票證超過 " + deadlineMs
                    + " 毫秒，這次略過（不影響啟動）");
            // The task is not cancelled and its result is never read, so a late ticket is dropped.
            return null; // 執行緒留在背景跑完或失敗
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            Logger.LOG.warning("[gate] 換票證失敗（不影響啟動）："
                    + e.getCause());
            return null;
        }
    }

    @Nullable
    private static Ticket obtainNow(AuthInfo auth, String instance) {
        String base = baseUrl();
        // A disabled gate or missing credentials returns null before any network call.
        if (base == null || auth == null || auth.getUUID() == null
                || auth.getAccessToken() == null) {
            return null;
        }
        try {
            // challenge + Mojang join
            String challengeId = joinChallenge(base, auth);
            if (challengeId == null) {
                return null;
            }

            // launch → 票證
            JsonObject ln = new JsonObject();
            ln.addProperty("challengeId", challengeId);
            ln.addProperty("instance", instance);
            ln.addProperty("launcherVersion", Metadata.VERSION);
            JsonObject lnRes = post(base + "/v1/launch", ln);
            // An "ok" that is absent or false counts as a refusal.
            if (lnRes == null || !lnRes.has("ok") || !lnRes.get("ok").getAsBoolean()) {
                Logger.LOG.warning("[gate] launch 失敗：" + lnRes);
                return null;
            }
            // A missing launchToken, sessionId or sessionKey throws here and is caught below as a
            // failure. The interval is clamped: 5 becomes 15, and a missing one becomes 60.
            Ticket t = new Ticket(
                    lnRes.get("launchToken").getAsString(),
                    lnRes.get("sessionId").getAsString(),
                    lnRes.get("sessionKey").getAsString(),
                    lnRes.has("heartbeatInterval")
                            ? Math.max(15, lnRes.get("heartbeatInterval").getAsInt()) : 60);
            // 註冊票證與金鑰，讓日誌將它們打碼
            Logger.registerAccessToken(t.launchToken());
            Logger.registerAccessToken(t.sessionKey());
            Logger.LOG.info("[gate] 已取得啟動票證 " + t);
            return t;
        } catch (Exception e) {
            Logger.LOG.warning("[gate] 換票證失敗（不影響啟動）：" + e);
            return null;
        }
    }

    /**
     * 向 gate 要 challenge → 用回傳的 serverId 做 Mojang sessionserver join →
     * 回 challengeId。伺服器錯誤（5xx、非 JSON、429）拋例外；其他失敗回 null。
     */
    @Nullable
    static String joinChallenge(String base, AuthInfo auth) throws Exception {
        if (auth == null || auth.getUUID() == null || auth.getAccessToken() == null) {
            return null;
        }
        // Undashed UUID, sent to the gate as "uuid" and to the sessionserver as selectedProfile.
        String uuid32 = auth.getUUID().toString().replace("-", "");
            JsonObject ch = new JsonObject();
            ch.addProperty("username", auth.getUsername());
            ch.addProperty("uuid", uuid32);
            ch.addProperty("launcherVersion", Metadata.VERSION);
            Response chResp = postJson(base + "/v1/challenge", GSON.toJson(ch), 4000,
                    "ForgepathLauncher/" + Metadata.VERSION);
            @Nullable JsonObject chRes = parse(chResp.body());
            // A 5xx status or a non-JSON body throws, and obtainNow logs it. A JSON reply without
            // "ok" true, e.g. a 4xx refusal, only returns null.
            if (chResp.code() >= 500 || chRes == null) {
                throw new IOException("challenge HTTP " + chResp.code()
                        + (chRes == null ? "（回應不是 JSON）" : ""));
            }
            if (!chRes.has("ok") || !chRes.get("ok").getAsBoolean()) {
                Logger.LOG.warning("[gate] challenge 失敗：" + chRes);
                return null;
            }

            JsonObject join = new JsonObject();
            join.addProperty("accessToken", auth.getAccessToken());
            join.addProperty("selectedProfile", uuid32);
            // The serverId comes from the gate's challenge, so this join is tied to that
            // challenge.
            join.addProperty("serverId", chRes.get("serverId").getAsString());
            // -Dforgepath.gate.mojang 可換 sessionserver 位址
            String mojang = System.getProperty("forgepath.gate.mojang", MOJANG).replaceAll("/+$", "");
            // The null user agent leaves the JDK default in place. The read limit is 5000 ms,
            // longer than the gate calls.
            int joinCode = postJson(mojang + "/session/minecraft/join",
                    GSON.toJson(join), 5000, null).code();
            if (joinCode >= 500 || joinCode == 429) {
                // 暫時性錯誤（5xx／被限流）
                throw new IOException("Mojang join HTTP " + joinCode);
            }
            // 204 and 200 both count as a successful join. Any other code below 500 except 429,
            // e.g. 403, returns null.
            if (joinCode != 204 && joinCode != 200) {
                Logger.LOG.warning("[gate] Mojang join 失敗 HTTP " + joinCode);
                return null;
            }
            return chRes.get("challengeId").getAsString();
    }

    /**
     * The session property joins id and key with a dot, e.g. "abc" and "k1" give
     * "-Dforgepath.session=abc.k1".
     */
    public static List<String> jvmArgs(Ticket t) {
        return List.of(
                "-Dforgepath.token=" + t.launchToken(),
                "-Dforgepath.session=" + t.sessionId() + "." + t.sessionKey());
    }

    /**
     * 定時送心跳，遊戲結束時送 /v1/end。任一步失敗只記 warning。
     */
    public static void startHeartbeat(Ticket t, ManagedProcess process) {
        // baseUrl is read again here, so turning the gate off after a ticket was obtained also
        // stops the heartbeats.
        String base = baseUrl();
        if (base == null) {
            return;
        }
        // One thread, so ticks never overlap and each sees the previous tick's shutdown.
        ScheduledExecutorService ex = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread th = new Thread(r, "forgepath-gate-heartbeat");
            th.setDaemon(true);
            return th;
        });
        // Set by whichever of the tick and the watcher thread sends /v1/end, so it is sent once.
        AtomicBoolean ended = new AtomicBoolean();
        // The first tick comes one interval after start; each later tick comes one interval after
        // the previous one finishes.
        ex.scheduleWithFixedDelay(() -> {
            try {
                if (!process.isRunning()) {
                    if (ended.compareAndSet(false, true)) {
                        signed(base + "/v1/end", "end", t);
                        Logger.LOG.info("[gate] 遊戲已結束，工作階段關閉");
                    }
                    ex.shutdown();
                    return;
                }
                JsonObject res = signed(base + "/v1/heartbeat", "hb", t);
                // A null reply or any other code is ignored, and the next tick tries again.
                if (res != null && res.has("code")) {
                    String code = res.get("code").getAsString();
                    if (code.equals("SESSION_ENDED") || code.equals("REVOKED")
                            || code.equals("NO_SESSION")) {
                        Logger.LOG.warning("[gate] 心跳被拒（" + code + "），停止心跳");
                        ex.shutdown();
                    }
                }
            } catch (Exception e) {
                // Catching here keeps the periodic task alive, because an exception escaping a
                // scheduled run would cancel all later runs.
                Logger.LOG.warning("[gate] 心跳失敗（下次再試）：" + e);
            }
        }, t.heartbeatInterval(), t.heartbeatInterval(), TimeUnit.SECONDS);
        // 等行程結束後立即送 /v1/end，不必等下一次心跳
        Thread watcher = new Thread(() -> {
            try {
                // Blocks until the game process exits, usually well before the next tick would
                // notice.
                process.getProcess().waitFor();
                // If the scheduled task already sent /v1/end or stopped after a refusal, no
                // second end is sent.
                if (!ex.isShutdown() && ended.compareAndSet(false, true)) {
                    // Stops pending ticks, interrupting one in progress, then sends end from this
                    // thread.
                    ex.shutdownNow();
                    signed(base + "/v1/end", "end", t);
                    Logger.LOG.info("[gate] 遊戲已結束，工作階段關閉");
                }
            } catch (Exception ignored) {
                // best-effort；遊戲不受影響
            }
        }, "forgepath-gate-exit");
        watcher.setDaemon(true);
        watcher.start();
    }

    /** 簽名過的請求：sessionId + 當下 ts + 以 session_key 計算的 mac。 */
    @Nullable
    private static JsonObject signed(String url, String kind, Ticket t) throws Exception {
        // Wall-clock milliseconds, sent in the body and covered by the mac.
        long ts = System.currentTimeMillis();
        JsonObject b = new JsonObject();
        b.addProperty("sessionId", t.sessionId());
        b.addProperty("ts", ts);
        // For kind "hb", session "abc" and ts 1000, the signed text is "fpgate-hb|v1|abc|1000".
        b.addProperty("mac", hmac(t.sessionKey(), "fpgate-" + kind + "|v1|" + t.sessionId() + "|" + ts));
        return post(url, b);
    }

    /** HMAC-SHA256 → base64url 無填充。 */
    static String hmac(String keyB64, String msg) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key must be base64url; a malformed key makes the decoder throw
        // IllegalArgumentException.
        mac.init(new SecretKeySpec(Base64.getUrlDecoder().decode(keyB64), "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(mac.doFinal(msg.getBytes(StandardCharsets.UTF_8)));
    }

    @Nullable
    static JsonObject post(String url, JsonObject body) throws Exception {
        // The status is ignored; callers see only the parsed body, or null when it isn't JSON.
        Response r = postJson(url, GSON.toJson(body), 4000,
                "ForgepathLauncher/" + Metadata.VERSION);
        return parse(r.body());
    }

    /** 原始答覆（status + body 原文），由呼叫端自行判斷 HTTP 語義。 */
    record Reply(int code, String body) {}

    /** 帶 Bearer 的 GET，回傳 status + body 原文。 */
    static Reply getForReply(String url, String bearer) throws Exception {
        // Same connection handling as postJson but for a GET with a bearer token: 3 s connect and
        // 4 s read limits.
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        try {
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(4000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("authorization", "Bearer " + bearer);
            conn.setRequestProperty("user-agent", "ForgepathLauncher/" + Metadata.VERSION);
            int code = conn.getResponseCode();
            // Error statuses are read from the error stream, so the body of a 4xx or 5xx still
            // reaches the caller. Either stream can be null, which leaves the body empty.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = "";
            if (in != null) {
                try (in) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return new Reply(code, text);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Like post, but hands back the raw status and body so the caller can route by HTTP code.
     */
    static Reply postForReply(String url, JsonObject body) throws Exception {
        Response r = postJson(url, GSON.toJson(body), 4000,
                "ForgepathLauncher/" + Metadata.VERSION);
        return new Reply(r.code(), r.body());
    }

    @Nullable
    private static JsonObject parse(String body) {
        try {
            // A body that isn't a JSON object, e.g. an HTML error page or an array, throws and
            // yields null. An empty body also gives null from Gson.
            return GSON.fromJson(body, JsonObject.class);
        } catch (RuntimeException e) {
            return null; // 非 JSON 回應
        }
    }

    private record Response(int code, String body) {}

    /**
     * 共用 POST：無論 status 多少都讀回應文字，呼叫端依 code 路由。只有連線層
     * 故障才拋例外。userAgent 為 null 時沿用 JDK 預設。
     */
    private static Response postJson(String url, String json, int readTimeoutMs,
            @Nullable String userAgent) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        try {
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(readTimeoutMs);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("content-type", "application/json");
            if (userAgent != null) {
                conn.setRequestProperty("user-agent", userAgent);
            }
            // The request body is written as UTF-8 and its stream closed before the status is
            // read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Reading the error stream for status 400 and up keeps gate error bodies available, so
            // joinChallenge can parse a JSON refusal instead of getting an exception.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = "";
            if (in != null) {
                try (in) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return new Response(code, text);
        } finally {
            // Disconnecting in finally releases the connection even when reading the reply throws.
            conn.disconnect();
        }
    }
}
