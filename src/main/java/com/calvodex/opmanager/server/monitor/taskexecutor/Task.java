package com.calvodex.opmanager.server.monitor.taskexecutor;

/**
 * One step of a {@link TaskExecutor} run; it reads and fills the run's context.
 */
public interface Task<C> {

    /**
     * @return false to end the run here
     */
    boolean executeTask(C context) throws Exception;
}
