/*
 * Tests task ordering, results, progress, failure and cancellation through TaskExecutor. Step logs
 * its name with its inherited stage, publishes a total property and reports half progress. The
 * recorder listener appends run, done, total and stop events to the same log, so one list shows
 * how listener callbacks interleave with task bodies.
 */
package org.caltatia.hmcl.task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TaskExecutorTest {

    /**
     * Synchronized because task bodies and listener callbacks both append to it.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    /** Logs its inherited stage, reports a total and half progress. */
    private final class Step extends Task<String> {
        Step(String name) {
            setName(name);
        }

        @Override
        public void execute() {
            // The stage comes from the enclosing withStage, so here it reads launch.state.java.
            log.add(getName() + "@" + getInheritedStage());
            getProperties().put("total", 2);
            // Makes the listener log "total 2" before the step finishes.
            updateProperties();
            updateProgress(1, 2);
            // Also becomes the chain's result once the composed step completes.
            setResult(getName() + "!");
        }
    }

    private TaskListener recorder() {
        return new TaskListener() {
            @Override
            public void onRunning(Task<?> task) {
                log.add("run " + task.getName());
            }

            @Override
            public void onFinished(Task<?> task) {
                log.add("done " + task.getName());
            }

            @Override
            public void onPropertiesUpdate(Task<?> task) {
                log.add("total " + task.getProperties().get("total"));
            }

            @Override
            public void onStop(boolean success, TaskExecutor executor) {
                log.add("stop " + success);
            }
        };
    }

    @Test
    void chainRunsDependentsThenExecuteThenDependencies() {
        Task<String> first = Task.supplyAsync(() -> "step");
        first.setName("first");
        Step[] made = new Step[1];
        // The composing function gets "step" from first, so the Step is named "step". The array
        // keeps that Step so its progress can be read after the run.
        Task<String> chain = first.thenComposeAsync(name -> made[0] = new Step(name)).withStage("launch.state.java");
        chain.setName("chain");

        TaskExecutor executor = chain.executor();
        executor.addTaskListener(recorder());
        assertTrue(executor.test());

        // The chain starts first, then runs first fully, then the composed step with its stage and
        // property update. The chain finishes only after the step, and the executor's stop comes
        // last.
        assertEquals(List.of("run chain", "run first", "done first", "run step", "step@launch.state.java",
                "total 2", "done step", "done chain", "stop true"), log);
        assertEquals("step!", chain.getResult());
        // updateProgress(1, 2) gives 0.5.
        assertEquals(0.5, made[0].progressProperty().get());
    }

    @Test
    void whenCompleteGetsNullOnSuccessAndTheFailureOtherwise() {
        AtomicReference<Object> seen = new AtomicReference<>("unset");
        assertTrue(Task.supplyAsync(() -> "ok")
                .whenComplete(Runnable::run, (result, e) -> seen.set(e == null ? result : e)).executor().test());
        assertEquals("ok", seen.get());

        IOException failure = new IOException("boom");
        TaskExecutor executor = Task.runAsync(() -> {
            throw failure;
        }).whenComplete(Runnable::run, seen::set).executor();
        assertFalse(executor.test());
        assertSame(failure, seen.get());
        assertSame(failure, executor.getException());
    }

    @Test
    void cancelStopsARunningExecutor() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        AtomicReference<Exception> seen = new AtomicReference<>();
        TaskExecutor executor = Task.runAsync(() -> {
            // The latch lets the test cancel only once the body is running; the long sleep keeps
            // it running until then.
            started.countDown();
            Thread.sleep(60_000);
        }).whenComplete(Runnable::run, seen::set).executor();
        executor.addTaskListener(new TaskListener() {
            @Override
            public void onStop(boolean success, TaskExecutor ex) {
                stopped.countDown();
            }
        });
        executor.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        executor.cancel();

        // Waits are bounded at five seconds so a hang fails the test instead of blocking it.
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        assertInstanceOf(CancellationException.class, executor.getException());
        // Cancellation reaches both the executor and the whenComplete callback as a
        // CancellationException.
        assertInstanceOf(CancellationException.class, seen.get());
    }

    @Test
    void notRelyingOnDependentsStillExecutesAfterTheirFailure() {
        IOException failure = new IOException("inner");
        Task<Void> inner = Task.runAsync(() -> {
            throw failure;
        });
        AtomicReference<Exception> reported = new AtomicReference<>();
        Task<Void> outer = new Task<>() {
            @Override
            public Collection<Task<?>> getDependents() {
                return List.of(inner);
            }

            @Override
            public boolean isRelyingOnDependents() {
                return false;
            }

            @Override
            public void execute() {
                reported.set(inner.getException());
            }
        };

        assertTrue(outer.executor().test());
        assertSame(failure, reported.get());
        assertNull(outer.getException());
    }
}
