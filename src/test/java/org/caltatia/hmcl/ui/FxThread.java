package org.caltatia.hmcl.ui;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** Starts the JavaFX toolkit once and runs test code on its thread. */
public final class FxThread {
    private static boolean started;

    private FxThread() {
    }

    /** Runs {@code action} on the JavaFX thread and returns its result. */
    public static synchronized <T> T call(Callable<T> action) throws Exception {
        if (!started) {
            try {
                Platform.startup(() -> { });
            } catch (IllegalStateException alreadyRunning) {
                // another test class started it
            }
            Platform.setImplicitExit(false);
            started = true;
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    /** Runs {@code action} on the JavaFX thread. */
    public static void run(Runnable action) throws Exception {
        call(() -> {
            action.run();
            return null;
        });
    }
}
