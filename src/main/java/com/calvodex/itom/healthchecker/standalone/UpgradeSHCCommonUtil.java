/*
 * Collects the outcome of a server health check (skipped checks, failures, restart-needing error
 * codes and timed log messages) in static collections. It reports that outcome to a CSV file, the
 * console, the SHCDetails, SHCAuditLog and PPMPreCheckFailureAudit tables, and serialized files.
 * initializeSHCDetails inserts the run's row and publishes its id in the server.health.check.id
 * system property, which later audits read. auditPreCheckFailures then writes the collected
 * failures under that id, sets the end status and clears the lists. When the dbInitialized
 * property is not "true", database audits are skipped, and upgrade failures go to .err files that
 * auditPrevUpgradePreCheckFailures later replays and deletes.
 */
package com.calvodex.itom.healthchecker.standalone;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.operations.server.ppm.checks.PreCheckErrorObject;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeSHCCommonUtil {
    
    private static Logger logger = Logger.getLogger(UpgradeSHCCommonUtil.class.getName());

    /**
     * Single shared instance created lazily by getInstance; its constructor is what creates the
     * static collections below.
     */
    private static UpgradeSHCCommonUtil upgradeSHCCommonUtil = null;

    /**
     * Entries of the form "check :: reason", kept without duplicates; they are only written to the
     * log when the report is produced.
     */
    private static List<String> healthCheckSkipList;

    /**
     * Error codes whose failures can be handled by a restart; getStatus compares each failure's
     * ErrorCode against this list, and it is cleared after each completed audit.
     */
    private static List<String> restartRequiredList;

    /**
     * Failures as Properties carrying ErrorCode, ErrorMessage, Solution and optionally isExit;
     * read by the CSV report, serialized in upgrade mode and emptied once audited.
     */
    private static List<Properties> healthCheckFailureList;

    /**
     * Buffered log entries keyed by message text, each holding LOGTYPE and LOGTIME as strings;
     * insertion order is kept so auditSHCLog(long) writes rows in the order the messages first
     * arrived.
     */
    private static Map<String, Map<String, String>> shcAuditLogMap;

    /**
     * Cached result of getServerRole.
     */
    private static String serverRole = null;

    /**
     * Console progress state: spinCount indexes the four-character spinner, and
     * lengthyMessageLength is the longest progress line printed so far, used to pad shorter lines.
     */
    private static int spinCount = 0, lengthyMessageLength = 0;

    /**
     * Cached base build number read by getBaseBuildNumber; held per instance, unlike the static
     * fields above.
     */
    String baseBuildNumber = null;

    /**
     * The collections are static but are only created here, so instance methods reached through
     * getInstance always see them initialised.
     */
    private UpgradeSHCCommonUtil() {
        healthCheckSkipList = new ArrayList<>();
        healthCheckFailureList = new ArrayList<>();
        shcAuditLogMap = new LinkedHashMap<>();
        restartRequiredList = new ArrayList<>();
    }

    public static UpgradeSHCCommonUtil getInstance() {
        if (upgradeSHCCommonUtil == null) {
            upgradeSHCCommonUtil = new UpgradeSHCCommonUtil();
        }
        return upgradeSHCCommonUtil;
    }

    public void setHealthCheckSkip(String check, String reason) {
        if (check != null && !check.isEmpty()) {
            // With a null reason during a live check, a fixed running-state text is used instead.
            // The whole resulting line is what is de-duplicated, so the same check with a
            // different reason is added again.
            String message = check + " :: " +(reason == null && SHCConstants.IS_LIVE_SHC ? "Skipped due to the server is in running state" : reason);
            if (!healthCheckSkipList.contains(message)) {
                healthCheckSkipList.add(message);
            }
        }
    }

    public void setRestartForError(String errorCode) {
        if (errorCode != null && !errorCode.isEmpty()) {
            // Each code is recorded once; repeats are ignored without logging.
            if (!restartRequiredList.contains(errorCode)) {
                logger.log(Level.INFO, "Going to set restart for error code [ {0} ]", errorCode);
                restartRequiredList.add(errorCode);
            }
        }
    }

    public void printMessage(String message) {
        logger.log(Level.INFO, "Going to print the message [ {0} ] in the console", message);
        // Upgrade-mode runs print nothing here, only the log line above.
        if (message != null && !SHCConstants.IS_UPGRADE_SHC) {
            ConsoleOut.println(message);
        }
    }

    public void setHealthCheckFailure(Properties errorDetails) {
        // Properties equality compares all key-value pairs, so an identical failure reported twice
        // is stored once. The IsSHCFailed system property is set whenever a new failure is
        // recorded.
        if (errorDetails != null && healthCheckFailureList != null && !healthCheckFailureList.contains(errorDetails)) {
            healthCheckFailureList.add(errorDetails);
            System.setProperty("IsSHCFailed", "true");
            // A failure flagged isExit ends the run: results are reported and audited, then a
            // RuntimeException unwinds the caller.
            if (errorDetails.containsKey("isExit") && Boolean.parseBoolean(String.valueOf(errorDetails.get("isExit")))) {
                // When the database is initialised, auditPreCheckFailures reaches
                // printPreCheckResult itself; when it is not, that audit returns early. The report
                // is therefore printed here in that case only, so it appears once either way.
                if (!"true".equals(System.getProperty("dbInitialized", "false"))) {
                    printPreCheckResult();
                }
                auditPreCheckFailures();
                throw new RuntimeException("Custom exit has been absorbed");
            }
        }
    }

    private void printPreCheckResult() {
        // Only server-health-check runs get the report and summary; other modes return before
        // touching the lists.
        if(!SHCConstants.IS_SERVER_HEALTH_CHECK){
                logger.log(Level.INFO, "Skipping the pre checks result since the current execution is not from server health check");
                return;
        }
        try {
            String reportFileName = SHCConstants.SHC_LOG_FOLDER_PATH + File.separator + SHCConstants.SHC_REPORT;
            logger.log(Level.INFO, "List of pre-checks that were skipped during server health check :: [ {0} ] ", healthCheckSkipList);
            // The CSV file is created only when there are failures; the console summary below is
            // printed in both cases.
            if (!healthCheckFailureList.isEmpty()) {
                logger.log(Level.INFO, "Going to create server health check report file [ {0} ] ", reportFileName);
                List<List<String>> data = new ArrayList<List<String>>();
                data.add(Arrays.asList(new String[] { "SERVER HEALTH CHECK REPORT" }));
                data.add(Arrays.asList(new String[] { "" }));
                data.add(Arrays.asList(new String[] { "S.no", "Error Code", "Health Check Failure", "Solution" }));
                int failCount = 1;
                for (Properties fail : healthCheckFailureList) {
                    // Each failure becomes one numbered row, and line breaks in the message and
                    // solution become spaces so each failure stays on one CSV line. A failure
                    // lacking ErrorMessage or Solution makes replaceAll throw
                    // NullPointerException; the catch below logs it, and no report is written.
                    data.add(Arrays.asList(new String[] { String.valueOf(failCount), (String) fail.get("ErrorCode"),
                            ((String) fail.get("ErrorMessage")).replaceAll("\\r?\\n", " "), ((String) fail.get("Solution")).replaceAll("\\r?\\n", " ") }));
                    failCount++;
                }
                if(SHCConstants.IS_SERVER_RUNNING){
                        data.add(Arrays.asList(new String[] { "" }));
                        data.add(Arrays.asList(new String[] { "" }));
                        data.add(Arrays.asList(new String[] { "Note: The current server health check is executed with server in running mode" }));
                }
                writeIntoCsv(reportFileName, data);
                logger.log(Level.INFO, "Server health check report file [ {0} ] is created successfully", reportFileName);
            }
            printMessage("\n\n\nTotal number of pre-phase failures : " + healthCheckFailureList.size());
            printMessage(healthCheckFailureList.size() > 0 ? "\nThe given patch will result in upgrade failure during pre-check." : "\nThe given patch can be applied successfully without any failures in pre-check.");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while generating server health check report ", e);
        }
    }

    private void writeIntoCsv(String filePath, List<List<String>> data) {
        // The target must start with SERVER_HOME; any other path is logged and nothing is written.
        if (!filePath.startsWith(SHCConstants.SERVER_HOME)) {
            logger.log(Level.SEVERE, "The report entry is outside of the home directory :: filePath [ {0} ] :: SERVER_HOME [ {1} ]", new Object[] { filePath, SHCConstants.SERVER_HOME });
            return;
        }
        try (FileWriter fw = new FileWriter(new File(filePath))) {
            for (List<String> record : data) {
                StringBuilder sb = new StringBuilder();
                for (String fieldValue : record) {
                    // Only commas trigger quoting: a field containing a comma is wrapped in double
                    // quotes, and all other fields are written as they are.
                    if (fieldValue.contains(",")) {
                        fieldValue = "\"" + fieldValue + "\"";
                    }
                    sb.append(fieldValue).append(",");
                }
                // Every field is followed by a comma, so the last comma is removed before the
                // newline. Example: fields 1, E1, "a, b" and fix give 1,E1,"a, b",fix, and the
                // single empty field of a spacer row leaves just the newline.
                int index = sb.lastIndexOf(",");
                sb.delete(index, index + 1).append("\n");
                fw.write(sb.toString());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while writing into server health check report", e);
        }
    }

    public void updateProgress(int percentageCompleted, String fileName, String status) {
        // Progress is drawn only outside upgrade mode.
        if (!SHCConstants.IS_UPGRADE_SHC) {
            // Names over 55 characters are cut to 55 plus "...  " and shorter ones are padded to
            // 60, so the percentage always starts in the same column.
            fileName = fileName.length() > 55 ? fileName.substring(0, 55) + "...  " : String.format("%-60s", fileName);
            // With percentageCompleted of -1, the line is just the status, the name and trailing
            // spaces, with no percentage or spinner.
            String message = status + "  " + fileName + "                                             ";
            if (percentageCompleted != -1) {
                // Values above 100 are shown as 100, and at 100 the spinner is left off; for
                // example, 150 prints "100% Completed" with no bracket.
                percentageCompleted = Math.min(percentageCompleted, 100);
                message = status + "  " + fileName + percentageCompleted + "% Completed";
                message = percentageCompleted < 100 ? message + "     [" + (new char[] { '|', '/', '-', '\\' })[spinCount] + "]" : message;
            }
            // The line is rewritten in place after a carriage return, so it is padded to the
            // longest line printed so far to cover leftover characters; a longer line raises that
            // width.
            if (message.length() < lengthyMessageLength) {
                message = String.format("%-" + lengthyMessageLength + "s", message);
            } else {
                lengthyMessageLength = message.length();
            }
            // spinCount cycles 0, 1, 2, 3, 0 on every call, even when no spinner is shown.
            spinCount++;
            spinCount = (spinCount == 4) ? 0 : spinCount;
            ConsoleOut.print("\r" + message);
        }
    }

    public void initializeSHCDetails() {
        // Without an initialised database no SHCDetails row is created, and server.health.check.id
        // is left as it is.
        if (!"true".equals(System.getProperty("dbInitialized", "false"))) {
            logger.log(Level.INFO, "Not going to initialize the health check audit properties as the database is not initialized", System.getProperty("dbInitialized", "false"));
            return;
        }
        logger.log(Level.INFO, "Going to initialize the SHC details in database :: DBType [ {0} ]", ITOMDBParamUtil.getInstance().getDBType(true));
        // The defaults describe an upgrade run: the patch version as name, origin 2 and the
        // upgrade start time. A server health check replaces them with its own name, origin 0, its
        // running flag and its own start time.
        String analyzerName = System.getProperty("patchversion", ""); //No I18n
        int analyzerId = 2;
        boolean isServerRunning = false;
        // A missing start-time property falls back to the string form of the epoch Timestamp,
        // which Timestamp.valueOf parses back.
        Timestamp startTime = Timestamp.valueOf(System.getProperty("upgrade.start.time", String.valueOf(new Timestamp(0L))));
        if(SHCConstants.IS_SERVER_HEALTH_CHECK){
                analyzerName = SHCConstants.SHC_ANALYZER_NAME; //No I18n
                analyzerId = 0;
                isServerRunning = SHCConstants.IS_SERVER_RUNNING;
                startTime = Timestamp.valueOf(System.getProperty("server.health.check.start.time", String.valueOf(new Timestamp(0L))));
        }
        // The build-number properties must be integers; a non-numeric value throws
        // NumberFormatException out of this method. The row is created with status 2.
        Long shcID = getHealthCheckID(analyzerName, Integer.parseInt(System.getProperty("BaseBuildNumber", "0")), Integer.parseInt(System.getProperty("ppmBuildNumber", "0")), analyzerId, startTime, isServerRunning, 2);
        // The id is shared through a system property rather than a field;
        // auditPreCheckFailures(List) reads it for every failure row and for the end-status
        // update.
        System.setProperty("server.health.check.id", String.valueOf(shcID));
        logger.log(Level.INFO, "The SHC details has been initialized :: shcID [{0}]", System.getProperty("server.health.check.id", "-1"));
    }

    public Long getHealthCheckID(String analyzerName, int baseBuildNumber, int ppmBuildNumber, int originID, Timestamp startTime, boolean isServerRunning, int status) {
        long shcID = -1;
        logger.log(Level.INFO, "Going initialize SHC with details :: analyzerName [ {0} ] :: baseBuildNumber [ {1} ] :: ppmBuildNumber [ {2} ] :: DBType [ {3} ] :: originID [ {4} ] :: startTime [ {5} ] :: isServerRunning [ {6} ] :: status [ {7} ]", 
                new Object[] { analyzerName, baseBuildNumber, ppmBuildNumber, ITOMDBParamUtil.getInstance().getDBType(true), originID, startTime, isServerRunning, status });
        try {
            DataObject dataObj = DataAccess.constructDataObject();
            Row row = new Row("SHCDetails"); //No I18n
            row.set("SHCNAME", analyzerName);
            row.set("BUILDNUMBER", baseBuildNumber);
            row.set("PPMBUILDNUMBER", ppmBuildNumber);
            row.set("DBTYPE", ITOMDBParamUtil.getInstance().getDBTypeInt());
            row.set("ORIGIN", originID);
            row.set("STARTTIME", startTime);
            row.set("ISSERVERRUNNING", isServerRunning);
            row.set("STATUS", status);
            // generateValues assigns the SHCID column before the row is saved, which is why the id
            // can be read from the row ahead of DataAccess.add.
            DataAccess.generateValues(row);
            dataObj.addRow(row);
            shcID = Long.parseLong(row.get("SHCID").toString());
            DataAccess.add(dataObj);
            logger.log(Level.INFO, "SHC is initialized successfully :: shcID [{0}]", shcID);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while initializing the SHCDetails", e);
        }
        // -1 is returned when the id could not be generated.
        return shcID;
    }

    public void updateSHCEndStatus(Long shcID, Timestamp endTime, int status, String remarks) {
        logger.log(Level.INFO, "Going to audit the health check end status :: shcID [ {0} ] :: endTime [ {1} ] :: remarks [ {2} ]", new Object[] { shcID, endTime, status, remarks });
        try {
            // Buffered log messages are flushed under this id before the end time, status and
            // remarks are set on the SHCDetails row matching shcID.
            auditSHCLog(shcID);
            UpdateQuery updateQuery = new UpdateQueryImpl("SHCDetails");
            updateQuery.setUpdateColumn("ENDTIME", endTime);
            updateQuery.setUpdateColumn("STATUS", status);
            updateQuery.setUpdateColumn("REMARKS", remarks);
            Criteria criteria = new Criteria(new Column("SHCDetails", "SHCID"), shcID, 0);
            updateQuery.setCriteria(criteria);
            DataAccess.update(updateQuery);
            logger.log(Level.INFO, "SHC end status has been audited successfully");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating the SHC end status in database", e);
        }
    }

    public void auditPreCheckFailures() {
        // The failure file and marker files are written only in upgrade mode with at least one
        // failure; the database audit at the end of the method runs in every mode.
        if (SHCConstants.IS_UPGRADE_SHC && healthCheckFailureList != null && !healthCheckFailureList.isEmpty()) {
            try {
				File file = new File(SHCConstants.SHC_PATCH + File.separator + SHCConstants.SHC_FAILURE_FILE_NAME);
                // An existing file from an earlier run is removed so the file holds only the
                // latest list.
                if (file.exists()) {
                    logger.log(Level.INFO, "Deleting [ {0} ] file to store the latest server health check failure list :: isDeleted [ {1} ]", new Object[] { file.getAbsolutePath(), file.delete() });
                }
                try (ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file.getAbsolutePath()))) {
                    outputStream.writeObject(healthCheckFailureList);
                }
                // Status is computed here, before the audit below clears restartRequiredList.
                // Statuses 4 and 5 each leave an empty marker file beside the failure file, and
                // createNewFile returns false if that file already exists.
                int status = getStatus(healthCheckFailureList);
				if(status == 4){
					File restartFile = new File(SHCConstants.SHC_PATCH + File.separator + SHCConstants.SHC_RESTART_FILE_NAME);
					logger.log(Level.INFO, "The health check restart file creation [ {0} ]", restartFile.createNewFile());
				} else if(status == 5){
					File restartWithRetryFile = new File(SHCConstants.SHC_PATCH + File.separator + SHCConstants.SHC_RESTART_WITH_RETRY_FILE_NAME);
					logger.log(Level.INFO, "The health check restart with retry file creation [ {0} ]", restartWithRetryFile.createNewFile());
				}
                logger.log(Level.INFO, "The health check list has been stored successfully");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while storing the shc failure list", e);
            }
        }
        // Passing the static list itself means a completed audit empties healthCheckFailureList as
        // well.
        auditPreCheckFailures(healthCheckFailureList);
    }

    public void auditPreCheckFailures(List<Properties> preCheckFailureList) {
        // Without an initialised database nothing is audited and neither list is cleared.
        if (!"true".equals(System.getProperty("dbInitialized", "false"))) {
            logger.log(Level.INFO, "Not going to audit the health check properties as the database is not initialized");
            return;
        }
        try {
            logger.log(Level.INFO, "Going to audit the pre check failures :: [ {0} ]", preCheckFailureList);
            DataObject dataObject = DataAccess.constructDataObject();
            for (Properties props : preCheckFailureList) {
                Row row = new Row("PPMPreCheckFailureAudit"); //No I18n
                // Every row takes the run id from the server.health.check.id property, or -1 if it
                // was never set.
                row.set("SHCID", System.getProperty("server.health.check.id", "-1"));
                row.set("ERRORCODE", props.getProperty("ErrorCode"));
                // Message and solution are joined with :::: and cut to 2000 characters by
                // getTrimmedMessage.
                row.set("ERRORMESSAGE", getErrorMessageToAudit(props, 2000));
                logger.log(Level.INFO, "row :: {0}", new Object[] { row });
                dataObject.addRow(row);
            }
            if (!dataObject.isEmpty()) {
                DataAccess.add(dataObject);
            }
            int endStatus = getStatus(preCheckFailureList);
            // Remarks read as successful only for status 0, which getStatus gives for an empty
            // list; ::::100 is appended in both cases. updateSHCEndStatus also flushes the
            // buffered log messages.
            updateSHCEndStatus(Long.parseLong(System.getProperty("server.health.check.id", "-1")), new Timestamp(System.currentTimeMillis()), endStatus, (endStatus == 0 ? "Server health check is successful" : "Server health check is failed") + "::::100");
            // The report reads the static failure list, so it runs before the passed list is
            // cleared. When a different list is passed, the report shows the static list, not the
            // one just audited.
            printPreCheckResult();
            // Clearing happens only after every step above succeeds; on an exception the list
            // keeps its entries, which auditUpgradePreCheckFailure checks to decide whether to
            // save them to a file.
            preCheckFailureList.clear();
            restartRequiredList.clear();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while auditing the pre check failures", e);
        }
    }

    /**
     * Derives the run status from the failures: 0 when there are none, otherwise 1, 4 or 5,
     * depending on whether the failures call for a retry, a restart or both.
     */
    private int getStatus(List<Properties> preCheckFailureList) {
        logger.log(Level.INFO, "Going to get the current status for audit from preCheckFailureList [ {0} ]", preCheckFailureList);
        int status = 1;
        if (preCheckFailureList != null && !preCheckFailureList.isEmpty()) {
            logger.log(Level.INFO, "Going to compare restart required failure list [ {0} ]", restartRequiredList);
            boolean isRestartRequired = false;
            boolean isRetryRequired = false;
            for (Properties prop : preCheckFailureList) {
                // A failure counts as restart-needing when its ErrorCode is in
                // restartRequiredList; null entries and unlisted codes count as retry. DBA_10000
                // counts as retry instead while the system property
                // dba.shc.restart.action.unavailable is "true", which Boolean.getBoolean matches
                // ignoring case.
                if(prop != null && restartRequiredList.contains(prop.getProperty("ErrorCode", "-1"))){
                    if ("DBA_10000".equals(prop.getProperty("ErrorCode")) && Boolean.getBoolean("dba.shc.restart.action.unavailable")) {
                        isRetryRequired = true;
                    } else {
                        isRestartRequired = true;
                    }
                } else {
                    isRetryRequired = true;
                }
            }
            logger.log(Level.INFO, "isRestartRequired [ {0} ] :: isRetryRequired [ {1} ]", new Object[] { isRestartRequired, isRetryRequired });
            // Example: codes A and B with only A in restartRequiredList set both flags and give
            // status 5; A alone gives 4; B alone keeps 1.
            if (isRestartRequired && isRetryRequired) {
                status = 5;
            } else if (isRestartRequired) {
                status = 4;
            }
        } else {
            status = 0;
        }
        logger.log(Level.INFO, "Returning the status as [ {0} ]", status);
        return status;
    }

    /**
     * Writes one SHCAuditLog row per buffered message under shcID, with LOGTYPE and LOGTIME as the
     * stored strings and the message cut to 2000 characters.
     */
    public void auditSHCLog(long shcID) {
        try {
            logger.log(Level.INFO, "Going to audit the pre check status in database :: shcAuditLogMap [ {0} ] :: SHCID [ {1} ]", new Object[] { shcAuditLogMap, shcID });
            DataObject dataObject = DataAccess.constructDataObject();
            for (Map.Entry<String, Map<String, String>> entry : shcAuditLogMap.entrySet()) {
                Row row = new Row("SHCAuditLog");
                row.set("SHCID", shcID);
                row.set("LOGTYPE", entry.getValue().get("LOGTYPE"));
                row.set("LOGTIME", entry.getValue().get("LOGTIME"));
                row.set("LOGMESSAGE", getTrimmedMessage(entry.getKey(), 2000));
                dataObject.addRow(row);
            }
            if (!dataObject.isEmpty()) {
                DataAccess.add(dataObject);
            }
            // The buffer is cleared only after a successful insert; on an exception the entries
            // stay for the next flush.
            shcAuditLogMap.clear();
            logger.log(Level.INFO, "The pre check status has been audited successfully");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while auditing the pre check status in database", e);
        }
    }

    public void auditSHCLog(String logMessage, Timestamp logTime, int logType) {
        logger.log(Level.INFO, "Going to audit the SHC log in shcAuditLogMap :: logMessage [ {0} ] :: logTime [ {1} ] :: logType [ {2} ]", new Object[] { logMessage, logTime, logType });
        // The message text is the key, so logging the same message again overwrites its type and
        // time. Putting the existing inner map back keeps that message's first position in the
        // LinkedHashMap.
        Map<String, String> shcAuditLog = shcAuditLogMap.getOrDefault(logMessage, new LinkedHashMap<>());
        shcAuditLog.put("LOGTYPE", String.valueOf(logType));
        shcAuditLog.put("LOGTIME", String.valueOf(logTime));
        shcAuditLogMap.put(logMessage, shcAuditLog);
        logger.log(Level.INFO, "The SHC log has been audited successfully :: shcAuditLogMap [ {0} ]", shcAuditLogMap);
    }

    /**
     * Returns the server role from the interfaces list, loaded once and cached.
     */
    public String getServerRole() throws Exception {
        // Only a non-null role is cached; if the interfaces list has no serverRole entry, every
        // call loads it again.
        if (serverRole == null) {
            serverRole = NmsUtil.loadInterfacesList().getProperty("serverRole"); //No I18n
        }
        return serverRole;
    }

    public void sendHealthCheckDataToCentral(long shcID, int status, boolean isPgSQLDB) {
        try {
            // Only the probe role sends; any other role just logs.
            if ("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe".equals(getServerRole())) {
                Properties properties = new Properties();
                properties.setProperty("PROBEID", String.valueOf(NmsUtil.getBatch_StartID()));
                properties.setProperty("PROBESHCID", String.valueOf(shcID));
                properties.setProperty("PROBENAME", NOCServerCommAPI.getInstance().getRegionID());
                // DBTYPE is sent as 0 when isPgSQLDB is true and 1 otherwise; the ids and status
                // also go as strings.
                properties.setProperty("DBTYPE", isPgSQLDB ? "0" : "1");
                properties.setProperty("STATUS", String.valueOf(status));
                logger.log(Level.INFO, "Going to send health check status from probe to central :: properties [ {0} ]", properties);
                ITOMEEDataTransfer.getInstance().sendData("ADD", DataObjectUtil.getDataObject(properties, true), 564, null, 1);
                logger.log(Level.INFO, "The health check status has been sent to central successfully");
            } else {
                logger.log(Level.INFO, "Not going to transfer server health check data since the current serverRole is :: [ {0} ]", getServerRole());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while sending the server health check data to central", e);
        }
    }

    public void auditRegionalSHCData(Properties properties) {
        try {
            logger.log(Level.INFO, "Going to update SHCREGIONALSTATUS with properties :: [ {0} ] :: serverRole :: [ {1} ]", new Object[] { properties, getServerRole() });
            // A row is stored only for non-null properties on the central role or a reporting
            // server; missing keys are stored as empty strings.
            if (properties != null && ("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral".equals(getServerRole()) || NFAEEUtil.getInstance().isReportingServer())) {
                DataObject dataObject = DataAccess.constructDataObject();
                Row row = new Row("SHCRegionalStatus"); //No I18n
                row.set("PROBEID", properties.getProperty("PROBEID", ""));
                row.set("PROBESHCID", properties.getProperty("PROBESHCID", ""));
                row.set("PROBENAME", properties.getProperty("PROBENAME", ""));
                row.set("DBTYPE", properties.getProperty("DBTYPE", ""));
                row.set("STATUS", properties.getProperty("STATUS", ""));
                dataObject.addRow(row);
                DataAccess.add(dataObject);
                logger.log(Level.INFO, "The server health check regional status has been audited successfully");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while auditing the health check data received from probe", e);
        }
    }
    /**
     * Builds ErrorMessage::::Solution with missing parts as empty text; null props give an empty
     * string before trimming.
     */
    private String getErrorMessageToAudit(Properties props, int size) {
        String errorMessage = "";
        if (props != null) {
            errorMessage = props.getProperty("ErrorMessage", "") + "::::" + props.getProperty("Solution", "");
        }
        return getTrimmedMessage(errorMessage, size);
    }

     public String getTrimmedMessage(String message, int size){
            // Longer text is cut to size characters, with the last five replaced by dots: a
            // 2500-character message with size 2000 keeps 1995 characters plus ..... for 2000 in
            // total. Null text, short text, or a size of 5 or less come back unchanged.
            if (message != null && size > 5 && message.length() > size) {
                message = message.substring(0, size - 5) + ".....";
            }
            return message;
    }

    public void updateRemarks(String remarks) {
        logger.log(Level.INFO, "Going to update the current SHC remarks in database :: remarks [ {0} ] :: SHCConstants.IS_UPGRADE_SHC [ {1} ]", new Object[] { remarks, SHCConstants.IS_UPGRADE_SHC });
        // Only upgrade mode prints the remarks, after the default status prefix, to the console;
        // nothing is stored in the database here.
        if (SHCConstants.IS_UPGRADE_SHC) {
            ConsoleOut.println(SHCConstants.DEFAULT_STATUS_UPDATE_MSG + remarks);
        }
    }

    public void auditUpgradePreCheckFailure(PreCheckErrorObject preCheckErrorObject) {
        // Properties rejects null values, so a null error code, message or solution throws
        // NullPointerException before anything is audited.
        Properties properties = new Properties();
        properties.setProperty("ErrorCode", preCheckErrorObject.getErrorCode());
        properties.setProperty("ErrorMessage", preCheckErrorObject.getErrorMessage());
        properties.setProperty("Solution", preCheckErrorObject.getSolution());
        auditUpgradePreCheckFailure(properties);
    }

    public void auditUpgradePreCheckFailure(Properties properties) {
        logger.log(Level.INFO, "Going to audit the ppm pre check failure in database :: properties [ {0} ]", properties);
        if (properties != null) {
            // A one-element list is used so the shared failure list is not touched.
            List<Properties> preCheckFailureList = new ArrayList<>();
            preCheckFailureList.add(properties);
            auditPreCheckFailures(preCheckFailureList);
            // auditPreCheckFailures clears the list only when its database audit completes. The
            // list is therefore still non-empty only when the database was not initialised or the
            // audit failed, and only then is the failure saved to a file.
            if (!preCheckFailureList.isEmpty()) {
                logger.log(Level.INFO, "Going to create the audit file for storing the ppm pre check failure");
                Properties props = new Properties();
                // The stored values match the types auditPrevUpgradePreCheckFailures casts them
                // to: a String patch version, two Integer build numbers and a Timestamp.
                props.put("patchversion", System.getProperty("patchversion", ""));
                props.put("BaseBuildNumber", Integer.parseInt(System.getProperty("BaseBuildNumber", "0")));
                props.put("ppmBuildNumber", Integer.parseInt(System.getProperty("ppmBuildNumber", "0")));
                props.put("upgrade.start.time", Timestamp.valueOf(System.getProperty("upgrade.start.time", String.valueOf(new Timestamp(0L)))));
                Map<String, Object> ppmPreCheckDataAudit = new HashMap<>();
                ppmPreCheckDataAudit.put("ppm.properties", props);
                ppmPreCheckDataAudit.put("pre.check.failure.list", preCheckFailureList);
                // The current buffered log map is stored with the failure so its messages can be
                // audited together with it later.
                ppmPreCheckDataAudit.put("shc.audit.log.map", shcAuditLogMap);
                try {
                    // Each save gets its own file, named from the patch version and the current
                    // month, day and time, with the .err suffix the replay looks for.
                    File file = new File(System.getProperty("server.home") + File.separator + "Patch" + File.separator + "PPMPreCheckAuditData" + File.separator + System.getProperty("patchversion") + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("MMMd_HHmmss")) + ".err"); //No I18n
                    File parentDir = file.getParentFile();
                    if (!parentDir.exists()) {
                        logger.log(Level.INFO, "The parent directories does not exists hence creating the folders :: [ {0} ]", parentDir.mkdirs());
                    }
                    try (ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file.getAbsolutePath()))) {
                        Properties prop = new Properties();
                        prop.put("ppmPreCheckDataAudit", ppmPreCheckDataAudit);
                        // The map is wrapped in a Properties under ppmPreCheckDataAudit, the key
                        // checked on replay.
                        outputStream.writeObject(prop);
                    }
                    logger.log(Level.INFO, "The current ppm pre check failures are stored successfully");
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occurred while storing the current ppm pre check failure", e);
                }
            }
        }
    }

    /**
     * Replays failures saved by auditUpgradePreCheckFailure into the database once it is
     * available, creating a new SHCDetails row for each file, then deletes the saved files.
     */
    public void auditPrevUpgradePreCheckFailures(boolean isDBInitialized) {
        if (!isDBInitialized) {
            logger.log(Level.WARNING, "Not going to audit the previous upgrade pre check failures as the database is not initialized");
            return;
        }
        File folder = new File(System.getProperty("server.home") + File.separator + "Patch" + File.separator + "PPMPreCheckAuditData"); //No I18n
        boolean isDBInitializedForAudit = false;
        // The property is forced to true so auditPreCheckFailures does not skip; the finally block
        // removes it only if it was set here.
        if (!"true".equals(System.getProperty("dbInitialized", "false"))) {
            System.setProperty("dbInitialized", "true");
            isDBInitializedForAudit = true;
        }
        try {
            File[] files = folder.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".err");
                }
            });
            logger.log(Level.INFO, "The previous upgrade pre check failure files [ {0} ]", files);
            if (files != null) {
                // Newest files come first, so only the most recent ones up to the limit are
                // audited; the limit defaults to 3 and a non-numeric limit property is caught by
                // the outer catch.
                Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
                int numFiles = files.length;
                int maxFilesToProcess = Math.min(numFiles, Integer.parseInt(System.getProperty("max.previous.upgrade.pre.check.failure.files.to.be.audited", "3")));
                logger.log(Level.INFO, "The previous upgrade pre check failure file count [ {0} ] maxFilesToProcess [ {1} ]", new Object[] { numFiles, maxFilesToProcess });
                for (int i = 0; i < maxFilesToProcess; i++) {
                    File file = files[i];
                    logger.log(Level.INFO, "Auditing the previous upgrade pre check failure file [ {0} ]", file);
                    if (file.isFile() && file.getName().endsWith(".err")) {
                        Properties storedProps = new Properties();
                        try (ITOMObjectInputStream inputStream = new ITOMObjectInputStream(new FileInputStream(file.getAbsolutePath()))) {
							String[] classNames = new String[] { Properties.class.getName(), Integer.class.getName(), Number.class.getName(), Timestamp.class.getName() };
							inputStream.setClassName(classNames);
                            // A file that cannot be read leaves storedProps empty and is skipped.
                            storedProps = (Properties) inputStream.readObject();
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception occurred while getting the shc failure list", e);
                        }
                        if (storedProps != null && !storedProps.isEmpty() && storedProps.containsKey("ppmPreCheckDataAudit")) {
                            Map<String, Object> ppmPreCheckDataAudit = (Map) storedProps.get("ppmPreCheckDataAudit");
                            Properties properties = (Properties) ppmPreCheckDataAudit.get("ppm.properties");
                            List<Properties> preCheckFailureList = (List) ppmPreCheckDataAudit.get("pre.check.failure.list");
                            // The static log buffer is replaced by the stored map, so the
                            // end-status update inside auditPreCheckFailures writes those saved
                            // messages under the new id.
                            shcAuditLogMap = (Map) ppmPreCheckDataAudit.get("shc.audit.log.map");
                            System.setProperty("server.health.check.id", String.valueOf(
                                getHealthCheckID((String)properties.get("patchversion"), ((Integer) properties.get("BaseBuildNumber")).intValue(), ((Integer) properties.get("ppmBuildNumber")).intValue(), 2, (Timestamp) properties.get("upgrade.start.time"), false, 1)));
                            logger.log(Level.INFO, "The SHCID for the current file [ {0} ] is [ {1} ]", new Object[] { file.getAbsolutePath(), System.getProperty("server.health.check.id") });
                            auditPreCheckFailures(preCheckFailureList);
                            // The id property is removed after each file so the next file cannot
                            // reuse it.
                            shcAuditLogMap.clear();
                            System.clearProperty("server.health.check.id");
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while processing the previous upgrade pre check failure", e);
        } finally {
            // This runs even after an error, so every file in the folder is deleted, including
            // files past the limit and files that could not be read.
            cleanupDirectory(folder);
            if (isDBInitializedForAudit) {
                System.clearProperty("dbInitialized");
            }
        }
    }

    /**
     * Deletes every file under the folder, recursing into subfolders, while the folders themselves
     * are kept; a file that cannot be deleted immediately is scheduled for deletion when the JVM
     * exits.
     */
    private void cleanupDirectory(File folder) {
        try {
            logger.log(Level.INFO, "Cleaning up the directory [ {0} ] ", folder.getAbsolutePath());
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        cleanupDirectory(file); // Recursively clean up the files of subdirectories
                    } else {
                        logger.log(Level.INFO, "Deleting the file [ {0} ] status [ {1} ]", new Object[] { file.getAbsolutePath(), file.delete() });
                        if(file.exists()){
                            file.deleteOnExit();
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while cleaning up the supplied directory ", e);
        }
    }

    private String getBaseBuildNumber() {
        // -1 is stored first, so a missing or unreadable About.properties leaves -1 cached. If the
        // file lacks BUILD_NUMBER, the field becomes null and the next call reads the file again.
        if (baseBuildNumber == null) {
            baseBuildNumber = "-1";
            String aboutFilePath = SHCConstants.SERVER_HOME + File.separator + "html" + File.separator + "About.properties"; //No I18n
            File aboutFile = new File(aboutFilePath);
            logger.log(Level.INFO, "Going to get the base build number from file :: {0} :: isFileExists :: {1}", new Object[] { aboutFile.getAbsolutePath(), aboutFile.exists() });
            if (aboutFile.exists()) {
                try (InputStream inputStream = new FileInputStream(aboutFile)) {
                    Properties properties = new Properties();
                    properties.load(inputStream);
                    baseBuildNumber = properties.getProperty("BUILD_NUMBER");
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occurred while parsing the About.properties for obtaining base build number ", e);
                }
            }
        }
        return baseBuildNumber;
    }
    
    public List<String> getPreCheckList(){
        List<String> preCheckList = new ArrayList<>();
        List<String> centralCheckList  = new ArrayList<>();
        try{
            // Entries are message keys. Backup and Kingbase items come first, and only when an
            // EEUpgradeDetails row has DBTYPE KINGBASE; the central role then adds its probe
            // upgrade item, and any other role adds nothing.
            if(isKingbaseDBTypePresent()){
                preCheckList.addAll(getBackupMessage());
            }
            if("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral".equals(getServerRole())){
                centralCheckList.add("webclient.upgrade.manager.checklist.probe.automatic.upgrade");//No I18n
                preCheckList.addAll(centralCheckList);
            }
            else{
                List<String> beCheckList  = new ArrayList<>();
                preCheckList.addAll(beCheckList);
            }
        } catch(Exception ex){
            // On any failure, the entries collected so far are returned.
            logger.log(Level.SEVERE,"Exception while trying to updateCheckList ",ex);
        }
        return preCheckList;
    }
    
    public void updateCheckList(){
        logger.log(Level.INFO,"updateCheckList() :: Going to check and include CheckList.");
        // Rows for the current ppmBuildNumber are deleted before inserting, so running this again
        // replaces the checklist instead of duplicating it. A non-numeric ppmBuildNumber throws
        // NumberFormatException in deleteOldCheckList before its try block, which stops this
        // method.
        deleteOldCheckList();
        addCheckListToTable(getPreCheckList(), true);
    }
    
    private void addCheckListToTable(List<String> checkList, boolean isPre){
        logger.log(Level.INFO,"addCheckListToTable() :: checkList : {0} isPre : {1}", new Object[]{checkList, isPre});
        try{
            DataObject dataObject =  DataAccess.constructDataObject();
            for(String checkListValue : checkList){
                Row row =  new Row("UpgradeCheckList");
                // BUILDNUMBER is the ppmBuildNumber property as text, -1 when unset, matching the
                // value deleteOldCheckList deletes by.
                row.set("BUILDNUMBER",System.getProperty("ppmBuildNumber","-1"));
                row.set("CHECKLISTMESSAGE",checkListValue);
                row.set("ISPRE",isPre);
                dataObject.addRow(row);
            }
            // An empty checklist inserts nothing.
            if(!dataObject.isEmpty()){
                DataAccess.add(dataObject);
            }
            logger.log(Level.INFO,"addCheckListToTable() :: CheckList updated successfully.");
        } catch(Exception ex){
            logger.log(Level.SEVERE,"Exception while trying to addCheckListToTable ",ex);
        }
    }
    
    private void deleteOldCheckList(){
        long ppmBuildNumber = Long.parseLong(System.getProperty("ppmBuildNumber","-1"));
        logger.log(Level.INFO,"deleteOldCheckList() :: ppmBuildNumber : {0}", ppmBuildNumber);
        try{
            DeleteQuery delQuery = new DeleteQueryImpl("UpgradeCheckList");
            Criteria criteria = new Criteria(new Column("UpgradeCheckList", "BUILDNUMBER"), ppmBuildNumber, 0);
            delQuery.setCriteria(criteria);
            DataAccess.delete(delQuery);
            logger.log(Level.INFO,"deleteOldCheckList() :: Old checkList with same build number if any exists updated successfully.");
        } catch(Exception ex){
            logger.log(Level.SEVERE,"Exception while trying to deleteOldCheckList ",ex);
        }
    }
    
    private List<String> getBackupMessage(){
        List<String> backupStrBuilder = new ArrayList<>();
        try{
            if("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral".equals(getServerRole())){
                backupStrBuilder.add("webclient.upgrade.manager.checklist.recommend.backup.enterprise");//No I18n
            }
            else{
                backupStrBuilder.add("webclient.upgrade.manager.checklist.recommend.backup.essential");//No I18n
            }
            backupStrBuilder.add("webclient.upgrade.manager.checklist.kingbase");//No I18n
            backupStrBuilder.add("webclient.upgrade.manager.checklist.configuration.loss");//No I18n
        } catch(Exception ex){
            logger.log(Level.SEVERE,"Exception while trying to getBackupMessage ",ex);
        }
        logger.log(Level.INFO,"getBackupMessage() :: backupStrBuilder : {0}", backupStrBuilder);
        return backupStrBuilder;
    }
    
    private boolean isKingbaseDBTypePresent(){
        try{
            // Reads every EEUpgradeDetails row and returns true at the first DBTYPE equal to
            // KINGBASE, ignoring case; an empty table or a query failure gives false.
            SelectQuery selectQuery =  new SelectQueryImpl(new Table("EEUpgradeDetails"));//No I18n
            selectQuery.addSelectColumn(new Column("EEUpgradeDetails","*"));//No I18n
            DataObject dataObject =  DataAccess.get(selectQuery);
            for(Iterator<Row> rowsIterator =  dataObject.getRows("EEUpgradeDetails"); rowsIterator.hasNext();){//No I18n
                Row row =  rowsIterator.next();
                String dbType =  (String)row.get("DBTYPE");//No I18n
                if("KINGBASE".equalsIgnoreCase(dbType)){//No I18n
                    logger.log(Level.INFO,"isKingbaseDBTypePresent() :: KINGBASE DB Type is present.");
                    return true;
                }
            }
        } catch(Exception e){
            logger.log(Level.SEVERE,"Exception while trying to check for Kingbase DB type ",e);
        }
        logger.log(Level.INFO,"isKingbaseDBTypePresent() :: KINGBASE DB Type is not present.");
        return false;
    }

    /**
     * True when the static central flag is set or this server is a reporting server.
     */
    public boolean isCentral(){
        return NmsUtil.isCentral || NFAEEUtil.getInstance().isReportingServer();
    }
    
    /**
     * True when the static probe flag is set or this server is a collector server.
     */
    public boolean isProbe(){
        return NmsUtil.isProbe || NFAEEUtil.getInstance().isCollectorServer();
    }
}
