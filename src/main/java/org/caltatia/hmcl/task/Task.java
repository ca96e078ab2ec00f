package org.caltatia.hmcl.task;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;

import org.jetbrains.annotations.Nullable;

/**
 * One step of work. A {@link TaskExecutor} runs its dependents first, then {@link #execute()}, then its dependencies.
 */
public abstract class Task<T> {

    /** How much a task matters to someone watching the progress. */
    public enum TaskSignificance { MINOR }

    private String name = getClass().getName();
    private @Nullable String stage;
    private final Map<String, Object> properties = new ConcurrentHashMap<>();
    private final ReadOnlyDoubleWrapper progress = new ReadOnlyDoubleWrapper(this, "progress", 0);
    /**
     * Result and failure are written on one worker thread and read on others, hence volatile.
     */
    private volatile @Nullable T result;
    private volatile @Nullable Exception exception;
    /** The task that ran this one, set by the executor. */
    volatile @Nullable Task<?> parent;
    /** The executor running this task, set by the executor. */
    volatile @Nullable TaskExecutor executor;

    /** The work of this task itself; runs after the dependents and before the dependencies. */
    public abstract void execute() throws Exception;

    /** Tasks that run before this one. */
    public Collection<Task<?>> getDependents() {
        return List.of();
    }

    /** Tasks that run after {@link #execute()}; read only once it returned. */
    public Collection<Task<?>> getDependencies() {
        return List.of();
    }

    /** False lets {@link #execute()} run even after a dependent failed or the executor was cancelled. */
    public boolean isRelyingOnDependents() {
        return true;
    }

    public @Nullable T getResult() {
        return result;
    }

    protected void setResult(@Nullable T result) {
        this.result = result;
    }

    /** The failure of this task, or null. */
    public @Nullable Exception getException() {
        return exception;
    }

