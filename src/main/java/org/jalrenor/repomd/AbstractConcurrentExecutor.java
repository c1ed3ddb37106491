package org.jalrenor.repomd;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the classes that run their work on a thread pool; closing shuts the pool down.
 */
public abstract class AbstractConcurrentExecutor {
    private final ExecutorService threadPool;

    protected AbstractConcurrentExecutor() {
        this(Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()));
    }

    protected AbstractConcurrentExecutor(ExecutorService threadPool) {
        this.threadPool = threadPool;
    }

    public ExecutorService getThreadPool() {
        return threadPool;
    }

    public void close() throws Exception {
        threadPool.shutdown();
    }
}
