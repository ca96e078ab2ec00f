package org.caltatia.hmcl.upgrade;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;
import org.caltatia.hmcl.Metadata;
import org.caltatia.hmcl.ui.FxThread;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdateCheckerTest {

    @Test
    void onlyAHigherFeedVersionIsNewerAndDevBuildsNeverAre() {
        assertTrue(UpdateChecker.isNewer("1.0.1", "1.0.0"));
        assertFalse(UpdateChecker.isNewer("1.0.0", "1.0.0"));
        assertFalse(UpdateChecker.isNewer("0.9.9", "1.0.0"));
        assertFalse(UpdateChecker.isNewer("9.0.0", "@develop@"));
        assertFalse(UpdateChecker.isNewer("9.0.0", "1.0.0-SNAPSHOT"));
    }

    @Test
    void readsTheChannelDocumentOfTheFeed() throws Exception {
        String sha = "ab".repeat(32);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed/release.json", exchange -> {
            byte[] body = ("{\"version\":\"1.0.1\",\"jar\":\"http://127.0.0.1/l.jar\",\"sha256\":\"" + sha + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("forgepath.update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/feed");
        try {
            FxThread.run(() -> { });
            UpdateChecker.requestCheckUpdate(UpdateChannel.RELEASE, false);
            for (int i = 0; i < 100 && UpdateChecker.getLatestVersion() == null; i++) Thread.sleep(100);
            RemoteVersion latest = UpdateChecker.getLatestVersion();
            assertNotNull(latest);
            assertEquals("1.0.1", latest.version());
            assertEquals("http://127.0.0.1/l.jar", latest.url());
            assertTrue(IntegrityChecker.isForgepathVerifiable(latest));
            // the tests run from classes, a development build: never outdated
            assertTrue(Metadata.VERSION.startsWith("@"));
            Thread.sleep(300); // the check hands its answer to the FX thread
            assertFalse(FxThread.call(UpdateChecker::isOutdated));
        } finally {
            System.clearProperty("forgepath.update.url");
            server.stop(0);
        }
    }
}
