package com.calvodex.itom.healthchecker.dbanalyzer;

import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * One task element of dbataskconfig.xml: whether the task scans, the tables it skips and its sub
 * tasks.
 */
public class DBATask {

    /**
     * The task kinds; each ID is written to the report.
     */
    public enum TaskType {
        TABLE_ANALYSIS(1), COLUMN_ANALYSIS(2), PK_ANALYSIS(3), FK_ANALYSIS(4), UK_ANALYSIS(5), INDEX_ANALYSIS(6),
        DUPLICATE_ROW_ANALYSIS(7), ORPHANED_ROW_ANALYSIS(8), TABLE_CORRUPTION(9), DD_NEW_CHANGE_ANALYSIS(10);

        private int taskTypeID;

        TaskType(int taskTypeID) {
            this.taskTypeID = taskTypeID;
        }

        public int getTaskTypeID() {
            return taskTypeID;
        }
    }

    private TaskType taskType;
    private boolean scan = false;
    private Set<String> skipTables;
    private Map<SubTaskType, DBASubTask> subTasks = new HashMap<>();

    public DBATask(TaskType taskType) {
        this.taskType = taskType;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public boolean isScan() {
        return scan;
    }

    public void setScan(boolean scan) {
        this.scan = scan;
    }

    public void setSkipTables(Set<String> skipTables) {
        this.skipTables = skipTables;
    }

    public Map<SubTaskType, DBASubTask> getSubTasks() {
        return subTasks;
    }

    public void setSubTasks(Map<SubTaskType, DBASubTask> subTasks) {
        this.subTasks = subTasks;
    }

    /**
     * Returns null for a null or unconfigured sub task type.
     */
    public DBASubTask getSubTaskDetails(SubTaskType subTaskType) {
        return subTaskType == null ? null : subTasks.get(subTaskType);
    }

    @Override
    public String toString() {
        return taskType + " [scan=" + scan + ", skipTables=" + skipTables + ", subTasks=" + subTasks.values() + "]";
    }
}
