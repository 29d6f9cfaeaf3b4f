/*
 * Runs a database health analysis once or on a repeating schedule, then writes its findings to
 * logs and report files. The constructor opens a log for the given analyzer type and creates an
 * empty parameter holder. validateAndInitialize fills that holder with environment and build facts
 * and with an AnalyzerConfig that initialize parses from an XML task file. doDBHealthCheck then
 * starts the database, scans, applies actions and writes reports, and always cleans up at the end.
 * The dbaParams field and the static logger are shared by these methods, and the scheduled task
 * clears both after each run and rebuilds them before the next one.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.FileConstants;
import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.DBAType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBATask.TaskType;
import com.calvodex.itom.healthchecker.standalone.SHCConstants;
import com.zoho.dddiff.DataDictionaryDiff;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DBAStarter {

    /**
     * Holds all state for one analysis run: environment flags, the parsed config, the audit
     * helper, the open connection and the result maps. The scheduled task sets it to null after
     * each run so that the next run starts from a fresh holder.
     */
    private DBAParams dbaParams;
    /**
     * Static, so every DBAStarter instance writes through the same logger, and the latest
     * constructor call replaces it. doDBHealthCheck closes its handlers at the end of a run, and
     * the scheduled task then nulls it so it is reopened before the next run.
     */
    private static Logger logger;
    /**
     * A single-thread scheduler, so scheduled analysis runs never overlap; a run that lasts longer
     * than the period only delays the next one.
     */
    private ScheduledExecutorService schedulerTask;


    /**
     * Must run before any other method, because validateAndInitialize and initialize log through
     * the static logger that is set up here.
     */
    public DBAStarter(DBAType dbaType) {
        File logFolder = new File(DBAConstants.LOG_FOLDER_PATH);
        if (!logFolder.exists()) {
            logFolder.mkdirs();
        }
        // The file name carries the analyzer type, so scheduler, standalone and other runs write
        // to separate log files in the shared log folder.
        String fileName = logFolder.getAbsolutePath() + File.separator + "DBAnalyzer_" + dbaType.toString() + "_%g.txt";
        DBAStarter.logger = DBALogger.getInstance().getLogger("dbanalyzer", fileName, false, dbaType);
        this.dbaParams = new DBAParams();
        this.schedulerTask = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Acts only for the SCHEDULER type and returns quietly for any other type. It initializes once
     * up front so the first delay can be computed from the config and the audit history, then
     * hands a Runnable to the executor that calls doDBHealthCheck on each firing.
     */
    public void invokeScheduler(final Properties initializeProps) {
        DBAType dbaType = (DBAType) initializeProps.get("DBAType");
        if (dbaType != DBAConstants.DBAType.SCHEDULER) {
            return;
        }

        // On failure nothing is scheduled, so a bad config or environment means no scheduled runs
        // at all until this method is called again.
        if (!validateAndInitialize(initializeProps)) {
            return;
        }
        // Fallback period used when the config gives no positive schedule frequency.
        double defaultFrequency = 7d; // In days (1 week)
        double startDelay = this.dbaParams.analyzerConfig.getStartDelay();  // In Seconds (Default - 30 Minutes)
        // A missing or non-positive start delay becomes 1800 seconds (30 minutes) after the call.
        if (startDelay <= 0) {
            startDelay = 1800d;
        }
        double periodicDelay = this.dbaParams.analyzerConfig.getScheduleFrequency();  // In days
        if (periodicDelay <= 0) {
            periodicDelay = defaultFrequency;
        }
        // Converts days to seconds for the executor; for example, the default 7 days gives 7 ×
        // 86400 = 604800 seconds.
        periodicDelay = periodicDelay * 24d * 60d * 60d; //In Seconds

        // Calculate initialDelay
        double initialDelay = 0d;
        // A result other than -1 means an earlier scheduler scan can be resumed. In that case the
        // audit helper is pointed at that ID, the analyzer name is reused, and initialDelay stays
        // 0 so the resumed scan starts right after startDelay.
        long shcID = this.dbaParams.dbaAuditUtil.getLastSchedulerID(true);
        if (shcID != -1) {
            this.dbaParams.isLastInterruptedSchedulerScanResumed = true;
            this.dbaParams.dbaAuditUtil.isSHCIDInitialized = true;
            this.dbaParams.dbaAuditUtil.shcID = shcID;
            this.dbaParams.analyzerName = this.dbaParams.dbaAuditUtil.getLastScheduleAnalyzerName(shcID);
        } else {
            // With nothing to resume, the delay is counted from the start time of the latest
            // scheduler run, so a restart of the service does not reset the weekly cycle.
            long shcIDForLatestScheduler = this.dbaParams.dbaAuditUtil.getLastSchedulerID(false);
            Timestamp startTimeStampForLatestScheduler = this.dbaParams.dbaAuditUtil.getLastSchedulerStartTime(shcIDForLatestScheduler);
            if (startTimeStampForLatestScheduler != null) {
                // Whole days only: integer division drops any part of a day, so 3 days and 5 hours
                // counts as 3.
                long diffInMilli = new Timestamp(System.currentTimeMillis()).getTime() - startTimeStampForLatestScheduler.getTime();
                long diffInDays = diffInMilli / (1000 * 60 * 60 * 24);
                // Example: a period of 604800 s and a last run 3 days ago gives an initialDelay of
                // 604800 − 259200 = 345600 s (4 days). A last run a full period or more ago, or a
                // start time in the future (negative days), leaves initialDelay at 0.
                if (diffInDays >= 0 && (diffInDays * 24 * 60 * 60) < periodicDelay) {
                    initialDelay = periodicDelay - (diffInDays * 24 * 60 * 60);
                }
            }
        }

        logger.log(Level.INFO, "******************************************************************  DBAnalyzer Previous Scan/Scheduler details  *******************************************************************");
        logger.log(Level.INFO, "| isLastInterruptedSchedulerScanResumed : {0} | startDelay : {1}(in secs) | initialDelay : {2}(in secs) | periodicDelay : {3}(in secs) |", new Object[]{this.dbaParams.isLastInterruptedSchedulerScanResumed, startDelay, initialDelay, periodicDelay});
        logger.log(Level.INFO, "DBAStarter.invokeScheduler() :: startDelay [ {0} ] :: initialDelay [ {1} ] :: periodicDelay [ {2} ]", new Object[]{formatDelay(startDelay), formatDelay(initialDelay), formatDelay(periodicDelay)});
        logger.log(Level.INFO, "***********************************************************************************************************************************************************************************\n");

        // The Runnable rebuilds the logger and the parameter holder whenever the previous run
        // cleared them. The logger is rebuilt first because validateAndInitialize logs as soon as
        // it is called.
        Runnable dbAnalyzerTask = new Runnable() {
            public void run() {
                if (DBAStarter.logger == null) {
                    File logFolder = new File(DBAConstants.LOG_FOLDER_PATH);
                    if (!logFolder.exists()) {
                        logFolder.mkdirs();
                    }
                    String fileName = logFolder.getAbsolutePath() + File.separator + "DBAnalyzer_" + DBAType.SCHEDULER + "_%g.txt";
                    DBAStarter.logger = DBALogger.getInstance().getLogger("dbanalyzer", fileName, false, DBAType.SCHEDULER);
                }
                // dbaParams is null on every firing after the first, because the end of each run
                // clears it. A failed re-initialization skips only this firing, and later firings
                // try again.
                if (DBAStarter.this.dbaParams == null) {
                    DBAStarter.this.dbaParams = new DBAParams();
                    if (!DBAStarter.this.validateAndInitialize(initializeProps)) {
                        DBAStarter.this.dbaParams = null;
                        return;
                    }
                }
                DBAStarter.logger.log(Level.INFO, "---------------- DBAnalyzer Scheduler invoked ----------------------------");
                // JVM Inputs
                try {
                    RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
                    List<String> arguments = runtimeMxBean.getInputArguments();
                    DBAStarter.logger.log(Level.INFO, "DBAStarter.invokeScheduler() :: JVM Input Arguments :: {0}", arguments);
                } catch (Exception e) {
                    DBAStarter.logger.log(Level.SEVERE, "DBAStarter.invokeScheduler() :: Exception while trying to get JVM Input Arguments ", e);
                }
                // doDBHealthCheck does not call validateAndInitialize again for a SCHEDULER run
                // unless the isRestartAction system property is set. It relies on the
                // initialization done by invokeScheduler or by the block above.
                DBAStarter.this.doDBHealthCheck(initializeProps);
                // Clearing both forces the next firing to reopen the log file and reread the
                // config, so changes to the task XML take effect without a restart.
                DBAStarter.this.dbaParams = null;
                DBAStarter.logger = null;
            }
        };
        // The delays are cast to long, so fractional seconds are dropped. The first run waits
        // startDelay + initialDelay, for example 1800 + 345600 = 347400 s, and later runs start
        // every periodicDelay seconds from that point.
        this.schedulerTask.scheduleAtFixedRate(dbAnalyzerTask, (long) (startDelay + initialDelay), (long) periodicDelay, TimeUnit.SECONDS);
    }


    /**
     * Returns false instead of throwing, both when a standalone user declines and when any step
     * below throws. The order of steps matters: isPgSQLDB and isRestartAction must be set before
     * initialize reads them, and the audit helper needs analyzerConfig for its frequency limit.
     */
    private boolean validateAndInitialize(Properties initializeProps) {
        DBAType dbaType = (DBAType) initializeProps.get("DBAType");
        logger.log(Level.CONFIG, "Going to do database health check for [ {0} ] type", dbaType);

        // Only STANDALONE runs ask for consent; the other types go straight to initialization.
        if (dbaType == DBAType.STANDALONE) {
            // Ask for the consent to continue for standalone DBAnalyzer
            boolean consent = DBAUtil.getConsent();
            if (!consent) {
                logger.log(Level.INFO, "getConsent() returned false. Hence DBAnalyzer not invoked.");
                return false;
            }
        }

        try {
            ITOMDBParamUtil dbParams = ITOMDBParamUtil.getInstanceWithConfigurationParser();
            this.dbaParams.isKingbaseDB = dbParams.isKingbase();
            // A Kingbase database also counts as PgSQL, so every PgSQL-only branch applies to it
            // too.
            this.dbaParams.isPgSQLDB = dbParams.isPgSQL() || this.dbaParams.isKingbaseDB;
            this.dbaParams.isWindows = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0;
            this.dbaParams.isStartDBServer = dbParams.isStartDBServer();
            this.dbaParams.dbTypeDirectory = dbParams.getDBTypeDirName();
            logger.log(Level.CONFIG, "isPgSQLDB :: {0}, isStartDBServer :: {1}, isWindows :: {2}", new Object[]{this.dbaParams.isPgSQLDB, this.dbaParams.isStartDBServer, this.dbaParams.isWindows});
            // The BaseBuildNumber system property overrides the value from DBAUtil. A non-numeric
            // value throws NumberFormatException, which the catch below turns into a false return.
            this.dbaParams.baseBuildNumber = Integer.parseInt(System.getProperty("BaseBuildNumber", DBAUtil.getBaseBuildNumber()));
            this.dbaParams.ppmBuildNumber = Integer.parseInt(System.getProperty("ppmBuildNumber", "-1"));
            this.dbaParams.dbaStartTime = new Timestamp(System.currentTimeMillis());
            this.dbaParams.isServerRunning = DBAUtil.isServerRunning();
            // Boolean.getBoolean is true only when the system property exists and equals "true"
            // ignoring case, so an unset property means a normal, non-restart run.
            this.dbaParams.isRestartAction = Boolean.getBoolean("isRestartAction");
            // initialize may throw for a missing file, an unconfigured type or bad numbers; the
            // catch below logs the error and returns false.
            this.dbaParams.analyzerConfig = initialize(initializeProps);
            this.dbaParams.dbaAuditUtil = DBAAuditUtil.getInstance(this.dbaParams.analyzerConfig.getAuditFrequencyLimit(), this.dbaParams);
        } catch (Exception ex) {
            logger.log(Level.CONFIG, "Exception while trying to validate and initialize for db health check ", ex);
            return false;
        }
        return true;
    }

    /**
     * Checks that a restart action should go ahead, based on the restart properties file. Both the
     * base build number and RESTART_ACTION_NEEDED must match. If either key is absent, its default
     * (0 or false) applies, so a missing key stops the action unless the installed build number is
     * 0.
     */
    private boolean checkRestartAction() {
        Properties restartProp = new Properties();
        try (FileReader fileReader = new FileReader(FileConstants.RESTART_DBAACTION_PROPS)) {
            restartProp.load(fileReader);
            int baseBuildNumberFromProps = Integer.parseInt(restartProp.getProperty("BASE_BUILD_NUMBER", "0"));
            if (this.dbaParams.baseBuildNumber != baseBuildNumberFromProps) {
                logger.log(Level.SEVERE, "Base build number in the property file {0} is different than the installation base build number {1}. Returning false.", new Object[]{baseBuildNumberFromProps, this.dbaParams.baseBuildNumber});
                return false;
            }
            boolean isNeedForAction = Boolean.parseBoolean(restartProp.getProperty("RESTART_ACTION_NEEDED", "false"));
            if (!isNeedForAction) {
                logger.log(Level.SEVERE, "RESTART_ACTION_NEEDED is set false. Hence not performing restart action.");
                return false;
            }
            // Can only turn isSHCRestartAction on; a false or absent value leaves the flag as it
            // was.
            boolean isSHCRestartAction = Boolean.parseBoolean(restartProp.getProperty("IS_SHC_RESTART", "false"));
            if (isSHCRestartAction) {
                this.dbaParams.isSHCRestartAction = true;
            }
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to update restartProp.properties ", ex);
            return false;
        }
    }

    /**
     * Returns true when the analysis completes without setting isExit, and also when the run is
     * skipped on purpose (disabled, fos primary in upgrade, or a PPM build mismatch). It returns
     * false when initialization fails, the restart check fails, the server is running outside a
     * live check, the DB cannot be started, or any exception occurs.
     */
    public boolean doDBHealthCheck(Properties initializeProps) {
        DBAType dbaType = (DBAType) initializeProps.get("DBAType");
        // Scheduler runs (other than restart action) are already initialized
        boolean isSchedulerRun = (dbaType == DBAType.SCHEDULER && !Boolean.getBoolean("isRestartAction"));
        // Short-circuit: for a plain scheduler run, validateAndInitialize is not called, so it
        // does not rebuild the config that invokeScheduler already parsed.
        if (!(isSchedulerRun || validateAndInitialize(initializeProps))) {
            return false;
        }

        // A restart run stops here unless the restart properties file confirms the action for this
        // build.
        if (this.dbaParams.isRestartAction && !checkRestartAction()) {
            logger.log(Level.INFO, "checkRestartAction() returned false. Hence returning without proceeding for restart action.");
            return false;
        }

        try {
            logger.log(Level.INFO, "Analyzer configuration");
            logger.log(Level.INFO, this.dbaParams.analyzerConfig.getConfigurations());
            // A resumed scheduler scan keeps the analyzer name read from the audit in
            // invokeScheduler; every other run gets a fresh name with a timestamp, for example
            // DBAnalyzer_20240101_093000 for a run started at that moment.
            if (!this.dbaParams.isLastInterruptedSchedulerScanResumed) {
                this.dbaParams.analyzerName = "DBAnalyzer_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Timestamp(System.currentTimeMillis()));
            }
            logger.log(Level.INFO, "analyzerName :: {0}", this.dbaParams.analyzerName);

            logger.log(Level.INFO, "Initializing external hook");
            this.dbaParams.dbaExternalHooks = new DBAExternalHooks();
            // The early returns from here on are inside the try, so the finally block still runs
            // for them: it stops the DB, closes the log handlers and moves the logs. They skip the
            // milestone check after the finally block.
            if (!this.dbaParams.analyzerConfig.isDBAEnabled()) {
                logger.log(Level.CONFIG, "DBA is currently disabled. Hence returning without execution.");
                return true;
            } else if (SHCConstants.IS_UPGRADE_SHC && Boolean.getBoolean("skip.dba.for.primary.fos.server")) {
                logger.log(Level.INFO, "DBA is currently disabled for fos primary server in upgrade health check. Hence returning without execution.");
                return true;
            } else if (this.dbaParams.analyzerConfig.checkServerRunningStatus() && this.dbaParams.isServerRunning) {
                if (SHCConstants.IS_LIVE_SHC) {
                    logger.log(Level.INFO, "Going to execute DBAnalyzer for health check with server in start state");
                } else {
                    logger.log(Level.CONFIG, "Server is running. Please stop and retry with the execution.");
                    return false;
                }
            }
            // The DB is started only when the config asks for self start/stop or this is a restart
            // run, and a failed start stops the run.
            if ((this.dbaParams.analyzerConfig.selfStartAndStopDB() || this.dbaParams.isRestartAction) && !DBAUtil.startDB()) {
                logger.log(Level.CONFIG, "Problem in starting DB server. Please retry with the execution.");
                return false;
            }
            // Post DB start
            if (this.dbaParams.analyzerConfig.getDBAType() == DBAType.PPM && !Boolean.getBoolean("isAllowDBChanges") && !this.dbaParams.isRestartAction) {
                // Reached for a PPM run only when isAllowDBChanges is unset and this is not a
                // restart action; the run then ends as a success without scanning.
                logger.log(Level.CONFIG, "Build number is server does not match with database. Returning without performing executions.");
                return true;
            }
            // The modified table list is taken from the caller's properties, not from the XML, and
            // only when the milestone check is on; names are lower-cased and split on commas with
            // surrounding spaces kept.
            if (this.dbaParams.analyzerConfig.isDoMilestoneCheck() && initializeProps.getProperty("scan.dd.tables") != null) {
                this.dbaParams.modifiedTableList = Arrays.asList(initializeProps.getProperty("scan.dd.tables").toLowerCase().split(","));
                logger.log(Level.INFO, "Modified table list from props :: {0}", this.dbaParams.modifiedTableList);
            }
            // Loads the DB connection settings into dbaParams before the connection is opened from
            // them on the next line.
            DBAUtil.getDBParamsProps(this.dbaParams);
            this.dbaParams.connection = DBAUtil.getConnection(this.dbaParams);
            // The external hook runs after the connection is open and before table definitions are
            // prepared.
            this.dbaParams.dbaExternalHooks.preAnalyzerUtil(this.dbaParams.connection, this.dbaParams.baseBuildNumber, this.dbaParams.isPgSQLDB, this.dbaParams.analyzerConfig.getDBAType(), this.dbaParams.analyzerConfig.isDoMilestoneCheck());

            logger.log(Level.CONFIG, "!!!==================== DB Analysis has been started ====================!!!");
            // The table definitions are prepared and the issue-to-type map is filled before either
            // the restart action or the scan uses them.
            DatabaseAnalyzer dbAnalyzerObj = new DatabaseAnalyzer(this.dbaParams);
            dbAnalyzerObj.prepareTableDefinitions();
            SubTaskType.populateIssueVSTypeMap();
            // A restart run replays the actions recorded in the audit rather than scanning again;
            // the granular and DD new-change steps run only in the scan branch.
            if (this.dbaParams.isRestartAction) {
                this.dbaParams.dbaAuditUtil.fetchRestartAction();
                logger.log(Level.INFO, "tableRestartActionMap :: " + this.dbaParams.tableRestartActionMap);
                logger.log(Level.INFO, "tableDiffMap :: " + this.dbaParams.tableDiffMap);
                dbAnalyzerObj.doRestartAction();
            } else {
                // Tables that an interrupted scheduler run already finished are dropped from the
                // data-dictionary definitions. Removing through keySet removes the whole map
                // entries, so the resumed scan covers only the rest.
                List<String> completedTablesList = this.dbaParams.dbaAuditUtil.getCompletedTablesFromPrevScheduler();
                logger.log(Level.INFO, "The set of tables completed in previous scheduler analysis :: {0}", completedTablesList);
                this.dbaParams.tableDefinitionFromDD.keySet().removeAll(completedTablesList);
                this.dbaParams.tableDefinitionFromDD.keySet().removeAll(completedTablesList);
                logger.log(Level.INFO, "Final table count in tableDefinitionFromDD :: {0}", this.dbaParams.tableDefinitionFromDD.size());
                logger.log(Level.INFO, "Final table count in tableDefinitionFromTD :: {0}", this.dbaParams.tableDefinitionFromTD.size());
                logger.log(Level.INFO, "Final table count in tableDefinitionFromDB :: {0}", this.dbaParams.tableDefinitionFromDB.size());
                dbAnalyzerObj.doScan();
                // Actions run only when the scan recorded at least one differing table.
                if (!this.dbaParams.tableDiffMap.isEmpty()) {
                    logger.log(Level.CONFIG, "!!!==================== DB Analyzer actions has been started ====================!!!");
                    dbAnalyzerObj.doAction();
                }
                if (this.dbaParams.analyzerConfig.isGranularBlock()) {
                    logger.log(Level.CONFIG, "!!!==================== DB Analyzer granular verification has been started ====================!!!");
                    DBAGranularUtil dbaGranularUtil = new DBAGranularUtil(this.dbaParams);
                    dbaGranularUtil.performGranularBlock();
                }
                if (this.dbaParams.analyzerConfig.getDDNewChangeProps() != null) {
                    logger.log(Level.CONFIG, "!!!==================== DB Analyzer DD new change has been started ====================!!!");
                    DDNewChangeAnalyzeUtil ddNewChangeAnalyzeUtil = new DDNewChangeAnalyzeUtil(this.dbaParams);
                    ddNewChangeAnalyzeUtil.doDDNewChangeAnalysis();
                }
            }
            // Reports and anomaly files are written before the results are zipped, so the zip
            // includes them, and the audit object is built last from the final state.
            writeIntoLogs();
            DBAUtil.writeAnamoliesToFiles("duplicate_audit", "Duplicate", this.dbaParams.duplicateCountMap);
            DBAUtil.writeAnamoliesToFiles("orphaned_audit", "Orphan", this.dbaParams.orphanCountMap);
            DBAUtil.writeAnamoliesToFiles("null_rows_audit", "Null_Row", this.dbaParams.nullRowCountMap);

            DBAUtil.zipDBAnalyzerCleanup(this.dbaParams);
            this.dbaParams.dbaAuditUtil.constructAuditObject();
            logger.log(Level.CONFIG, "!!!!============ DB Analyzer has been completed. Is exit [ {0} ] ============!!!!", this.dbaParams.isExit);
        } catch (Exception e) {
            logger.log(Level.CONFIG, "Exception occurred while trying to do DB health check ", e);
            this.dbaParams.isExit = true;
        } finally {
            // Cleanup runs on every path, including the early returns. It marks progress complete,
            // closes the connection and stops the DB, then closes the logger's handlers before the
            // logs are moved so the files are flushed.
            DBAUtil.showDBAnalyzerProgress(this.dbaParams.analyzerConfig.getDBAType(), null, 100);
            if (this.dbaParams.connection != null) {
                try {
                    this.dbaParams.connection.close();
                } catch (SQLException e) {
                    logger.log(Level.SEVERE, "Exception occurred while trying to close connection");
                }
            }
            DBAUtil.removeOldLogs(this.dbaParams);
            DBAUtil.stopDB();
            for (Handler handler : logger.getHandlers()) {
                handler.close();
            }
            DBAUtil.moveAndCopyLogs(this.dbaParams.analyzerName);
        }
        // Reached only when the try block did not return early. The dba.milestone.block.upgrade
        // system property marks the run as failed even when the analysis itself succeeded.
        if (this.dbaParams.analyzerConfig.isDoMilestoneCheck() && Boolean.getBoolean("dba.milestone.block.upgrade")) {
            logger.log(Level.SEVERE, "Milestone check has found blocking issues. Hence blocking the upgrade.");
            this.dbaParams.isExit = true;
        }
        return !this.dbaParams.isExit;
    }

    /**
     * Picks the task XML path, finds the <type> element whose name matches the DBA type, and
     * builds an AnalyzerConfig from its typeprop, task, subtask and property entries. Any failure
     * is logged and rethrown, and validateAndInitialize turns it into a false return.
     */
    private AnalyzerConfig initialize(Properties initializeProps) throws Exception {
        String dbaTaskFilePath = DBAConstants.TASKCONFIG_FILE_PATH;
        DBAType dbaType = (DBAType) initializeProps.get("DBAType");
        // A PPM run that is not a restart uses the XML path the caller supplied. A PPM restart
        // uses the restart file. Every other case uses the default path.
        if (dbaType == DBAType.PPM && (!this.dbaParams.isRestartAction) && initializeProps.getProperty("DBATaskConfigFile") != null) {
            // PPM dbataskconfig.xml has priority
            dbaTaskFilePath = initializeProps.getProperty("DBATaskConfigFile");
        } else if (this.dbaParams.isRestartAction && dbaType == DBAType.PPM) {  // Restart action configuration for the PPM server
            dbaTaskFilePath = DBAConstants.TASKCONFIG_SHCRESTART_FILE_PATH;
        }
        try {
            Document doc = XmlUtil.parseXML(dbaTaskFilePath);
            Properties typeProps;
            int k;
            int i = 0;
            typeProps = new Properties();
            // getElementsByTagName searches the whole document, so a <type> element counts
            // wherever it is nested.
            NodeList typeNL = doc.getElementsByTagName("type");
            for (; i < typeNL.getLength(); ++i) {
                Element typeNode = (Element) typeNL.item(i);
                NamedNodeMap typeNM = typeNode.getAttributes();
                String typeName = typeNM.getNamedItem("name").getNodeValue();
                // Elements for other types are skipped; if none match, the loop ends and the
                // exception after it is thrown.
                if (!typeName.equals(dbaType.toString())) {
                    continue;
                }
                // The PPM type switches to the PPM patch copy of the XML unless the caller already
                // gave a file or the element sets usebase="true". The path points under the
                // health-check patch folder during a server health check, and under the patch
                // folder from the server.dir, patchversion and context system properties
                // otherwise.
                if (typeName.equals(DBAType.PPM.toString()) && initializeProps.get("DBATaskConfigFile") == null && (typeNM.getNamedItem("usebase") == null || !typeNM.getNamedItem("usebase").getNodeValue().equalsIgnoreCase("true"))) {
                    String taskConfig = SHCConstants.IS_SERVER_HEALTH_CHECK ? SHCConstants.SHC_PATCH + File.separator + "conf" + File.separator + "dbataskconfig.xml" : System.getProperty("server.dir") + File.separator + "Patch" + File.separator + System.getProperty("patchversion") + File.separator + System.getProperty("context") + File.separator + "PreInstall" + File.separator + "conf" + File.separator + "dbataskconfig.xml";
                    initializeProps.put("DBATaskConfigFile", taskConfig);
                    logger.log(Level.INFO, "Reloading [ {0} ] from PPM", "dbataskconfig.xml");
                    // The recursion stops after one step: the path is now stored in
                    // initializeProps, so this branch is not taken again. The caller's Properties
                    // object keeps the stored path.
                    return initialize(initializeProps);
                }
                logger.log(Level.CONFIG, "Parsing {0} for configurations", dbaTaskFilePath);

                // A typeprop without a name or value attribute causes a NullPointerException,
                // which the outer catch logs and rethrows.
                NodeList typePropNL = typeNode.getElementsByTagName("typeprop");
                k = 0;
                while (k < typePropNL.getLength()) {
                    NamedNodeMap typePropNM = typePropNL.item(k).getAttributes();
                    typeProps.setProperty(typePropNM.getNamedItem("name").getNodeValue(), typePropNM.getNamedItem("value").getNodeValue());
                    ++k;
                }
                // Debugging sets the shared static logger to Level.ALL, which lasts until the
                // logger is replaced.
                if (Boolean.valueOf(typeProps.getProperty("enable.debugging", "false")).booleanValue()) {
                    logger.log(Level.CONFIG, "Enabling debug mode for :: [ {0} ] since \"enable.debugging\" is marked as \"true\" in {1}", new Object[]{typeName, "dbataskconfig.xml"});
                    logger.setLevel(Level.ALL);
                }

                // Parse task details
                String actionPropsPath = DBAConstants.TASKPROPS_FILE_PATH;
                if (this.dbaParams.isRestartAction && typeName.equals(DBAType.PPM.toString())) {  // Restart action properties for the PPM server
                    actionPropsPath = DBAConstants.TASKPROPS_SHCRESTART_FILE_PATH;
                }
                // A PPM run that is not a restart loads dbatask.properties from the PPM patch,
                // unless both usebase flags are true; in that case it keeps the base file.
                if (!this.dbaParams.isRestartAction && typeName.equals(DBAType.PPM.toString())) { // For the PPM server, load dbatask.properties from the PPM unless base configs are used
                    boolean usebaseActionSkipConfig = Boolean.valueOf(typeProps.getProperty("usebase.dbaactionskiptables", "false"));
                    boolean usebaseActionWhiteListConfig = Boolean.valueOf(typeProps.getProperty("usebase.dbaactionwhitelisttables", "false"));

                    logger.log(Level.INFO, "usebaseActionSkipConfig :: {0}, usebaseActionWhiteListConfig :: {1}", new Object[]{usebaseActionSkipConfig, usebaseActionWhiteListConfig});

                    // True when either flag is false; the two flags do not pick separate files, so
                    // only true/true keeps the base properties.
                    boolean isConfigFallback = !usebaseActionSkipConfig || !usebaseActionWhiteListConfig;
                    if (isConfigFallback) {
                        logger.log(Level.INFO, "Loading {0} from PPM", "dbatask.properties");
                        actionPropsPath = SHCConstants.IS_SERVER_HEALTH_CHECK ? SHCConstants.SHC_PATCH + File.separator + "conf" + File.separator + "dbatask.properties" : System.getProperty("server.dir") + File.separator + "Patch" + File.separator + System.getProperty("patchversion") + File.separator + System.getProperty("context") + File.separator + "PreInstall" + File.separator + "conf" + File.separator + "dbatask.properties";
                    }
                }
                // The run fails here rather than continuing with empty skip and whitelist
                // settings.
                if (!new File(actionPropsPath).exists()) {
                    throw new RuntimeException("Configuration file " + actionPropsPath + " is missing.");
                }
                Properties actionTablesProps = DBAUtil.loadProperties(actionPropsPath);
                logger.log(Level.INFO, "actionPropsPath :: {0}, actionTablesProps :: {1}", new Object[]{actionPropsPath, actionTablesProps});

                // The enabled attribute is required; if it is absent, getNamedItem returns null
                // and the call throws.
                AnalyzerConfig.Builder builder = new AnalyzerConfig.Builder(dbaType, logger, Boolean.valueOf(typeNM.getNamedItem("enabled").getNodeValue()));
                builder.setAudit(Boolean.valueOf(typeProps.getProperty("do.audit", "true")))
                        .setSkipDynamicTables(Boolean.valueOf(typeProps.getProperty("skip.dynamic.tables", "false")))
                        .setEnableDebugging(Boolean.valueOf(typeProps.getProperty("enable.debugging", "false")))
                        .setCheckServerRunningStatus(Boolean.valueOf(typeProps.getProperty("check.server.running", "false")))
                        .setSelfStartAndStopDB(Boolean.valueOf(typeProps.getProperty("self.start.stop.db", "true")))
                        .setTakeOverRunningDB(Boolean.valueOf(typeProps.getProperty("take.over.running.db", "false")))
                        .setAuditFrequencyLimit(Integer.parseInt(typeProps.getProperty("audit.frequency.limit", "0")));
                // start.delay and schedule.frequency are set on the builder only when present, so
                // the getters return whatever the builder defaults to otherwise; invokeScheduler
                // treats zero or less as unset.
                if (typeProps.getProperty("start.delay") != null) {
                    builder.setStartDelay(Integer.parseInt(typeProps.getProperty("start.delay")));
                }

                // Scheduler configurations
                if (typeProps.getProperty("schedule.frequency") != null) {
                    builder.setScheduleFrequency(Integer.parseInt(typeProps.getProperty("schedule.frequency")));
                }
                if (typeProps.getProperty("do.granular.block") != null) {
                    builder.setGranularBlock(Boolean.valueOf(typeProps.getProperty("do.granular.block")));
                }

                // An explicit do.milestone.check always wins. Without it, the check is on only for
                // a PgSQL DB with pg.migration.diff.type MAJOR, and otherwise it is never set.
                // Example: PgSQL, MAJOR and do.milestone.check="false" gives false.
                if ((this.dbaParams.isPgSQLDB && "MAJOR".equalsIgnoreCase(System.getProperty("pg.migration.diff.type"))) || (typeProps.get("do.milestone.check") != null)) {
                    if (typeProps.get("do.milestone.check") != null) {
                        builder.setDoMilestoneCheck(Boolean.parseBoolean(typeProps.get("do.milestone.check").toString()));
                    } else {
                        builder.setDoMilestoneCheck(true);
                    }
                }
                // These objects come from the caller's Properties rather than the XML, so a PPM
                // upgrade can pass a data dictionary diff and new-change details directly.
                if (initializeProps.get("DBADataDicPPMDiff") != null) {
                    builder.setDDDiff((DataDictionaryDiff) initializeProps.get("DBADataDicPPMDiff"));
                }

                if (initializeProps.get("DDNewChangeDetails") != null) {
                    builder.setDDNewChangeProps((Properties) initializeProps.get("DDNewChangeDetails"));
                }

                // Tasks description
                Map<TaskType, DBATask> dbaTasksMap = new HashMap<>();
                // Each <task> becomes a DBATask keyed by its TaskType. An unknown name makes
                // valueOf throw, and a repeated name replaces the earlier entry in the map.
                NodeList taskNL = typeNode.getElementsByTagName("task");
                k = 0;
                while (k < taskNL.getLength()) {
                    Node taskNode = taskNL.item(k);
                    Element taskEle = (Element) taskNode;
                    NamedNodeMap taskNM = taskNode.getAttributes();
                    TaskType taskType = TaskType.valueOf(taskNM.getNamedItem("name").getNodeValue());
                    DBATask taskObj = new DBATask(taskType);
                    if (taskNM.getNamedItem("scan") != null) {
                        taskObj.setScan(Boolean.valueOf(taskNM.getNamedItem("scan").getNodeValue()));
                    }

                    // Task properties
                    Properties taskProps = new Properties();
                    NodeList taskPropNL = taskEle.getElementsByTagName("taskprop");
                    int l = 0;
                    while (l < taskPropNL.getLength()) {
                        NamedNodeMap taskPropNM = taskPropNL.item(l).getAttributes();
                        taskProps.setProperty(taskPropNM.getNamedItem("name").getNodeValue(), taskPropNM.getNamedItem("value").getNodeValue());
                        ++l;
                    }
                    // The DB tag picks which skip list applies, so one XML can hold separate
                    // skip.tables.<tag> lists for each database kind.
                    String skipTableDB = ITOMDBParamUtil.getInstance().getXmlDBTag(false);
                    if (taskProps.getProperty("skip.tables." + skipTableDB) != null) {
                        taskObj.setSkipTables(new HashSet<>(Arrays.asList(taskProps.getProperty("skip.tables." + skipTableDB).toLowerCase().split(","))));
                    }

                    // Sub task details
                    Map<SubTaskType, DBASubTask> dbaSubTasksMap = new HashMap<>();
                    // Subtasks are read like tasks. The scan, action and block attributes are
                    // applied only when present, so an absent attribute keeps the DBASubTask
                    // default.
                    NodeList subTaskNL = taskEle.getElementsByTagName("subtask");
                    l = 0;
                    while (l < subTaskNL.getLength()) {
                        Node subTaskNode = subTaskNL.item(l);
                        Element subTaskEle = (Element) subTaskNode;
                        NamedNodeMap subTaskNM = subTaskNode.getAttributes();
                        SubTaskType subTaskType = SubTaskType.valueOf(subTaskNM.getNamedItem("name").getNodeValue());
                        DBASubTask subTaskObj = new DBASubTask(subTaskType);
                        if (subTaskNM.getNamedItem("scan") != null) {
                            subTaskObj.setScan(Boolean.valueOf(subTaskNM.getNamedItem("scan").getNodeValue()));
                        }
                        if (subTaskNM.getNamedItem("action") != null) {
                            subTaskObj.setAction(Boolean.valueOf(subTaskNM.getNamedItem("action").getNodeValue()));
                        }
                        if (subTaskNM.getNamedItem("block") != null) {
                            subTaskObj.setBlock(Boolean.valueOf(subTaskNM.getNamedItem("block").getNodeValue()));
                        }

                        // Sub task properties
                        Properties subTaskProps = new Properties();
                        NodeList subTaskPropNL = subTaskEle.getElementsByTagName("subtaskprop");
                        int m = 0;
                        while (m < subTaskPropNL.getLength()) {
                            Node subTaskPropNode = subTaskPropNL.item(m);
                            NamedNodeMap subTaskPropNM = subTaskPropNode.getAttributes();
                            subTaskProps.setProperty(subTaskPropNM.getNamedItem("name").getNodeValue(), subTaskPropNM.getNamedItem("value").getNodeValue());
                            ++m;
                        }
                        if (subTaskProps.getProperty("skip.tables." + skipTableDB) != null) {
                            subTaskObj.setSkipTables(new HashSet<>(Arrays.asList(subTaskProps.getProperty("skip.tables." + skipTableDB).toLowerCase().split(","))));
                        }
                        // The action skip key joins the subtask type with the upper-cased DB tag,
                        // for example ACTION_SKIP_<SUBTASK>_<TAG>, while the whitelist key below
                        // has no DB part. Both lists are trimmed as a whole and lower-cased.
                        if (actionTablesProps != null && actionTablesProps.getProperty("ACTION_SKIP_" + subTaskType.toString() + "_" + skipTableDB.toUpperCase()) != null) {
                            subTaskObj.setActionSkipTables(new HashSet<>(Arrays.asList(actionTablesProps.getProperty("ACTION_SKIP_" + subTaskType.toString() + "_" + skipTableDB.toUpperCase()).trim().toLowerCase().split(","))));
                        }
                        if (actionTablesProps != null && actionTablesProps.getProperty("ACTION_WHITELIST_" + subTaskType.toString()) != null) {
                            subTaskObj.setActionWhiteListTables(new HashSet<>(Arrays.asList(actionTablesProps.getProperty("ACTION_WHITELIST_" + subTaskType.toString()).trim().toLowerCase().split(","))));
                        }
                        // A repeated subtask name within one task replaces the earlier entry.
                        dbaSubTasksMap.put(subTaskType, subTaskObj);
                        ++l;
                    }
                    taskObj.setSubTasks(dbaSubTasksMap);
                    dbaTasksMap.put(taskType, taskObj);
                    ++k;
                }
                builder.setDBATasks(dbaTasksMap);

                // Task maps built. Populating remaining configurations in AnalyzerConfig
                AnalyzerConfig analyzerConfig = builder.build();
                if (typeProps.getProperty("maintain.log.folder.count") != null) {
                    analyzerConfig.setLogFolderCount(Integer.parseInt(typeProps.getProperty("maintain.log.folder.count")));
                }
                // Each table list is read from the caller's Properties first and then from the
                // type's typeprops. The DD scan lists keep their case, while the skip lists and
                // schema lists are lower-cased.
                if (initializeProps.getProperty("scan.dd.tables", typeProps.getProperty("scan.dd.tables")) != null) {
                    analyzerConfig.setDDTablesToScan(new HashSet<>(Arrays.asList(initializeProps.getProperty("scan.dd.tables", typeProps.getProperty("scan.dd.tables")).split(","))));

                    // Additional tables
                    if (initializeProps.getProperty("additional.dd.tables", typeProps.getProperty("additional.dd.tables")) != null) {
                        // The additional list goes through the same setter as the scan list; how
                        // the two combine depends on setDDTablesToScan.
                        analyzerConfig.setDDTablesToScan(new HashSet<>(Arrays.asList(initializeProps.getProperty("additional.dd.tables", typeProps.getProperty("additional.dd.tables")).split(","))));
                    }
                }
                //Skip tables - Post processing
                if (initializeProps.getProperty("skip.dd.tables", typeProps.getProperty("skip.dd.tables")) != null) {
                    analyzerConfig.setDDTablesToSkip(new HashSet<>(Arrays.asList(initializeProps.getProperty("skip.dd.tables", typeProps.getProperty("skip.dd.tables")).toLowerCase().split(","))));
                }
                // Outside a restart run, an additional list without a scan list fails the whole
                // configuration; the check runs after the setters, so nothing partly built is
                // returned.
                if ((!this.dbaParams.isRestartAction) && initializeProps.getProperty("scan.dd.tables", typeProps.getProperty("scan.dd.tables")) == null && initializeProps.getProperty("additional.dd.tables", typeProps.getProperty("additional.dd.tables")) != null) {
                    throw new RuntimeException("Additional DD tables cannot be given when scan DD tables is emtpy");
                }

                if (initializeProps.getProperty("scan.schema.tables", typeProps.getProperty("scan.schema.tables")) != null) {
                    analyzerConfig.setSchemaTablesToScan(new HashSet<>(Arrays.asList(initializeProps.getProperty("scan.schema.tables", typeProps.getProperty("scan.schema.tables")).toLowerCase().split(","))));
                    // Additional tables
                    if (initializeProps.getProperty("additional.schema.tables", typeProps.getProperty("additional.schema.tables")) != null) {
                        analyzerConfig.setSchemaTablesToScan(new HashSet<>(Arrays.asList(initializeProps.getProperty("additional.schema.tables", typeProps.getProperty("additional.schema.tables")).toLowerCase().split(","))));
                    }
                }
                //Skip tables - Post processing
                if (initializeProps.getProperty("skip.schema.tables", typeProps.getProperty("skip.schema.tables")) != null) {
                    analyzerConfig.setSchemaTablesToSkip(new HashSet<>(Arrays.asList(initializeProps.getProperty("skip.schema.tables", typeProps.getProperty("skip.schema.tables")).toLowerCase().split(","))));
                }
                if ((!this.dbaParams.isRestartAction) && initializeProps.getProperty("scan.schema.tables", typeProps.getProperty("scan.schema.tables")) == null && initializeProps.getProperty("additional.schema.tables", typeProps.getProperty("additional.schema.tables")) != null) {
                    throw new RuntimeException("Additional schema tables cannot be given when scan schema tables is emtpy");
                }

                logger.log(Level.INFO, "Going to populate SubTaskType vs TaskType lookup");
                // Builds the reverse lookup that writeIntoLogs uses to find the owning task of
                // each subtask. If one subtask type appears under two tasks, the last entry
                // visited wins, and HashMap order decides which that is.
                Map<SubTaskType, TaskType> dbaSubTaskVsTaskLookUp = new HashMap<>();
                Map<TaskType, DBATask> dbaTasks = analyzerConfig.getDBATasks();
                for (Map.Entry<TaskType, DBATask> dbaTaskEntry : dbaTasks.entrySet()) {
                    TaskType key = dbaTaskEntry.getKey();
                    Map<SubTaskType, DBASubTask> value = dbaTaskEntry.getValue().getSubTasks();
                    for (Map.Entry<SubTaskType, DBASubTask> valueEntry : value.entrySet()) {
                        dbaSubTaskVsTaskLookUp.put(valueEntry.getKey(), key);
                    }
                }
                analyzerConfig.setSubTaskVsTaskLookUp(dbaSubTaskVsTaskLookUp);
                return analyzerConfig;
            }
            // Reached only when no <type> element matches the requested DBA type.
            throw new RuntimeException("Provide DBA type is not configured");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while trying to load configurations ", e);
            throw e;
        }
    }


    /**
     * Groups the scan results by issue kind, logs each affected table, and writes a report file
     * only when at least one real difference exists. Failures alone are logged but produce no
     * report. The report file name is published in a system property.
     */
    private void writeIntoLogs() {
        // Scan :: Diff
        Map<String, Set<String>> diffvsTableObj = new HashMap<>();
        Map<String, Set<String>> scanFailedvsTableObj = new HashMap<>();
        // tableDiffMap maps each table to its subtask remarks. Entries whose remark is "skipped"
        // are neither counted nor logged, so a table with only skipped subtasks leaves no trace
        // here.
        for (Map.Entry<String, Map<DBASubTask.SubTaskType, Object>> entry : this.dbaParams.tableDiffMap.entrySet()) {
            String tableName = entry.getKey();
            Map<DBASubTask.SubTaskType, Object> diffMap = entry.getValue();
            if (!diffMap.isEmpty()) {
                boolean logTableDetails = false;
                for (Map.Entry<DBASubTask.SubTaskType, Object> diffEntry : diffMap.entrySet()) {
                    DBASubTask.SubTaskType subTaskType = diffEntry.getKey();

                    String remarks = diffEntry.getValue().toString();
                    if (!remarks.equals("skipped")) {
                        logTableDetails = true;
                        final TaskType taskType = this.dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType);
                        String issueType = "TaskType :: " + taskType.toString() + " [ " + taskType.getTaskTypeID() + " ]  " + "|  " + "SubTaskType :: " + subTaskType.toString() + " [ " + subTaskType.getSubTaskTypeID() + " ] ";
                        // getOrDefault followed by put creates the table set the first time an
                        // issue key appears, so each key gathers every table that has that
                        // task/subtask pair.
                        Set<String> tableNameSet = diffvsTableObj.getOrDefault(issueType, new HashSet<>());
                        tableNameSet.add(tableName);
                        diffvsTableObj.put(issueType, tableNameSet);
                    }
                }
                if (logTableDetails) {
                    logger.log(Level.INFO, "TableName :: {0} | Issue Detail :: {1}", new Object[]{tableName, diffMap});
                }
            }
        }

        // Scan :: TableScanFailure Details log
        for (Map.Entry<String, Map<TaskType, String>> entry : this.dbaParams.tableScanFailureMap.entrySet()) {
            // Scan failures are grouped by task type only, because a failure is recorded for a
            // whole task rather than a subtask.
            String tableName = entry.getKey();
            Map<TaskType, String> diffMap = entry.getValue();
            if (!diffMap.isEmpty()) {
                boolean logTableDetails = false;
                for (Map.Entry<TaskType, String> diffEntry : diffMap.entrySet()) {
                    TaskType taskType = diffEntry.getKey();

                    String remarks = diffEntry.getValue().toString();
                    if (!remarks.equals("skipped")) {
                        logTableDetails = true;
                        String issueType = "TaskType :: " + taskType.toString() + " [ " + taskType.getTaskTypeID() + " ] ";
                        Set<String> tableNameSet = scanFailedvsTableObj.getOrDefault(issueType, new HashSet<>());
                        tableNameSet.add(tableName);
                        scanFailedvsTableObj.put(issueType, tableNameSet);
                    }
                }
                if (logTableDetails) {
                    logger.log(Level.INFO, "TableName :: {0} | Issue Detail :: {1}", new Object[]{tableName, diffMap});
                }
            }
        }

        // Report
        if (diffvsTableObj.isEmpty()) {
            // Returns before the file is created, so no report exists and the
            // dbanalyzer.diff.report property is not set when there are no differences.
            logger.log(Level.CONFIG, "Diff does not exists. Hence skipping report.");
            return;
        }
        BufferedWriter bufferedWriter = null;
        try {
            // The time stamp is built from month, day and time only, for example Jan5_093000, so
            // reports from different years can share a name and the file would be overwritten.
            String fileName = DBAConstants.LOG_FOLDER_PATH + File.separator + "DBAnalyzer_Report_" + new SimpleDateFormat("MMMd_HHmmss").format(new Date()) + ".txt";
            File diffFile = new File(fileName);
            diffFile.createNewFile();
            bufferedWriter = new BufferedWriter(new FileWriter(diffFile));
            // Scan failures are written above the issues when any exist; both sections list each
            // group's tables and count.
            if (!scanFailedvsTableObj.isEmpty()) {
                bufferedWriter.write("***************************** DBAnalyzerScan :: Failures ************************************");
                bufferedWriter.newLine();
                for (Map.Entry<String, Set<String>> entry : scanFailedvsTableObj.entrySet()) {
                    bufferedWriter.write("---------------------------------------------------------------------------------------------------");
                    bufferedWriter.newLine();
                    bufferedWriter.write(entry.getKey());
                    bufferedWriter.newLine();
                    bufferedWriter.write("Table List           \t:: " + entry.getValue());
                    bufferedWriter.newLine();
                    bufferedWriter.write("Affected Table Count\t:: " + entry.getValue().size());
                    bufferedWriter.newLine();
                    bufferedWriter.write("---------------------------------------------------------------------------------------------------");
                    bufferedWriter.newLine();
                }
                bufferedWriter.write("***************************************************************************************************");
                bufferedWriter.newLine();
            }
            bufferedWriter.write("***************************** DBAnalyzerScan :: Issues ************************************");
            bufferedWriter.newLine();
            for (Map.Entry<String, Set<String>> entry : diffvsTableObj.entrySet()) {
                bufferedWriter.write("---------------------------------------------------------------------------------------------------");
                bufferedWriter.newLine();
                bufferedWriter.write(entry.getKey());
                bufferedWriter.newLine();
                bufferedWriter.write("Table List           \t:: " + entry.getValue());
                bufferedWriter.newLine();
                bufferedWriter.write("Affected Table Count\t:: " + entry.getValue().size());
                bufferedWriter.newLine();
                bufferedWriter.write("---------------------------------------------------------------------------------------------------");
                bufferedWriter.newLine();
            }
            bufferedWriter.write("***************************************************************************************************");

            // DBAnalyzerAction :: Fixed Issues
            if (this.dbaParams.fixedIssuesMap != null && !this.dbaParams.fixedIssuesMap.isEmpty()) {
                // The fixed-issues and granular sections are optional and skipped when their maps
                // are null or empty.
                bufferedWriter.newLine();
                bufferedWriter.newLine();
                bufferedWriter.write("***************************** DBAnalyzerAction :: Fixed Issues ************************************");
                bufferedWriter.newLine();
                Set<Map.Entry<String, List<SubTaskType>>> fixedIssuesEntry = this.dbaParams.fixedIssuesMap.entrySet();
                for (Map.Entry<String, List<SubTaskType>> fixedIssueEntry : fixedIssuesEntry) {
                    bufferedWriter.write("Tablename :: [ " + fixedIssueEntry.getKey() + " ] Issues Fixed :: [ " + fixedIssueEntry.getValue() + " ]");
                    bufferedWriter.newLine();
                }
                bufferedWriter.write("***************************************************************************************************");
            } else {
                logger.log(Level.INFO, "fixedIssuesMap is empty. Hence skipping report.");
            }

            // DBAnalyzer Granular Analysis
            if (this.dbaParams.granularBlockedMap != null && !this.dbaParams.granularBlockedMap.isEmpty()) {
                bufferedWriter.newLine();
                bufferedWriter.newLine();
                bufferedWriter.write("***************************** DBAnalyzer :: Granular Analysis ************************************");
                bufferedWriter.newLine();
                Set<Map.Entry<String, List<SubTaskType>>> granularBlockedEntry = this.dbaParams.granularBlockedMap.entrySet();
                for (Map.Entry<String, List<SubTaskType>> granularBlockEntry : granularBlockedEntry) {
                    bufferedWriter.write("Tablename :: [ " + granularBlockEntry.getKey() + " ] Blocked Issues :: [ " + granularBlockEntry.getValue() + " ]");
                    bufferedWriter.newLine();
                }
                bufferedWriter.write("***************************************************************************************************");
            } else {
                logger.log(Level.INFO, "granularBlockedMap is empty. Hence skipping report.");
            }

            bufferedWriter.flush();
            logger.log(Level.CONFIG, "Diff exists. Diff report {0} is created.", diffFile.getName());
            // Publishes only the file name, not the full path, for other code in the JVM to read.
            System.setProperty("dbanalyzer.diff.report", diffFile.getName());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while generating diff report ", e);
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occurred while closing bufferedWriter ", e);
                }
            }
        }
    }

    /**
     * Turns a delay in seconds into a log label using the largest unit that fits. Examples: 45
     * gives "45.0 second(s)", 1800 gives "30.0 minute(s)", and 604800 gives "168.0 hour(s)". There
     * is no day unit.
     */
    private String formatDelay(double seconds) {
        try {
            if (seconds < 60) {
                return seconds + " second(s)";
            } else if (seconds < 3600) {
                return seconds / 60 + " minute(s)";
            } else {
                return seconds / 3600 + " hour(s)";
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while trying to format delay ", e);
            return Double.toString(seconds);
        }
    }

    /**
     * shutdown lets a run already in progress finish and, under the default executor policy,
     * cancels the future periodic runs.
     */
    protected void stopScheduler() {
        this.schedulerTask.shutdown();
    }
}
