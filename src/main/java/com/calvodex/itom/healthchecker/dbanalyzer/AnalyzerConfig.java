/*
 * Holds the settings for one analyzer run in two parts. The fixed settings are collected on the
 * nested Builder, checked against the DBAType in build(), and then read through this class's
 * getters, which delegate to the builder. The table scan and skip sets, restart status, log folder
 * count and sub-task lookup live on the config itself and are filled by protected setters after
 * construction. The table setters merge into an existing set instead of replacing it, so repeated
 * calls add up. getConfigurations renders both parts as one text block.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.zoho.dddiff.DataDictionaryDiff;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * As there are differences in few DBA properties between RDBMS and Scheduler, accepting those properties dynamically
 * via builder method.
 */
public class AnalyzerConfig {
    /**
     * Builder instance
     */
    private Builder builder;

    /**
     * Whether DBA has been restarted.
     */
    private boolean isDBARestarted = false;
    /**
     * The four table sets start null and stay null until their setter is first called, so their
     * getters can return null.
     */
    private Set<String> ddTablesToScan;
    private Set<String> ddTablesToSkip;
    private Set<String> schemaTablesToScan;
    private Set<String> schemaTablesToSkip;

    /**
     * Defaults to 15 unless setLogFolderCount is called; the setter applies no range check.
     */
    private int logFolderCount = 15;

    /**
     * Maps each sub-task type to the task type that owns it; stays null until
     * setSubTaskVsTaskLookUp is called.
     */
    private Map<DBASubTask.SubTaskType, DBATask.TaskType> dbaSubTaskVsTaskLookUp;


    /**
     * @param builder builder
     */
    public AnalyzerConfig(Builder builder) {
        // Only the builder reference is kept, so every builder-backed getter reads the builder's
        // current field values. Calling this public constructor directly skips the checks in
        // Builder.build().
        this.builder = builder;
    }

    public boolean isDBARestarted() {
        return isDBARestarted;
    }

    protected void setDBARestartStatus(boolean isDBARestarted) {
        this.isDBARestarted = isDBARestarted;
    }

    public Set<String> getDDTablesToScan() {
        return ddTablesToScan;
    }

    protected void setDDTablesToScan(Set<String> ddTablesToScan) {
        // On the first call the passed set object itself becomes the field. Later calls addAll
        // into that same object, so the caller's first set is changed too. For example, passing
        // {A} and then {B} leaves the field, and the first caller's set, holding {A, B}. A null
        // argument on the first call leaves the field null. A null argument on a later call makes
        // addAll throw NullPointerException.
        if (this.ddTablesToScan != null) {
            this.ddTablesToScan.addAll(ddTablesToScan);
        } else {
            this.ddTablesToScan = ddTablesToScan;
        }

    }

    public Set<String> getDDTablesToSkip() {
        return ddTablesToSkip;
    }

    protected void setDDTablesToSkip(Set<String> ddTablesToSkip) {
        // Same merge rule as setDDTablesToScan: the first call adopts the set, and later calls add
        // into it.
        if (this.ddTablesToSkip != null) {
            this.ddTablesToSkip.addAll(ddTablesToSkip);
        } else {
            this.ddTablesToSkip = ddTablesToSkip;
        }

    }

    public Set<String> getSchemaTablesToScan() {
        return schemaTablesToScan;
    }

    protected void setSchemaTablesToScan(Set<String> schemaTablesToScan) {
        // Same merge rule: the first call adopts the set, and later calls add into it.
        if (this.schemaTablesToScan != null) {
            this.schemaTablesToScan.addAll(schemaTablesToScan);
        } else {
            this.schemaTablesToScan = schemaTablesToScan;
        }

    }

    public Set<String> getSchemaTablesToSkip() {
        return schemaTablesToSkip;
    }

    protected void setSchemaTablesToSkip(Set<String> schemaTablesToSkip) {
        // Same merge rule: the first call adopts the set, and later calls add into it.
        if (this.schemaTablesToSkip != null) {
            this.schemaTablesToSkip.addAll(schemaTablesToSkip);
        } else {
            this.schemaTablesToSkip = schemaTablesToSkip;
        }

    }

    protected int getLogFolderCount() {
        return logFolderCount;
    }

