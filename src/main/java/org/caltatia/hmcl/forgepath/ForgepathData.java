package org.caltatia.hmcl.forgepath;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

/** Live data the launcher shows: server status (a live Minecraft ping), news, the maintenance window,
 *  and the modpack version. Refresh loops run from {@link #start()}. */
@NotNullByDefault
public final class ForgepathData {
    private ForgepathData() {}

    public static final String SERVER_HOST = System.getProperty("forgepath.ping", "mc.game-server.example").split(":")[0];
    public static final int SERVER_PORT = Integer.parseInt((System.getProperty("forgepath.ping", "") + ":25565").split(":")[1]);

    /** Overridable through the {@code forgepath.news} system property. */
    public static final String NEWS_URL =
            System.getProperty("forgepath.news", "https://launcher-site.example/launcher/news.json");
    public static final String STATUS_URL =
            System.getProperty("forgepath.status", "https://launcher-site.example/launcher/status.json");
    public static final String NEWS_PAGE_URL = "https://launcher-site.example/news.html";

    /** A one-shot Server List Ping result; {@code players}/{@code max} are -1 while offline or unknown. */
    public record ServerStatus(boolean online, int players, int max) {}

    public record NewsEntry(String date, String title, String summary, String url) {}

    /** An active maintenance window; {@code until} is null when open-ended. */
    public record Maintenance(String message, @Nullable OffsetDateTime until) {}

    private static final ObjectProperty<@Nullable Maintenance> maintenance = new SimpleObjectProperty<>(null);

    /** A closed beta: its message, when it opens (if known), and whether it has ended. */
    public record BetaGate(String message, @Nullable OffsetDateTime opensAt, boolean ended) {}

    private static final ObjectProperty<@Nullable BetaGate> betaGate = new SimpleObjectProperty<>(null);

    public static ObjectProperty<@Nullable BetaGate> betaGateProperty() {
        return betaGate;
    }

    private static final ObjectProperty<@Nullable ServerStatus> status = new SimpleObjectProperty<>(null);
    private static final ObjectProperty<@Nullable @Unmodifiable List<NewsEntry>> news = new SimpleObjectProperty<>(null);
    /** The modpack version advertised by the CDN manifest; null when the manifest names none. */
    private static final ObjectProperty<@Nullable String> remotePackVersion = new SimpleObjectProperty<>(null);

    private static final AtomicBoolean started = new AtomicBoolean();

    public static ObjectProperty<@Nullable ServerStatus> statusProperty() {
        return status;
    }

    public static ObjectProperty<@Nullable Maintenance> maintenanceProperty() {
        return maintenance;
    }

    public static ObjectProperty<@Nullable @Unmodifiable List<NewsEntry>> newsProperty() {
        return news;
    }

    public static ObjectProperty<@Nullable String> remotePackVersionProperty() {
        return remotePackVersion;
    }

    /** One pack file as the CDN manifest lists it: its hash (empty if absent) and size in bytes (-1 if absent). */
    public record RemoteFile(String hash, long size) {}

    private static final ObjectProperty<@Nullable Map<String, RemoteFile>> remotePackFiles = new SimpleObjectProperty<>(null);

    /** The pack files the CDN manifest advertises, keyed by pack-relative path. */
    public static ObjectProperty<@Nullable Map<String, RemoteFile>> remotePackFilesProperty() {
        return remotePackFiles;
    }

    /** Pack file entries from a CDN manifest, in manifest order; malformed or pathless entries drop, sizes default to -1. */
    static Map<String, RemoteFile> parsePackFiles(JsonObject root) {
        Map<String, RemoteFile> map = new LinkedHashMap<>();
        JsonElement filesElement = root.get("files");
        if (filesElement == null || !filesElement.isJsonArray()) return Collections.unmodifiableMap(map);
        for (JsonElement element : filesElement.getAsJsonArray()) {
            if (!element.isJsonObject()) continue;
            JsonObject o = element.getAsJsonObject();
            JsonElement sizeElement = o.get("size");
            // Only a JSON number is accepted; a quoted size or any other type becomes -1.
            long size = sizeElement != null && sizeElement.isJsonPrimitive()
                    && sizeElement.getAsJsonPrimitive().isNumber() ? sizeElement.getAsLong() : -1L;
            String path = str(o, "path");
            // An entry with no path is skipped; a repeated path overwrites the earlier entry but
            // keeps its original position in the map.
            if (!path.isEmpty()) map.put(path, new RemoteFile(str(o, "hash"), size));
        }
        return Collections.unmodifiableMap(map);
    }

