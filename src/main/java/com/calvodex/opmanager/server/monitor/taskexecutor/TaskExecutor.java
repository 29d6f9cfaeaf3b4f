package com.calvodex.opmanager.server.monitor.taskexecutor;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs its tasks in order on one context made for the run; a task that returns false or fails ends the run.
 */
public abstract class TaskExecutor<C> {

    private static final Logger LOGGER = Logger.getLogger(TaskExecutor.class.getName());

    protected abstract String getExecutorName();

    protected abstract List<Task<C>> getTasks();

    protected abstract C createTaskContext();

    public void executeTasks() {
        C context = createTaskContext();
        for (Task<C> task : getTasks()) {
            try {
                if (!task.executeTask(context)) {
                    LOGGER.log(Level.INFO, "{0} :: {1} ended the run", new Object[] {getExecutorName(), task.getClass().getSimpleName()});
                    return;
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, getExecutorName() + " :: " + task.getClass().getSimpleName() + " failed", e);
                return;
            }
        }
    }
}
