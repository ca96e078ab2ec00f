package org.caltatia.hmcl.ui.instances;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import org.caltatia.hmcl.game.GameInstanceID;
import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.game.HMCLGameRepository;
import org.caltatia.hmcl.ui.FxThread;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class DownloadListPageTest {

    @Test
    void choosingAVersionOfAResultHandsItToTheCallback(@TempDir Path dir) throws Exception {
        CompletableFuture<String> searched = new CompletableFuture<>();
        Map<String, String> answers = Map.of(
                "/v2/search", "{\"hits\":[{\"project_id\":\"P7\",\"slug\":\"dusk-shaders\",\"title\":\"Dusk\",\"description\":\"Warm\"}]}",
                "/v2/project/P7/version", "[{\"id\":\"V71\",\"project_id\":\"P7\",\"name\":\"Dusk 2.2\",\"version_number\":\"2.2\","
                        + "\"game_versions\":[\"1.21.11\"],\"loaders\":[\"iris\"],\"date_published\":\"2025-11-12T08:00:00Z\","
                        + "\"files\":[{\"url\":\"http://127.0.0.1/x.zip\",\"filename\":\"dusk-2.2.zip\",\"primary\":true,"
                        + "\"hashes\":{\"sha1\":\"ab\"}}],\"dependencies\":[]}]");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/v2/search"))
                searched.complete(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
            byte[] body = answers.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            if (body.length > 0) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("forgepath.addons.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            HMCLGameRepository repository = new HMCLGameRepository(dir);
            GameInstanceID id = new GameInstanceID("Forgepath");
            CompletableFuture<List<Object>> chosen = new CompletableFuture<>();
            DownloadListPage page = FxThread.call(() -> HMCLLocalizedDownloadListPage.ofShaderPack(
                    (provider, repo, instance, addon, version) -> chosen.complete(List.of(repo, instance, addon.slug(), version.id(), version.file().sha1())),
                    false));
            FxThread.run(() -> page.loadInstance(HMCLGameInstance.Optional.of(repository, id)));

            assertTrue(searched.get(5, TimeUnit.SECONDS).contains("facets=[[\"project_type:shader\"]]"));
            ListView<?> results = list(page, 0);
            ListView<?> versions = list(page, 1);
            waitFor(() -> !results.getItems().isEmpty());
            FxThread.run(() -> results.getSelectionModel().select(0));
            waitFor(() -> !versions.getItems().isEmpty());
            FxThread.run(() -> {
                versions.getSelectionModel().select(0);
                ((Button) page.lookupAll(".fp-btn-primary").stream().reduce((a, b) -> b).orElseThrow()).fire();
            });
            assertEquals(List.of(repository, id, "dusk-shaders", "V71", "ab"), chosen.get(5, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }

    private static ListView<?> list(Node page, int index) throws Exception {
        return (ListView<?>) FxThread.call(() -> page.lookupAll(".list-view").toArray()[index]);
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !FxThread.call(condition); i++) Thread.sleep(50);
        assertTrue(FxThread.call(condition));
    }
}
