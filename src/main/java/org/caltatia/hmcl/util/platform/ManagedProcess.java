package org.caltatia.hmcl.util.platform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import org.caltatia.hmcl.launch.ProcessListener;
import org.caltatia.hmcl.launch.ProcessListener.ExitType;
import org.caltatia.hmcl.util.logging.Logger;

/** A game process the launcher started; its output lines are collected while it runs. */
public final class ManagedProcess {
    /** Only the newest lines are kept. */
    static final int MAX_LINES = 10_000;
    /** Lines the JVM prints when it cannot start the game at all. */
    private static final List<String> JVM_ERRORS = List.of(
            "could not create the java virtual machine",
            "error occurred during initialization of vm",
            "could not find or load main class",
            "linkageerror occurred while loading main class");

    private final Process process;
    /**
     * Guarded by synchronizing on itself, because both reader threads append to it.
     */
    private final Deque<String> lines = new ArrayDeque<>();
    /**
     * Volatile so the reader and watcher threads see a stop made on another thread.
     */
    private volatile boolean stopped;

    public ManagedProcess(Process process) {
        this.process = process;
    }

    public Process getProcess() {
        return process;
    }

    public boolean isRunning() {
        return process.isAlive();
    }

    /** The lines the game printed so far, oldest first. */
    public List<String> getLines() {
        synchronized (lines) {
            // Returns a copy, so callers can iterate while the readers keep appending.
            return new ArrayList<>(lines);
        }
    }

    /** Ends the process; its exit then counts as {@link ExitType#INTERRUPTED}. */
    public void stop() {
        // Set before destroy, so both the exit and read errors from the closed streams are taken
        // as a stop.
        stopped = true;
        process.destroy();
    }

    /** Reads standard output and error on daemon threads, reporting each line and then the exit to {@code listener}. */
    public void start(ProcessListener listener) {
        // Both streams are drained, because an unread pipe can fill up and block the child.
        Thread out = read(process.getInputStream(), listener, "Game output");
        Thread err = read(process.getErrorStream(), listener, "Game errors");
        Thread exit = new Thread(() -> {
            int code;
            try {
                code = process.waitFor();
                // The readers reach the end of the streams shortly after the exit.
                out.join(5000);
                // Each join waits at most 5 s. After that the exit is reported even if lines are
                // still arriving, and exitType scans what has arrived.
                err.join(5000);
            } catch (InterruptedException e) {
                Logger.LOG.warning("Stopped watching game process " + process.pid());
                // An interrupted watcher never reports the exit to the listener.
                return;
            }
            ExitType type = exitType(code);
            Logger.LOG.info("Game process " + process.pid() + " exited with code " + code + " (" + type + ")");
            listener.onExit(code, type);
        }, "Game exit watcher");
        // Daemon threads do not keep the launcher's JVM alive.
        exit.setDaemon(true);
        exit.start();
    }

    private Thread read(InputStream stream, ProcessListener listener, String name) {
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, nativeCharset()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    synchronized (lines) {
                        lines.addLast(line);
                        if (lines.size() > MAX_LINES) lines.removeFirst();
                    }
                    // Called outside the lock on the reader's own thread, so calls for the two
                    // streams can run at the same time.
                    listener.onLog(line);
                }
            } catch (IOException e) {
                // Stopping the process closes its streams.
                if (!stopped) Logger.LOG.warning("Unable to read the game output", e);
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    ExitType exitType(int code) {
        // A stop wins over any exit code, even 0.
        if (stopped) return ExitType.INTERRUPTED;
        if (code == 0) return ExitType.NORMAL;
        // JVM start errors are checked before signal codes. Lines are lowercased to match the
        // lowercase markers.
        for (String line : getLines()) {
            String lower = line.toLowerCase(Locale.ROOT);
            for (String marker : JVM_ERRORS) {
                if (lower.contains(marker)) return ExitType.JVM_ERROR;
            }
        }
        // Outside Windows a signal shows as 128 + its number: 9 is a forced kill, 15 a request to close.
        if (OperatingSystem.CURRENT_OS != OperatingSystem.WINDOWS) {
            if (code == 128 + 9) return ExitType.SIGKILL;
            if (code == 128 + 15) return ExitType.INTERRUPTED;
        }
        return ExitType.APPLICATION_ERROR;
    }

    /** The charset a child JVM writes to a pipe with. */
    private static Charset nativeCharset() {
        // native.encoding holds the platform's encoding even when file.encoding is set to UTF-8.
        return Charset.forName(System.getProperty("native.encoding"));
    }
}
