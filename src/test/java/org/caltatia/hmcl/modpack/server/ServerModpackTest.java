/*
 * Exercises server-modpack install and sync against an in-process HTTP server on a loopback port.
 * Before each test the server answers every path from the served map, the components lookup
 * property is pointed at it, and two component descriptors (game 1 and fabric 2) are published
 * with SHA-1-checked artifacts. publish serves the pack files plus a manifest of their paths and
 * hashes, and install passes that same manifest to the install task. Later calls to publish
 * overwrite entries, which drives ServerModpackCompletionTask through its update, recovery,
 * checksum-failure and offline paths.
 */
package org.caltatia.hmcl.modpack.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import org.caltatia.hmcl.game.GameInstanceID;
import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.game.HMCLGameRepository;
import org.caltatia.hmcl.game.ModpackHelper;
import org.caltatia.hmcl.modpack.ModpackConfiguration;
import org.caltatia.hmcl.task.TaskExecutor;
import org.caltatia.hmcl.util.gson.JsonUtils;
import org.caltatia.hmcl.util.io.ChecksumMismatchException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerModpackTest {
    /**
     * Every test installs under this one id, so paths such as versions/Forgepath/Forgepath.jar are
     * known in advance.
     */
    private static final GameInstanceID ID = new GameInstanceID("Forgepath");

    @TempDir
    Path base;
    /**
     * Maps a request path to its body. The HTTP server's handler reads it while the test writes
     * it, hence the concurrent map. Serving a path again replaces its body, and entries are never
     * removed.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private HttpServer server;
    private String url;
    private HMCLGameRepository repository;

    @BeforeEach
    void start() throws Exception {
        // Port 0 asks the system for a free port; the real port is read back when url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // An unknown path gets 404 with length -1, which HttpServer treats as no body; a known
            // path gets 200 with its exact byte length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        // The descriptors served below use the same /components prefix, so lookups through this
        // property resolve against the served map.
        System.setProperty("forgepath.components.url", url + "/components");
        serve("/components/game/1.json", component("game", "1", "a.Main", "\"client\":" + artifact("/jars/game.jar", "game")));
        // substring(1) drops the opening brace of the artifact JSON, so its url, sha1 and size
        // join the library object after name and path, and the artifact's closing brace closes
        // that object.
        serve("/components/fabric/2.json", component("fabric", "2", "knot.Client", "\"libraries\":[{\"name\":\"f:l:2\","
                + "\"path\":\"f/l/2/l-2.jar\"," + artifact("/jars/loader.jar", "loader").substring(1) + "]"));
        repository = new HMCLGameRepository(base);
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void installDownloadsCheckedFilesAndRecordsTheServerModpack() throws Exception {
        // Two files are listed, and the recorded manifest later reports exactly two entries.
        HMCLGameInstance instance = install(Map.of("mods/a.jar", "a1", "config/b.txt", "b1"));

        assertTrue(instance.isModpack());
        assertEquals(repository.getInstanceRoot(ID), instance.getRunDirectory());
        assertEquals("a1", Files.readString(instance.getRunDirectory().resolve("mods/a.jar")));
        // The game jar lands under versions/<id>/<id>.jar and the loader under libraries/ at its
        // declared path. The main class comes from the fabric descriptor, not from game's a.Main.
        assertEquals("game", Files.readString(base.resolve("versions/Forgepath/Forgepath.jar")));
        assertEquals("loader", Files.readString(base.resolve("libraries/f/l/2/l-2.jar")));
        assertEquals("knot.Client", instance.getManifest().getMainClass());
        ModpackConfiguration<ServerModpackManifest> configuration = JsonUtils.fromJsonFile(
                instance.getModpackConfigurationFile(), ModpackConfiguration.typeOf(ServerModpackManifest.class));
        assertEquals("Server", configuration.getType());
        assertEquals(2, configuration.getManifest().getFiles().size());
    }

    @Test
    void syncReplacesChangedFilesAndRemovesDroppedOnes() throws Exception {
        // After the install, publishing again overwrites a.jar's body, adds new.jar and drops
        // old.jar from the manifest. old.jar stays in the served map, so its removal follows the
        // manifest, not a 404.
        HMCLGameInstance instance = install(Map.of("mods/a.jar", "a1", "mods/old.jar", "o"));
        publish(Map.of("mods/a.jar", "a2", "mods/new.jar", "n"));

        // The two-argument constructor takes no configuration, so it works from what the install
        // recorded; test() reports whether the run succeeded.
        assertTrue(new ServerModpackCompletionTask(repository.getDependency(), instance).executor().test());

        Path mods = instance.getRunDirectory().resolve("mods");
        assertEquals("a2", Files.readString(mods.resolve("a.jar")));
        assertEquals("n", Files.readString(mods.resolve("new.jar")));
        assertFalse(Files.exists(mods.resolve("old.jar")));
    }

    @Test
    void recoveryRepairsAnInstanceWithoutConfigurationInPlace() throws Exception {
        Path root = repository.getInstanceRoot(ID);
        // Builds an instance by hand with a minimal version JSON and no modpack configuration.
        // mine.jar is in no manifest and must survive, while the listed a.jar must be replaced.
        Files.createDirectories(root.resolve("mods"));
        Files.writeString(root.resolve("Forgepath.json"), "{\"id\":\"Forgepath\",\"isolated\":true}");
        Files.writeString(root.resolve("mods/a.jar"), "stale");
        Files.writeString(root.resolve("mods/mine.jar"), "player's");
        repository.refresh();
        publish(Map.of("mods/a.jar", "a2"));

        HMCLGameInstance instance = repository.findInstance(ID);
        AtomicBoolean reloadedRepaired = new AtomicBoolean();
        // Each refresh passes in the repository, so the flag ends up holding isModpack as seen by
        // the last refresh after the task.
        repository.addRefreshListener(r -> reloadedRepaired.set(r.findInstance(ID).isModpack()));
        // The configuration is built from only the pack base URL; the manifest is then fetched
        // from server-manifest.json under it.
        assertTrue(new ServerModpackCompletionTask(repository.getDependency(), instance,
                ServerModpackCompletionTask.recoveryConfiguration(url + "/pack"), false).executor().test());

        assertTrue(instance.isModpack());
        assertTrue(reloadedRepaired.get()); // the last reload, which Home follows, sees the repaired pack
        assertEquals("a2", Files.readString(root.resolve("mods/a.jar")));
        assertEquals("player's", Files.readString(root.resolve("mods/mine.jar")));
    }

    @Test
    void wrongHashFailsWithChecksumMismatch() throws Exception {
        HMCLGameInstance instance = install(Map.of("mods/a.jar", "a1"));
        publish(Map.of("mods/a.jar", "a2"));
        // The manifest still carries the SHA-1 of "a2", but the body now served for a.jar is
        // different, so the download must fail its check.
        serve("/pack/mods/a.jar", "tampered".getBytes(StandardCharsets.UTF_8));

        TaskExecutor executor = new ServerModpackCompletionTask(repository.getDependency(), instance).executor();
        assertFalse(executor.test());
        Throwable cause = executor.getException();
        while (cause != null && !(cause instanceof ChecksumMismatchException)) cause = cause.getCause();
        assertNotNull(cause);
        // A failed check leaves the previously installed a1 content in place.
        assertEquals("a1", Files.readString(instance.getRunDirectory().resolve("mods/a.jar")));
    }

    @Test
    void unreachableManifestSkipsTheUpdateCheck() throws Exception {
        HMCLGameInstance instance = install(Map.of("mods/a.jar", "a1"));
        // With the server down the manifest cannot be fetched, yet the task still succeeds and
        // reports the update check as skipped.
        server.stop(0);
        ServerModpackCompletionTask task = new ServerModpackCompletionTask(repository.getDependency(), instance);

        assertTrue(task.executor().test());
        assertTrue(task.isUpdateCheckSkipped());
    }

    private HMCLGameInstance install(Map<String, String> files) throws Exception {
        // The exact string that is served is parsed for the install, so the installed manifest
        // matches the one later syncs download.
        ServerModpackManifest manifest = JsonUtils.GSON.fromJson(publish(files), ServerModpackManifest.class);
        assertTrue(ModpackHelper.getInstallTask(repository, manifest, ID, manifest.toModpack()).executor().test());
        return repository.findInstance(ID);
    }

    /** Serves the files and a manifest listing them at /pack/server-manifest.json; returns the manifest. */
    private String publish(Map<String, String> files) throws Exception {
        JsonArray entries = new JsonArray();
        for (Map.Entry<String, String> file : files.entrySet()) {
            byte[] content = file.getValue().getBytes(StandardCharsets.UTF_8);
            serve("/pack/" + file.getKey(), content);
            JsonObject entry = new JsonObject();
            entry.addProperty("path", file.getKey());
            entry.addProperty("hash", sha1(content));
            entries.add(entry);
        }
        JsonObject manifest = new JsonObject();
        manifest.addProperty("name", "Forgepath");
        // The version grows with the served count. The four component entries plus a.jar and
        // old.jar give "1.6"; the later publish adds new.jar and gives "1.8". Each publish
        // therefore differs from the last, except one that only overwrites existing paths.
        manifest.addProperty("version", "1." + served.size());
        manifest.addProperty("fileApi", url + "/pack");
        manifest.add("files", entries);
        // These addon ids and versions match the descriptor paths /components/game/1.json and
        // /components/fabric/2.json.
        manifest.add("addons", JsonUtils.GSON.toJsonTree(List.of(
                new ServerModpackManifest.Addon("game", "1"), new ServerModpackManifest.Addon("fabric", "2"))));
        serve("/pack/server-manifest.json", manifest.toString().getBytes(StandardCharsets.UTF_8));
        return manifest.toString();
    }

    private void serve(String path, byte[] content) {
        served.put(path, content);
    }

    private void serve(String path, String content) {
        serve(path, content.getBytes(StandardCharsets.UTF_8));
    }

    private String component(String id, String version, String mainClass, String rest) {
        // Plain concatenation with no escaping, so values must not contain quotes or backslashes;
        // rest supplies the remaining fields without a leading comma.
        return "{\"id\":\"" + id + "\",\"version\":\"" + version + "\",\"mainClass\":\"" + mainClass + "\"," + rest + "}";
    }

    /** Serves the content and returns its artifact JSON. */
    private String artifact(String path, String content) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        serve(path, bytes);
        // size is the UTF-8 byte count, which equals the string length only for ASCII content such
        // as "game".
        return "{\"url\":\"" + url + path + "\",\"sha1\":\"" + sha1(bytes) + "\",\"size\":" + bytes.length + "}";
    }

    private static String sha1(byte[] content) throws Exception {
        // Lowercase hex of SHA-1, always 40 characters.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content));
    }
}
