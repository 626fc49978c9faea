/*
 * Runs background work on two thread pools held in static fields: a five-thread pool for general
 * commands and a one-thread pool for network commands. Network tasks run one at a time in
 * submission order, while up to five command tasks run at once. Both pools name their threads
 * through MouthCAMThreadFactory and let idle threads exit, so no pool threads stay alive while
 * there is no work.
 */
package com.prirero.mouthcam.v2.internal;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class MouthCAMTaskScheduler {

    public static MouthCAMTaskScheduler sInstance = new MouthCAMTaskScheduler();
    /**
     * The queues are declared above the executors because static fields initialize in textual
     * order. Moved below them, the queues would still be null when the executors are built, and
     * ThreadPoolExecutor would throw NullPointerException.
     */
    private static BlockingQueue<Runnable> mCommandQueue = new LinkedBlockingQueue<Runnable>();
    private static BlockingQueue<Runnable> mNetworkQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Five threads is the most; with an unbounded queue, extra tasks wait instead of being
     * rejected.
     */
    private final static ThreadPoolExecutor COMMAND_POOL_EXECUTOR = new ThreadPoolExecutor(5, 5, 5, TimeUnit.SECONDS, mCommandQueue, new MouthCAMThreadFactory("Command-"));
    private final static ThreadPoolExecutor NETWORK_POOL_EXECUTOR = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, mNetworkQueue, new MouthCAMThreadFactory("Network-"));

    static {
        // Lets even core threads stop after 5 seconds idle; a later task starts a new thread.
        COMMAND_POOL_EXECUTOR.allowCoreThreadTimeOut(true);
        NETWORK_POOL_EXECUTOR.allowCoreThreadTimeOut(true);
    }

    public static MouthCAMTaskScheduler getInstance() {
        return sInstance;
    }

    public void scheduleCommand(Runnable runnable) {
        COMMAND_POOL_EXECUTOR.execute(runnable);
    }

    public void scheduleNetworkCommand(Runnable runnable) {
        NETWORK_POOL_EXECUTOR.execute(runnable);
    }

    public Executor getCommandPoolExecutor() {
        return COMMAND_POOL_EXECUTOR;
    }

    static class MouthCAMThreadFactory implements ThreadFactory {

        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String mNameSuffix;

        MouthCAMThreadFactory(String suffix) {
            mNameSuffix = suffix;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Numbers count from 1 separately for each factory. For example, the first network
            // thread is MouthCAM-Network-1 and the second command thread is MouthCAM-Command-2.
            String threadName = "MouthCAM-" + mNameSuffix + threadNumber.getAndIncrement();
            Timber.d("THREAD: " + "%s", threadName);
            Thread thread = new Thread(r, threadName);
            // Non-daemon threads keep the JVM running while they live; the priority is one below
            // MAX_PRIORITY, that is 9.
            thread.setDaemon(false);
            thread.setPriority(Thread.MAX_PRIORITY - 1);
            return thread;
        }
    }

}
