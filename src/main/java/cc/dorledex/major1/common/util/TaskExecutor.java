/*
 * Keeps one lazily created thread pool that every execute2 caller shares for background work.
 */
package cc.dorledex.major1.common.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    // Thread pool
    private static ExecutorService executor;

    private static Executor getExecutor() {
        if (executor == null) {
            synchronized (TaskExecutor.class) {
                if (executor == null) {
                    // With no core threads and a SynchronousQueue, each task takes an idle thread
                    // or starts a new one without limit. Idle threads end after 60 seconds.
                    executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                            new SynchronousQueue<Runnable>());
                }
            }
        }
        return executor;
    }

    public static void execute2(Runnable runnable) {
        getExecutor().execute(runnable);
    }
}
