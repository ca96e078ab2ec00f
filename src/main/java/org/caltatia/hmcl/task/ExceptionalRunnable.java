package org.caltatia.hmcl.task;

/** A runnable that may throw. */
@FunctionalInterface
public interface ExceptionalRunnable {
    /**
     * Lets a lambda throw checked exceptions, which the caller must handle.
     */
    void run() throws Exception;
}
