/*
 * Submits jobs to one shared thread pool that grows as needed and keeps each Future with its id in
 * a single list, guarded by the class lock, so cancelAll can find every job started under an id.
 */
package com.telbelix.boresh.utils;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the trimmer's background jobs (the timeline frames) under an id, so the screen can cancel
 * them all when it closes.
 */
public final class BackgroundExecutor {

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final List<Pair<String, Future<?>>> tasks = new ArrayList<>();

    private BackgroundExecutor() {
    }

    public static synchronized void execute(String id, Runnable task) {
        tasks.add(new Pair<String, Future<?>>(id, executor.submit(task)));
    }

    /**
     * Entries stay listed until this runs for their id; cancelling a finished job does nothing,
     * and a running one can be interrupted only when mayInterruptIfRunning is true.
     */
    public static synchronized void cancelAll(String id, boolean mayInterruptIfRunning) {
        for (Iterator<Pair<String, Future<?>>> it = tasks.iterator(); it.hasNext(); ) {
            Pair<String, Future<?>> task = it.next();
            if (task.first.equals(id)) {
                task.second.cancel(mayInterruptIfRunning);
                it.remove();
            }
        }
    }
}
