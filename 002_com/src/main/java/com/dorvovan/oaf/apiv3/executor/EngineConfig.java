package com.dorvovan.oaf.apiv3.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The one executor the SDK runs its background work on (app install and uninstall, print jobs).
 * Jobs run one at a time, in the order given.
 */
public class EngineConfig {
    private static ExecutorService executor;

    /**
     * Synchronized so that two first callers cannot each create an executor; every call returns
     * the same one.
     */
    public static synchronized Executor getExecutor() {
        if (executor == null) {
            // A single thread means jobs never overlap; a later job waits for the earlier ones.
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "device-engine");
                    // the SDK's worker must not keep the process alive
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return executor;
    }
}
