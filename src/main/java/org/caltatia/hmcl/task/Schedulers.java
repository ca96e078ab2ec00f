package org.caltatia.hmcl.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

/** The executors tasks and callbacks run on. */
public final class Schedulers {

    private static final AtomicInteger COUNT = new AtomicInteger();

    /**
     * The pool has no upper bound and reuses idle threads. Daemon threads do not keep the JVM
     * alive on exit.
     */
    private static final ExecutorService IO = Executors.newCachedThreadPool(r -> {
        // The shared counter gives each thread a distinct name, such as forgepath-io-1, then
        // forgepath-io-2.
        Thread thread = new Thread(r, "forgepath-io-" + COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    /**
     * On the FX thread the command runs synchronously before execute returns; from any other
     * thread it is queued.
     */
    private static final Executor JAVAFX = command -> {
        if (Platform.isFxApplicationThread()) {
            command.run();
        } else {
            Platform.runLater(command);
        }
    };

    private Schedulers() {
    }

    /** The JavaFX application thread; runs inline when already on it. */
    public static Executor javafx() {
        return JAVAFX;
    }

    /** A cached pool of daemon threads for blocking work. */
    public static ExecutorService io() {
        return IO;
    }
}