    protected void setLogFolderCount(int logFolderCount) {
        this.logFolderCount = logFolderCount;
    }

    public Map<DBASubTask.SubTaskType, DBATask.TaskType> getSubTaskVsTaskLookUp() {
        return dbaSubTaskVsTaskLookUp;
    }

    public DBATask.TaskType getTaskTypeForSubTaskType(DBASubTask.SubTaskType subTaskType) {

        // Returns null for a sub-task type that is absent from the map. Throws
        // NullPointerException if the lookup map was never set.
        return dbaSubTaskVsTaskLookUp.get(subTaskType);
    }

    protected void setSubTaskVsTaskLookUp(Map<DBASubTask.SubTaskType, DBATask.TaskType> dbaSubTaskVsTaskLookUp) {
        this.dbaSubTaskVsTaskLookUp = dbaSubTaskVsTaskLookUp;
    }

    /**
     * This getter and the ones below return values fixed on the Builder before build().
     */
    public DBAConstants.DBAType getDBAType() {
        return builder.dbaType;
    }

    public Logger getLogger() {
        return builder.logger;
    }

    public boolean isDBAEnabled() {
        return builder.isDBAEnabled;
    }

    protected boolean isAudit() {
        return builder.isAudit;
    }

    public boolean skipDynamicTables() {
        return builder.skipDynamicTables;
    }

    protected boolean isEnableDebugging() {
        return builder.enableDebugging;
    }

    protected boolean checkServerRunningStatus() {
        return builder.checkServerRunningStatus;
    }

    protected boolean selfStartAndStopDB() {
        return builder.selfStartAndStopDB;
    }

    protected boolean takeOverRunningDB() {
        return builder.takeOverRunningDB;
    }

    public int getStartDelay() {
        return builder.startDelay;
    }

    public int getScheduleFrequency() {
        return builder.scheduleFrequency;
    }

    public boolean isGranularBlock() {
        return builder.isGranularBlock;
    }

    public DataDictionaryDiff getDDDiff() {
        return builder.ddDiff;
    }

    public Properties getDDNewChangeProps() {
        return builder.ddNewChangeProps;
    }

    public Map<DBATask.TaskType, DBATask> getDBATasks() {
        return builder.dbaTasks;
    }

    public DBATask getDBATaskDetails(DBATask.TaskType taskType) {
        // Returns null for a task type that is not in the map. The map itself is never null on a
        // config made by build(), which rejects a null map.
        return builder.dbaTasks.get(taskType);
    }

    public int getAuditFrequencyLimit() {
        return builder.auditFrequencyLimit;
    }

    public boolean isDoMilestoneCheck() {
        return builder.isDoMilestoneCheck;
    }

    /**
     * Whenever parameters are added/removed, update this accordingly.
     *
     * @return configuration as string.
     */
    public String getConfigurations() {
        // Starts with the builder's fields and then appends the config-held fields, one per line.
        // A null collection prints as "[]" and its count prints as "''". For example, with
        // ddTablesToSkip unset, the output holds ddTablesToSkipCount='' and ddTablesToSkip=[].
        String result = this.builder.toString() +
                "\ndbaSubTaskVsTaskLookUp=" + ((dbaSubTaskVsTaskLookUp == null) ? "[]" : dbaSubTaskVsTaskLookUp) +
                "\nddTablesToScanCount=" + ((ddTablesToScan == null) ? "''" : ddTablesToScan.size()) +
                "\nddTablesToScan=" + ((ddTablesToScan == null) ? "[]" : ddTablesToScan) +
                "\nddTablesToSkipCount=" + ((ddTablesToSkip == null) ? "''" : ddTablesToSkip.size()) +
                "\nddTablesToSkip=" + ((ddTablesToSkip == null) ? "[]" : ddTablesToSkip) +
                "\nschemaTablesToScanCount=" + ((schemaTablesToScan == null) ? "''" : schemaTablesToScan.size()) +
                "\nschemaTablesToScan=" + ((schemaTablesToScan == null) ? "[]" : schemaTablesToScan) +
                "\nschemaTablesToSkipCount=" + ((schemaTablesToSkip == null) ? "''" : schemaTablesToSkip.size()) +
                "\nschemaTablesToSkip=" + ((schemaTablesToSkip == null) ? "[]" : schemaTablesToSkip) +
                "\n ddNewChangeProps=" + ((getDDNewChangeProps() == null) ? "[]" : getDDNewChangeProps());
        return result;
    }

