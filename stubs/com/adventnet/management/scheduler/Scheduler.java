// Stand-in for the surrounding server's task scheduler: runs each task once at the absolute time (epoch
// milliseconds) it is booked for, on the scheduler's own threads. Schedulers are kept by name.
package com.adventnet.management.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Scheduler {

    private static final Map<String, Scheduler> SCHEDULERS = new ConcurrentHashMap<>();

    private final String name;
    private final int threadCount;
    private ScheduledExecutorService executor;

    private Scheduler(String name, int threadCount) {
        this.name = name;
        this.threadCount = threadCount;
    }

    public static Scheduler createScheduler(String schName, int threadCount) {
        Scheduler scheduler = new Scheduler(schName, threadCount);
        SCHEDULERS.put(schName, scheduler);
        return scheduler;
    }

    public static Scheduler getScheduler(String schName) {
        return SCHEDULERS.get(schName);
    }

    /** The thread count the named scheduler was created with; -1 when there is none. */
    public static int getNoOfThreadsSpecified(String schName) {
        Scheduler scheduler = SCHEDULERS.get(schName);
        return scheduler == null ? -1 : scheduler.threadCount;
    }

    public synchronized void start() {
        executor = Executors.newScheduledThreadPool(threadCount, task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    public synchronized void stop() {
        executor.shutdownNow();
        SCHEDULERS.remove(name, this);
    }

    public synchronized void scheduleTask(Runnable task, long time) {
        executor.schedule(task, Math.max(0, time - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    }
}
