/*
 * The app-wide background executor: submit runs tasks on a small pool, schedule and
 * scheduleAtFixedRate run them later or repeatedly on the same pool, and seqSubmit runs tasks one
 * at a time in the order they were handed in. Its threads are daemons, so they never keep the
 * process alive.
 */
package com.zalvetia.vcam.shared;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Executor {
    private static Executor instance;

    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, Executor::daemon);
    private final ExecutorService sequence = Executors.newSingleThreadExecutor(Executor::daemon);

    public static synchronized Executor getInstance() {
        if (instance == null) {
            instance = new Executor();
        }
        return instance;
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "Executor");
        t.setDaemon(true);
        return t;
    }

    public Future<?> submit(Runnable task) {
        return pool.submit(task);
    }

    public void seqSubmit(Runnable task) {
        sequence.execute(task);
    }

    // The raw ScheduledFuture lets Kotlin callers keep it as ScheduledFuture<Any>? or ScheduledFuture<*>?.
    @SuppressWarnings("rawtypes")
    public ScheduledFuture schedule(Runnable task, long delay, TimeUnit unit) {
        return pool.schedule(task, delay, unit);
    }

    @SuppressWarnings("rawtypes")
    public ScheduledFuture scheduleAtFixedRate(Runnable task, long initialDelay, long period, TimeUnit unit) {
        return pool.scheduleAtFixedRate(task, initialDelay, period, unit);
    }
}