    public static class Builder {
        /**
         * Only these three fields are required, and they are fixed by the constructor. All other
         * fields have defaults and are set through chained protected setters.
         */
        private final DBAConstants.DBAType dbaType;
        private final Logger logger;
        private final boolean isDBAEnabled;
        /**
         * Does audit of DD and maintains it. Defaults to true
         */
        private boolean isAudit = true;
        private boolean skipDynamicTables = false;
        private boolean enableDebugging = false;
        private boolean selfStartAndStopDB = true;
        private boolean takeOverRunningDB = true;
        private boolean checkServerRunningStatus = false;
        /**
         * These three ints default to 0. build() rejects a 0 startDelay or scheduleFrequency for
         * SCHEDULER, and rejects any non-zero auditFrequencyLimit for the other types.
         */
        private int startDelay;
        private int scheduleFrequency;
        private int auditFrequencyLimit;
        private boolean isGranularBlock = false;
        private DataDictionaryDiff ddDiff;
        private Properties ddNewChangeProps;
        private Map<DBATask.TaskType, DBATask> dbaTasks = null;

        private boolean isDoMilestoneCheck = false;

        protected Builder setAudit(boolean audit) {
            isAudit = audit;
            return this;
        }

        protected Builder setSkipDynamicTables(boolean skipDynamicTables) {
            this.skipDynamicTables = skipDynamicTables;
            return this;
        }

        protected Builder setEnableDebugging(boolean enableDebugging) {
            this.enableDebugging = enableDebugging;
            return this;
        }

        protected Builder setCheckServerRunningStatus(boolean checkServerRunningStatus) {
            this.checkServerRunningStatus = checkServerRunningStatus;
            return this;
        }

        protected Builder setSelfStartAndStopDB(boolean selfStartAndStopDB) {
            this.selfStartAndStopDB = selfStartAndStopDB;
            return this;
        }

        protected Builder setTakeOverRunningDB(boolean takeOverRunningDB) {
            this.takeOverRunningDB = takeOverRunningDB;
            return this;
        }

        protected Builder setStartDelay(int startDelay) {
            // Values below 30 are rejected at once. The error message treats the unit as minutes.
            if (startDelay < 30) {
                throw new IllegalArgumentException("startDelay cannot be lesser than 30 minutes");
            }
            this.startDelay = startDelay;
            return this;
        }

        protected Builder setScheduleFrequency(int scheduleFrequency) {
            // Values below 1 are rejected at once. The error message treats the unit as days.
            if (scheduleFrequency < 1) {
                throw new IllegalArgumentException("scheduleFrequency should be minimum of 1 day");
            }
            this.scheduleFrequency = scheduleFrequency;
            return this;
        }

        protected Builder setGranularBlock(boolean granularBlock) {
            isGranularBlock = granularBlock;
            return this;
        }

        protected Builder setDDDiff(DataDictionaryDiff ddDiff) {
            this.ddDiff = ddDiff;
            return this;
        }

        protected Builder setDDNewChangeProps(Properties ddNewChangeProps) {
            this.ddNewChangeProps = ddNewChangeProps;
            return this;
        }

        protected Builder setDBATasks(Map<DBATask.TaskType, DBATask> dbaTasks) {
            this.dbaTasks = dbaTasks;
            return this;
        }

        /**
         * No check happens here. build() validates the value according to dbaType.
         */
        protected Builder setAuditFrequencyLimit(int auditFrequencyLimit) {
            this.auditFrequencyLimit = auditFrequencyLimit;
            return this;
        }

        protected Builder setDoMilestoneCheck(boolean doMilestoneCheck) {
            isDoMilestoneCheck = doMilestoneCheck;
            return this;
        }

