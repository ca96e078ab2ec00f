/*
 * Tests how the account status client reads a reply and how its bind dialog behaves. The first
 * test feeds JSON replies straight to the parser and checks the badge fields it yields. The second
 * starts a loopback HTTP server that answers the challenge, session and account calls. It points
 * the client's endpoint properties at that server and drives the UI on the FX thread. It waits for
 * the READY phase, opens the bind dialog, presses the done button, and waits for the "still not
 * linked" message. Helpers find controls by their localized text and poll a condition for up to
 * ten seconds.
 */
package org.caltatia.hmcl.forgepath;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpServer;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import org.caltatia.hmcl.auth.offline.OfflineAccount;
import org.caltatia.hmcl.setting.Accounts;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.ui.FxThread;
import org.caltatia.hmcl.util.i18n.I18n;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ForgepathAccountStatusTest {
    static {
        // The static initializer sets the property when the class loads, before either test runs.
        System.setProperty("forgepath.dev", "true"); // offline accounts may ask for their status
    }

    @Test
    void accountReplyMapsToBadgeStates() {
        // A UTC+8 zone, so the calendar date of a late-evening UTC instant moves forward by one
        // day.
        ZoneId taipei = ZoneId.of("Asia/Taipei");
        // dcBonus and member are mandatory: without them the badges show unknown.
        assertNull(ForgepathAccountStatus.parse("{\"ok\":true,\"member\":true}", taipei));
        ForgepathAccountStatus.Status s = ForgepathAccountStatus.parse("{\"ok\":true,\"dcBonus\":false,"
                + "\"dcReason\":\"not_boosting\",\"member\":true,\"memberUntil\":\"2025-01-31T23:30:00Z\"}", taipei);
        assertEquals(ForgepathAccountStatus.Dc.NOT_BOOSTING, s.dc());
        assertEquals(Boolean.TRUE, s.linked()); // not boosting implies linked: no Bind button
        assertFalse(s.permanent());
        // 23:30 UTC plus eight hours is 07:30 in that zone, which falls on the next calendar day.
        assertEquals(LocalDate.of(2025, 2, 1), s.until()); // the date in the player's zone
        // Boosting without dcLinked leaves linked unknown: neither the Bind button nor the linked badge.
        assertNull(ForgepathAccountStatus.parse("{\"ok\":true,\"dcBonus\":true,\"member\":false}", taipei).linked());
    }

    @Test
    void bindCheckAnswersWhenTheStatusIsUnchanged() throws Exception {
        // Port 0 asks for any free port on the loopback address. A backlog of 0 uses the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String body = switch (ex.getRequestURI().getPath()) {
                case "/v1/challenge" -> "{\"ok\":true,\"serverId\":\"srv\",\"challengeId\":\"chal\"}";
                case "/v1/session" -> "{\"ok\":true,\"token\":\"tok\",\"expiresIn\":300}";
                case "/v1/account" -> "{\"ok\":true,\"dcBonus\":false,\"dcReason\":\"not_linked\",\"dcLinked\":false,"
                        + "\"member\":false,\"oauthEnabled\":true}";
                default -> ""; // the session-server join
            };
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // An empty body is sent as 204 with length -1, which tells `HttpServer` there is no
            // response body.
            ex.sendResponseHeaders(bytes.length == 0 ? 204 : 200, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Both properties point at the same server, so the one handler serves the account
            // calls and the join.
            System.setProperty("forgepath.account.url", base);
            System.setProperty("forgepath.gate.mojang", base);
            // The stage, the selected account and the refresh are all set up on the FX thread, as
            // JavaFX requires for scene objects.
            FxThread.run(() -> {
                Controllers.initialize(new Stage());
                Accounts.selectedAccountProperty().set(new OfflineAccount("Tester", OfflineAccount.uuidFor("Tester")));
                ForgepathAccountStatus.refresh();
            });
            // The refresh completes in the background, so the test polls the phase on the FX
            // thread until it reads READY.
            await(() -> FxThread.call(() -> ForgepathAccountStatus.phaseProperty().get() == ForgepathAccountStatus.Phase.READY));
            FxThread.run(ForgepathAccountStatus::showBindDialog);
            // "I've done it" before linking: the same status comes back, and the dialog says it is not linked yet.
            FxThread.run(() -> ((Button) labeled("forgepath.account.bind_done")).fire());
            await(() -> FxThread.call(() -> labeled("forgepath.account.bind_still_oauth") != null));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Looking a control up by its localized text keeps the test independent of the current locale.
     */
    private static Labeled labeled(String key) {
        return labeled(Controllers.getDecorator().getDialogContainer(), I18n.i18n(key));
    }

    private static Labeled labeled(Node node, String text) {
        // Searches depth-first and returns the first control whose text matches exactly.
        if (node instanceof Labeled l && text.equals(l.getText())) return l;
        if (node instanceof Parent p) {
            for (Node child : p.getChildrenUnmodifiable()) {
                Labeled found = labeled(child, text);
                if (found != null) return found;
            }
        }
        // Returns null when nothing matches, which `await` treats as "not yet".
        return null;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Checks the condition, fails once the ten-second deadline has passed, and otherwise
        // sleeps 20 ms before checking again.
        for (long end = System.currentTimeMillis() + 10_000; !condition.call(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }
}
