/*
 * Callback receiving a result and a handler to resolve it, or reject it with a message.
 */
package org.caltatia.hmcl.util;

@FunctionalInterface
public interface FutureCallback<T> {
    void call(T result, ResultHandler handler);

    public interface ResultHandler {
        void resolve();

        void reject(String message);
    }
}
