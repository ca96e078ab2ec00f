/*
 * Tests ForgepathData's server ping over a raw loopback socket, plus its JSON parsers for
 * maintenance and beta gate notices. serve plays a one-shot server on a background thread that
 * captures the bytes the client sends. statusReply builds the framed answer, and the ping test
 * compares the captured bytes with a hand-built hex string.
 */
package org.caltatia.hmcl.forgepath;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ForgepathDataTest {

    /** A one-shot status server: reads the client's two frames, answers with {@code reply}, returns what it read. */
    private static CompletableFuture<byte[]> serve(ServerSocket server, int expected, byte[] reply) {
        // Runs on the common pool so that ping can connect while accept blocks; readNBytes waits
        // for exactly expected bytes, or end of stream, before the reply is written.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                byte[] got = in.readNBytes(expected);
                OutputStream out = s.getOutputStream();
                out.write(reply);
                out.flush();
                return got;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Each length is written as a single byte, so both the JSON and the body must stay under 128
     * bytes. For example, the players reply is 34 JSON bytes, giving a 36-byte body and a 37-byte
     * frame.
     */
    private static byte[] statusReply(int packetId, String json) {
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(packetId);
        body.write(text.length); // below 128: a one-byte VarInt
        body.writeBytes(text);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(body.size());
        frame.writeBytes(body.toByteArray());
        return frame.toByteArray();
    }

    @Test
    void pingSendsHandshakeAndStatusRequestAndReadsPlayers() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int port = server.getLocalPort();
            // handshake: id 0, protocol 767, "127.0.0.1", port (u16), next state 1; then the status request 01 00
            String expected = "10" + "00" + "ff05" + "09" + HexFormat.of().formatHex("127.0.0.1".getBytes(StandardCharsets.US_ASCII))
                    + String.format("%04x", port) + "01" + "0100";
            var read = serve(server, expected.length() / 2, statusReply(0, "{\"players\":{\"online\":7,\"max\":100}}"));

            ForgepathData.ServerStatus status = ForgepathData.ping("127.0.0.1", port, 3000);

            assertEquals(expected, HexFormat.of().formatHex(read.get(5, TimeUnit.SECONDS)));
            assertEquals(new ForgepathData.ServerStatus(true, 7, 100), status);
        }
    }

    @Test
    void pingRejectsAnotherPacket() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The reply carries packet id 1 instead of the 0 of a status response, and ping must
            // throw IOException for it.
            serve(server, 32, statusReply(1, "{}"));
            assertThrows(IOException.class, () -> ForgepathData.ping("127.0.0.1", server.getLocalPort(), 3000));
        }
    }

    @Test
    void maintenanceIsOnOnlyWhileActive() {
        // An active flag given as the string "true" still counts as on, and until keeps its offset
        // when parsed.
        var m = ForgepathData.parseMaintenance(
                "{\"maintenance\":{\"active\":\"true\",\"message\":\"Upgrade\",\"until\":\"2030-01-02T18:00:00+08:00\"}}");
        assertNotNull(m);
        assertEquals("Upgrade", m.message());
        assertEquals(2030, m.until().getYear());
        assertNull(ForgepathData.parseMaintenance("{\"maintenance\":{\"active\":false,\"message\":\"x\"}}"));
        assertNull(ForgepathData.parseMaintenance("{}"));
    }

    @Test
    void betaGateNeedsOpenFalseAndAnEndedBetaHasNoOpeningTime() {
        // Unlike maintenance, the string "false" here yields no gate; only the boolean false does.
        // When ended is true, any opening time is dropped.
        assertNull(ForgepathData.parseBetaGate("{\"beta\":{\"open\":\"false\"}}"));
        assertNull(ForgepathData.parseBetaGate("{\"beta\":{\"open\":true}}"));
        var closed = ForgepathData.parseBetaGate("{\"beta\":{\"open\":false,\"opensAt\":\"2030-01-02T18:00:00Z\"}}");
        assertNotNull(closed);
        assertFalse(closed.ended());
        assertNotNull(closed.opensAt());
        var ended = ForgepathData.parseBetaGate("{\"beta\":{\"open\":false,\"ended\":true,\"opensAt\":\"2030-01-02T18:00:00Z\"}}");
        assertNotNull(ended);
        assertTrue(ended.ended());
        assertNull(ended.opensAt());
    }
}
