package org.caltatia.hmcl.task;

/** A supplier that may throw. */
@FunctionalInterface
public interface ExceptionalSupplier<T> {
    /**
     * Lets a lambda throw checked exceptions, which the caller must handle.
     */
    T get() throws Exception;
}
