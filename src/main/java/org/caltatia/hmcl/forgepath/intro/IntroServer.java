package org.caltatia.hmcl.forgepath.intro;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;

/// The launcher's listening end of the intro link.
///
/// A loopback ServerSocket on an ephemeral port, opened before the game is launched so the
/// address can ride in the launch command. Exactly one client is accepted, and only one
/// whose first line is a hello carrying this launch's token is believed — anyone else on
/// the port is closed, and a silent one is dropped after the hello timeout.
///
/// This socket never throws at a caller once it is listening.
public final class IntroServer implements Closeable {

    /// How long a new connection may take to send its hello
    static final int HELLO_TIMEOUT_MS = 3000;
    /// How many connections may be tried before the accept thread gives up
    static final int MAX_ATTEMPTS = 4;

    /// Events from the accepted client
    public interface Listener {
        /// a hello carrying this launch's token
        void onHello(JsonObject hello);

        /// every message after the hello, in arrival order
        void onMessage(JsonObject message);

        /// the peer dropped the link
        void onClosed();
    }

    private final ServerSocket server;
    private final String token;
    private final Listener listener;
    private volatile Socket peer;
    private volatile OutputStream out;
    private volatile boolean closed;

    /// @param listener events from the one accepted client
    public IntroServer(Listener listener) throws IOException {
        this(newToken(), listener);
    }

    /// Loopback is reachable by every local process, so the port alone proves nothing —
    /// the per-launch token does
    IntroServer(String token, Listener listener) throws IOException {
        this.token = token;
        this.listener = listener;
        server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::run, "forgepath-intro-server");
        // Daemon, so a link that never connects cannot keep the launcher's JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /// 32 hex chars from SecureRandom
    static String newToken() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    public int port() {
        return server.getLocalPort();
    }

    /// The command fragment the launcher adds to the game's JVM args. Address + token ride
    /// one property because the intro protocol only ever needs them together.
    public String jvmArg() {
        // The format must match what IntroProtocol.endpoint accepts: host, port and token
        // separated by colons.
        return "-D" + IntroProtocol.PROP + "=127.0.0.1:" + port() + ":" + token;
    }

    /// @return whether a client is currently on the other end of the link
    public boolean connected() {
        // out is set only after a verified hello, so this is false while connections are still
        // being tried.
        return out != null && !closed;
    }

    /// Best-effort delivery: a dead socket loses the message and nothing else.
    /// Synchronized so that two senders never interleave their lines.
    public synchronized boolean send(String line) {
        // Read once into a local so a concurrent close cannot null it between the check and the
        // write.
        OutputStream o = out;
        if (o == null || closed) return false;
        try {
            o.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            o.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void run() {
        // The first connection whose hello carries the token wins the slot; others are
        // closed and the next one is tried
        for (int attempt = 0; attempt < MAX_ATTEMPTS && !closed; attempt++) {
            Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                return; // server closed under us
            }
            try {
                // The timeout applies only to the hello; a client that connects and stays silent
                // cannot block the slot.
                s.setSoTimeout(HELLO_TIMEOUT_MS);
                s.setTcpNoDelay(true);
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                JsonObject hello = IntroProtocol.parse(in.readLine());
                // The token comparison is what authenticates the client; the loopback port alone
                // admits any local process.
                if (hello == null || !"hello".equals(IntroProtocol.type(hello))
                        || !token.equals(IntroProtocol.str(hello, "token", ""))) {
                    s.close(); // not this launch's client — the next attempt is tried
                    continue;
                }

                // After the hello, the link may stay idle indefinitely, so the read timeout is
                // removed.
                s.setSoTimeout(0);
                peer = s;
                out = s.getOutputStream();
                // The listening socket is closed as soon as a client is verified, so no later
                // connection can reach the port.
                closeServerOnly(); // accepted its one client — nothing else ever connects
                listener.onHello(hello);
                String line;
                // Lines that fail to parse are skipped rather than ending the link.
                while (!closed && (line = in.readLine()) != null) {
                    JsonObject o = IntroProtocol.parse(line);
                    if (o != null) listener.onMessage(o);
                }
            } catch (SocketTimeoutException e) {
                closeQuietly(s);
                // Once a peer was accepted, a timeout or error means the verified link is gone and
                // it falls through to teardown.
                if (peer == null) continue; // no hello in time — the slot is freed
            } catch (IOException | RuntimeException e) {
                closeQuietly(s);
                if (peer == null) continue; // a connection dropped before its hello frees the slot
            }
            // the verified peer is gone: the accept thread ends and one onClosed tells the
            // caller, unless the link was closed from this side
            boolean wasOpen = !closed;
            close();
            if (wasOpen) listener.onClosed();
            return;
        }
    }

    private void closeServerOnly() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() {
        // Set first so the read loop and send stop before the sockets are closed underneath them.
        closed = true;
        closeServerOnly();
        Socket p = peer;
        if (p != null) closeQuietly(p);
    }

}
