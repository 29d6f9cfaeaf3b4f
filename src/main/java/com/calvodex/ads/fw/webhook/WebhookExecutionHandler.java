/*
 * Serializes webhook runs. Callers hand WebhookExecuteAction tasks to the shared instance, and a
 * single background thread runs them in the order they were submitted, so one slow endpoint delays
 * every run queued behind it.
 */
package com.calvodex.ads.fw.webhook;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The queue of webhook runs: tasks run one after another on a background thread.
 */
public class WebhookExecutionHandler {
    protected static final Logger LOGGER = Logger.getLogger("ADSLogger");
    private static final WebhookExecutionHandler INSTANCE = new WebhookExecutionHandler();

    /**
     * The thread is a daemon, so runs still queued do not keep the JVM alive when it shuts down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "WebhookExecutionHandler");
        thread.setDaemon(true);
        return thread;
    });

    public static WebhookExecutionHandler getInstance() {
        return INSTANCE;
    }

    public void addTask(WebhookExecuteAction task, Long auditId) {
        LOGGER.log(Level.INFO, "Queued webhook execution of audit " + auditId);
        executor.execute(task);
    }
}
