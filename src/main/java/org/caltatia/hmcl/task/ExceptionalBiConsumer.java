package org.caltatia.hmcl.task;

/** A two-argument consumer that may throw. */
@FunctionalInterface
public interface ExceptionalBiConsumer<T, U> {
    /**
     * Lets a lambda throw checked exceptions, which the caller must handle.
     */
    void accept(T first, U second) throws Exception;
}
