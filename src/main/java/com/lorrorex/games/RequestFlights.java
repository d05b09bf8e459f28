/*
 * Runs string-producing work with at most a fixed number of calls at once, optionally merging
 * concurrent calls that share a key so one does the work and the rest wait for its result.
 */
package com.lorrorex.games;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;

public final class RequestFlights {
    private final ConcurrentHashMap<String, FutureTask<String>> pending =
            new ConcurrentHashMap<>();
    private final Semaphore slots;

    public RequestFlights(int concurrency) {
        slots = new Semaphore(concurrency, true);
    }

    // Coalesced calls with the same key share one in-flight task.
    public String run(String key, boolean coalesce, Callable<String> work) throws Exception {
        // The permit is taken inside the task, so callers waiting on a coalesced key hold none;
        // the fair semaphore admits blocked callers in arrival order.
        Callable<String> limited = () -> {
            slots.acquire();
            try { return work.call(); } finally { slots.release(); }
        };
        if (!coalesce) return limited.call();
        FutureTask<String> task = new FutureTask<>(limited), owner = pending.putIfAbsent(key, task);
        // The caller that registered the task runs it on its own thread; later callers block in
        // get.
        if (owner == null) task.run();
        else task = owner;
        try {
            return task.get();
        } catch (ExecutionException error) {
            Throwable cause = error.getCause();
            if (cause instanceof Exception) throw (Exception)cause;
            throw new RuntimeException(cause);
        } finally {
            // Removes the entry only if it still maps to this finished task, so a call after
            // completion runs the work again rather than reusing the old result.
            if (task.isDone()) pending.remove(key, task);
        }
    }
}
