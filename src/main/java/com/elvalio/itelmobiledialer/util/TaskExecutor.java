/*
 * Runs tasks on a shared pool of five threads. The pool is created on first use and recreated
 * after a shutdown, and the check is repeated inside the lock so concurrent callers create only
 * one pool.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {
    private static volatile ExecutorService executor;

    public static void execute(Runnable runnable) {
        if (executor == null || executor.isShutdown()) {
            synchronized (ExecutorService.class) {
                if (executor == null || executor.isShutdown()) {
                    executor = Executors.newFixedThreadPool(5);
                }
            }
        }

        executor.execute(runnable);
    }
}
