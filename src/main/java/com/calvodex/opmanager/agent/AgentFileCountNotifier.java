package com.calvodex.opmanager.agent;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.RelationalMailServer;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDCacheHandler;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDDBUtil;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.server.info.OpManagerInfoFetcher;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/***
 *         <p>
 *         This class provides Scheduler to trigger Push Notification (always)
 *         and Mail Notification (Only when isAgentFileCountMailAlert is true)
 *         to notify the user from Monitoring Agents Data Collection Files flood
 *         </p>
 */
public class AgentFileCountNotifier {

    /**
     * Variables are marked as volatile to ensure that changes made by one thread
     * are visible to all other threads.
     */
    private static volatile int currentValidZipCount = 0; // valid zip file count (after excluding old logs)
    private static volatile int cuurentValidTxtCount = 0; // valid txt file count (after excluding old logs)
    private static volatile int validAgentCount = 0; // active agent count
    /**
     * 0 means no mail sent yet. currentTime - 0 always passes the 24 h check.
     */
    private static volatile long lastMailSentTime = 0;

    /*
     * fileFloodedCount - To help track the scheduler iterations for which the files
     * count is exceeding. Resets to 0, whenever file stats are getting back to
     * normal
     */
    private static int fileFloodedCount = 0;

    /*
     * NOTIFIER_FILE_AGE_LIMIT - This helps to exclude old files to get accurate
     * unprocessed files counts.
     */
    private static final long NOTIFIER_FILE_AGE_LIMIT = TimeUnit.HOURS.toMillis(24);

    /*
     * MAIL_TRIGGER_INTERVAL - Helps to send mail, only if it exceeds 24 hours
     * interval from last mail sent.
     */
    private static final long MAIL_TRIGGER_INTERVAL = TimeUnit.HOURS.toMillis(24);;

    /*
     * If the file count reaches this limit, the old files are not counted.
     */
    private static final long FILE_ITERATION_COUNT_LIMIT = 20000L; // Considering 20k files as INVALID.

