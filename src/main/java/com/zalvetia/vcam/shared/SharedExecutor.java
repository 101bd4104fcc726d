/*
 * Background thread of the shared library's network side: tasks handed to submit run one at a
 * time, in order, away from the callers' threads (server start-up, RTSP requests). The thread is
 * a daemon, so it never keeps the process alive.
 */
package com.zalvetia.vcam.shared;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SharedExecutor {
    private static SharedExecutor instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "SharedExecutor");
        t.setDaemon(true);
        return t;
    });

    public static synchronized SharedExecutor getInstance() {
        if (instance == null) {
            instance = new SharedExecutor();
        }
        return instance;
    }

    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }
}
