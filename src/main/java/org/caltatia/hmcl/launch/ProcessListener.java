package org.caltatia.hmcl.launch;

/** Hears a launched game process: each output line, then its exit. Called on the process's watcher threads. */
public interface ProcessListener {

    /** How a game process ended. */
    enum ExitType {
        /** Exit code 0. */
        NORMAL,
        /** Stopped by the launcher, or asked to close by the system. */
        INTERRUPTED,
        /** The game ended with an error code. */
        APPLICATION_ERROR,
        /** The Java virtual machine could not start the game. */
        JVM_ERROR,
        /** Killed by force. */
        SIGKILL
    }

    /** A line the game printed, on standard output or standard error. */
    void onLog(String line);

    /** The process ended; every line has been reported before. */
    void onExit(int exitCode, ExitType exitType);
}
