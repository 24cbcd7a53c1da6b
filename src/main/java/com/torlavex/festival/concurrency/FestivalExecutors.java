package com.torlavex.festival.concurrency;

import com.torlavex.festival.generalservices.PublicContextHolder;
import com.torlavex.festival.generalservices.logging.LogContext;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.security.context.SecurityContextHolder;

/**
 * Utility methods to construct new ThreadPoolExecutor variants that propagate the log context.
 */
public class FestivalExecutors {

    /**
     * Creates and returns a new message consumers thread pool.
     * @param numberOfThreads Number of threads the pool should include
     * @param poolName The pool name, used in the thread names
     */
    public static ExecutorService newMessageConsumersThreadPool(int numberOfThreads,
                                                                String poolName) {
        // Passing numberOfThreads to both corePoolSize and maximumPoolSize
        // Passing 0L as keepAliveTime since the threads are never dying
        return new ContextAwareThreadPoolExecutor(numberOfThreads,
                                                  numberOfThreads,
                                                  0L,
                                                  TimeUnit.MILLISECONDS,
                                                  new LinkedBlockingQueue<Runnable>(),
                                                  PublicContextHolder.getLogContext(),
                                                  poolName);
    }

    /**
     * Creates and returns a new cached Executor Service that propagates the log context.
     * @param poolName The pool name
     */
    public static ExecutorService newCachedContextAwareThreadPool(String poolName) {
        // Passing the usual core size, maximum size
        // and keep-alive values for a cached thread pool:
        return new ContextAwareThreadPoolExecutor(0,
                                                  Integer.MAX_VALUE,
                                                  60L,
                                                  TimeUnit.SECONDS,
                                                  new SynchronousQueue<Runnable>(),
                                                  PublicContextHolder.getLogContext(),
                                                  poolName);
    }

    /**
     * Properly shuts down the given ExecutorService.
     * @param threadExecutionTimeout Timeout of the shutdown in seconds.
     */
    public static void shutdownExecutorService(ExecutorService executorService,
                                               int threadExecutionTimeout) {
        // shutdown() rejects new tasks but lets queued ones finish. The boolean from
        // awaitTermination is not checked, so after the timeout the method returns even if tasks
        // are still running.
        executorService.shutdown();
        try {
            executorService.awaitTermination(threadExecutionTimeout, TimeUnit.SECONDS);
        }
        catch(InterruptedException e) {
            // The interrupt is logged and not rethrown; the caller returns normally without
            // waiting any further.
            LogSystem.warn(FestivalExecutors.class, "ExecutorService shutdown was interrupted: {0}", e.getMessage());
        }
    }

    /**
     * Thread pool extension that sets the log context before execution and clears the contexts after.
     */
    private static class ContextAwareThreadPoolExecutor
            extends ThreadPoolExecutor {

        /**
         * Captured once, from the thread that builds the pool, and applied to every task, not
         * taken from the submitting thread.
         */
        private LogContext logContext;

        public ContextAwareThreadPoolExecutor(int corePoolSize,
                                              int maximumPoolSize,
                                              long keepAliveTime,
                                              TimeUnit unit,
                                              BlockingQueue<Runnable> workQueue,
                                              LogContext logContext,
                                              String poolName) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
                  new FestivalDaemonThreadFactory(poolName));
            this.logContext = logContext;
        }

        @Override
        protected void beforeExecute(Thread t,
                                     Runnable r) {
            super.beforeExecute(t, r);
            // Set on every task because threads are reused. Each task then starts with the pool's
            // log context, whatever the previous task on that thread left behind.
            PublicContextHolder.setLogContext(logContext);
        }

        @Override
        protected void afterExecute(Runnable r,
                                    Throwable t) {
            // These checks only run with assertions enabled. beforeExecute sets only the log
            // context, so the task itself must have set a security context, or this assertion
            // fails.
            assert PublicContextHolder.assertLogContextSet() : "LogContext was not correctly set";
            assert UserSession.assertSecurityContextSet() : "SecurityContext was not correctly set";
            // Both contexts are cleared after every task, including one that threw, so the next
            // task on this reused thread can't inherit the previous user's security context.
            SecurityContextHolder.clearContext();
            PublicContextHolder.clear();
            assert PublicContextHolder.assertLogContextUnset() : "LogContext was not correctly unset";
            assert UserSession.assertSecurityContextUnset() : "SecurityContext was not correctly unset";
            super.afterExecute(r, t);
        }
    }

    /**
     * Daemon threads don't keep the JVM alive, so unfinished tasks can be cut off at exit unless
     * shutdownExecutorService waits for them.
     */
    private static class FestivalDaemonThreadFactory
            implements ThreadFactory {

        private AtomicInteger threadNumber = new AtomicInteger(0);
        private final String factoryName;

        public FestivalDaemonThreadFactory(String pool) {
            factoryName = pool;
        }

        @Override
        public synchronized Thread newThread(Runnable r) {
            // Numbering starts at 1 for each factory, with no separator: pool "Consumers" yields
            // "FestivalDaemonThread Consumers1", "FestivalDaemonThread Consumers2", and so on.
            Thread t = new Thread(r, "FestivalDaemonThread " + factoryName + threadNumber.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    }
}
