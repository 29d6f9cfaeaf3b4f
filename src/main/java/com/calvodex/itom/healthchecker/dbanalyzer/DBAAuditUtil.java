/*
 * Reads and writes the analyzer's audit rows: single-value reads go through queryValue and every
 * write through update, each on its own connection, and all the database methods log and swallow
 * any exception so auditing never stops the caller. The current run's writes share shcID, which
 * initializeSHCID fetches once from UpgradeSHCCommonUtil and then reuses. Restart actions pass
 * through three steps: storeRestartAction saves a pending row, fetchRestartAction loads the
 * pending rows into the DBAParams maps, and updateRestartDBAActionFailureAudit closes a row out.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Audits the analyzer runs (a SHCDetails row whose ORIGIN is the DBA type ID), the tables a
 * scheduler run has finished (DBATableAudit), the failed actions (DBAActionFailureAudit) and the
 * actions deferred to a restart (DBARestartAction). Uses the server's persistence connection, as
 * the scheduler reads it before any analyzer connection is opened.
 */
public class DBAAuditUtil {
    private static Logger logger = Logger.getLogger("dbanalyzer");
    /**
     * Status handed to getHealthCheckID along with the run's details when the run's ID is first
     * fetched.
     */
    private static final int STATUS_STARTED = 2;
    /**
     * Status of a DBARestartAction row still waiting to run; the delete, load and update queries
     * all filter on it, so a row moved to another status is never replaced, loaded or updated
     * again.
     */
    private static final int RESTART_ACTION_PENDING = -1;

    /**
     * Becomes true only once getHealthCheckID returns something other than -1, so a failed lookup
     * is retried on the next audit write.
     */
    public boolean isSHCIDInitialized = false;
    /**
     * ID of the run's SHCDetails row, -1 until known; getCompletedTablesFromPrevScheduler reads it
     * without initializing it, so it must already hold the resumed run's ID by then.
     */
    public long shcID = -1;
    private int auditFrequencyLimit;
    private DBAParams dbaParams;

    private DBAAuditUtil(int auditFrequencyLimit, DBAParams dbaParams) {
        this.auditFrequencyLimit = auditFrequencyLimit;
        this.dbaParams = dbaParams;
    }

    /**
     * Builds a new instance on every call, so each one keeps its own shcID and initialization
     * flag.
     */
    protected static DBAAuditUtil getInstance(int auditFrequencyLimit, DBAParams dbaParams) {
        return new DBAAuditUtil(auditFrequencyLimit, dbaParams);
    }

    /**
     * The latest scheduler run, or with onlyInterrupted the latest one that never ended; -1 for none.
     */
    protected long getLastSchedulerID(boolean onlyInterrupted) {
        // MAX picks the highest matching ID; with no match it yields a single NULL, which
        // queryValue returns as null and which becomes -1 below.
        String query = "SELECT MAX(SHCID) FROM SHCDetails WHERE ORIGIN = ?" + (onlyInterrupted ? " AND ENDTIME IS NULL" : "");
        Object value = queryValue(query, DBAConstants.DBAType.SCHEDULER.getDBATypeID());
        return value == null ? -1 : ((Number) value).longValue();
    }

    protected String getLastScheduleAnalyzerName(long shcID) {
        return (String) queryValue("SELECT SHCNAME FROM SHCDetails WHERE SHCID = ?", shcID);
    }

    /**
     * Returns null when the row is absent or the read fails.
     */
    protected Timestamp getLastSchedulerStartTime(long shcID) {
        return (Timestamp) queryValue("SELECT STARTTIME FROM SHCDetails WHERE SHCID = ?", shcID);
    }

