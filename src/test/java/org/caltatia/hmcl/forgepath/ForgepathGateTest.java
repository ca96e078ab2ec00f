/*
 * Checks the heartbeat that ForgepathGate.startHeartbeat sends while a game process runs. A
 * loopback server at /v1/heartbeat recomputes the MAC from the request's sessionId and ts with the
 * test key. It then completes a future with that value and the sent one. The game is a hand-built
 * Process that blocks in waitFor until destroy is called.
 */
package org.caltatia.hmcl.forgepath;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import org.caltatia.hmcl.util.platform.ManagedProcess;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ForgepathGateTest {

    @Test
    void heartbeatCarriesTheSessionKeyMacOfItsTimestamp() throws Exception {
        byte[] key = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        CompletableFuture<String[]> beat = new CompletableFuture<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/heartbeat", ex -> {
            JsonObject in = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            byte[] out = "{\"code\":\"SESSION_ENDED\"}".getBytes(StandardCharsets.UTF_8); // one beat is enough
            // The reply goes out before the MAC is computed, so the client is answered even if the
            // computation fails.
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(key, "HmacSHA256"));
                // The signed text is fpgate-hb|v1|, then the session id and the timestamp joined
                // by bars. The MAC is HMAC-SHA256 over that text with the raw key bytes, encoded
                // as unpadded base64url.
                String text = "fpgate-hb|v1|" + in.get("sessionId").getAsString() + "|" + in.get("ts").getAsLong();
                beat.complete(new String[] {Base64.getUrlEncoder().withoutPadding().encodeToString(
                        mac.doFinal(text.getBytes(StandardCharsets.UTF_8))), in.get("mac").getAsString()});
            } catch (Exception e) {
                beat.completeExceptionally(e);
            }
        });
        server.start();
        System.setProperty("forgepath.gate.url", "http://127.0.0.1:" + server.getAddress().getPort());
        CountDownLatch exited = new CountDownLatch(1);
        Process game = new Process() {
            @Override public OutputStream getOutputStream() { return OutputStream.nullOutputStream(); }
            @Override public InputStream getInputStream() { return InputStream.nullInputStream(); }
            @Override public InputStream getErrorStream() { return InputStream.nullInputStream(); }
            @Override public int waitFor() throws InterruptedException { exited.await(); return 0; }
            @Override public int exitValue() {
                // Throwing IllegalThreadStateException is how a Process reports from exitValue
                // that it is still running.
                if (exited.getCount() > 0) throw new IllegalThreadStateException();
                return 0;
            }
            @Override public void destroy() { exited.countDown(); }
        };
        try {
            // The ticket carries the key as unpadded base64url, so the client must decode it back
            // to the same 32 bytes for its MAC to match the server's.
            String sessionKey = Base64.getUrlEncoder().withoutPadding().encodeToString(key);
            ForgepathGate.startHeartbeat(new ForgepathGate.Ticket("launch", "sid-7", sessionKey, 1), new ManagedProcess(game));
            String[] expectedAndSent = beat.get(10, TimeUnit.SECONDS);
            assertEquals(expectedAndSent[0], expectedAndSent[1]);
        } finally {
            // Releasing the latch lets any thread blocked in waitFor return.
            game.destroy();
            server.stop(0);
        }
    }
}
