/*
 * One cached pool for the whole process. It reuses idle threads and adds new ones when all are
 * busy, with no upper bound.
 */
package com.evtatix.inesdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared threads for short jobs of the SDK, such as one protect request.
 */
public class ThreadPool {

    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public static void runThread(Runnable runnable) {
        POOL.execute(runnable);
    }
}
