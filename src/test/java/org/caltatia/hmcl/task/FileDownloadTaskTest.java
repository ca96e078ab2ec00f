/*
 * Tests FileDownloadTask against a loopback server with three routes. /file serves a fixed body
 * with ETag "v1" and answers 304 when If-None-Match equals it, /missing answers 404, and /moved
 * redirects to /file. Integrity is checked as SHA-1 hex through check(). plain() turns ETag
 * checking off, so only the last test goes through the cache path.
 */
package org.caltatia.hmcl.task;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.caltatia.hmcl.util.io.ChecksumMismatchException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileDownloadTaskTest {

    private static final byte[] BODY = "pack contents".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path dir;

    private HttpServer server;
    /**
     * Overwritten on every /file request, and null when the header is absent, so it always shows
     * the latest request's value.
     */
    private final AtomicReference<String> ifNoneMatch = new AtomicReference<>();

    @BeforeEach
    void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/file", exchange -> {
            ifNoneMatch.set(exchange.getRequestHeaders().getFirst("If-None-Match"));
            // The ETag is sent on both 200 and 304 answers.
            exchange.getResponseHeaders().set("ETag", "\"v1\"");
            if ("\"v1\"".equals(ifNoneMatch.get())) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
            } else {
                send(exchange, 200, BODY);
            }
        });
        server.createContext("/missing", exchange -> send(exchange, 404, new byte[0]));
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().set("Location", "/file");
            send(exchange, 302, new byte[0]);
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        // An empty body is sent with length -1, which means no body, so writing the empty array
        // afterwards writes nothing.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String sha1(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
    }

    private static FileDownloadTask.IntegrityCheck check(String hex) {
        return new FileDownloadTask.IntegrityCheck("SHA-1", hex);
    }

    /** A download without the ETag cache. */
    private static FileDownloadTask plain(List<URI> urls, Path file, FileDownloadTask.IntegrityCheck check) {
        return new FileDownloadTask(urls, file, check) {
            @Override
            protected EnumCheckETag shouldCheckETag() {
                return EnumCheckETag.NOT_CHECK_E_TAG;
            }
        };
    }

    @Test
    void checksumDecidesWhetherTheFileIsKept() throws Exception {
        Path good = dir.resolve("good/pack.zip");
        FileDownloadTask ok = plain(List.of(URI.create(url("/file"))), good, check(sha1(BODY)));
        assertTrue(ok.executor().test());
        assertArrayEquals(BODY, Files.readAllBytes(good));
        // A finished download reports full progress.
        assertEquals(1.0, ok.progressProperty().get());

        Path bad = dir.resolve("bad/pack.zip");
        // The same body, checked against an expected hash whose first byte is set to 00.
        TaskExecutor failing = plain(List.of(URI.create(url("/file"))), bad, check("00" + sha1(BODY).substring(2))).executor();
        assertFalse(failing.test());
        // The failure surfaces as a DownloadException whose direct cause is the checksum mismatch.
        DownloadException download = assertInstanceOf(DownloadException.class, failing.getException());
        assertInstanceOf(ChecksumMismatchException.class, download.getCause());
        // The parent directory exists but is left empty, so neither the rejected file nor any
        // partial file remains.
        try (var left = Files.list(bad.getParent())) {
            assertEquals(0, left.count());
        }
    }

    @Test
    void laterCandidateAndRedirectAreFollowed() throws Exception {
        Path file = dir.resolve("pack.zip");
        // The first candidate answers 404 and the second answers 302 to /file. Success with the
        // right body shows the task moves on to the next URI and follows the redirect.
        assertTrue(plain(List.of(URI.create(url("/missing")), URI.create(url("/moved"))), file, check(sha1(BODY)))
                .executor().test());
        assertArrayEquals(BODY, Files.readAllBytes(file));
    }

    @Test
    void notModifiedAnswerReusesTheCachedCopy() throws Exception {
        Path first = dir.resolve("first.zip");
        Path second = dir.resolve("second.zip");
        // Both downloads use the ETag cache. The first gets 200 with "v1"; the second sends
        // If-None-Match "v1", gets 304, and still produces the full body in second.zip.
        assertTrue(new FileDownloadTask(url("/file"), first, check(sha1(BODY))).executor().test());
        assertTrue(new FileDownloadTask(url("/file"), second, check(sha1(BODY))).executor().test());
        assertEquals("\"v1\"", ifNoneMatch.get());
        assertArrayEquals(BODY, Files.readAllBytes(second));
    }
}
