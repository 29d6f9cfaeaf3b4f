/*
 * Holds one configured issue kind: the SubTaskType enum names every issue the analyzer reports
 * with the numeric ID used in stored audit rows, and each DBASubTask carries a kind's scan, action
 * and block switches with its skip and white-list table sets. populateIssueVSTypeMap must run
 * before getSubTaskType can map stored IDs back to constants, as DBAAuditUtil needs when it loads
 * restart actions.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * One subtask element of dbataskconfig.xml: an issue kind with its scan, action and block switches
 * and its table lists (lower-case names).
 */
public class DBASubTask {

    /**
     * The issue kinds. The declaration order is the report order and the fallback action order,
     * since the per-table diff maps are TreeMaps keyed by this type.
     */
    public enum SubTaskType {
        /**
         * IDs group by hundreds following the name prefix: 1xx tables, 2xx columns, 3xx primary
         * keys, 4xx foreign keys, 5xx unique keys, 6xx indexes, single IDs 701, 801 and 901, then
         * 1001 to 1007 for the column-change kinds; rows saved under an ID no longer map back if
         * that ID changes.
         */
        TABLE_MISSING_IN_TD(101), TABLE_MISSING_IN_DB(102), TABLE_STALE_IN_TD(103), TABLE_STALE_IN_DB(104),
        COLUMN_MISSING_IN_TD(201), COLUMN_MISSING_IN_DB(202), COLUMN_EXCESS_IN_TD(203), COLUMN_EXCESS_IN_DB(204),
        COLUMN_MAX_SIZE_MISMATCH_IN_TD(205), COLUMN_MAX_SIZE_MISMATCH_IN_DB(206), COLUMN_DATA_TYPE_MISMATCH_IN_TD(207), COLUMN_DATA_TYPE_MISMATCH_IN_DB(208),
        COLUMN_NOT_NULL_MISMATCH_IN_TD(209), COLUMN_NOT_NULL_MISMATCH_IN_DB(210), COLUMN_NULL_ROWS_IN_DB(211),
        PK_MISSING_IN_TD(301), PK_MISSING_IN_DB(302), PK_MISMATCH_IN_TD(303), PK_MISMATCH_IN_DB(304), PK_EXCESS_IN_TD(305), PK_EXCESS_IN_DB(306),
        FK_MISSING_IN_TD(401), FK_MISSING_IN_DB(402), FK_MISMATCH_IN_TD(403), FK_MISMATCH_IN_DB(404), FK_EXCESS_IN_TD(405), FK_EXCESS_IN_DB(406),
        UK_MISSING_IN_TD(501), UK_MISSING_IN_DB(502), UK_MISMATCH_IN_TD(503), UK_MISMATCH_IN_DB(504), UK_EXCESS_IN_TD(505), UK_EXCESS_IN_DB(506), UK_NAME_MISMATCH(507),
        INDEX_MISSING_IN_TD(601), INDEX_MISSING_IN_DB(602), INDEX_MISMATCH_IN_TD(603), INDEX_MISMATCH_IN_DB(604), INDEX_EXCESS_IN_TD(605), INDEX_EXCESS_IN_DB(606),
        FIND_DUPLICATE_ROWS(701), FIND_ORPHANED_ROWS(801), FIND_TABLE_CORRUPTION(901),
        NOT_NULL_MODIFIED_COLUMN(1001), UK_ADDED_COLUMN(1002), MAX_SIZE_REDUCED_COLUMN(1003), DATA_TYPE_MODIFIED_COLUMN(1004),
        PK_CONSTRAINT_MODIFIED_COLUMN(1005), UK_CONSTRAINT_MODIFIED_COLUMN(1006), NOT_NULL_ADDED_COLUMN(1007);

        /**
         * Stays empty until populateIssueVSTypeMap runs; both accessors synchronize on the enum
         * class, so a lookup never reads the map while it is being filled.
         */
        private static Map<Integer, SubTaskType> issueVSType = new HashMap<>();
        private int subTaskTypeID;

        SubTaskType(int subTaskTypeID) {
            this.subTaskTypeID = subTaskTypeID;
        }

        public int getSubTaskTypeID() {
            return subTaskTypeID;
        }

        /**
         * Builds the ID lookup that maps stored audit rows back to their issue kinds.
         */
        public static synchronized void populateIssueVSTypeMap() {
            // A repeated call only rewrites the same entries.
            for (SubTaskType subTaskType : values()) {
                issueVSType.put(subTaskType.subTaskTypeID, subTaskType);
            }
        }

        /**
         * Returns null for an ID with no constant, or for any ID before the map is filled.
         */
        public static synchronized SubTaskType getSubTaskType(int subTaskTypeID) {
            return issueVSType.get(subTaskTypeID);
        }

        /**
         * Issues the scan already repairs when it finds them (table corruption).
         */
        public static boolean isScanWithActionIssue(SubTaskType subTaskType) {
            // Only table corruption counts; every other kind returns false.
            return subTaskType == FIND_TABLE_CORRUPTION;
        }
    }

    private SubTaskType subTaskType;
    /**
     * All three switches stay false until set from the configuration.
     */
    private boolean scan = false;
    private boolean action = false;
    private boolean block = false;
    /**
     * The table sets start null, not empty, and the setters store the given set without copying
     * it, so later changes to that set show here.
     */
    private Set<String> skipTables;
    private Set<String> actionSkipTables;
    private Set<String> actionWhiteListTables;

    public DBASubTask(SubTaskType subTaskType) {
        this.subTaskType = subTaskType;
    }

    public SubTaskType getSubTaskType() {
        return subTaskType;
    }

    /**
     * The same numeric ID that DBAAuditUtil stores in its SUBTASKID columns.
     */
    public int getSubTaskID() {
        return subTaskType.getSubTaskTypeID();
    }

    /**
     * The enum constant's name, such as "TABLE_MISSING_IN_TD", as SubTaskType does not override
     * toString.
     */
    public String getSubTaskName() {
        return subTaskType.toString();
    }

    public boolean isScan() {
        return scan;
    }

    public void setScan(boolean scan) {
        this.scan = scan;
    }

    public boolean isAction() {
        return action;
    }

    public void setAction(boolean action) {
        this.action = action;
    }

    public boolean isBlock() {
        return block;
    }

    public void setBlock(boolean block) {
        this.block = block;
    }

    public Set<String> getSkipTables() {
        return skipTables;
    }

    public void setSkipTables(Set<String> skipTables) {
        this.skipTables = skipTables;
    }

    public Set<String> getActionSkipTables() {
        return actionSkipTables;
    }

    public void setActionSkipTables(Set<String> actionSkipTables) {
        this.actionSkipTables = actionSkipTables;
    }

    public Set<String> getActionWhiteListTables() {
        return actionWhiteListTables;
    }

    public void setActionWhiteListTables(Set<String> actionWhiteListTables) {
        this.actionWhiteListTables = actionWhiteListTables;
    }

    @Override
    public String toString() {
        // Prints the enum name followed by every switch and table set, for example
        // "PK_MISSING_IN_DB [scan=true, action=false, block=false, skipTables=null, ...]".
        return subTaskType + " [scan=" + scan + ", action=" + action + ", block=" + block + ", skipTables=" + skipTables
                + ", actionSkipTables=" + actionSkipTables + ", actionWhiteListTables=" + actionWhiteListTables + "]";
    }
}