    /**
     * Populate the unprocessed and completed (With old logs excluded) file count
     */
    private static void populateFileCounts() {
        // Each count is assigned only after it is computed. An exception leaves that count and any
        // later one at their previous values.
        try {
            // Fetch the received files count
            File zipDir = new File(
                    PureUtils.rootDir + "agent" + File.separator + "data" + File.separator + "received");
            // listFiles gives null for a missing directory, which is counted as 0. Subdirectories
            // count as files.
            File[] zipFiles = (zipDir.exists() && zipDir.isDirectory()) ? zipDir.listFiles() : null;
            int currentZipCount = zipFiles != null ? zipFiles.length : 0;

            int oldZipCount = 0;
            // Old files are scanned only when the raw count already exceeds 2 per agent and is
            // under 20000. At 20000 or more, every file counts as valid. Example: 10 agents, 25
            // zips, 15 older than 24 h gives 10 valid, under the limit of 20.
            if (currentZipCount > (validAgentCount * 2) && currentZipCount < FILE_ITERATION_COUNT_LIMIT) {
                // If iteration limits for count is exceeded, then we will skip counting for
                // Old files.
                oldZipCount = getOldFileCount(zipFiles);
            }
            currentValidZipCount = currentZipCount - oldZipCount;

            AgentLogger.printLog(1,
                    "[checkAndNotifyAgentFilesFlood]:: zip file count = " + currentZipCount + ", old zip file count = "
                            + oldZipCount + ", valid zip file count = " + currentValidZipCount);

            // Fetch the completed files count
            File txtDir = new File(PureUtils.rootDir + "agent" + File.separator
                    + "data" + File.separator + "extracted" + File.separator + "data");
            File[] txtFiles = (txtDir.exists() && txtDir.isDirectory()) ? txtDir.listFiles() : null;
            int currentTxtCount = txtFiles != null ? txtFiles.length : 0;

            int oldTxtCount = 0;
            // Example: 10 agents gives a txt scan threshold of 600.
            if (currentTxtCount > (validAgentCount * 60) && currentTxtCount < FILE_ITERATION_COUNT_LIMIT) {
                // If iteration limits for count is exceeded, then we will skip counting for
                // Old files.
                oldTxtCount = getOldFileCount(txtFiles);
            }
            cuurentValidTxtCount = currentTxtCount - oldTxtCount;

            AgentLogger.printLog(1,
                    "[checkAndNotifyAgentFilesFlood]:: txt file count = " + currentTxtCount + ", old txt file count = "
                            + oldTxtCount + ", valid txt file count = " + cuurentValidTxtCount);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static int getOldFileCount(File[] files) {
        if (files == null || files.length == 0) {
            return 0;
        }
        int fileCount = 0;

        long currentTime = System.currentTimeMillis();
        for (File file : files) {

            // The comparison is strict, so a file exactly 24 h old still counts as recent.
            // lastModified gives 0 for a file deleted since listing, so such a file counts as old.
            if (currentTime - file.lastModified() > NOTIFIER_FILE_AGE_LIMIT) {
                /*
                 * Since NOTIFIER_FILE_AGE_LIMIT is 24 hours, we will exclude all files
                 * whose last modified time is older than 24 hours, so that only the
                 * recent unprocessed files are counted.
                 */

                fileCount++;
            }
        }
        return fileCount;
    }

    static void checkAndNotifyAgentFilesFlood() {
        AgentLogger.printLog(4, "[checkAndNotifyAgentFilesFlood]:: Checking for Agent data collection files count flood");

        // Fetch the Valid agent count
        validAgentCount = AgentUtil.getFilteredAgentsCount(3, 1, 7);
        AgentLogger.printLog(1, "[checkAndNotifyAgentFilesFlood]:: Valid Agent Count - " + validAgentCount);

        // This returns before any counter reset, so fileFloodedCount is kept across checks with no
        // agents.
        if (validAgentCount < 1) {
            // There are no active Agents to collect data...
            AgentLogger.printLog(4,
                    "[checkAndNotifyAgentFilesFlood]:: No active agents found. Skipping the agent files flood check.");
            return;
        }

        // Populate the file counts (with old logs excluded)
        populateFileCounts();

        // Flood Limits
        long zipLimit = validAgentCount * 2; // for each agent, maximum 2 valid zip files can be stored
        long txtLimit = validAgentCount * 60; // for each agent, maximum 60 valid txt files can be stored

        // The comparison is strict, so a count equal to the limit is not a flood.
        boolean zipExceeded = (currentValidZipCount > zipLimit);
        boolean txtExceeded = (cuurentValidTxtCount > txtLimit);

        AgentLogger.printLog(1, "[checkAndNotifyAgentFilesFlood]::  ZIP_LIMIT=" + zipLimit
                + ", TXT_LIMIT=" + txtLimit + ", ZIP_EXCEEDED=" + zipExceeded
                + ", TXT_EXCEEDED=" + txtExceeded
                + ", FILE_EXCEED_COUNT=" + fileFloodedCount + ", MAIL_ALERT_ENABLED="
                + AgentConstants.isAgentFileCountMailAlert);
        if (zipExceeded || txtExceeded) {
            // Threshold limits are crossed...
            if (zipExceeded) {
                AgentLogger.printLog(4,
                        "[checkAndNotifyAgentFilesFlood]:: Agent ZIP file count exceeded  the threshold unprocessed file limit");
            }

            if (txtExceeded) {
                AgentLogger.printLog(4,
                        "[checkAndNotifyAgentFilesFlood]:: Agent TXT file count exceeded the threshold unprocessed file limit");
            }

            // Trigger Push Notification
            pushNotification("Agent File Alert",
                    "Agent-Monitored devices data processing got delayed: Data collection unprocessed files count reached the threshold limit. Please contact the support team with logs");

            // The counter advances only while mail alerts are enabled. Push notifications go out
            // on every flooded check.
            if (AgentConstants.isAgentFileCountMailAlert) {
                // Triggering mail notification is enabled
                fileFloodedCount++; // Incrementing the count
                // At a 20 minute interval, the third consecutive flooded check comes about 40
                // minutes after the first. If the 24 h window is still open, the counter keeps
                // rising, and the first flooded check after the window sends mail without waiting
                // for three more.
                if (fileFloodedCount >= 3) {
                    /*
                     * Once the fileFloodedCount touches 3, it triggers mail notification. Here,
                     * (fileFloodedCount >= 3) is considered to help corner cases, instead of (==3)
                     */

                    long currentTime = System.currentTimeMillis();
                    boolean is24HourWindowPassed = (currentTime - lastMailSentTime) >= MAIL_TRIGGER_INTERVAL;

                    if (!is24HourWindowPassed) {
                        // Mail interval not completed. Skipping...
                        String lastMailSentTimeStr = lastMailSentTime > 0
                                ? Instant.ofEpochMilli(lastMailSentTime).atZone(ZoneId.systemDefault()).toString()
                                : "NOT_SENT_YET";
                        AgentLogger.printLog(1,
                                "[checkAndNotifyAgentFilesFlood]:: Mail alert threshold reached but "
                                        + TimeUnit.MILLISECONDS.toHours(MAIL_TRIGGER_INTERVAL)
                                        + " interval NOT completed. LastMailSentAt="
                                        + lastMailSentTimeStr);
                    } else {
                        // Mail interval completed. Triggering mail notification
                        AgentLogger.printLog(1, "[checkAndNotifyAgentFilesFlood]:: Triggering Mail Notification!!!");
                        // sendMail catches its own failures and returns early when there are no
                        // settings. The time is still recorded and the counter reset, so the next
                        // mail waits another 24 h.
                        sendMail();
                        lastMailSentTime = currentTime;

                        // Reset the file count to 0.
                        fileFloodedCount = 0;
                    }
                }
            }
        } else {
            // File Count are in normal condition
            if (fileFloodedCount > 0) {
                // Since File count are in normal condition, reset the fileFloodedCount to 0.
                AgentLogger.printLog(1,
                        "[checkAndNotifyAgentFilesFlood]:: Agent data collection files count is back to normal. Resetting the fileFloodedCount.");
                fileFloodedCount = 0;
            }
        }
    }

    private static void pushNotification(String bannerMsgKey, String message) {
        try {

            Properties dataProps = new Properties();
            dataProps.put("showInstantNotification", message);

            JSONObject jsonObj = APIUtil.getInstance().propertiesToJSONObject(dataProps);

            // Properties is used as a plain Map to carry Boolean values. getProperty would return
            // null for those keys.
            Map notifProps = new Properties();
            notifProps.put("data", jsonObj.toString()); // JSONObject Converted to JSONString here.
            notifProps.put("showAdminOnly", false);
            notifProps.put("oneTimeNotification", true);

            OpManagerInfoFetcher.getInstance().addInstantAlert(bannerMsgKey, notifProps);
            AgentLogger.printLog(3, "[checkAndNotifyAgentFilesFlood]:: Push Notification Send successfully!!!");
        } catch (Exception ex) {
            AgentLogger.printErr(1, "[checkAndNotifyAgentFilesFlood]:: Push Notification Failed.", ex);
        }
    }

    private static void sendMail() {
        try {

            Properties props = RelationalMailServer.getInstance().getMailServerSettings(1);
            if (props == null) {
                AgentLogger.printErr(1,
                        "[checkAndNotifyAgentFilesFlood]:: Skipped Mail Notification Trigger., Mail server property is Missing!!!");
                return;
            }
            String fromEmailId = props.getProperty("fromemailid");
            fromEmailId = (fromEmailId == null) ? "notification@alerts.example" : fromEmailId;

            String toMailIDs = FailedPDCacheHandler.getDiagnosticSettingsProp("toEmailIDs");
            // A blank setting falls back to the admin users' mail IDs. A null fallback leaves
            // mailArr null.
            if ("".equals(toMailIDs.trim())) {
                // If no mail ID is saved in diagnostic setting, fall back to the admin users'
                // mail IDs.
                toMailIDs = FailedPDDBUtil.getInstance().getAdminUserMailIDs();
            }
            // Addresses are split on commas without trimming, so "a, b" yields " b".
            String mailArr[] = toMailIDs == null ? null : toMailIDs.split(",");
            String mailSubject = "OpManager Alert: Monitoring Agents Data Collection File Processing Delay Detected";
            String mailMsg = "Agent-Monitored devices data processing got delayed: Data collection unprocessed files count reached the threshold limit. Please contact the support team with logs";

            OpManagerUtil.getInstance().sendMail(null, mailMsg, "BOTH", //No I18N
                    null, mailSubject, mailArr, fromEmailId, null);
            AgentLogger.printLog(3, "[checkAndNotifyAgentFilesFlood]:: Mail Sent Successfully!!!");
        } catch (Exception ex) {
            AgentLogger.printErr(1, "[checkAndNotifyAgentFilesFlood]:: Agent File Flood Info - Mail Notification failed.",
                    ex);
        }

    }

    /**
     * Start the schedueler to notify the User from Monitoring Agents Data
     * Collection Files Flood.
     */
    public static void startScheduler() {
        AgentLogger.printLog(1, "[Agent DC Files WatchDOG]:: Scheduler started!!!");

        // The first check runs 2 hours after start, then every 20 minutes.
        final long INITIAL_DELAY_MINUTES = 120; // Delay before the first check
        final long INTERVAL_MINUTES = 20; // Interval between checks

        // This value is only logged. The check compares against a literal 3, so changing one does
        // not change the other.
        final int MAIL_THRESHOLD_COUNT = 3; // Mail notification triggers after 3 consecutive flooded checks, at most once per 24 hours

        AgentLogger.printLog(1,
                "[Agent DC Files WatchDOG]:: CONFIG -> INITIAL_DELAY_MIN=" + INITIAL_DELAY_MINUTES + ", INTERVAL_MIN="
                        + INTERVAL_MINUTES + ", MAIL_THRESHOLD=" + MAIL_THRESHOLD_COUNT + ", NOTIFY_MAIL_ENABLED="
                        + AgentConstants.isAgentFileCountMailAlert);

        // One thread, so checks never overlap. Each call creates a new executor, and a second call
        // would run a second set of checks against the same static counters. If a run throws,
        // scheduleAtFixedRate suppresses all later runs.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(() -> {
            checkAndNotifyAgentFilesFlood();
        }, INITIAL_DELAY_MINUTES, INTERVAL_MINUTES, TimeUnit.MINUTES);
    }
}