    /**
     * The tables the resumed scheduler run had already finished; empty when nothing is resumed.
     */
    protected List<String> getCompletedTablesFromPrevScheduler() {
        List<String> tables = new ArrayList<>();
        // Without a resumed scan no query is made and the list stays empty.
        if (!dbaParams.isLastInterruptedSchedulerScanResumed) {
            return tables;
        }
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT TABLENAME FROM DBATableAudit WHERE SHCID = ?")) {
            ps.setLong(1, shcID);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
        } catch (Exception e) {
            // On a read error the tables gathered so far are still returned, so the list can be
            // partial.
            logger.log(Level.SEVERE, "Exception while fetching the tables completed by the previous scheduler", e);
        }
        return tables;
    }

    /**
     * Ends the run's audit: end time, status (1 when the run is to exit) and the issue counts.
     */
    protected void constructAuditObject() {
        // Runs first so the end status is written against the run's own row even if no table audit
        // was written earlier.
        initializeSHCID();
        // Sums the fixed sub tasks of every table; a null map counts as zero.
        int fixedCount = 0;
        if (dbaParams.fixedIssuesMap != null) {
            for (List<SubTaskType> fixed : dbaParams.fixedIssuesMap.values()) {
                fixedCount += fixed.size();
            }
        }
        int issueCount = 0;
        // Counts each issue whose remarks are not "skipped"; for example {A: {X: "r", Y:
        // "skipped"}, B: {Z: "r"}} gives 2.
        for (Map<SubTaskType, Object> diff : dbaParams.tableDiffMap.values()) {
            issueCount += (int) diff.values().stream().filter(remarks -> !"skipped".equals(remarks)).count();
        }
        // With 2 issues, 1 fixed and no scan failures this gives "Issues :: 2 | Fixed :: 1 | Scan
        // failures :: 0".
        String remarks = "Issues :: " + issueCount + " | Fixed :: " + fixedCount + " | Scan failures :: " + dbaParams.tableScanFailureMap.size();
        // isExit, which DBAGranularUtil sets when an unfixed issue blocks, turns the stored status
        // into AUDIT_FAILURE.
        UpgradeSHCCommonUtil.getInstance().updateSHCEndStatus(shcID, new Timestamp(System.currentTimeMillis()), dbaParams.isExit ? DBAConstants.AUDIT_FAILURE : DBAConstants.AUDIT_SUCCESS, remarks);
    }

    /**
     * Records a table the scheduler run has finished, so an interrupted run resumes after it.
     */
    protected void constructAuditObject(String tableName) {
        initializeSHCID();
        // AUDITTIME is bound as epoch milliseconds, not as a Timestamp.
        update("INSERT INTO DBATableAudit (SHCID, TABLENAME, AUDITTIME) VALUES (?, ?, ?)", shcID, tableName, System.currentTimeMillis());
    }

    /**
     * Records the given failure count for a table and sub task ID against the current run.
     */
    protected void auditActionFailure(String tableName, int subTaskTypeID, int count) {
        initializeSHCID();
        update("INSERT INTO DBAActionFailureAudit (SHCID, TABLENAME, SUBTASKID, FAILURECOUNT, AUDITTIME) VALUES (?, ?, ?, ?, ?)", shcID, tableName, subTaskTypeID, count, System.currentTimeMillis());
    }

    /**
     * Stores an action deferred to the next start; the remarks are the scan's remarks for it.
     */
    protected void storeRestartAction(String tableName, SubTaskType subTaskType, Object remarks) {
        // Deleting the earlier pending row first keeps at most one pending action per table and
        // sub task, while rows already marked done or failed stay; remarks must be non-null since
        // its toString is stored.
        update("DELETE FROM DBARestartAction WHERE TABLENAME = ? AND SUBTASKID = ? AND STATUS = ?", tableName, subTaskType.getSubTaskTypeID(), RESTART_ACTION_PENDING);
        update("INSERT INTO DBARestartAction (TABLENAME, SUBTASKID, REMARKS, STATUS) VALUES (?, ?, ?, ?)", tableName, subTaskType.getSubTaskTypeID(), remarks.toString(), RESTART_ACTION_PENDING);
    }

    /**
     * Loads the pending restart actions into tableRestartActionMap (table ID, action ID, issue),
     * tableRestartActionNamevsIDMap and tableDiffMap.
     */
    protected void fetchRestartAction() {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT ACTIONID, TABLENAME, SUBTASKID, REMARKS FROM DBARestartAction WHERE STATUS = ? ORDER BY ACTIONID")) {
            ps.setInt(1, RESTART_ACTION_PENDING);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long actionID = rs.getLong(1);
                    String tableName = rs.getString(2);
                    // Null unless populateIssueVSTypeMap has run; a null key makes the TreeMap put
                    // below throw, and the catch then ends the load with only the rows read so
                    // far.
                    SubTaskType subTaskType = SubTaskType.getSubTaskType(rs.getInt(3));
                    String remarks = rs.getString(4);
                    // Rows arrive in ACTIONID order, so a table's ID is the lowest action ID seen
                    // for it unless the name map already held one; rows (5, T, 101) and (7, T,
                    // 201) give T the ID 5 and tableRestartActionMap {5: {5:
                    // {TABLE_MISSING_IN_TD}, 7: {COLUMN_MISSING_IN_TD}}}.
                    Long tableID = dbaParams.tableRestartActionNamevsIDMap.computeIfAbsent(tableName, name -> actionID);
                    Map<SubTaskType, Object> action = new TreeMap<>();
                    action.put(subTaskType, remarks);
                    dbaParams.tableRestartActionMap.computeIfAbsent(tableID, id -> new TreeMap<>()).put(actionID, action);
                    // Adding the issue to tableDiffMap makes it count in the audit totals and in
                    // the granular block check like a scanned issue.
                    dbaParams.tableDiffMap.computeIfAbsent(tableName, name -> new TreeMap<>()).put(subTaskType, remarks);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching the restart actions", e);
        }
    }

    /**
     * Marks the stored restart action done (0) or failed (1).
     */
    protected void updateRestartDBAActionFailureAudit(boolean issueFixed, String tableName, SubTaskType subTaskType) {
        // Only the pending row changes, so a second call for the same table and sub task updates
        // nothing.
        update("UPDATE DBARestartAction SET STATUS = ? WHERE TABLENAME = ? AND SUBTASKID = ? AND STATUS = ?", issueFixed ? DBAConstants.AUDIT_SUCCESS : DBAConstants.AUDIT_FAILURE, tableName, subTaskType.getSubTaskTypeID(), RESTART_ACTION_PENDING);
    }

    private void initializeSHCID() {
        if (!isSHCIDInitialized) {
            shcID = UpgradeSHCCommonUtil.getInstance().getHealthCheckID(dbaParams.analyzerName, dbaParams.baseBuildNumber, dbaParams.ppmBuildNumber,
                    dbaParams.analyzerConfig.getDBAType().getDBATypeID(), dbaParams.dbaStartTime, dbaParams.isServerRunning, STATUS_STARTED);
            // A result of -1 leaves the flag false, so the next call asks again.
            isSHCIDInitialized = shcID != -1;
        }
    }

    /**
     * A missing row, a NULL value and a failed read all return null, so callers can't tell them
     * apart.
     */
    private Object queryValue(String query, Object param) {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(query)) {
            ps.setObject(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading the analyzer audit", e);
            return null;
        }
    }

    /**
     * Parameters bind in order from index 1, and each call opens its own connection, so
     * consecutive updates run as separate statements.
     */
    private void update(String query, Object... params) {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while writing the analyzer audit", e);
        }
    }
}
