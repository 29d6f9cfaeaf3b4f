/*
 * Marks the upgrade to stop when a table still has an issue whose sub task is configured to block:
 * each table's issues, less the skipped and fixed ones, are checked against their sub task's block
 * switch, the blocking ones are gathered into granularBlockedMap, and isExit is set, which
 * constructAuditObject then records as failure.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Decides which issues left unfixed after the actions block the upgrade: those whose sub task is
 * configured to block.
 */
public class DBAGranularUtil {
    private static Logger logger = Logger.getLogger("dbanalyzer");

    private DBAParams dbaParams;

    protected DBAGranularUtil(DBAParams dbaParams) {
        this.dbaParams = dbaParams;
    }

    protected void performGranularBlock() {
        for (Map.Entry<String, Map<SubTaskType, Object>> entry : dbaParams.tableDiffMap.entrySet()) {
            String tableName = entry.getKey();
            // A null fixedIssuesMap means nothing was fixed, so every non-skipped issue is
            // checked.
            List<SubTaskType> fixed = dbaParams.fixedIssuesMap == null ? null : dbaParams.fixedIssuesMap.get(tableName);
            List<SubTaskType> blocked = new ArrayList<>();
            for (Map.Entry<SubTaskType, Object> issue : entry.getValue().entrySet()) {
                if ("skipped".equals(issue.getValue()) || (fixed != null && fixed.contains(issue.getKey()))) {
                    continue;
                }
                DBATask task = dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(issue.getKey()));
                // An issue whose task or sub task has no configuration is not blocked.
                DBASubTask subTask = task == null ? null : task.getSubTaskDetails(issue.getKey());
                if (subTask != null && subTask.isBlock()) {
                    blocked.add(issue.getKey());
                }
            }
            // A table with nothing blocked leaves granularBlockedMap and isExit as they were.
            if (!blocked.isEmpty()) {
                dbaParams.granularBlockedMap.put(tableName, blocked);
                dbaParams.isExit = true;
            }
        }
        logger.log(Level.INFO, "granularBlockedMap :: {0}", dbaParams.granularBlockedMap);
    }
}
