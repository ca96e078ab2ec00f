package org.caltatia.hmcl.task;

/** A function that may throw. */
@FunctionalInterface
public interface ExceptionalFunction<T, R> {
    /**
     * Lets a lambda throw checked exceptions, which the caller must handle.
     */
    R apply(T value) throws Exception;
}
