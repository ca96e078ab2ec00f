/*
 * Tests ForgepathAddons.install against a loopback HTTP server that acts as the addon repository:
 * project and version JSON under /v2/project/, jar bytes under /files/, and a blocklist, all
 * served from FILES. The setup has to run in order: fill FILES, create the one game instance whose
 * mods folder is inspected, load the blocklist, then initialize Controllers. That order matters
 * because install reports each refusal as a dialog in the Controllers decorator. Each test
 * installs a project's first listed version, then checks either the refusal dialog's label or the
 * jars written to mods, and closeDialogs clears dialogs between tests.
 */
package org.caltatia.hmcl.forgepath;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import org.caltatia.hmcl.addon.AddonRepository;
import org.caltatia.hmcl.addon.RemoteAddon;
import org.caltatia.hmcl.download.DownloadProvider;
import org.caltatia.hmcl.game.GameInstanceManifest;
import org.caltatia.hmcl.game.HMCLGameRepository;
import org.caltatia.hmcl.game.DefaultGameRepositoryDraft;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.DialogUtils;
import org.caltatia.hmcl.ui.FxThread;
import org.caltatia.hmcl.ui.construct.DialogCloseEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.caltatia.hmcl.util.i18n.I18n.i18n;
import static org.junit.jupiter.api.Assertions.*;

/** ForgepathAddons.install with versions read from a loopback addon repository. */
class ForgepathAddonsInstallTest {
    /**
     * Bodies are keyed by request path without the query string, so every path the repository may
     * request must be registered here before a test runs.
     */
    private static final Map<String, byte[]> FILES = new HashMap<>();
    private static HttpServer server;
    /**
     * Set only once the port is known; version() puts it into each file URL, so every project()
     * call must come after it is assigned.
     */
    private static String base;
    private static AddonRepository repository;
    private static HMCLGameRepository games;
    private static Path mods;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = FILES.get(exchange.getRequestURI().getPath());
            // An unknown path gets 404 with length -1, meaning no body; a known one gets 200 with
            // its exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Everything the home page behind Controllers fetches stays on this server.
        for (String key : List.of("status", "news", "hero", "routes", "presets", "manifest", "requirements"))
            System.setProperty("forgepath." + key, base + "/none");
        System.setProperty("forgepath.ping", "127.0.0.1:" + server.getAddress().getPort());
        System.setProperty("forgepath.social.url", "off");
        System.setProperty("forgepath.blocked", base + "/blocked.json");
        // The repository is rooted at this server, so its project and version lookups are answered
        // from the /v2/project/ entries registered below.
        repository = new AddonRepository(base);

        // The rule blocks the xray-goggles slug with reason cheating; the refusal quotes the
        // project title, which is the slug plus " title", and this reason.
        text("/blocked.json", "{\"rules\":[{\"modrinth\":[\"xray-goggles\"],\"name\":\"Xray\",\"reason\":\"cheating\"}]}");
        // P1 requires P2 and marks P5 incompatible, so installing P1 should add a lumen-core jar
        // and nothing from P5.
        project("P1", "trail-lights", version("P1", "trail-lights", "2.0.1", "1.21.11", "fabric", "2025-11-20",
                "{\"project_id\":\"P2\",\"dependency_type\":\"required\"},{\"project_id\":\"P5\",\"dependency_type\":\"incompatible\"}"));
        // 1.5.0 is newest but forge only, and 1.3.0 is fabric but older. 1.4.0 lists quilt and
        // fabric, because its loaders string closes and reopens a JSON string to make two array
        // items. The expected dependency is therefore 1.4.0.
        project("P2", "lumen-core",
                version("P2", "lumen-core", "1.5.0", "1.21.11", "forge", "2025-12-01", ""),
                version("P2", "lumen-core", "1.4.0", "1.21.11", "quilt\",\"fabric", "2025-11-18", ""),
                version("P2", "lumen-core", "1.3.0", "1.21.11", "fabric", "2025-10-01", ""));
        // P3 targets only 1.20.1, P4 only forge, and P5 is blocklisted; each is the failing case
        // of exactly one refusal test.
        project("P3", "old-paths", version("P3", "old-paths", "0.3.0", "1.20.1", "fabric", "2024-03-02", ""));
        project("P4", "forge-bellows", version("P4", "forge-bellows", "1.1.0", "1.21.11", "forge", "2025-10-10", ""));
        project("P5", "xray-goggles", version("P5", "xray-goggles", "3.0.0", "1.21.11", "fabric", "2025-11-01", ""));

        games = new HMCLGameRepository(dir);
        DefaultGameRepositoryDraft draft = games.openDraft();
        draft.putInstance(ForgepathBootstrap.INSTANCE_ID, new GameInstanceManifest(ForgepathBootstrap.INSTANCE_ID.id(),
                null, null, List.of(), List.of(), List.of(), List.of(), true));
        draft.commit();
        mods = games.findInstance(ForgepathBootstrap.INSTANCE_ID).getRunDirectory().resolve("mods");

