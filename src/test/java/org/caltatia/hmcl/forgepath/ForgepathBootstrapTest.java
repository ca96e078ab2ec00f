/*
 * Tests ForgepathBootstrap's completion task and relocate against a pack manifest served on
 * loopback. A static initializer starts the server and sets the manifest URL and data folder
 * properties before any test method runs. The manifest lists one file, mods/a.jar, whose served
 * content is "fresh". Each completion test builds its own instance in a fresh temporary directory;
 * the relocate test checks the game directory list and the current selection.
 */
package org.caltatia.hmcl.forgepath;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;
import org.caltatia.hmcl.game.DefaultGameRepositoryDraft;
import org.caltatia.hmcl.game.GameInstanceManifest;
import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.game.HMCLGameRepository;
import org.caltatia.hmcl.modpack.server.VerifyCache;
import org.caltatia.hmcl.setting.GameDirectoryManager;
import org.caltatia.hmcl.ui.FxThread;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Serves a pack at /pack/ on loopback; MANIFEST_URL and the data folder are this class's own. */
class ForgepathBootstrapTest {
    /**
     * Any path other than the manifest and these files yields an empty body, which the handler
     * turns into 404 with no content.
     */
    private static final Map<String, String> FILES = Map.of("/pack/mods/a.jar", "fresh");

    static {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Port 0 picks a free port that is known only after binding, so the manifest's fileApi
            // base is built from the bound port here.
            String pack = "http://127.0.0.1:" + server.getAddress().getPort() + "/pack";
            String manifest = "{\"name\":\"Forgepath\",\"version\":\"2\",\"fileApi\":\"" + pack
                    + "\",\"files\":[{\"path\":\"mods/a.jar\",\"hash\":\"" + sha1("fresh") + "\"}]}";
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                byte[] body = (path.equals("/pack/server-manifest.json") ? manifest : FILES.getOrDefault(path, ""))
                        .getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            System.setProperty("forgepath.manifest", pack + "/server-manifest.json");
            System.setProperty("forgepath.home", Files.createTempDirectory("fp-bootstrap").toString());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Test
    void unreadableConfigurationIsSyncedAsANewInstallFromTheManifestDirectory(@TempDir Path dir) throws Exception {
        HMCLGameInstance instance = instance(dir);
        // An unparseable configuration, unlike a missing one, makes the task sync the instance as
        // a new install.
        Files.writeString(instance.getModpackConfigurationFile(), "{not json");
        // A stale jar the verify cache vouches for: only a new install hashes it afresh.
        Path jar = Files.createDirectories(instance.getRunDirectory().resolve("mods")).resolve("a.jar");
        Files.writeString(jar, "stale");
        // The cache entry matches the stale jar's size (5, the same length as "fresh") and its
        // current mtime, but records the hash of "fresh". A check that trusted the cache would
        // therefore keep the stale bytes.
        Files.writeString(instance.getRunDirectory().resolve(VerifyCache.FILE_NAME), "{\"format\":1,\"files\":{\"mods/a.jar\":"
                + "{\"size\":5,\"mtime\":" + Files.getLastModifiedTime(jar).toMillis() + ",\"sha1\":\"" + sha1("fresh") + "\"}}}");

        assertTrue(ForgepathBootstrap.completionTask(instance.getRepository().getDependency(), instance).executor().test());
        // The jar now holds the served content, and the configuration reads back, so it was
        // rewritten.
        assertEquals("fresh", Files.readString(jar));
        assertNotNull(instance.readModpackConfiguration());
    }

    @Test
    void missingConfigurationIsNotSynced(@TempDir Path dir) throws Exception {
        HMCLGameInstance instance = instance(dir);

        // With no configuration file the task still reports success, but it downloads nothing and
        // the instance is not a modpack.
        assertTrue(ForgepathBootstrap.completionTask(instance.getRepository().getDependency(), instance).executor().test());
        assertFalse(Files.exists(instance.getRunDirectory().resolve("mods/a.jar")));
        assertFalse(instance.isModpack());
    }

    @Test
    void relocateAddsTheDirectoryOnceAndSelectsIt(@TempDir Path dir) throws Exception {
        // Touching the JavaFX thread first means it exists before relocate's reload reports on it.
        FxThread.run(() -> { });   // the repository reload reports on the JavaFX thread
        int before = count();
        assertTrue(ForgepathBootstrap.relocate(dir.resolve("games")));
        // games/x/.. names the same directory as games, so this second call must not add another
        // entry.
        assertTrue(ForgepathBootstrap.relocate(dir.resolve("games/x/..")));

        assertEquals(before + 1, count());
        assertEquals(dir.resolve("games"), GameDirectoryManager.getSelectedRepository().getBaseDirectory());
        assertTrue(Files.isDirectory(dir.resolve("games")));
    }

    private static int count() {
        int n = 0;
        // getGameDirectories is only iterated, so its entries are counted one by one.
        for (Object ignored : GameDirectoryManager.getGameDirectories()) n++;
        return n;
    }

    private static HMCLGameInstance instance(Path dir) throws Exception {
        HMCLGameRepository repository = new HMCLGameRepository(dir);
        DefaultGameRepositoryDraft draft = repository.openDraft();
        draft.putInstance(ForgepathBootstrap.INSTANCE_ID, new GameInstanceManifest("Forgepath", null, null,
                List.of(), List.of(), List.of(), List.of(), true));
        draft.commit();
        return repository.findInstance(ForgepathBootstrap.INSTANCE_ID);
    }

    private static String sha1(String content) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content.getBytes(StandardCharsets.UTF_8)));
    }
}