    void setException(Exception exception) {
        this.exception = exception;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The stage id this task sets for itself, such as {@code "launch.state.java"}. */
    public @Nullable String getStage() {
        return stage;
    }

    public void setStage(@Nullable String stage) {
        this.stage = stage;
    }

    public Task<T> withStage(@Nullable String stage) {
        setStage(stage);
        return this;
    }

    /** The stage of this task or of the nearest task above it that has one. */
    public @Nullable String getInheritedStage() {
        // Walks the parent links the executor sets, so before a run only the task's own stage is
        // found. The first non-null stage wins.
        for (Task<?> task = this; task != null; task = task.parent) {
            if (task.stage != null) return task.stage;
        }
        return null;
    }

    /** Accepted for the callers that mark minor tasks; nothing in the launcher reads it. */
    public void setSignificance(TaskSignificance significance) {
    }

    /** Free-form values of this task; report a change with {@link #updateProperties()}. */
    public Map<String, Object> getProperties() {
        return properties;
    }

    /** Tells the listeners of the running executor that {@link #getProperties()} changed. */
    public void updateProperties() {
        TaskExecutor running = executor;
        if (running != null) running.propertiesUpdated(this);
    }

    /** Progress from 0 to 1, negative while unknown; may change off the FX thread. */
    public ReadOnlyDoubleProperty progressProperty() {
        return progress.getReadOnlyProperty();
    }

    /** Sets the progress to done / total, or unknown when total is not positive. */
    protected void updateProgress(long done, long total) {
        // For example, done 50 of 200 gives 0.25, done 300 of 200 is capped at 1.0, and total 0
        // gives -1.
        progress.set(total > 0 ? Math.min(1.0, (double) done / total) : -1);
    }

    /** An executor for this task, not started. */
    public TaskExecutor executor() {
        return new TaskExecutor(this);
    }

    /** Runs this task in the background. */
    public TaskExecutor start() {
        TaskExecutor executor = executor();
        executor.start();
        return executor;
    }

    public static Task<Void> runAsync(ExceptionalRunnable action) {
        return new Simple<>(List.of(), () -> {
            action.run();
            return null;
        });
    }

    public static <T> Task<T> supplyAsync(ExceptionalSupplier<T> supplier) {
        return new Simple<>(List.of(), supplier);
    }

    public static <T> Task<T> completed(@Nullable T value) {
        return new Simple<>(List.of(), () -> value);
    }

    /** Waits for the future; fails with the future's failure. */
    public static <T> Task<T> fromCompletableFuture(CompletableFuture<T> future) {
        // The executor thread running this task blocks until the future completes.
        return new Simple<>(List.of(), () -> await(future));
    }

    /** Runs all the tasks, in parallel; fails when one of them fails. */
    public static Task<Void> allOf(Collection<? extends Task<?>> tasks) {
        // The tasks become dependents, so they run in parallel and a failure of any fails this
        // task. The list is copied, so later changes to the collection have no effect.
        return new Simple<>(List.copyOf(tasks), () -> null);
    }

    /** Then runs the task made from this task's result; a null task means nothing more to do. */
    public <U> Task<U> thenComposeAsync(ExceptionalFunction<T, Task<U>> next) {
        // The next task is built only after this task succeeded, from its result.
        return new Compose<>(this, next);
    }

    public <U> Task<U> thenComposeAsync(ExceptionalSupplier<Task<U>> next) {
        return new Compose<>(this, result -> next.get());
    }

    public <U> Task<U> thenComposeAsync(Task<U> next) {
        return new Compose<>(this, result -> next);
    }

    public Task<Void> thenRunAsync(ExceptionalRunnable action) {
        // This task is a dependent that is relied on, so the action runs only when this task
        // succeeded.
        return new Simple<>(List.of(this), () -> {
            action.run();
            return null;
        });
    }

    /**
     * Runs the action on the executor after this task, with null on success or the failure; the
     * returned task then fails as this one did.
     */
    public Task<Void> whenComplete(Executor executor, ExceptionalConsumer<Exception> action) {
        return new WhenComplete<>(this, executor, (result, exception) -> action.accept(exception));
    }

    /** Like {@link #whenComplete(Executor, ExceptionalConsumer)}, with the result (null on failure). */
    public Task<Void> whenComplete(Executor executor, ExceptionalBiConsumer<T, Exception> action) {
        return new WhenComplete<>(this, executor, action);
    }

    /** Waits for the future, rethrowing its failure as it is. */
    static <T> T await(Future<T> future) throws Exception {
        try {
            return future.get();
        } catch (ExecutionException e) {
            // Only a cause that is an Exception is unwrapped; an Error cause stays inside the
            // ExecutionException.
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    private static final class Simple<T> extends Task<T> {
        private final List<Task<?>> before;
        private final ExceptionalSupplier<T> body;

        Simple(List<Task<?>> before, ExceptionalSupplier<T> body) {
            this.before = before;
            this.body = body;
        }

        @Override
        public Collection<Task<?>> getDependents() {
            return before;
        }

        @Override
        public void execute() throws Exception {
            setResult(body.get());
        }
    }

    private static final class Compose<T, U> extends Task<U> {
        private final Task<T> first;
        private final ExceptionalFunction<T, Task<U>> next;
        private volatile @Nullable Task<U> then;

        Compose(Task<T> first, ExceptionalFunction<T, Task<U>> next) {
            this.first = first;
            this.next = next;
        }

        @Override
        public Collection<Task<?>> getDependents() {
            return List.of(first);
        }

        @Override
        public void execute() throws Exception {
            // Runs only after first succeeded, so its result is final here; a null return leaves
            // this task with no dependencies.
            then = next.apply(first.getResult());
        }

        @Override
        public Collection<Task<?>> getDependencies() {
            // Empty until execute has run or when the function returned null.
            Task<U> task = then;
            return task == null ? List.of() : List.of(task);
        }

        @Override
        public @Nullable U getResult() {
            Task<U> task = then;
            // The result of the composed task, or null while it has not run or when there was
            // none.
            return task == null ? null : task.getResult();
        }
    }

    private static final class WhenComplete<T> extends Task<Void> {
        private final Task<T> source;
        private final Executor executor;
        private final ExceptionalBiConsumer<T, Exception> action;

        WhenComplete(Task<T> source, Executor executor, ExceptionalBiConsumer<T, Exception> action) {
            this.source = source;
            this.executor = executor;
            this.action = action;
        }

        @Override
        public Collection<Task<?>> getDependents() {
            return List.of(source);
        }

        /**
         * Not relying on the source, so the action still runs after the source failed.
         */
        @Override
        public boolean isRelyingOnDependents() {
            return false;
        }

        @Override
        public void execute() throws Exception {
            Exception failure = source.getException();
            CompletableFuture<Void> done = new CompletableFuture<>();
            // The action runs on the given executor while this thread waits. Any Throwable it
            // throws, including an Error, fails the future.
            executor.execute(() -> {
                try {
                    action.accept(failure == null ? source.getResult() : null, failure);
                    done.complete(null);
                } catch (Throwable t) {
                    done.completeExceptionally(t);
                }
            });
            // A failure of the action is thrown here and wins over the source's failure.
            await(done);
            // Rethrown so the returned task fails just as the source did.
            if (failure != null) throw failure;
        }
    }
}
