package org.caltatia.hmcl.forgepath;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.caltatia.hmcl.Metadata;
import org.caltatia.hmcl.util.logging.Logger;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/**
 * A minimal, dependency-free single instance guard for Forgepath.
 *
 * <p>Keeps a primary launcher lock plus a small fixed number of secondary slots in a guarded
 * directory. When another instance already holds the primary lock, it asks that instance to come to
 * the front via a loopback socket, and the caller exits.
 */
@NotNullByDefault
public final class ForgepathSingleInstance {

    static final String LOCK_FILE = "launcher.lock";

    /**
     * JVM property carrying the requested concurrent Forgepath window count. Absent or unreadable
     * values fall back to the default; other values are clamped to the supported range.
     */
    public static final String MAX_INSTANCES_PROPERTY = "forgepath.maxInstances";

    /** JVM property name marking an extra-window instance. */
    public static final String EXTRA_PROPERTY = "forgepath.instance.extra";

    /**
     * The number of lock slots, the primary included. The configured window count is clamped to this
     * ceiling.
     */
    private static final int SLOT_SCAN_LIMIT = 9;

    /** The count used when the preference is absent or unreadable. */
    private static final int DEFAULT_MAX_INSTANCES = 3;

    /**
     * The slot this JVM acquired: {@code 0} for the primary lock, {@code >0} for a secondary
     * extra-window slot. A single volatile value is enough because a JVM holds at most one slot at
     * a time.
     */
    private static volatile int currentSlot = 0;

    static final String PORT_FILE = "launcher.port";

    private static final String ACTIVATE = "ACTIVATE ";
    private static final String OK = "OK";

    private static volatile @Nullable ForgepathSingleInstance held;

    /**
     * The instance released by {@link #handOff()}, so {@link #reclaim()} can take its slot back.
     */
    private static volatile @Nullable ForgepathSingleInstance lastReleased;

    private final Path directory;
    private final Runnable onActivate;
    private final FileChannel channel;
    private final FileLock lock;
    private final @Nullable ServerSocket server;
    private final String token;
    private final int slot;

    /**
     * What the caller should do with the current launch.
     */
    public enum Outcome {
        /**
         * This JVM now holds the primary lock and serves activation requests: continue booting.
         */
        ACQUIRED,
        /**
         * Another launcher already held the primary lock and was asked to come to the front: exit.
         */
        ACTIVATED_OTHER,
        /**
         * The primary lock is held by another launcher but it did not answer before the wait ran out.
         */
        OTHER_NOT_RESPONDING,
        /**
         * Locking failed for an environmental reason, such as a read-only home directory or a
         * filesystem that cannot lock. The caller may continue without the guard.
         */
        UNAVAILABLE,
        /**
         * The primary lock is taken, another window was requested, and a free secondary slot was
         * acquired. Secondary slots do not serve activation requests.
         */
        ACQUIRED_EXTRA,
        /**
         * The primary lock is taken, another window was requested, and every allowed extra-window
         * slot is also taken.
         */
        LIMIT_REACHED
    }

    private ForgepathSingleInstance(Path directory, Runnable onActivate, FileChannel channel, FileLock lock) {
        this(directory, onActivate, channel, lock, 0);
    }

