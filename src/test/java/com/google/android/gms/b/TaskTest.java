/*
 * Drives a completion source of type c through completion, failure and a listener added late, and
 * records what the listener is given. Listener callbacks go to an executor that only queues them,
 * so each test decides when they run by calling runQueued. The told list keeps every task passed
 * to the listener, in the order the queue ran them.
 */
package com.google.android.gms.b;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** A task completes or fails once, and its listeners run on their executor. */
public class TaskTest {
    private final List<Runnable> queued = new ArrayList<Runnable>();
    /**
     * Queues instead of running, which lets a test show that completing the source does not call
     * the listener on the calling thread.
     */
    private final Executor executor = new Executor() {
        @Override
        public void execute(Runnable command) {
            queued.add(command);
        }
    };
    private final List<b> told = new ArrayList<b>();
    private final a listener = new a() {
        @Override
        public void a(b task) {
            told.add(task);
        }
    };

    /**
     * Runs the callbacks in the order they were queued, then clears the queue so a second call
     * cannot deliver the same callbacks again.
     */
    private void runQueued() {
        for (Runnable r : queued) r.run();
        queued.clear();
    }

    @Test
    public void completionRunsListenerOnItsExecutor() {
        c source = new c();
        source.b().a(executor, listener);
        source.a();
        // Nothing has reached the listener yet, because the executor only queued the callback.
        assertTrue(told.isEmpty());
        runQueued();
        assertEquals(1, told.size());
        assertTrue(told.get(0).a());
        assertEquals(null, told.get(0).b());
        // The test expects a second call of a on the same source to throw IllegalStateException;
        // any other outcome fails it.
        try {
            source.a();
            fail("a second completion must be refused");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void failureKeepsTheException() {
        c source = new c();
        Exception e = new Exception("boom");
        source.a(e);
        assertFalse(source.b().a());
        assertSame(e, source.b().b());
        // b(Exception) on a source that has already failed is expected to return false rather than
        // throw, and the first exception must stay in place.
        assertFalse(source.b(new Exception("late")));
        assertSame(e, source.b().b());
    }

    @Test
    public void listenerAddedAfterCompletionStillRuns() {
        c source = new c();
        assertTrue(source.b(new Exception("first")));
        // Registered after the source has already failed; the callback is still expected to be
        // queued and delivered exactly once.
        source.b().a(executor, listener);
        runQueued();
        assertEquals(1, told.size());
        assertFalse(told.get(0).a());
    }

    @Test(expected = NullPointerException.class)
    public void nullExceptionIsRefused() {
        new c().a((Exception) null);
    }
}