        // Must run after /blocked.json is registered, because the blocklist property points at
        // that path.
        ForgepathAddons.loadBlocklist(true);
        // Controllers needs a Stage created on the JavaFX thread; refusal dialogs are later looked
        // up in its decorator.
        FxThread.run(() -> Controllers.initialize(new Stage()));
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @AfterEach
    void closeDialogs() throws Exception {
        // The loop closes whatever dialog the container property holds until the property is
        // empty, so the next test's lookup finds only its own dialog.
        FxThread.run(() -> {
            StackPane dialogs = Controllers.getDecorator().getDialogContainer();
            Object shown;
            while ((shown = dialogs.getProperties().get(DialogUtils.PROPERTY_DIALOG_INSTANCE)) != null)
                ((javafx.scene.Node) shown).fireEvent(new DialogCloseEvent());
        });
    }

    @Test
    void blockedProjectIsRefused() throws Exception {
        assertRefused("P5", i18n("forgepath.addons.banned", "xray-goggles title", "cheating"));
    }

    @Test
    void versionForAnotherGameVersionIsRefused() throws Exception {
        assertRefused("P3", i18n("forgepath.addons.wrong_version", ForgepathAddons.GAME_VERSION));
    }

    @Test
    void modWithoutFabricOrQuiltIsRefused() throws Exception {
        assertRefused("P4", i18n("forgepath.addons.not_fabric"));
    }

    @Test
    void requiredDependencyIsInstalledAtItsNewestFabricVersion() throws Exception {
        install("P1");
        Path mod = mods.resolve("trail-lights-2.0.1.jar");
        Path dependency = mods.resolve("lumen-core-1.4.0.jar");
        // The jars appear after install returns, so this polls up to 100 times at 100 ms, about 10
        // s. The extra 300 ms lets any unexpected jar, such as P5 or another lumen-core version,
        // appear before the folder is listed.
        for (int i = 0; i < 100 && !(Files.exists(mod) && Files.exists(dependency)); i++) Thread.sleep(100);
        Thread.sleep(300);
        try (Stream<Path> files = Files.list(mods)) {
            // Exactly these two names: the dependency at 1.4.0 and the mod itself, with nothing
            // from the incompatible P5.
            assertEquals(List.of("lumen-core-1.4.0.jar", "trail-lights-2.0.1.jar"),
                    files.map(p -> p.getFileName().toString()).sorted().toList());
        }
        // The saved dependency must equal the served bytes, whose SHA-1 is the one published in
        // its version JSON.
        assertArrayEquals(FILES.get("/files/lumen-core-1.4.0.jar"), Files.readAllBytes(dependency));
    }

    private static void assertRefused(String projectId, String message) throws Exception {
        install(projectId);
        // This runs on the JavaFX thread with no waiting, so the refusal dialog must already be in
        // place when the lookup runs there.
        Object dialog = FxThread.call(() -> Controllers.getDecorator().getDialogContainer()
                .getProperties().get(DialogUtils.PROPERTY_DIALOG_INSTANCE));
        assertNotNull(dialog);
        assertTrue(((javafx.scene.Parent) dialog).lookupAll(".label").stream()
                .anyMatch(n -> message.equals(((Label) n).getText())), message);
    }

    private static void install(String projectId) throws Exception {
        RemoteAddon addon = repository.getAddon(DownloadProvider.DIRECT, projectId);
        // Takes the first version the repository returns; P1, P3, P4 and P5 each publish just one.
        RemoteAddon.Version version = repository.getRemoteVersionsById(DownloadProvider.DIRECT, projectId).findFirst().orElseThrow();
        FxThread.run(() -> ForgepathAddons.install(DownloadProvider.DIRECT, games, null, addon, version, "mods"));
    }

    private static void project(String id, String slug, String... versions) {
        text("/v2/project/" + id, "{\"id\":\"" + id + "\",\"slug\":\"" + slug + "\",\"title\":\"" + slug
                + " title\",\"description\":\"d\"}");
        text("/v2/project/" + id + "/version", "[" + String.join(",", versions) + "]");
    }

    /** A version JSON with one jar, whose bytes are served under /files/. */
    private static String version(String project, String slug, String number, String game, String loaders,
                                  String date, String dependencies) {
        // For example, lumen-core and 1.4.0 give lumen-core-1.4.0.jar, the name the dependency
        // test looks for.
        String name = slug + "-" + number + ".jar";
        byte[] jar = jar(slug.replace("-", ""), number);
        FILES.put("/files/" + name, jar);
        // The version id is the project plus the number, such as P21.4.0. Loaders are spliced in
        // raw, and the single primary file carries the jar's lowercase hex SHA-1.
        return "{\"id\":\"" + project + number + "\",\"project_id\":\"" + project + "\",\"name\":\"" + name
                + "\",\"version_number\":\"" + number + "\",\"game_versions\":[\"" + game + "\"],\"loaders\":[\""
                + loaders + "\"],\"date_published\":\"" + date + "T10:00:00Z\",\"files\":[{\"url\":\"" + base
                + "/files/" + name + "\",\"filename\":\"" + name + "\",\"primary\":true,\"hashes\":{\"sha1\":\""
                + sha1(jar) + "\"}}],\"dependencies\":[" + dependencies + "]}";
    }

    private static byte[] jar(String modId, String version) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("fabric.mod.json"));
                zip.write(("{\"id\":\"" + modId + "\",\"version\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8));
            }
            // Read only after try-with-resources has closed the zip stream, which is when the
            // archive's central directory is written.
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void text(String path, String body) {
        FILES.put(path, body.getBytes(StandardCharsets.UTF_8));
    }
}