    private ForgepathSingleInstance(Path directory, Runnable onActivate, FileChannel channel, FileLock lock, int slot) {
        this.directory = directory;
        this.onActivate = onActivate;
        this.channel = channel;
        this.lock = lock;
        this.slot = slot;
        // A fresh random token per instance lets serve() reject clients that read a port file left
        // behind by an earlier holder.
        this.token = UUID.randomUUID().toString();

        @Nullable ServerSocket socket = null;
        try {
            if (slot == 0) {
                // Only the primary serves activation and owns the port-file signal; extra-window
                // slots just guard their lock file.
                socket = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
                writePortFile(socket.getLocalPort());
            }
        } catch (IOException e) {
            Logger.LOG.warning("Single instance lock taken but activation socket failed", e);
            if (socket != null) {
                closeQuietly(socket);
                socket = null;
            }
        }
        this.server = socket;

        if (socket != null) {
            ServerSocket listening = socket;
            Thread t = new Thread(() -> serve(listening), "Forgepath Single Instance");
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Equivalent to {@link #claim(Path, Runnable, Duration, int, BooleanSupplier)} with extra
     * windows disabled: only the primary lock is taken and a contested launch just activates the
     * running window.
     */
    public static Outcome claim(Path directory, Runnable onActivate, Duration wait) {
        return claim(directory, onActivate, wait, 1, () -> false);
    }

    /**
     * Decides whether this launch should start a new launcher window or hand off to an existing one.
     *
     * <p>When the primary lock is taken, {@code maxInstances} is above one and {@code openAnother}
     * confirms another window is wanted, this tries to acquire a free secondary slot and returns
     * {@link Outcome#ACQUIRED_EXTRA}, or {@link Outcome#LIMIT_REACHED} if every allowed slot is taken.
     * Otherwise it signals the holder of the primary lock, retrying for up to {@code wait} while the
     * holder does not answer.
     *
     * @param directory home directory to guard
     * @param onActivate invoked on this JVM when another instance asks for focus; runs on a
     *                   background thread, switch to the FX thread inside
     * @param wait how long to keep retrying a contested primary lock before giving up
     * @param maxInstances the most concurrent launcher windows allowed, limited by the slot ceiling;
     *                     {@code 1} disables extra windows entirely
     * @param openAnother consulted at most once when extra windows are allowed; returns whether
     *                    another window should be opened this launch
     * @return the outcome
     */
    public static Outcome claim(Path directory, Runnable onActivate, Duration wait, int maxInstances,
                                BooleanSupplier openAnother) {
        // The deadline covers only the wait for a silent holder; extra-window slots and lock
        // failures return at once without retrying.
        long deadline = System.nanoTime() + wait.toNanos();
        boolean loggedWait = false;
        // Asked at most once, so it is not asked again on every retry.
        @Nullable Boolean another = null;
        while (true) {
            FileChannel channel;
            try {
                Files.createDirectories(directory);
                channel = FileChannel.open(directory.resolve(LOCK_FILE),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            } catch (IOException | RuntimeException e) {
                Logger.LOG.warning("Single instance lock unavailable, starting without it", e);
                return Outcome.UNAVAILABLE;
            }
            @Nullable FileLock lock;
            try {
                // tryLock returns null when another process holds the lock, and throws
                // OverlappingFileLockException when this JVM already holds it; both fall through
                // to the contested path.
                lock = channel.tryLock();
            } catch (OverlappingFileLockException e) {
                // This JVM already holds it.
                lock = null;
            } catch (IOException e) {
                Logger.LOG.warning("Failed to lock " + directory.resolve(LOCK_FILE)
                        + ", starting without it", e);
                closeQuietly(channel);
                return Outcome.UNAVAILABLE;
            }
            if (lock != null) {
                // The constructor starts the activation server and writes the port file, so
                // currentSlot is set after the holder is fully built.
                held = new ForgepathSingleInstance(directory, onActivate, channel, lock);
                currentSlot = 0;
                return Outcome.ACQUIRED;
            }
            // The channel is closed only after tryLock failed, so a contested attempt never leaves
            // a file handle open across retries.
            closeQuietly(channel);

            // Concurrent windows are opt-in: only when allowed and requested does this launch take a
            // secondary slot.
            if (maxInstances > 1) {
                if (another == null)
                    another = openAnother.getAsBoolean();
                if (another) {
                    // Slots are tried in ascending order, so the lowest free one wins. The bound
                    // excludes maxInstances itself because slot 0 counts as one window: with
                    // maxInstances 3 only slots 1 and 2 are scanned, giving three windows in all.
                    for (int slot = 1; slot < Math.min(maxInstances, SLOT_SCAN_LIMIT); slot++) {
                        @Nullable ForgepathSingleInstance extra = tryLockSlot(directory, onActivate, slot);
                        if (extra != null) {
                            held = extra;
                            currentSlot = slot;
                            return Outcome.ACQUIRED_EXTRA;
                        }
                    }
                    return Outcome.LIMIT_REACHED;
                }
            }

            if (signalHolder(directory)) {
                return Outcome.ACTIVATED_OTHER;
            }

            // Someone holds the lock but did not answer, possibly because it is still booting and has
            // not written its port file yet. Keep retrying until the deadline.
            if (System.nanoTime() - deadline >= 0) {
                return Outcome.OTHER_NOT_RESPONDING;
            }
            if (!loggedWait) {
                Logger.LOG.info("Another launcher holds the lock but did not answer yet, waiting");
                loggedWait = true;
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return Outcome.OTHER_NOT_RESPONDING;
            }
        }
    }

    /**
     * Releases this JVM's guard and remembers it, so {@link #reclaim()} can restore the same slot.
     */
    public static void handOff() {
        ForgepathSingleInstance instance = held;
        held = null;
        if (instance != null) {
            // The instance is stored even though it is closed; reclaim only reads its directory,
            // callback and slot to open a new lock.
            instance.close();
            lastReleased = instance;
        }
    }

    /**
     * Retries the slot released by {@link #handOff()}, in the same directory and with the same
     * activation callback. Does nothing if a slot is already held, nothing was released, or the slot
     * has been taken by another launcher.
     */
    public static void reclaim() {
        ForgepathSingleInstance last = lastReleased;
        if (held != null || last == null)
            return;

        // This may fail if another launcher took the slot in the meantime; lastReleased is then
        // kept, so a later reclaim can try again.
        ForgepathSingleInstance again = tryLockSlot(last.directory, last.onActivate, last.slot);
        if (again == null)
            return;
        held = again;
        lastReleased = null;
    }

    /**
     * Whether this process currently holds a slot.
     */
    public static boolean isHeld() {
        return held != null;
    }

    /**
     * Which slot this JVM acquired: {@code 0} is the primary, {@code >0} an extra window.
     */
    public static int slot() {
        return currentSlot;
    }

    /**
     * The configured ceiling on concurrent launcher windows, from the
     * {@link #MAX_INSTANCES_PROPERTY} JVM property and clamped to the range the guard can serve.
     * Absent or unreadable values mean {@value #DEFAULT_MAX_INSTANCES}.
     */
    public static int maxInstances() {
        int value = Integer.getInteger(MAX_INSTANCES_PROPERTY, DEFAULT_MAX_INSTANCES);
        // Clamps into 1..9: for example 0 or -5 becomes 1 and 20 becomes 9. Integer.getInteger
        // returns the default for absent or non-numeric values.
        return Math.max(1, Math.min(SLOT_SCAN_LIMIT, value));
    }

    /**
     * Name of the lock file for a slot. The primary uses {@value #LOCK_FILE}; extra-window slots use
     * {@code launcher-<slot>.lock}.
     */
    static String lockFileName(int slot) {
        return slot == 0 ? LOCK_FILE : "launcher-" + slot + ".lock";
    }

    /**
     * Whether another launcher instance currently owns any slot of the given directory.
     *
     * <p>This is a probe, not a promise: it locks briefly and releases.
     *
     * @param directory home directory to probe, the same path {@link #claim} locks
     * @return {@code true} if some other JVM holds a slot; unreadable slots are skipped
     */
    public static boolean othersRunning(Path directory) {
        @Nullable ForgepathSingleInstance own = held;
        for (int slot = 0; slot < SLOT_SCAN_LIMIT; slot++) {
            // A slot this JVM holds is busy because of us, which is not the question. Skipping it
            // also avoids locking the same file twice in one JVM.
            if (own != null && own.slot == slot && own.directory.equals(directory))
                continue;

            Path file = directory.resolve(lockFileName(slot));
            if (!Files.exists(file))
                continue;
            // Opened without CREATE, so probing never creates lock files; a file deleted after the
            // exists check lands in the catch below.
            try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
                @Nullable FileLock probe;
                try {
                    probe = channel.tryLock();
                } catch (OverlappingFileLockException e) {
                    // This JVM holds a lock on this file through another channel, so it is not
                    // another launcher.
                    continue;
                }
                // A null result means another process holds this slot.
                if (probe == null)
                    return true;
                // The probe lock is released right away, so it never blocks a launcher that claims
                // the slot afterwards.
                probe.release();
            } catch (IOException | RuntimeException e) {
                // Skip an unreadable slot rather than guess.
                Logger.LOG.warning("Cannot probe " + file, e);
            }
        }
        return false;
    }

    /**
     * Whether another launcher owns a slot of the directory this JVM guards, or of
     * {@link Metadata#HMCL_LOCAL_HOME} when this JVM holds no slot.
     *
     * @return {@code true} if some launcher other than this JVM owns a slot of that directory
     */
    public static boolean othersRunning() {
        @Nullable ForgepathSingleInstance own = held;
        return othersRunning(own != null ? own.directory : Metadata.HMCL_LOCAL_HOME);
    }

    private static @Nullable ForgepathSingleInstance tryLockSlot(Path directory, Runnable onActivate, int slot) {
        FileChannel channel;
        try {
            Files.createDirectories(directory);
            channel = FileChannel.open(directory.resolve(lockFileName(slot)),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        } catch (IOException | RuntimeException e) {
            Logger.LOG.warning("Cannot open launcher lock " + lockFileName(slot), e);
            return null;
        }
        @Nullable FileLock lock;
        try {
            lock = channel.tryLock();
        } catch (OverlappingFileLockException | IOException e) {
            lock = null;
        }
        if (lock == null) {
            closeQuietly(channel);
            return null;
        }
        return new ForgepathSingleInstance(directory, onActivate, channel, lock, slot);
    }

    /**
     * Closes the server, then releases and closes the channel.
     */
    private void close() {
        // The server is closed first, so no new activation is accepted while the lock is being
        // released.
        if (server != null) {
            closeQuietly(server);
        }
        try {
            lock.release();
        } catch (IOException | RuntimeException ignored) {
        }
        closeQuietly(channel);
    }

    private void writePortFile(int port) throws IOException {
        Path target = directory.resolve(PORT_FILE);
        // Writing to a temporary file and then moving it means readers never see a half-written
        // port file. Falls back to a plain replace where the filesystem cannot move atomically.
        Path tmp = directory.resolve(PORT_FILE + ".tmp");
        // Two lines: the port, then the per-instance token. signalHolder rejects files with fewer
        // than two lines.
        Files.writeString(tmp, port + "\n" + token + "\n", StandardCharsets.UTF_8);
        try {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void serve(ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                // An unresponsive client must not hang this thread.
                socket.setSoTimeout(2000);

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                @Nullable String line = in.readLine();
                // Only an exact "ACTIVATE <token>" line is accepted; anything else closes the
                // connection without a reply.
                if (line == null || !line.equals(ACTIVATE + token)) {
                    // Ignore garbage and stale clients.
                    continue;
                }

                OutputStream out = socket.getOutputStream();
                // The reply is sent before onActivate runs, so a slow or failing callback never
                // delays or breaks the client's confirmation.
                out.write((OK + '\n').getBytes(StandardCharsets.UTF_8));
                out.flush();

                Logger.LOG.info("Another launcher was started; bringing this one to the front");
                try {
                    onActivate.run();
                } catch (RuntimeException e) {
                    Logger.LOG.warning("Failed to bring the launcher to the front", e);
                }
            } catch (IOException e) {
                // Closing the server makes accept throw, which ends the loop here instead of
                // logging a warning.
                if (server.isClosed()) {
                    return;
                }
                Logger.LOG.warning("Single instance request failed", e);
            }
        }
    }

    /**
     * Asks the primary launcher of the directory to come to the front, using the port file it wrote.
     *
     * @param directory home directory to guard, the same path {@link #claim} locks
     * @return {@code true} if the holder answered
     */
    public static boolean activateFirst(Path directory) {
        return signalHolder(directory);
    }

    static boolean signalHolder(Path directory) {
        final String port;
        final String token;
        try {
            List<String> lines = Files.readAllLines(directory.resolve(PORT_FILE), StandardCharsets.UTF_8);
            if (lines.size() < 2) {
                return false;
            }
            port = lines.get(0).trim();
            token = lines.get(1).trim();
        } catch (IOException e) {
            return false;
        }

        int portNumber;
        try {
            portNumber = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            return false;
        }
        // Rejects values outside the TCP port range before trying to connect.
        if (portNumber <= 0 || portNumber > 65535) {
            return false;
        }

        try (Socket socket = new Socket()) {
            // A 1 second connect timeout and 3 second read timeout bound each attempt, so a dead
            // holder cannot stall claim's retry loop.
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), portNumber), 1000);
            socket.setSoTimeout(3000);

            OutputStream out = socket.getOutputStream();
            out.write((ACTIVATE + token + '\n').getBytes(StandardCharsets.UTF_8));
            out.flush();

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // A closed stream gives null, which counts as no answer.
            return OK.equals(in.readLine());
        } catch (IOException e) {
            return false;
        }
    }

    private static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
