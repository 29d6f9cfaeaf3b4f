// Stand-in for the surrounding server's task scheduler: runs each task once at the absolute time (epoch
// milliseconds) it is booked for, on the scheduler's own threads.
package com.adventnet.management.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Scheduler {

    private final String name;
    private final int threadCount;
    private ScheduledExecutorService executor;

    private Scheduler(String name, int threadCount) {
        this.name = name;
        this.threadCount = threadCount;
    }

    public static Scheduler createScheduler(String schName, int threadCount) {
        return new Scheduler(schName, threadCount);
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
    }

    public synchronized void scheduleTask(Runnable task, long time) {
        executor.schedule(task, Math.max(0, time - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    }
}
