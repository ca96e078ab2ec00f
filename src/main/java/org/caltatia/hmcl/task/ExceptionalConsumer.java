package org.caltatia.hmcl.task;

/** A consumer that may throw. */
@FunctionalInterface
public interface ExceptionalConsumer<T> {
    /**
     * Lets a lambda throw checked exceptions, which the caller must handle.
     */
    void accept(T value) throws Exception;
}
