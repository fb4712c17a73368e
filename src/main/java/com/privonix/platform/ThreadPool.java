/*
 * Holds one process-wide cached thread pool: addTask runs each task asynchronously, on an idle
 * pooled thread or on a newly created one.
 */
package com.privonix.platform;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
    private static final ThreadPool mInstance = new ThreadPool();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static ThreadPool getInstance() {
        return mInstance;
    }

    public void addTask(Runnable task) {
        mExecutor.execute(task);
    }
}
