package org.caltatia.hmcl.task;

/**
 * Receives the events of a {@link TaskExecutor}, on the executor's threads. Every method does nothing by default.
 */
public abstract class TaskListener {

    /** A task starts, before its dependents run. */
    public void onRunning(Task<?> task) {
    }

    /** A task and everything it waits for succeeded. */
    public void onFinished(Task<?> task) {
    }

    /** A task failed, either itself or through a task it relies on. */
    public void onFailed(Task<?> task, Throwable throwable) {
    }

    /** A task reported a change of its {@link Task#getProperties()}. */
    public void onPropertiesUpdate(Task<?> task) {
    }

    /** The whole tree ended. */
    public void onStop(boolean success, TaskExecutor executor) {
    }
}