        protected AnalyzerConfig build() throws Exception {
            // SCHEDULER rechecks the setter minimums because the setters may never have been
            // called. For example, a SCHEDULER builder without setStartDelay keeps startDelay at
            // 0, which is below 30, so build() fails with "startDelay is not configured".
            if (dbaType == DBAConstants.DBAType.SCHEDULER) {
                if (startDelay < 30) {
                    throw new IllegalArgumentException("startDelay is not configured");
                }
                if (scheduleFrequency < 1) {
                    throw new IllegalArgumentException("scheduleFrequency is not configured");
                }
                // A value of 0 passes for SCHEDULER; only negative values fail.
                if (auditFrequencyLimit < 0) {
                    throw new IllegalArgumentException("auditFrequencyLimit cannot be less than 0");
                }
            }

            //configuration check is required to avoid unexpected issues/behaviour
            if (dbaType != DBAConstants.DBAType.SCHEDULER) {
                // Non-SCHEDULER types must leave auditFrequencyLimit at its default 0. For
                // example, PPM with setAuditFrequencyLimit(5) fails here.
                if (auditFrequencyLimit != 0) {
                    throw new IllegalArgumentException("auditFrequencyLimit cannot be configured for orgin's other than SCHEDULER");
                }
            }

            // Boolean.getBoolean reads the system property isRestartAction. When it equals "true"
            // (case-insensitive), the granular-block checks are skipped entirely. Otherwise
            // granular block requires PPM and a non-null ddDiff.
            if (isGranularBlock && !Boolean.getBoolean("isRestartAction")) {
                if (dbaType != DBAConstants.DBAType.PPM) {
                    throw new IllegalArgumentException("'do.granular.block' is applicable only for PPM");
                } else {
                    if (ddDiff == null) {
                        throw new IllegalArgumentException("DataDictionaryDiff cannot be null when 'do.granular.block' is enabled");
                    }
                }

            }
            // Applies only when the map holds a DD_NEW_CHANGE_ANALYSIS task whose isScan() is true
            // and isRestartAction is not set. The leading null test guards this check, because the
            // null rejection of dbaTasks comes after it.
            if (dbaTasks != null && dbaTasks.get(DBATask.TaskType.DD_NEW_CHANGE_ANALYSIS) != null && dbaTasks.get(DBATask.TaskType.DD_NEW_CHANGE_ANALYSIS).isScan() && !Boolean.getBoolean("isRestartAction")) {
                if (dbaType != DBAConstants.DBAType.PPM) {
                    throw new IllegalArgumentException("DD_NEW_CHANGE_ANALYSIS' is applicable only for PPM");
                } else {
                    if (ddNewChangeProps == null) {
                        throw new IllegalArgumentException("DDNewChangeProps cannot be null when 'DD_NEW_CHANGE_ANALYSIS' is enabled");
                    }
                }

            }
            // Only a null map is rejected here; an empty map passes.
            if (dbaTasks == null) {
                throw new IllegalArgumentException("DBA tasks cannot be empty");
            }

            return new AnalyzerConfig(this);
        }

        /**
         * Common mandatory parameters for DBA
         *
         * @param dbaType     The origin of execution of DBA. startDelay and scheduleFrequency are required for SCHEDULER.
         * @param logger      logger
         * @param isDBAEnabled is DBA enabled or disabled
         */
        public Builder(DBAConstants.DBAType dbaType, Logger logger, boolean isDBAEnabled) {
            this.dbaType = dbaType;
            this.logger = logger;
            this.isDBAEnabled = isDBAEnabled;
        }

        @Override
        public String toString() {
            // dbaTasks.toString() throws NullPointerException when dbaTasks is null. This can
            // happen only when toString is called on a builder whose tasks were never set, because
            // build() rejects a null map.
            return "dbaType=" + dbaType +
                    "\n isDBAEnabled=" + isDBAEnabled +
                    "\n isAudit=" + isAudit +
                    "\n skipDynamicTables=" + skipDynamicTables +
                    "\n enableDebugging=" + enableDebugging +
                    "\n checkServerRunningStatus=" + checkServerRunningStatus +
                    "\n selfStartAndStopDB=" + selfStartAndStopDB +
                    "\n takeOverRunningDB=" + takeOverRunningDB +
                    "\n startDelay='" + startDelay + '\'' +
                    "\n scheduleFrequency='" + scheduleFrequency + '\'' +
                    "\n isGranularBlock=" + isGranularBlock +
                    "\n dbaTasks=" + dbaTasks.toString() +
                    "\nauditFrequencyLimit=" + auditFrequencyLimit;
        }
    }
}
