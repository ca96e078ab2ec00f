/*
 * Tests account storage and sign-in against a loopback HTTP server whose address reaches the code
 * through the forgepath.signin.url property. The /signin handler reads username from the JSON
 * request body, counts every call, and answers with either a fixed override body or a token
 * token-N carrying a fixed profile id and the given expiresIn. stop() stops the server and clears
 * the property after each test.
 */
package org.caltatia.hmcl.setting;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import org.caltatia.hmcl.auth.Account;
import org.caltatia.hmcl.auth.ServerDisconnectException;
import org.caltatia.hmcl.auth.ServerResponseMalformedException;
import org.caltatia.hmcl.auth.microsoft.MicrosoftAccount;
import org.caltatia.hmcl.auth.offline.OfflineAccount;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AccountsTest {
    /**
     * Counted before the body is built, so the first sign-in gets token-1 and the token number
     * shows how many sign-ins have happened.
     */
    private final AtomicInteger signIns = new AtomicInteger();
    private HttpServer server;

    /** Starts a loopback sign-in service answering with the body for a user name. */
    private void serve(int expiresIn, String override) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/signin", exchange -> {
            String name = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("username").getAsString();
            int n = signIns.incrementAndGet();
            // expiresIn is passed through unchanged: 86400 keeps the token valid for the whole
            // test, while 0 makes it expire at once.
            String body = override != null ? override : "{\"accessToken\":\"token-" + n + "\",\"profile\":{\"id\":\""
                    + "0123456789abcdef0123456789abcdef\",\"name\":\"" + name + "\"},\"expiresIn\":" + expiresIn + "}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            // Closing the exchange ends the response, since the body stream is not closed on its
            // own here.
            exchange.close();
        });
        server.start();
        System.setProperty("forgepath.signin.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty("forgepath.signin.url");
    }

    @Test
    void accountsAndSelectionSurviveAReload(@TempDir Path dir) throws Exception {
        serve(86400, null);
        Path file = dir.resolve("accounts.json");
        // The first load ties Accounts to the file; changes made after it must be persisted for
        // the second load to see them.
        Accounts.load(file);
        Account offline = Accounts.FACTORY_OFFLINE.create("Steve", OfflineAccount.uuidFor("Steve"));
        Account microsoft = Accounts.FACTORY_MICROSOFT.create("Alex");
        Accounts.getAccounts().setAll(offline, microsoft);
        Accounts.selectedAccountProperty().set(microsoft);

        Accounts.load(file);
        assertEquals(2, Accounts.getAccounts().size());
        // The offline account comes back first, so the stored order of setAll is kept.
        assertEquals(OfflineAccount.uuidFor("Steve"), Accounts.getAccounts().get(0).getProfileID());
        Account selected = Accounts.selectedAccountProperty().get();
        assertInstanceOf(MicrosoftAccount.class, selected);
        // The 32 hex digits the server sends are read back as a hyphenated UUID.
        assertEquals(UUID.fromString("01234567-89ab-cdef-0123-456789abcdef"), selected.getProfileID());
        // The stored token is still valid, so no second sign-in happens.
        assertEquals("token-1", selected.logIn().getAccessToken());
        assertEquals(1, signIns.get());
    }

    @Test
    void anExpiredTokenSignsInAgain() throws Exception {
        serve(0, null);
        Account account = Accounts.FACTORY_MICROSOFT.create("Alex");
        // create already signed in once (token-1), and with expiresIn 0 that token is expired, so
        // logIn signs in a second time and gets token-2.
        assertEquals("token-2", account.logIn().getAccessToken());
    }

    @Test
    void signInErrorsAreReportedByKind() throws Exception {
        serve(86400, "<html>not json</html>");
        // An HTML body is reported as a malformed response; once the server is stopped, the failed
        // connection is reported as a disconnect.
        assertThrows(ServerResponseMalformedException.class, () -> Accounts.FACTORY_MICROSOFT.create("Alex"));
        server.stop(0);
        assertThrows(ServerDisconnectException.class, () -> Accounts.FACTORY_MICROSOFT.create("Alex"));
    }

    @Test
    void anEmptyOrInvalidOfflineNameIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> Accounts.FACTORY_OFFLINE.create("", UUID.randomUUID()));
        // Both an empty name and a name containing a space are refused.
        assertThrows(IllegalArgumentException.class, () -> Accounts.FACTORY_OFFLINE.create("two words", UUID.randomUUID()));
    }
}