    /** Starts the background refresh loops once; later calls do nothing. Property updates are posted to the
     *  JavaFX thread. */
    public static void start() {
        // compareAndSet makes start idempotent and thread-safe: only the first caller creates the
        // executor.
        if (!started.compareAndSet(false, true)) return;
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Forgepath data");
            // Daemon, so the refresh thread never keeps the JVM alive after the UI exits.
            t.setDaemon(true);
            return t;
        });
        // Status flags and the server ping refresh every minute.
        executor.scheduleWithFixedDelay(() -> { refreshMaintenance(); refreshStatus(); }, 0, 60, TimeUnit.SECONDS);
        // Remote configs, news and the pack version refresh every ten minutes.
        executor.scheduleWithFixedDelay(() -> {
            ForgepathRoutes.refreshConfig();
            refreshNews();
            refreshPackVersion();
            ForgepathQualityPresets.refresh();
            ForgepathAddons.loadBlocklist(true);
        }, 0, 10, TimeUnit.MINUTES);
    }

    /** Pings the server and publishes the result, retrying once after a short pause so a transient failure
     *  doesn't show as offline. */
    public static void refreshStatus() {
        ServerStatus result = new ServerStatus(false, -1, -1);
        for (int attempt = 1; attempt <= 2; attempt++) {
            try {
                // Two attempts at most; the first success breaks out, so result keeps the offline
                // default only when both fail.
                result = ping(SERVER_HOST, SERVER_PORT);
                break;
            } catch (Exception e) {
                Logger.LOG.info("Forgepath server ping failed (attempt " + attempt + "): " + e);
                if (attempt == 1) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        // An interrupt ends the retries early and publishes the offline default
                        // rather than sleeping on.
                        break;
                    }
                }
            }
        }
        // Copied into an effectively final local so the lambda can capture it; result is
        // reassigned in the loop.
        ServerStatus r = result;
        Platform.runLater(() -> status.set(r));
    }

    /** Reads the maintenance and beta flags from the status JSON. A 404 clears both; any other failure keeps
     *  the current values. */
    static void refreshMaintenance() {
        @Nullable Maintenance result;
        @Nullable BetaGate gate;
        try {
            String json = get(STATUS_URL);
            result = parseMaintenance(json);
            gate = parseBetaGate(json);
        } catch (NotFound notDeployed) {
            result = null;
            gate = null;
        } catch (Exception e) {
            Logger.LOG.info("Forgepath status flags unavailable: " + e);
            return;
        }
        @Nullable Maintenance m = result;
        @Nullable BetaGate g = gate;
        Platform.runLater(() -> {
            maintenance.set(m);
            betaGate.set(g);
        });
    }

    /** The beta-opening gate, or null when the flag is absent or the beta is already open. */
    @Nullable
    static BetaGate parseBetaGate(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonElement b = root.get("beta");
        if (b == null || !b.isJsonObject()) return null;
        JsonObject o = b.getAsJsonObject();
        JsonElement open = o.get("open");
        // The gate exists only when open is an explicit boolean false; a missing, non-boolean or
        // true value yields null.
        if (open == null || !open.isJsonPrimitive() || !open.getAsJsonPrimitive().isBoolean() || open.getAsBoolean()) {
            return null;
        }
        JsonElement endedElement = o.get("ended");
        boolean ended = endedElement != null && endedElement.isJsonPrimitive()
                && endedElement.getAsJsonPrimitive().isBoolean() && endedElement.getAsBoolean();
        @Nullable OffsetDateTime opensAt = null;
        String text = str(o, "opensAt");
        // An ended beta never carries an opening time, even when the JSON supplies one.
        if (!ended && !text.isEmpty()) {
            try {
                opensAt = OffsetDateTime.parse(text);
            } catch (DateTimeParseException e) {
                // An unparsable time is logged and left null, so the gate still shows, just
                // without a date.
                Logger.LOG.warning("Bad beta opening time: " + text);
            }
        }
        return new BetaGate(str(o, "message"), opensAt, ended);
    }

    /** Pure parse of the {@code maintenance} block: null unless {@code active} is true; an absent {@code until} means open-ended. */
    @Nullable
    static Maintenance parseMaintenance(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonElement m = root.get("maintenance");
        if (m == null || !m.isJsonObject()) return null;
        JsonObject o = m.getAsJsonObject();
        JsonElement active = o.get("active");
        // Unlike the beta flag, active is read with getAsBoolean without a type check, so a
        // primitive such as the string "true" also counts.
        if (active == null || !active.isJsonPrimitive() || !active.getAsBoolean()) return null;
        @Nullable OffsetDateTime until = null;
        String untilText = str(o, "until");
        if (!untilText.isEmpty()) {
            try {
                until = OffsetDateTime.parse(untilText);
            } catch (DateTimeParseException e) {
                Logger.LOG.warning("Bad maintenance end time: " + untilText);
            }
        }
        return new Maintenance(str(o, "message"), until);
    }

    private static void refreshNews() {
        try {
            JsonObject root = JsonParser.parseString(get(NEWS_URL)).getAsJsonObject();
            // A missing or non-array entries field, or a non-object entry, throws and is caught
            // below, so the previous news list stays in place.
            JsonArray array = root.getAsJsonArray("entries");
            List<NewsEntry> list = new ArrayList<>();
            for (JsonElement element : array) {
                JsonObject o = element.getAsJsonObject();
                list.add(new NewsEntry(str(o, "date"), str(o, "title"), str(o, "summary"), str(o, "url")));
            }
            // An immutable copy is handed to the JavaFX thread, matching the Unmodifiable type of
            // the property.
            List<NewsEntry> copy = List.copyOf(list);
            Platform.runLater(() -> news.set(copy));
        } catch (Exception e) {
            Logger.LOG.warning("Unable to load Forgepath news", e);
        }
    }

    private static void refreshPackVersion() {
        try {
            JsonObject root = JsonParser.parseString(get(ForgepathBootstrap.MANIFEST_URL)).getAsJsonObject();
            String version = str(root, "version");
            Map<String, RemoteFile> files = parsePackFiles(root);
            Platform.runLater(() -> {
                remotePackFiles.set(files);
                // An empty or absent version is published as null, not as an empty string.
                remotePackVersion.set(version.isEmpty() ? null : version);
            });
        } catch (Exception e) {
            Logger.LOG.warning("Unable to read Forgepath modpack version", e);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // An absent key or JSON null becomes ""; callers treat "" as "not set". Non-primitive
        // values make getAsString throw.
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String get(String url) throws IOException, InterruptedException {
        return fetch(url);
    }

    /** Reads a source: a local {@code file:} URI straight off disk, anything else over HTTP, decoded as UTF-8.
     *  Throws {@link NotFound} on an HTTP 404. */
    static String fetch(String url) throws IOException {
        if (url.startsWith("file:")) {
            // Throws an IOException when the file is absent, so the caller can tolerate it.
            return Files.readString(Path.of(URI.create(url)), StandardCharsets.UTF_8);
        }
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        try {
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(10000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "ForgepathLauncher");
            int code = conn.getResponseCode();
            // 404 is checked before the generic 2xx test so callers can catch NotFound separately.
            if (code == HttpURLConnection.HTTP_NOT_FOUND) throw new NotFound(url);
            if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + url);
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            // Disconnect runs on every path, including the exceptions thrown above.
            conn.disconnect();
        }
    }

    /** An HTTP 404 from a remote source. Lets callers tell "not deployed yet" apart from a real outage. */
    static final class NotFound extends IOException {
        NotFound(String url) {
            super("HTTP 404 for " + url);
        }
    }

    /** A minimal Server List Ping with a 4-second timeout — no Minecraft dependency. */
    static ServerStatus ping(String host, int port) throws IOException {
        return ping(host, port, 4000);
    }

    /** Pings with a caller-chosen timeout for the connect and each read. */
    static ServerStatus ping(String host, int port, int timeoutMillis) throws IOException {
        try (Socket socket = new Socket()) {
            // Bound connect + each read, so a filtered port can never hang the refresh.
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            socket.setSoTimeout(timeoutMillis);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());

            ByteArrayOutputStream handshake = new ByteArrayOutputStream();
            writeVarInt(handshake, 0x00);
            // Protocol version sent in the handshake; a status reply does not depend on it
            // matching the server.
            writeVarInt(handshake, 767);
            byte[] hostBytes = host.getBytes(StandardCharsets.UTF_8);
            writeVarInt(handshake, hostBytes.length);
            handshake.write(hostBytes);
            // The port is written as an unsigned short, big-endian: for 25565, bytes 0x63 then
            // 0xDD.
            handshake.write((port >> 8) & 0xFF);
            handshake.write(port & 0xFF);
            writeVarInt(handshake, 1); // next state: status
            writePacket(out, handshake.toByteArray());
            // An empty status request is body 0x00, framed as length 1 by writePacket.
            writePacket(out, new byte[]{0x00}); // status request
            out.flush();

            // The outer length is read and discarded; the packet id and string length that follow
            // give the real bounds.
            readVarInt(in);                       // packet length
            if (readVarInt(in) != 0x00) throw new IOException("Unexpected status packet");
            int length = readVarInt(in);
            // Caps the allocation at 1 MiB so a corrupt or hostile length cannot exhaust memory.
            if (length <= 0 || length > 1_048_576) throw new IOException("Bad status length " + length);
            byte[] json = new byte[length];
            in.readFully(json);
            JsonObject players = JsonParser.parseString(new String(json, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("players");
            // Any reply reaching this point counts as online, even without a players block; counts
            // then stay -1.
            int online = players != null && players.has("online") ? players.get("online").getAsInt() : -1;
            int max = players != null && players.has("max") ? players.get("max").getAsInt() : -1;
            return new ServerStatus(true, online, max);
        }
    }

    private static void writePacket(OutputStream out, byte[] body) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        writeVarInt(packet, body.length);
        packet.write(body);
        out.write(packet.toByteArray());
    }

    private static void writeVarInt(ByteArrayOutputStream out, int value) {
        // VarInt encoding: 7 bits per byte, low group first, high bit set while more follow. For
        // example 300 becomes 0xAC 0x02. The unsigned shift ends the loop for negative values
        // after five bytes.
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        // At most five bytes, shifts 0 to 28, which is enough for a 32-bit value; a sixth
        // continuation byte is rejected.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }
}
