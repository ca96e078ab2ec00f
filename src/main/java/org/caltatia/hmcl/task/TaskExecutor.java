package org.caltatia.hmcl.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

/**
 * Runs a task tree: for each task its dependents (several at once), then its own work, then its dependencies.
 */
public final class TaskExecutor {

    /** How many tasks of one group run at the same time. */
    private static final int PARALLEL = 8;

    private final Task<?> root;
    private final List<TaskListener> listeners = new CopyOnWriteArrayList<>();
    /** The threads working on the tree, interrupted on cancel; guarded by this. */
    private final Set<Thread> threads = new HashSet<>();
    private volatile boolean cancelled;
    private volatile boolean done;
    private volatile @Nullable Exception exception;

    TaskExecutor(Task<?> root) {
        this.root = root;
    }

    public void addTaskListener(TaskListener listener) {
        listeners.add(listener);
    }

    /** Runs the tree on a background thread. */
    public void start() {
        // The run happens on an io-pool thread; start returns at once.
        Schedulers.io().execute(this::test);
    }

    /** Runs the tree on the calling thread; true when it succeeded. */
    public boolean test() {
        boolean success = false;
        // Registers the thread so that cancel can interrupt it.
        enter();
        try {
            run(null, root);
            success = true;
        } catch (Exception e) {
            // After cancel, any failure is reported as a CancellationException that keeps the
            // original as its cause.
            exception = cancelled ? cancellation(e) : e;
        } finally {
            leave();
        }
        // Set only after the thread has left, so a cancel arriving from here on does nothing.
        done = true;
        for (TaskListener listener : listeners) listener.onStop(success, this);
        return success;
    }

    /** Stops the run: running tasks are interrupted and no new one starts. */
    public void cancel() {
        synchronized (this) {
            // A second cancel, or one after the run ended, does nothing.
            if (done || cancelled) return;
            cancelled = true;
            threads.forEach(Thread::interrupt);
        }
    }

    /** The failure of the run, a {@link CancellationException} after {@link #cancel()}, or null. */
    public @Nullable Exception getException() {
        return exception;
    }

    void propertiesUpdated(Task<?> task) {
        for (TaskListener listener : listeners) listener.onPropertiesUpdate(task);
    }

    private void run(@Nullable Task<?> parent, Task<?> task) throws Exception {
        if (cancelled) throw new CancellationException();
        // The root has no parent here, so its own parent link stays as it was.
        if (parent != null) task.parent = parent;
        task.executor = this;
        for (TaskListener listener : listeners) listener.onRunning(task);
        try {
            try {
                runAll(task, task.getDependents());
            } catch (Exception e) {
                // A task that does not rely on its dependents swallows their failure and still
                // runs.
                if (task.isRelyingOnDependents()) throw e;
            }
            if (cancelled && task.isRelyingOnDependents()) throw new CancellationException();
            task.execute();
            runAll(task, task.getDependencies());
        } catch (Exception e) {
            // The failure is stored on the task and reported to listeners before it propagates to
            // the parent.
            Exception failure = cancelled ? cancellation(e) : e;
            task.setException(failure);
            for (TaskListener listener : listeners) listener.onFailed(task, failure);
            throw failure;
        }
        for (TaskListener listener : listeners) listener.onFinished(task);
    }

    /** Runs the tasks, up to {@link #PARALLEL} at once; after a failure no further one starts. */
    private void runAll(Task<?> parent, Collection<Task<?>> tasks) throws Exception {
        // Zero or one task runs on the calling thread, with no helper threads.
        if (tasks.size() <= 1) {
            for (Task<?> task : tasks) run(parent, task);
            return;
        }
        Queue<Task<?>> queue = new ConcurrentLinkedQueue<>(tasks);
        AtomicReference<Exception> failure = new AtomicReference<>();
        Runnable drain = () -> {
            Task<?> task;
            // Once a failure is recorded, no thread takes a new task, though tasks already running
            // finish.
            while (failure.get() == null && (task = queue.poll()) != null) {
                try {
                    run(parent, task);
                } catch (Exception e) {
                    // Only the first failure is kept; later ones are dropped.
                    failure.compareAndSet(null, e);
                }
            }
        };
        List<Future<?>> helpers = new ArrayList<>();
        // The calling thread drains too, so 20 tasks get 7 helpers (8 threads in all) and 3 tasks
        // get 2 helpers.
        for (int i = 1; i < Math.min(PARALLEL, tasks.size()); i++) {
            helpers.add(Schedulers.io().submit(() -> {
                enter();
                try {
                    drain.run();
                } finally {
                    leave();
                }
            }));
        }
        drain.run();
        // Waits for every helper before rethrowing, so no task of this group is still running
        // afterwards.
        for (Future<?> helper : helpers) helper.get();
        if (failure.get() != null) throw failure.get();
    }

    private synchronized void enter() {
        threads.add(Thread.currentThread());
    }

    /** Forgets the current thread and clears an interrupt that cancel may have left on it. */
    private synchronized void leave() {
        threads.remove(Thread.currentThread());
        // Clears a leftover interrupt so the pooled thread does not carry it into its next job.
        if (cancelled) Thread.interrupted();
    }

    private static Exception cancellation(Exception e) {
        if (e instanceof CancellationException) return e;
        // The message is copied and the original is kept as the cause.
        CancellationException cancelled = new CancellationException(e.getMessage());
        cancelled.initCause(e);
        return cancelled;
    }
}
