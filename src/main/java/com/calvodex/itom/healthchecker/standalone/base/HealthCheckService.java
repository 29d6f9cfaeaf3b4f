/*
 * Runs the pre-upgrade server health check for this service and records its status codes in the
 * upgrade manager store. Status goes straight to the store when this node is active, and is
 * forwarded to the active peer otherwise. startHealthCheckService either handles the QPPM path
 * inline or launches an external health-check script on a two-thread executor, where a second
 * timed task ends the run with status 750. The script's failure list is serialized, Base64-encoded
 * and stored as REMARKS, and getSHCFailureDetails decodes and localizes it through per-analyzer
 * resource bundles. A separate single-thread scheduler, keyed by service id and server mode,
 * re-runs checks for services left at status 3050 until an expiry counted in days. getInstance
 * must run first, because it creates the shared maps, counters and scheduler.
 */
package com.calvodex.itom.healthchecker.standalone.base;

import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.admin.ShutDownServer;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentConstants;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentUtil;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import com.calvodex.itom.upgrade.handlers.QPPMUpgradeUtil;
import com.calvodex.itom.upgrade.handlers.UpgradeManagerUtil;
import com.calvodex.itom.upgrade.standalone.RegionalUpgradeManagerUtil;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import com.zoho.framework.utils.OSCheckUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class HealthCheckService {
    private static Logger logger = Logger.getLogger("itom.upgrade.manager");
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference before the
     * constructor has finished.
     */
    private static volatile HealthCheckService healthCheckService;
    private static String serverRole = null;
    private static String analyzerName = null;
    /**
     * Non-null only while a script-driven health check run is live; startHealthCheck polls it and
     * treats null as a stop signal.
     */
    private ScheduledExecutorService healthCheckServiceExecutor = null;
    /**
     * Locale to bundle cache; the bundles are read from the current analyzer's directory, so the
     * map is replaced whenever the analyzer name changes.
     */
    private static Map<String, ResourceBundle> resourceLocale = null;
    /**
     * Outer key is the service id, inner key the server mode; each entry holds the pending
     * auto-retry future and its expiry, so one retry exists per id and mode pair.
     */
    private static Map<Long, Map<String, HealthCheckTask>> healthCheckTaskMap = null;
    /**
     * Shared by every auto-retry task; getInstance creates it once and nothing in this class
     * recreates it after shutdownSHCAutoRetryScheduler.
     */
    private static ScheduledExecutorService healthCheckScheduledExecutor = null;
    /**
     * Starts at 1 in getInstance and is replaced by SHC_AUTO_RETRY_DELAY from the stored PPM
     * properties in initHealthCheckScheduler.
     */
    private static AtomicInteger healthCheckAutoRetryDelay = null; // value is in days
    /**
     * Starts at 10 in getInstance and is replaced by SHC_AUTO_RETRY_EXPIRY; counted from
     * initialRetryTime, not from the last run.
     */
    private static AtomicInteger healthCheckAutoRetryExpiry = null; // value is in days

    private HealthCheckService() {
    }

    /**
     * Creates the singleton and all the static collections, counters and the retry scheduler
     * inside one lock, so a second caller racing the first sees either nothing or the complete
     * set.
     */
    public static HealthCheckService getInstance() {
        if (healthCheckService == null) {
            synchronized (HealthCheckService.class) {
                if (healthCheckService == null) {
                    healthCheckService = new HealthCheckService();
                    resourceLocale = new HashMap<>();
                    healthCheckTaskMap = new ConcurrentHashMap<>();
                    healthCheckAutoRetryDelay = new AtomicInteger(1);
                    healthCheckAutoRetryExpiry = new AtomicInteger(10);
                    healthCheckScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
                }
            }
        }
        return healthCheckService;
    }

    /**
     * Caches the role on first success; if loading the interfaces list throws, the field stays
     * null and the next call tries again, while a missing key caches an empty string.
     */
    private String getServerRole() {
        if (serverRole == null) {
            try {
                serverRole = NmsUtil.loadInterfacesList().getProperty("serverRole", "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "HealthCheckService.getServerRole() :: Exception occurred while getting the server role ", e);
            }
        }
        logger.log(Level.INFO, "HealthCheckService.getServerRole() :: serverRole [ {0} ]", serverRole);
        return serverRole;
    }

    /**
     * Marks the target with status 2400 first, then either restarts this node or, for a probe
     * addressed from the central server, sends notification 573 to that probe and starts a watcher
     * thread. Any failure is only logged, so the caller gets no signal.
     */
    public void restartService(long contextID, String serverMode) {
        logger.log(Level.INFO, "HealthCheckService.restartService() :: contextID [ {0} ] :: serverMode [ {1} ]", new Object[]{contextID, serverMode});
        try {
            UpgradeManagerUtil.getInstance().updateUMDetails(contextID, serverMode, 2400, "webclient.upgrade.manager.health.check.restarting", "");
            if (contextID == UpgradeManagerUtil.getInstance().getCurrentServerId()) {
                // The 2000 ms pause lets the 2400 status write settle before ShutDownServer takes
                // the process down.
                Thread.sleep(2000); // Sleep for few secs and then restart
                if (UpgradeManagerUtil.getInstance().isServerActive(serverMode)) {
                    ShutDownServer.restartService();
                } else {
                    // A passive node does not restart itself; it hands subTaskCode 200 to the
                    // failover channel so the active side can act on it.
                    Properties properties = new Properties();
                    properties.setProperty("subTaskCode", String.valueOf(200));
                    UpgradeManagerUtil.getInstance().sendHealthCheckFOSRequest(properties, serverMode);
                }
            } else if (isCentral()) { // Will be supported for probe servers
                // An unknown id yields a null or empty name, in which case no status is written
                // and nothing is sent.
                String probeName = OpmeeHandler.getInstance().getProbeName(String.valueOf(contextID));
                if (probeName != null && !probeName.isEmpty()) {
                    UpgradeManagerUtil.getInstance().updateStatus(probeName, serverMode, 2400, "");
                    // The same notification type 573 is set on the object and passed to
                    // sendDataToPeer; retryHealthCheck uses 572 in the same pattern.
                    DataObject dataObject = DataObjectUtil.getDataObject(serverMode);
                    dataObject.setNotificationType(573);
                    Properties prop = new Properties();
                    prop.put("operation", "add");
                    dataObject.setUserProperties(prop);
                    SPPNOCHandler.getInstance().getSession(probeName).sendDataToPeer(dataObject, 573, true);
                    // The watcher runs on its own unpooled thread with prevStatus 2400, the value
                    // written just above, so any status change by the probe ends the watch.
                    Runnable r = () -> checkForRestartInterrupt(contextID, serverMode, 2400);
                    Thread restartInterruptThread = new Thread(r, "RestartInterruptCheckThread");
                    restartInterruptThread.start();
                    logger.log(Level.INFO, "HealthCheckService.restartService() :: The service restart request has been sent to [ {0} ] probe server", probeName);
                }
            } else {
                logger.log(Level.SEVERE, "HealthCheckService.restartService() :: The specified contextID is not matching with product type");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "HealthCheckService.restartService() :: Exception occurred while processing the restart request", e);
        }
    }

    /**
     * Polls the stored status every 10 s and returns as soon as it differs from prevStatus. If it
     * never changes within the limit, the status becomes 850. With the default limit of 60 that is
     * 60 × 10 s = 600 s of waiting.
     */
    private void checkForRestartInterrupt(long id, String serverMode, int prevStatus) {
        logger.log(Level.INFO, "HealthCheckService.checkForRestartInterrupt() :: Going to check for health check restart interrupt for probe [ {0} ] :: serverMode [ {1} ] :: prevStatus [ {2} ] :: isCentral [ {3} ]", new Object[]{id, serverMode, prevStatus, isCentral()});
        // The system property is read and parsed on every loop test, so a non-numeric value throws
        // on the first check and escapes the thread.
        for (int count = 0; count < Integer.parseInt(System.getProperty("upgrade.health.check.restart.interrupt.timeout", "60")); count++) {
            int currStatus = -1;
            java.util.Properties probeInfo = UpgradeManagerUtil.getInstance().getUMDetailsForID(id, serverMode);
            // A missing row or missing STATUS leaves currStatus at -1, which never equals 2400, so
            // the watch ends at once without writing 850.
            if (probeInfo != null && probeInfo.containsKey("STATUS")) {
                // STATUS is stored as a String.
                currStatus = Integer.parseInt(String.valueOf(probeInfo.get("STATUS")));
            }
            logger.log(Level.INFO, "HealthCheckService.checkForRestartInterrupt() :: currStatus [ {0} ]", currStatus);
            if (prevStatus != currStatus) {
                logger.log(Level.INFO, " HealthCheckService.checkForRestartInterrupt() :: Current status and previous status are not matched.");
                return;
            }
            try {
                // An interrupt during this sleep is logged and the loop simply continues to its
                // next count.
                Thread.sleep(10000L);
            } catch (InterruptedException e) {
                logger.log(Level.SEVERE, "HealthCheckService.checkForRestartInterrupt() :: Exception occurred while sleeping for restart interrupt verification", e);
            }
        }
        UpgradeManagerUtil.getInstance().updateUMDetails(id, serverMode, 850, "webclient.upgrade.manager.probedown", "");
    }

    /**
     * Synchronized because it checks and fills the shared HashMap. A missing or unreadable file is
     * not cached, so the method returns null and the next call reads the disk again.
     */
    private synchronized ResourceBundle getResourceBundle(String locale) {
        try {
            if (!resourceLocale.containsKey(locale)) {
                // Bundle path is
                // PATCH_DIR/ServerHealthCheck/<analyzer>/html/UpdateManagerResources_<locale>.properties,
                // so each analyzer run carries its own message files.
                File resourceFile = new File(FileConstants.PATCH_DIR + "ServerHealthCheck" + File.separator + getAnalyzerName() + File.separator + "html" + File.separator + "UpdateManagerResources_" + locale + ".properties");
                try (InputStream inputStream = new FileInputStream(resourceFile.getAbsolutePath())) {
                    resourceLocale.put(locale, new PropertyResourceBundle(inputStream));
                }
            }
        } catch (FileNotFoundException e) {
            logger.log(Level.SEVERE, "The resource bundle file is not found :: [ {0} ]", e.getMessage());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while loading the resource bundle ", e);
        }
        return resourceLocale.get(locale);
    }

    /**
     * Stores the name in the upgrade manager as well; dropping the bundle cache forces the next
     * lookup to read from the new analyzer directory.
     */
    public void setAnalyzerName(String currentAnalyzerName) {
        analyzerName = currentAnalyzerName;
        resourceLocale = new HashMap<>();
        UpgradeManagerUtil.getInstance().updateSHCAnalyzerName(currentAnalyzerName);
    }

    /**
     * Falls back to SHC_ANALYZER_NAME from the stored PPM properties, so after a restart bundles
     * still resolve against the last run's directory.
     */
    private String getAnalyzerName() {
        if (analyzerName == null) {
            analyzerName = UpgradeManagerUtil.getInstance().getStoredPPMProps().getProperty("SHC_ANALYZER_NAME", "");
        }
        return analyzerName;
    }

    /**
     * Builds a new list of ErrorCode, ErrorMessage and Solution entries, localizing message and
     * solution through getReplacedString. If either localized text comes back null, the entry's
     * own stored texts are used for both. An entry that throws is logged and dropped, which
     * includes Properties.setProperty rejecting a null value.
     */
    private List<Properties> getI18NForSHCFailures(List<Properties> healthCheckFailureProp, String userLocale) {
        List<Properties> I18NSHCPropertiesList = new ArrayList<>();
        logger.log(Level.INFO, "Going to perform I18N for SHC failures [ {0} ] userLocale [ {1} ]", new Object[]{healthCheckFailureProp, userLocale});
        if (healthCheckFailureProp != null && !healthCheckFailureProp.isEmpty()) {
            for (Properties prop : healthCheckFailureProp) {
                try {
                    Properties properties = new Properties();
                    properties.setProperty("ErrorCode", (String) prop.get("ErrorCode"));
                    String errorMessage = getReplacedString(userLocale, (String) prop.get("DefaultHealthCheckErrorMessage"), (Object[]) prop.get("HealthCheckErrorMessageParams"));
                    // Each of the two texts uses its own parameter array, read under its own key.
                    String solution = getReplacedString(userLocale, (String) prop.get("DefaultHealthCheckErrorSolution"), (Object[]) prop.get("HealthcareErrorSolutionParams"));
                    // Both texts are replaced or neither is, so a message and solution are never
                    // mixed from two different sources.
                    if (errorMessage == null || solution == null) {
                        properties.setProperty("ErrorMessage", (String) prop.get("ErrorMessage"));
                        properties.setProperty("Solution", (String) prop.get("Solution"));
                    } else {
                        properties.setProperty("ErrorMessage", errorMessage);
                        properties.setProperty("Solution", solution);
                    }
                    I18NSHCPropertiesList.add(properties);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occurred while formatting the I18N", e);
                }
            }
        }
        logger.log(Level.INFO, "The SHC failure properties after I18N [ {0} ]", I18NSHCPropertiesList);
        return I18NSHCPropertiesList;
    }

    /**
     * Returns null whenever localization cannot give a finished string: no bundle, a missing key,
     * a formatting error, an empty result or any placeholder left unfilled. Callers read null as
     * "use the fallback".
     */
    private String getReplacedString(String userLocale, String message, Object... placeHolders) {
        String I18NMessage;
        ResourceBundle currentResourceBundle = getResourceBundle(userLocale);
        logger.log(Level.INFO, "The current resource bundle is :: [ {0} ] :: message [ {1} ] :: placeHolders [ {2} ]", new Object[]{currentResourceBundle, message, Arrays.toString(placeHolders)});
        if (currentResourceBundle != null) {
            try {
                // Single quotes are doubled because MessageFormat treats a lone quote as the start
                // of quoted text; "don't {0}" becomes "don''t {0}", which formats back to "don't
                // X".
                I18NMessage = currentResourceBundle.getString(message).replaceAll("'", "''");
                logger.log(Level.INFO, "Going to replace the place holder for message :: [ {0} ]", I18NMessage);
                // A null params array is replaced by an empty one so format still runs and leaves
                // any {n} in place for the check below.
                I18NMessage = MessageFormat.format(I18NMessage, placeHolders == null ? new Object[]{} : placeHolders);
                logger.log(Level.INFO, "Message after replacing the place holder is :: [ {0} ]", I18NMessage);
                // Detects placeholders that got no argument; a text with {0} and {1} formatted
                // with one parameter still contains "{1}", so null is returned.
                if (I18NMessage == null || I18NMessage.isEmpty() || Pattern.compile("\\{\\d+\\}").matcher(I18NMessage).find()) {
                    return null;
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while formatting the I18N message", e);
                return null;
            }
        } else {
            return null;
        }
        return I18NMessage;
    }

    /**
     * Reads REMARKS for the target and, when it holds encoded failure data, decodes and localizes
     * the list. If nothing usable comes out and the status is 700 on a QPPM upgrade, it returns a
     * single QPM_1000 entry built from the message resources. Errors give an empty list, never
     * null.
     */
    public List<Properties> getSHCFailureDetails(long contextID, String serverMode, String userLocale) {
        logger.log(Level.INFO, "Going to get health check failure details for contextID [ {0} ] :: serverMode [ {1} ]", new Object[]{contextID, serverMode});
        List<Properties> failureList = new ArrayList<>();
        try {
            // A null result from getUMDetailsForID throws here and is caught by the outer handler,
            // so the caller gets an empty list.
            String failureData = (String) UpgradeManagerUtil.getInstance().getUMDetailsForID(contextID, serverMode).get("REMARKS");
            if (failureData != null && !failureData.isEmpty()) {
                try {
                    // Undoes the '+' to '.' swap made when the data was stored in
                    // startHealthCheck; '.' is not in the standard Base64 alphabet, so the
                    // reversal is exact.
                    failureData = failureData.replaceAll("\\.", "+");
                    byte[] data = Base64.getDecoder().decode(failureData);
                    try (ITOMObjectInputStream ois = new ITOMObjectInputStream(new ByteArrayInputStream(data))) {
                        // Limits deserialization to the named class; the stored object is a
                        // Properties holding the list under healthCheckFailureList.
                        ois.setClassName(Properties.class.getName());
                        failureList = (List<Properties>) ((Properties) ois.readObject()).get("healthCheckFailureList");
                    }
                    // A list that is empty after decoding still falls through to the QPM check
                    // below.
                    failureList = getI18NForSHCFailures(failureList, userLocale);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "getSHCFailureDetails() :: REMARKS is not decodable SHC failure data. ", ex);
                    failureList = new ArrayList<>();
                }
            }
            // Non-JSON, non-Base64 REMARKS, such as auto-retry JSON or plain text, land here with
            // an empty list.
            if (failureList.isEmpty()) {
                Properties umDetails = UpgradeManagerUtil.getInstance().getUMDetailsForID(contextID, serverMode);
                int status = -1;
                try {
                    status = Integer.parseInt(String.valueOf(umDetails.get("STATUS")));
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception occurred while parsing STATUS from UM details. ", ex);
                }
                // Only status 700 on a QPPM upgrade produces the synthetic entry; other statuses
                // with no data return the empty list.
                if (status == 700 && QPPMUpgradeUtil.getInstance().isQPPMUpgrade(UpgradeManagerUtil.getInstance().getStoredPPMProps())) {
                    String errorMessage = NmsUtil.GetString("webclient.upgrade.manager.qpm.validation.failure");
                    String solution = NmsUtil.GetString("webclient.upgrade.manager.qpm.validation.failed.solution");
                    Properties qpmFailure = new Properties();
                    qpmFailure.setProperty("ErrorCode", "QPM_1000");
                    qpmFailure.setProperty("ErrorMessage", errorMessage);
                    qpmFailure.setProperty("Solution", solution);
                    failureList.add(qpmFailure);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while storing the peer server health check failure details", e);
        }
        logger.log(Level.INFO, "Health check failure list [ {0} ]", failureList);
        return failureList;
    }

    /**
     * Returns the highest SHCID in SHCDETAILS, or 0 when the table is empty or the query fails,
     * because getLong maps SQL NULL to 0.
     */
    private long getMaxSHCID() {
        long maxSHCID = 0L;
        try {
            String query = "select max(SHCID) as maxshcid from SHCDETAILS;";
            logger.log(Level.INFO, "UpgradeManagerUtil.getMaxSHCID() :: Going to execute query [ {0} ]", query);
            try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query); ResultSet rs = ps.executeQuery();) {
                if (rs.next()) {
                    maxSHCID = rs.getLong("maxshcid");
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "UpgradeManagerUtil.getMaxSHCID() :: Exception ", ex);
        }
        logger.log(Level.INFO, "UpgradeManagerUtil.getMaxSHCID() :: maxSHCID [ {0} ]", maxSHCID);
        return maxSHCID;
    }

    /**
     * Adds one audit row, LOGTYPE 2, listing the skipped probes and attached to the latest SHCID.
     * It only runs on a central or reporting server and only when the list is non-empty.
     */
    public void updateProbeSkipInAuditLog(List<String> probeNamesToBeSkipped) {
        logger.log(Level.INFO, "Going to update upgrade skip probes in shc audit log [ {0} ] probeNamesToBeSkipped [ {1} ]", new Object[]{isCentral(), probeNamesToBeSkipped});
        if ((NmsUtil.isCentral || NFAEEUtil.getInstance().isReportingServer()) && !probeNamesToBeSkipped.isEmpty()) {
            try {
                com.adventnet.persistence.DataObject dataObject = DataAccess.constructDataObject();
                Row row = new Row("SHCAuditLog");
                // With an empty SHCDETAILS table the row is attached to SHCID 0.
                row.set("SHCID", getMaxSHCID());
                row.set("LOGTYPE", 2);
                row.set("LOGTIME", new Timestamp(System.currentTimeMillis()));
                row.set("LOGMESSAGE", "Upgrade skip has been configured for probes: " + probeNamesToBeSkipped.toString());
                dataObject.addRow(row);
                if (!dataObject.isEmpty()) {
                    DataAccess.add(dataObject);
                }
                logger.log(Level.INFO, "Upgrade skip details has been stored successfully");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while storing skip upgrade list ", e);
            }
        }
    }

    /**
     * Entry point for a health check run. The order matters: regional properties first, then any
     * earlier run is stopped, then the early exits. Those exits are APM-only, central out of
     * selective scope and pack not present locally. A 2000 status and a pause follow, then either
     * the QPPM path or the script run.
     */
    public void startHealthCheckService(String ppmName) {
        initializeRegionalProps();
        // Passing false stops an earlier run without writing the timeout status 750.
        shutdownHealthCheckExecutor(false); // To Shutdown any previous executor is running
        // APM-only upgrades skip the script entirely; the outcome depends only on whether the
        // application manager is installed, giving 3050 or 500.
        if (UpgradeManagerUtil.getInstance().isAPMOnlyUpgrade()) {
            if (CommonUtil.isAppManagerInstalled()) {
                updateStatus(3050, "", "");
            } else {
                updateStatus(500, "webclient.upgrade.manager.apm.not.installed", "");
            }
            logger.log(Level.INFO, "HealthCheckService.startHealthCheckService() :: APM only upgrade. Hence skipping the health check execution");
            return;
        }
        if (UpgradeManagerUtil.getInstance().isCentralOutOfSelectiveScope(UpgradeManagerUtil.getInstance().getStoredPPMProps())) {
            logger.log(Level.INFO, "HealthCheckService.startHealthCheckService() :: Central is not selected for the selective upgrade of [ {0} ]. Hence skipping the health check.", ppmName);
            return;
        }
        if (!isPatchAvailableLocally(ppmName)) {
            logger.log(Level.SEVERE, "HealthCheckService.startHealthCheckService() :: The service pack [ {0} ] is not available in this service. Hence not executing the health check.", ppmName);
            // Status 600 is written only when recovering the pack from the peer also fails; a
            // successful recovery leaves the status untouched.
            if (!UpgradeManagerUtil.getInstance().checkAndRecoverPatchFromPeer()) {
                updateStatus(600, "", "");
            }
            return;
        }
        updateStatus(2000, "webclient.upgrade.manager.health.check.about.to.start", "");
        try {
            // An earlier run polls healthCheckServiceExecutor every 3 s, so a 4 s wait gives it at
            // least one poll to see the null left by shutdownHealthCheckExecutor and stop.
            Thread.sleep(4 * 1000L); // To stop any scheduler thread that is running previous health check execution
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while sleeping to terminate previous health check executor", e);
        }
        // QPM Pre-upgrade validation
        if(QPPMUpgradeUtil.getInstance().isQPPMUpgrade(UpgradeManagerUtil.getInstance().getStoredPPMProps())) {
            // Filled by validateQPPM; its REMARKS entry becomes the stored failure text when
            // validation fails.
            Properties qpmFailureDetails = new Properties();
            String qpmValidationResult = QPPMUpgradeUtil.getInstance().validateQPPM(qpmFailureDetails);
			// Records, only when an emergency patch is present, whether validation failed: "true"
			// for a non-empty result and "false" for null or empty.
			if(ITOMDeltaAgentConstants.isEmergencyPatchAvailable) {
			UpgradeManagerUtil.getInstance().updateStoredPPMProperty("EMERGENCY_PATCH_VALIDATION_FAILED",
					String.valueOf(qpmValidationResult != null ? !qpmValidationResult.isEmpty() : false));
			}
            // A non-empty validation result is a failure: it is audited, written as status 700 and
            // the method returns without a hotswap.
            if (qpmValidationResult != null && !qpmValidationResult.isEmpty()) {
                logger.log(Level.SEVERE, "HealthCheckService.startHealthCheckService() :: QPM validation failed :: [ {0} ]", qpmValidationResult);
                QPPMUpgradeUtil.getInstance().auditQPMPhase("QPM_VALIDATION_FAILED", "QPM validation failed - " + qpmValidationResult);
                updateStatus(700, "webclient.upgrade.manager.health.check.failed", qpmFailureDetails.getProperty("REMARKS", ""));
                return;
            }
            
            QPPMUpgradeUtil.getInstance().auditQPMPhase("QPM_VALIDATION_SUCCESS", "QPM validation success");
			// QPM Hotswap
			boolean qpmHotswapApplied;
			// Emergency patches go through the delta-agent hotswap; otherwise the QPM hotswap
			// runs.
			if(ITOMDeltaAgentConstants.isEmergencyPatchAvailable) {
				qpmHotswapApplied = applyEmergencyPatchHotswap();
			} else {
				qpmHotswapApplied = QPPMUpgradeUtil.getInstance().applyQPMHotswap();
			}
			// The QPPM path always ends at 3050, with the hotswap message key only when a hotswap
			// was applied.
			updateStatus(3050,
					qpmHotswapApplied ? "webclient.upgrade.manager.hotswap.success" : "", "");
            return;
        }
        
        // Two threads so the timeout task can fire while startHealthCheck blocks its own thread
        // for the whole run.
        healthCheckServiceExecutor = Executors.newScheduledThreadPool(2);
        Runnable startHealthCheck = () -> startHealthCheck(ppmName);
        Runnable shutdownHealthCheckExecutor = () -> shutdownHealthCheckExecutor(true);
        healthCheckServiceExecutor.execute(startHealthCheck);
        // The first timeout fires after health.check.service.timeout minutes, 2880 by default,
        // which is 48 hours, and then every 10 minutes. The first firing calls shutdownNow, which
        // also cancels this periodic task.
        healthCheckServiceExecutor.scheduleAtFixedRate(shutdownHealthCheckExecutor, Integer.parseInt(System.getProperty("health.check.service.timeout", "2880")), 10, TimeUnit.MINUTES);
    }

    /**
     * On a non-probe active server no hotswap is started here and the stored isHotswapDone flag is
     * returned. Otherwise the hotswap is attempted, and on false the pre- and post-handlers run
     * with false before returning false.
     */
    private boolean applyEmergencyPatchHotswap() {
		boolean isProbe = NmsUtil.isProbe || NFAEEUtil.getInstance().isCollectorServer();
    if(!isProbe && UpgradeManagerUtil.getInstance()
             .isServerActive(UpgradeManagerUtil.getInstance().getCurrentServerMode())) {
    return ITOMDeltaAgentConstants.isHotswapDone;
 }
		if (ITOMDeltaAgentUtil.checkAndInitiateHotswap()) {
			logger.log(Level.INFO, "HealthCheckService.applyEmergencyPatchHotswap() :: Hotswap initiated successfully");
			return true;
		}
		logger.log(Level.SEVERE,
				"HealthCheckService.applyEmergencyPatchHotswap() :: Hotswap returned false. Going to perform pre and post handler changes for non hotswappable patches.");
		ITOMDeltaAgentUtil.prePostHandlerForEmergencyPatches(false);
		return false;
	}
    
    /**
     * Runs the health-check script as a child process, relaying its status_update lines as 2000
     * progress. It reads the failure marker files once the process ends. In the finally block it
     * records 3050, 700, 775 or 800, destroys the process and clears the executor.
     */
    private void startHealthCheck(String ppmName) {
        Process process = null;
        BufferedReader reader = null;
        boolean isInterrupted = false;
        boolean isExceptionFailure = false;
        try {
            logger.log(Level.INFO, "Entering into server health check");
            String line;
            int exitCode = -1;
            List<String> commandList = new ArrayList<>();
            // A fresh timestamped analyzer name per run makes the script write its output and
            // marker files to a new directory, so files from earlier runs are never read back.
            analyzerName = "serverhealth_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("MMMd_HHmmss")); // example : - serverhealth_Aug3_074329
            // Bundles from the previous analyzer directory must not be reused for this run's
            // messages.
            resourceLocale = new HashMap<>();
            UpgradeManagerUtil.getInstance().updateSHCAnalyzerName(analyzerName);
            boolean isWindows = OSCheckUtil.isWindows();
            boolean isServerActive = UpgradeManagerUtil.getInstance().isServerActive(UpgradeManagerUtil.getInstance().getCurrentServerMode());
            // True only when the older failover mode is on and this node is not active; passed to
            // the script as is.old.fos.secondary.health.check.
            boolean isOldFosSecondary = BEFailOverManager.getInstance().isOpmFos() && !isServerActive;
            // True for an active node in a failover setup or a multi-node failover node running as
            // DR; passed under skip.dba.for.primary.fos.server.
            boolean canExecuteDBAnalyzer = ((UpgradeManagerUtil.getInstance().isFosService() && isServerActive) || (ITOMFosUtil.getInstance().isMickeyMultiNodeFosEnabled() && ITOMFosUtil.getInstance().isRunningAsDR()));
            String serverHealthCheckScriptPath = HealthCheckConstants.SERVER_HOME + File.separator + "bin" + File.separator + "serverhealthchecker" + (isWindows ? ".bat" : ".sh");
            // On Windows each argument is wrapped in double quotes, and the first and last
            // arguments get an extra quote. cmd /c strips the first and last quote of its command
            // line when the line starts with a quote, leaving every argument still quoted.
            String quote = "";
            if (!isWindows) {
                commandList.add("sh");
            } else {
                commandList.add(FileConstants.WIN_SYS_ROOT + "cmd.exe");
                commandList.add("/c");
                quote = "\"";
            }
            commandList.add(quote + quote + new File(serverHealthCheckScriptPath).getAbsolutePath() + quote);
            commandList.add("-p");
            commandList.add(quote + new File(UpgradeManagerConstants.UM_DIR + File.separator + ppmName).getAbsolutePath() + quote);
            commandList.add("-D");
            commandList.add(quote + "is.upgrade.health.check=true" + quote);
            commandList.add("-D");
            commandList.add(quote + "server.health.check.analyzer.name=" + analyzerName + quote);
            commandList.add("-D");
            commandList.add(quote + "skip.dba.for.primary.fos.server=" + String.valueOf(canExecuteDBAnalyzer) + quote);
            commandList.add("-D");
            commandList.add(quote + "is.old.fos.secondary.health.check=" + String.valueOf(isOldFosSecondary) + quote);
            commandList.add("-D");
            // RuntimeMXBean names usually take the form pid@host, so the part before '@' is passed
            // as the parent JVM's pid.
            commandList.add(quote + "base.java.pid=" + ManagementFactory.getRuntimeMXBean().getName().split("@")[0] + quote);
            commandList.add("-D");
            commandList.add(quote + "server.health.check.is.fos.service=" + String.valueOf(UpgradeManagerUtil.getInstance().isFosService()) + quote);
            commandList.add("-D");
            commandList.add(quote + "https.protocols=" + System.getProperty("https.protocols") + quote);
            commandList.add("-D");
            commandList.add(quote + "server.health.check.ppm.name=" + ppmName + quote + quote);
            logger.log(Level.INFO, "Command to be executed to start health check is [ {0} ]", commandList);
            ProcessBuilder processBuilder = new ProcessBuilder(commandList);
            // Merging stderr into stdout means one reader drains all output, so the child cannot
            // block on an unread error stream.
            processBuilder.redirectErrorStream(true);
            process = processBuilder.start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Waiting for process completion
            while (true) {
                // Set to null by shutdownHealthCheckExecutor, whether on timeout or when a new run
                // starts; throwing InterruptedException routes into the interrupted branch, which
                // writes no final status.
                if (healthCheckServiceExecutor == null) {
                    throw new InterruptedException("The health check has been interrupted");
                }
                // ready() keeps the loop from blocking on readLine, so the null check on the
                // executor and the liveness check still run every 3 s.
                while (reader.ready() && (line = reader.readLine()) != null) {
                    logger.log(Level.INFO, "Server health check current status is [ {0} ]", line);
                    // A line "status_update: Checking disk" is stored as progress "Checking disk"
                    // with status 2000.
                    if (line.trim().startsWith("status_update:")) {
                        String progressMessage = line.trim().substring("status_update:".length()).trim();
                        updateStatus(2000, progressMessage, "");
                    }
                }
                // The liveness check comes after draining, so lines written just before exit are
                // still relayed on this pass.
                if (!process.isAlive()) {
                    logger.log(Level.INFO, "Health check process is not alive. Hence quiting.");
                    break;
                }
                logger.log(Level.INFO, "Sleeping for 3 seconds, before checking the health check status");
                Thread.sleep(3 * 1000L);
            }
            exitCode = process.waitFor();
            if (exitCode == 0) {
                logger.log(Level.INFO, "Server health check exit code obtained is [ {0} ]", exitCode);
            } else {
                // A non-zero exit goes to the generic handler, which writes 750, and the failure
                // files are then not read.
                throw new RuntimeException("Health check execution has been failed");
            }
        } catch (InterruptedException e) {
            // Also reached when shutdownNow interrupts the 3 s sleep; the final status is left to
            // whoever stopped the run.
            logger.log(Level.SEVERE, "The health check thread has been interrupted ", e);
            isInterrupted = true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while executing the server health check ", e);
            isExceptionFailure = true;
            updateStatus(750, "", "");
        } finally {
            try {
                File shcFailureFile = new File(HealthCheckConstants.SERVER_HOME + File.separator + "Patch" + File.separator + "ServerHealthCheck" + File.separator + analyzerName + File.separator + "serverhealthcheckfailure.err");
                logger.log(Level.INFO, "The server health check failure file [ {0} ] :: isFileExists [ {1} ] :: isInterrupted [ {2} ] :: isExceptionFailure [ {3} ]", new Object[]{shcFailureFile.getAbsolutePath(), shcFailureFile.exists(), isInterrupted, isExceptionFailure});
                // The exception branch has already written 750, and an interrupted run was stopped
                // from outside, so neither overwrites the status here.
                if (isInterrupted || isExceptionFailure) {
                    logger.log(Level.SEVERE, "The health check thread has been interrupted. Hence not going to update the status");
                } else if (shcFailureFile.exists() && shcFailureFile.isFile()) {
                    // If reading the file fails, the empty list is still encoded and stored, so
                    // the run ends at 700, 775 or 800 with no failure entries.
                    List<Properties> healthCheckFailureList = new ArrayList<>();
                    try (ITOMObjectInputStream inputStream = new ITOMObjectInputStream(new FileInputStream(shcFailureFile.getAbsolutePath()))) {
                        inputStream.setClassName(List.class.getName());
                        healthCheckFailureList = (List<Properties>) inputStream.readObject();
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occurred while getting the shc failure list", e);
                    }
                    logger.log(Level.INFO, "The server health check failure list [ {0} ]", healthCheckFailureList);
                    // If serialization fails, the string stays empty and the status below is still
                    // written with empty remarks.
                    String healthCheckFailureString = "";
                    Properties properties = new Properties();
                    properties.put("healthCheckFailureList", healthCheckFailureList);
                    try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                         ObjectOutputStream stringOutputStream = new ObjectOutputStream(baos);) {
                        stringOutputStream.writeObject(properties);
                        healthCheckFailureString = Base64.getEncoder().encodeToString(baos.toByteArray());
                        // '+' becomes '.' before storing; getSHCFailureDetails reverses this, so
                        // "ab+c" is stored as "ab.c".
                        healthCheckFailureString = healthCheckFailureString.replaceAll("\\+", ".");
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occurred while sending the status update request to active server ", e);
                    }
                    // The restart marker is checked before the restart-with-retry marker, so when
                    // both exist the status is 800, not 775.
                    if (new File(HealthCheckConstants.SERVER_HOME + File.separator + "Patch" + File.separator + "ServerHealthCheck" + File.separator + analyzerName + File.separator + "serverhealthcheckrestart.err").exists()) {
                        updateStatus(800, "webclient.upgrade.manager.health.check.restart.required", healthCheckFailureString);
                    } else if (new File(HealthCheckConstants.SERVER_HOME + File.separator + "Patch" + File.separator + "ServerHealthCheck" + File.separator + analyzerName + File.separator + "serverhealthcheckrestartwithretry.err").exists()) {
                        updateStatus(775, "webclient.upgrade.manager.health.check.restart.required", healthCheckFailureString);
                    } else {
                        updateStatus(700, "webclient.upgrade.manager.health.check.failed", healthCheckFailureString);
                    }
                } else {
                    // No failure file after a zero exit code gives status 3050, the value the
                    // auto-retry scheduler looks for.
                    updateStatus(3050, "", "");
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while updating the final server health check status ", e);
            } finally {
                if (process != null) {
                    try {
                        process.destroy();
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occurred while destroying the health check process ", e);
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occurred while closing health check reader ", e);
                    }
                }
                // Clears the executor field and cancels the pending timeout task, so a finished
                // run is never later marked 750.
                shutdownHealthCheckExecutor(false);
            }
        }
    }

    /**
     * Expects "key::::percent"; "check.disk::::45" becomes the bundle text for check.disk, a space
     * and "45%". Any other shape, a missing bundle or a missing key returns the input unchanged.
     */
    public String getProcessedProgress(String progress, String locale) {
        logger.log(Level.INFO, "The progress to be processed [ {0} ] locale [ {1} ]", new Object[]{progress, locale});
        String currentProgress = progress;
        try {
            String[] parts = progress.split("::::");
            if (parts.length == 2) {
                String message = parts[0];
                currentProgress = getResourceBundle(locale).getString(message) + " " + parts[1] + "%";
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting the processed progress ", e);
        }
        logger.log(Level.INFO, "Current health check Progress :: [ {0} ]", currentProgress);
        return currentProgress;
    }

    /**
     * Returns the localized text for the key, or the key itself when the bundle or key is missing.
     */
    public String getI18NedCheckListMessage(String message, String locale) {
        String updatedMessage = message;
        try {
            updatedMessage = getResourceBundle(locale).getString(message);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting the processed message ", e);
        }
        return updatedMessage;
    }

    /**
     * Called on the active node with a status reported by a peer; the row is written under this
     * server's id with the peer's role as the server mode.
     */
    public void updatePeerStatus(String serverRole, String status, String progress, String remarks) {
        logger.log(Level.INFO, "Going to update the peer health check status serverRole [ {0} ] status [ {1} ] progress [ {2} ] remarks [ {3} ]", new Object[]{serverRole, status, progress, remarks});
        // Lets a probe that has not yet set up its central connection details do so before the
        // write.
        if (!RegionalUpgradeManagerUtil.getInstance().isInitialized) {
            initializeRegionalProps();
        }
        try {
            int statusReceived = getInt(status);
            // For status 3510 each " :: " in the progress becomes "%", so "Copying :: 40" is
            // stored as "Copying%40".
            if (statusReceived == 3510 && progress != null && !progress.isEmpty()) {
                progress = progress.replace(" :: ", "%");
            }
            UpgradeManagerUtil.getInstance().updateUMDetails(UpgradeManagerUtil.getInstance().getCurrentServerId(), serverRole, Integer.parseInt(status), progress, remarks);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "HealthChecksService.updatePeerStatus() :: Exception occurred while updating the progress for peer ", e);
        }
    }

    /**
     * Null message or remarks become empty strings. A passive node forwards the update to the
     * active server as key=value entries, with line breaks turned into a space in the progress and
     * dropped from the remarks; an active node writes its own row.
     */
    public void updateStatus(int status, String progressMessage, String remarks) {
        logger.log(Level.INFO, "Going to update the health check status status [ {0} ] progressMessage [ {1} ] remarks [ {2} ]", new Object[]{status, progressMessage, remarks});
        progressMessage = progressMessage == null ? "" : progressMessage;
        remarks = remarks == null ? "" : remarks;
        if (!UpgradeManagerUtil.getInstance().isServerActive(UpgradeManagerUtil.getInstance().getCurrentServerMode())) {
            progressMessage = progressMessage.replaceAll("[\\r\\n]+", " ");
            remarks = remarks.replaceAll("[\\r\\n]+", "");
            UpgradeManagerUtil.getInstance().sendDataToActiveServer(new String[]{"operation=updateHealthCheckProgress", "progress=" + progressMessage, "healthCheckFailure=" + remarks, "serverMode=" + UpgradeManagerUtil.getInstance().getCurrentServerMode(), "healthStatusCode=" + String.valueOf(status)});
        } else {
            UpgradeManagerUtil.getInstance().updateUMDetails(UpgradeManagerUtil.getInstance().getCurrentServerId(), UpgradeManagerUtil.getInstance().getCurrentServerMode(), status, progressMessage, remarks);
        }
    }

    /**
     * With the timeout flag, 750 is written even when no run exists. shutdownNow is repeated until
     * it reports no queued tasks, and the field is always reset to null in finally so
     * startHealthCheck's poll sees it.
     */
    public void shutdownHealthCheckExecutor(boolean isHealthCheckTimeout) {
        try {
            if (isHealthCheckTimeout) {
                updateStatus(750, "", "");
            }
            if (healthCheckServiceExecutor == null) {
                logger.log(Level.INFO, "Health check executor is null. Hence returning.");
                return;
            }
            logger.log(Level.INFO, "Stopping the health check executor [ {0} ]", isHealthCheckTimeout);
            List<Runnable> pendingThreads = healthCheckServiceExecutor.shutdownNow();
            while (!pendingThreads.isEmpty()) {
                logger.log(Level.INFO, "Waiting to shutdown the thread [ {0} ]", pendingThreads.size());
                pendingThreads = healthCheckServiceExecutor.shutdownNow();
            }
            logger.log(Level.INFO, "Shutdown operations has been completed");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while stopping the health check executor ", e);
        } finally {
            // Runs even if shutdownNow throws, so a running startHealthCheck still stops on its
            // next poll.
            healthCheckServiceExecutor = null;
        }
    }

    /**
     * Runs only on an active probe or collector server. It passes the central server's host, port,
     * protocol and auth key, plus the probe identity, root dir and logger name, and proxy settings
     * when a proxy is on, to the regional util.
     */
    public void initializeRegionalProps() {
        try {
            if (!NmsUtil.isProbe && !NFAEEUtil.getInstance().isCollectorServer()) {
                logger.log(Level.WARNING, "Not going to initialize the regional server details as either the current server is not probe");
                return;
            }
            if (UpgradeManagerUtil.getInstance().isServerActive(UpgradeManagerUtil.getInstance().getCurrentServerMode())) {
                Properties initProps = new Properties();
                initProps.put("centralHost", NOCServerCommAPI.getInstance().getNOCServerName());
                initProps.put("centralPort", NOCServerCommAPI.getInstance().getNOCServerPort());
                initProps.put("centralProtocol", NOCServerCommAPI.getInstance().getNOCProtocol());
                initProps.put("probeName", NOCServerCommAPI.getInstance().getRegionID());
                initProps.put("probeID", NmsUtil.getProbeKey());
                initProps.put("authKey", NOCServerCommAPI.getInstance().getAuthKey());
                initProps.put("rootDir", PureUtils.rootDir);
                initProps.put("loggerName", "itom.upgrade.manager");
                if (EEProxyServerUtil.getInstance().isProxyEnabled()) {
                    Properties proxyProps = EEProxyServerUtil.getProxyProps();
                    initProps.put("isProxyEnabled", "true");
                    initProps.putAll(proxyProps);
                }
                RegionalUpgradeManagerUtil.getInstance().init(initProps);
                logger.log(Level.INFO, "Regional sum util is initialized with required properties.");
            } else {
                logger.log(Level.WARNING, "The probe service is not active. Hence skipping the initialization.");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while initializing the regional properties", e);
        }
    }

    /**
     * On startup, reads this server's row; an interrupted status (2400, 800, 775 or 2000) means
     * the health check flow should resume. A missing pack, or a secondary whose central is out of
     * selective scope, is handled through the peer instead of running here.
     */
    public void doHealthCheckTaskOnStartup() {
        try {
            Properties properties = UpgradeManagerUtil.getInstance().getUMDetailsForID(UpgradeManagerUtil.getInstance().getCurrentServerId(), UpgradeManagerUtil.getInstance().getCurrentServerMode());
            // A row without STATUS makes getInt throw; the outer handler logs it and nothing
            // resumes.
            int status = getInt(properties.get("STATUS"));
            logger.log(Level.INFO, "Going to perform health check action for service startup :: properties [ {0} ]", properties);
            String ppmName = UpgradeManagerUtil.getInstance().getStoredPPMProps().getProperty("PPM_NAME", "");
            logger.log(Level.INFO, "The service pack name :: [ {0} ]", ppmName);
            boolean isInterruptedUpgrade = isInterruptedUpgradeStatus(status);
            if (!isPatchAvailableLocally(ppmName) || (ITOMDeltaAgentConstants.isSecondaryServer && UpgradeManagerUtil.getInstance().isCentralOutOfSelectiveScope(UpgradeManagerUtil.getInstance().getStoredPPMProps()))) {
                if (isInterruptedUpgrade) {
                    logger.log(Level.INFO, "HealthCheckService.doHealthCheckTaskOnStartup() :: The service pack is not available locally. Hence going to pull it from the peer service.");
                    Properties props = new Properties();
                    // subTaskCode 100 with id -1 asks the failover path to continue the
                    // interrupted upgrade from the peer; restartService uses 200 on the same
                    // channel.
                    props.setProperty("subTaskCode", String.valueOf(100));
                    UpgradeManagerUtil.getInstance().doFOSUpgradeAction(props, -1L);
                } else {
                    UpgradeManagerUtil.getInstance().checkAndRecoverPatchFromPeer(); // recovering from peer if any upgrade is not in progress
                }
                return;
            }
            if (isInterruptedUpgrade) { // To resume interrupted upgrade flow
                getInstance().startHealthCheckService(ppmName);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while performing health check action on service startup", e);
        }
    }

    /**
     * True only for a non-empty name whose directory exists under the upgrade manager directory.
     */
    private boolean isPatchAvailableLocally(String ppmName) {
        return ppmName != null && !ppmName.isEmpty() && new File(UpgradeManagerConstants.UM_DIR + File.separator + ppmName).exists();
    }

    private boolean isInterruptedUpgradeStatus(int status) {
        return status == 2400 || status == 800 || status == 775 || status == 2000;
    }

    /**
     * Starts a fresh check for the given target and returns true once the request is issued, not
     * when the check finishes. It returns false for an empty pack name or any exception.
     */
    public boolean retryHealthCheck(long contextID, String serverMode) {
        try {
            String ppmName = UpgradeManagerUtil.getInstance().getStoredPPMProps().getProperty("PPM_NAME", "");
            if (ppmName == null || ppmName.isEmpty()) {
                logger.log(Level.SEVERE, "The service pack properties are empty");
                return false;
            }
            // -1 means this server; a probe also always runs locally, starting here if active or
            // in its peer otherwise.
            if (contextID == -1 || UpgradeSHCCommonUtil.getInstance().isProbe()) {
                if (UpgradeManagerUtil.getInstance().isServerActive(serverMode)) {
                    getInstance().startHealthCheckService(ppmName);
                } else {
                    UpgradeManagerUtil.getInstance().startHealthCheckInPeer(serverMode);
                }
            } else {
                // The central server marks the probe at 2000 before notifying it, and the probe
                // then reports its own progress back.
                UpgradeManagerUtil.getInstance().updateUMDetails(contextID, serverMode, 2000, "", null);
                DataObject dataObject = DataObjectUtil.getDataObject(serverMode);
                dataObject.setNotificationType(572);
                Properties prop = new Properties();
                prop.put("operation", "add");
                dataObject.setUserProperties(prop);
                // An unknown probe name makes the session lookup fail, caught below, so false is
                // returned even though status 2000 was already written.
                SPPNOCHandler.getInstance().getSession(OpmeeHandler.getInstance().getProbeName(String.valueOf(contextID))).sendDataToPeer(dataObject, 572, true);
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while performing retry health check", e);
        }
        return false;
    }

    /**
     * Matches the server role against the central initializer class name, or a reporting server.
     */
    private boolean isCentral() {
        return "com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral".equals(getServerRole()) || NFAEEUtil.getInstance().isReportingServer();
    }

    /**
     * Matches the server role against the probe initializer class name, or a collector server.
     */
    private boolean isProbe() {
        return "com.me.opmanager.extranet.remote.operations.probe.InitializeProbe".equals(getServerRole()) || NFAEEUtil.getInstance().isCollectorServer();
    }

    /**
     * These helpers parse String.valueOf(o), so a null argument becomes "null" and the parse
     * throws.
     */
    private long getLong(Object o) throws Exception {
        return Long.parseLong(String.valueOf(o));
    }

    private int getInt(Object o) throws Exception {
        return Integer.parseInt(String.valueOf(o));
    }

    private String getString(Object o) throws Exception {
        return String.valueOf(o);
    }

    /**
     * Reloads delay and expiry from the stored PPM properties, keeping current values as defaults,
     * then cancels every pending retry. With reloadCache it rebuilds one retry per row whose
     * status is 3050, from the JSON timestamps in that row's REMARKS.
     */
    public void initHealthCheckScheduler(boolean reloadCache) {
        try {
            logger.log(Level.INFO, "HealthCheckService.initHealthCheckScheduler() :: Going to initialize health check auto retry scheduler :: reloadCache [ {0} ]", reloadCache);
            Properties storedPPMProps = UpgradeManagerUtil.getInstance().getStoredPPMProps();
            if (storedPPMProps != null && !storedPPMProps.isEmpty()) {
                // A non-numeric stored value throws here, skipping both the cancel and the rebuild
                // below.
                healthCheckAutoRetryExpiry.set(Integer.parseInt(storedPPMProps.getProperty("SHC_AUTO_RETRY_EXPIRY", String.valueOf(healthCheckAutoRetryExpiry.get()))));
                healthCheckAutoRetryDelay.set(Integer.parseInt(storedPPMProps.getProperty("SHC_AUTO_RETRY_DELAY", String.valueOf(healthCheckAutoRetryDelay.get()))));
            }
            cancelSHCAutoRetrySchedule();
            if (reloadCache) {
                for (Properties serverProps : UpgradeManagerUtil.getInstance().getCurrentUMDetails()) {
                    try {
                        int status = getInt(serverProps.get("STATUS"));
                        long serviceId = getLong(serverProps.get("PROBEID"));
                        String serverMode = getString(serverProps.get("SERVERMODE"));
                        String remarks = getString(serverProps.get("REMARKS"));
                        logger.log(Level.INFO, "HealthCheckService.initHealthCheckScheduler() :: ServiceId [ {0} ] serverMode [ {1} ] status [ {2} ] remarks [ {3} ]", new Object[]{serviceId, serverMode, status, remarks});
                        // Rows that cannot be parsed are skipped one by one, so a bad row does not
                        // stop the others from being scheduled.
                        if (status == 3050) {
                            scheduleAutoSHCRetry(serviceId, serverMode, remarks);
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "HealthCheckService.initHealthCheckScheduler() :: Exception occurred while initializing the health check auto retry scheduler for service", e);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "HealthCheckService.initHealthCheckScheduler() :: Exception occurred while initializing the health check auto retry scheduler ", e);
        }
    }

    /**
     * Returns REMARKS JSON with lastSuccessTime set to now and initialRetryTime kept from the
     * existing JSON, or set to now when absent. Existing
     * {"initialRetryTime":1000,"lastSuccessTime":5000} at now=9000 gives initialRetryTime 1000 and
     * lastSuccessTime 9000.
     */
    public String updateAndGetRemarks(Long serviceId, String serverMode) {
        JSONObject json = new JSONObject();
        try {
            logger.log(Level.INFO, "HealthCheckService.updateAndGetRemarks() :: Going to update and get the remarks for serviceId [ {0} ] serverMode [ {1} ]", new Object[]{serviceId, serverMode});
            long initialRetryTime = -1L;
            long lastSuccessTime = -1L;
            try {
                Properties serverProps = UpgradeManagerUtil.getInstance().getUMDetailsForID(serviceId, serverMode);
                String currentRemarks = getString(serverProps.get("REMARKS"));
                // Base64 failure data or an empty value is not JSON, so both timestamps restart
                // from now.
                if (currentRemarks != null && currentRemarks.trim().startsWith("{")) { // handling json type remarks
                    json = new JSONObject(currentRemarks);
                    initialRetryTime = json.getLong("initialRetryTime");
                    lastSuccessTime = json.getLong("lastSuccessTime");
                    logger.log(Level.INFO, "HealthCheckService.updateAndGetRemarks() :: Obtained the remarks for currentRemarks [ {0} ] json [ {1} ] initialRetryTime [ {2} ] lastSuccessTime [ {3} ]", new Object[]{currentRemarks, json, initialRetryTime, lastSuccessTime});
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "HealthCheckService.updateAndGetRemarks() :: Exception occurred while parsing the existing remarks ", e);
            }
            lastSuccessTime = System.currentTimeMillis();
            // The first success fixes initialRetryTime; later calls keep it, so the expiry window
            // never moves forward.
            initialRetryTime = initialRetryTime < 0 ? lastSuccessTime : initialRetryTime;
            json.put("initialRetryTime", initialRetryTime);
            json.put("lastSuccessTime", lastSuccessTime);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "HealthCheckService.updateAndGetRemarks() :: Exception occurred while updating the remarks ", e);
        }
        logger.log(Level.INFO, "HealthCheckService.updateAndGetRemarks() :: Updated remarks for serviceId [ {0} ] serverMode [ {1} ] remarks [ {2} ]", new Object[]{serviceId, serverMode, json.toString()});
        return json.toString();
    }

    /**
     * Does not schedule on a QPPM upgrade. Otherwise it computes the next retry as lastSuccessTime
     * plus the delay and the expiry as initialRetryTime plus the expiry days. Past expiry, a row
     * still at 3050 is moved to 750; before it, any earlier task for the pair is replaced.
     */
    public void scheduleAutoSHCRetry(Long serviceId, String serverMode, String remarks) {
        try {
            if(QPPMUpgradeUtil.getInstance().isQPPMUpgrade(UpgradeManagerUtil.getInstance().getStoredPPMProps())) {
                logger.log(Level.INFO, "HealthCheckService.scheduleAutoSHCRetry() :: QPM upgrade. Hence not scheduling the health check auto retry for serviceId [ {0} ] serverMode [ {1} ]", new Object[]{serviceId, serverMode});
                return;
            }
            logger.log(Level.INFO, "HealthCheckService.scheduleAutoSHCRetry() :: Going to schedule the health check auto retry for serviceId [ {0} ] serverMode [ {1} ] remarks [ {2} ]", new Object[]{serviceId, serverMode, remarks});
            // Remarks that are not JSON, or lack either timestamp, throw and are logged, so
            // nothing is scheduled for that service.
            JSONObject json = new JSONObject(remarks);
            Instant lastSuccessTime = Instant.ofEpochMilli(json.getLong("lastSuccessTime"));
            Instant initialRetryTime = Instant.ofEpochMilli(json.getLong("initialRetryTime"));
            // Example with delay 1 and expiry 10: initial at day 0 and last success at day 3 give
            // next retry at day 4 and expiry at day 10.
            Instant nextRetryTime = lastSuccessTime.plus(Duration.ofDays(healthCheckAutoRetryDelay.get()));
            Instant expiryTime = initialRetryTime.plus(Duration.ofDays(healthCheckAutoRetryExpiry.get()));
            logger.log(Level.INFO, "HealthCheckService.scheduleAutoSHCRetry() :: Calculated health check auto retry expiry time is [ {0} ] and retry delay is [ {1} ]", new Object[]{expiryTime, nextRetryTime});
            Instant now = Instant.now();
            // At or after expiry, such as day 10 in that example, no task is scheduled, and any
            // existing task for the pair is left in place.
            if (now.equals(expiryTime) || now.isAfter(expiryTime)) {
                Properties serverProps = UpgradeManagerUtil.getInstance().getUMDetailsForID(serviceId, serverMode);
                int status = getInt(serverProps.get("STATUS"));
                if (status == 3050) {
                    UpgradeManagerUtil.getInstance().updateUMDetails(serviceId, serverMode, 750, "", "-");
                }
                logger.log(Level.INFO, "Health check auto retry expiry time has been passed. Hence not scheduling the retry :: expiryTime [ {0} ]", expiryTime);
                return;
            }
            // A retry time already in the past, such as now at day 5 with next at day 4, runs at
            // once with zero delay.
            Duration delay = now.isAfter(nextRetryTime) ? Duration.ZERO : Duration.between(now, nextRetryTime);
            // Cancels and drops any existing task for the pair first, so each service and mode
            // keeps one pending retry.
            removeFuture(serviceId, serverMode);
            scheduleNext(serviceId, serverMode, expiryTime, delay);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "HealthCheckService.scheduleAutoSHCRetry() :: Exception occurred while scheduling the health check auto retry ", e);
        }
    }

    /**
     * Schedules one delayed retry and records it with its expiry. When it runs, the task looks up
     * its own entry; a missing entry means it was cancelled or replaced, and it does nothing. At
     * or past expiry it drops its entry and moves a 3050 row to 750; otherwise it calls
     * retryHealthCheck.
     */
    private void scheduleNext(Long serviceId, String serverMode, Instant expiryTime, Duration delay) {
        try {
            logger.log(Level.INFO, "HealthCheckService.scheduleNext() :: HealthCheckService.scheduleNext() :: Going to schedule the next health check auto retry for serviceId [ {0} ] serverMode [ {1} ] expiryTime [ {2} ] delay [ {3} ]", new Object[]{serviceId, serverMode, expiryTime, delay});
            // Scheduling and inserting happen under the same lock the task takes to read the map,
            // so a zero-delay task waits until its entry is stored instead of finding nothing and
            // returning.
            synchronized (healthCheckTaskMap) {
            ScheduledFuture<?> future = healthCheckScheduledExecutor.schedule(() -> {
                try {
                    // A task already queued when the executor is shut down returns without a
                    // retry.
                    if (healthCheckScheduledExecutor.isShutdown()) {
                        logger.log(Level.INFO, "HealthCheckService.scheduleNext() :: Health check auto retry scheduler is shutdown. Hence not performing the retry.");
                        return;
                    }
                    Map<String, HealthCheckTask> serviceMap;
                    synchronized (healthCheckTaskMap) {
                        serviceMap = healthCheckTaskMap.get(serviceId);
                    }
                    if (serviceMap == null) {
                        return;
                    }
                    HealthCheckTask task = serviceMap.get(serverMode);
                    logger.log(Level.INFO, "HealthCheckService.scheduleNext() :: Executing the scheduled health check auto retry for serviceId [ {0} ] serverMode [ {1} ] task [ {2} ]", new Object[]{serviceId, serverMode, task});
                    if (task == null) {
                        return;
                    }
                    Instant now = Instant.now();
                    // Expiry is checked again at run time because the delay may end after the
                    // expiry instant.
                    if (now.equals(task.getExpiryTime()) || now.isAfter(task.getExpiryTime())) {
                        serviceMap.remove(serverMode);
                        if (serviceMap.isEmpty()) {
                            healthCheckTaskMap.remove(serviceId);
                        }
                        Properties serverProps = UpgradeManagerUtil.getInstance().getUMDetailsForID(serviceId, serverMode);
                        int status = getInt(serverProps.get("STATUS"));
                        if (status == 3050) {
                            UpgradeManagerUtil.getInstance().updateUMDetails(serviceId, serverMode, 750, "", "-");
                        }
                        logger.log(Level.INFO, "HealthCheckService.scheduleNext() :: Health check auto retry expiry time has been passed. Hence not performing the retry");
                    } else {
                        // The task leaves its entry in the map after retrying; it schedules no
                        // further retry itself.
                        retryHealthCheck(serviceId, serverMode);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "HealthCheckService.scheduleNext() :: Exception occurred while performing the scheduled health check auto retry ", e);
                }
            }, delay.toMillis(), TimeUnit.MILLISECONDS);
            HealthCheckTask task = new HealthCheckTask(expiryTime, future);
            // Inner maps are created on demand and are concurrent, since tasks remove entries from
            // them on the scheduler thread.
            healthCheckTaskMap.computeIfAbsent(serviceId, k -> new ConcurrentHashMap<>()).put(serverMode, task);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "HealthCheckService.scheduleNext() :: Exception occurred while scheduling the next health check auto retry ", e);
        }
    }

    /**
     * Cancels with interruption, so a retry already running may be interrupted. An inner map left
     * empty is removed so the outer map only holds services with pending tasks.
     */
    private void removeFuture(Long serviceId, String serverMode) {
        try {
            logger.log(Level.INFO, "HealthCheckService.removeFuture() :: Going to remove the scheduled health check auto retry for serviceId [ {0} ] serverMode [ {1} ]", new Object[]{serviceId, serverMode});
            Map<String, HealthCheckTask> serviceMap = healthCheckTaskMap.get(serviceId);
            if (serviceMap != null) {
                HealthCheckTask task = serviceMap.remove(serverMode);
                if (task != null && task.getFuture() != null) {
                    task.getFuture().cancel(true);
                }
                if (serviceMap.isEmpty()) {
                    healthCheckTaskMap.remove(serviceId);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "HealthCheckService.removeFuture() :: Exception occurred while removing the scheduled health check auto retry ", e);
        }
    }

    /**
     * Cancels every pending retry across all services and modes, then empties the map; running
     * tasks are interrupted through cancel(true).
     */
    public void cancelSHCAutoRetrySchedule() {
        try {
            logger.log(Level.INFO, "HealthCheckService.cancelSHCAutoRetrySchedule() :: Going to cancel all the scheduled health check auto retry tasks");
            healthCheckTaskMap.values().forEach(serviceMap -> serviceMap.values().forEach(task -> {
                if (task.getFuture() != null) {
                    task.getFuture().cancel(true);
                }
            }));
            healthCheckTaskMap.clear();
            logger.log(Level.INFO, "HealthCheckService.cancelSHCAutoRetrySchedule() :: All the scheduled health check auto retry tasks are cancelled successfully");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while cancelling the scheduled health check tasks ", e);
        }
    }

    /**
     * Cancels all tasks, then waits up to 2 s for orderly shutdown and another 2 s after
     * shutdownNow. getInstance never recreates the executor, so later scheduleNext calls are
     * rejected and only logged.
     */
    public void shutdownSHCAutoRetryScheduler() {
        try {
            logger.log(Level.INFO, "HealthCheckService.shutdownSHCAutoRetryScheduler() :: Going to shutdown the health check auto retry scheduler");
            cancelSHCAutoRetrySchedule();
            healthCheckScheduledExecutor.shutdown();
            if (!healthCheckScheduledExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                healthCheckScheduledExecutor.shutdownNow();
                if (!healthCheckScheduledExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                    logger.log(Level.SEVERE, "HealthCheckService.shutdownSHCAutoRetryScheduler() :: Scheduler did not terminate");
                }
            }
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, "HealthCheckService.shutdownSHCAutoRetryScheduler() :: Health check auto retry scheduler shutdown is interrupted ", e);
            healthCheckScheduledExecutor.shutdownNow();
            // Restores the interrupt flag so the caller still sees that its thread was
            // interrupted.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "HealthCheckService.shutdownSHCAutoRetryScheduler() :: Exception occurred while shutting down the health check auto retry scheduler ", e);
        }
    }

    /**
     * Starts a new health check for each row at status 750, the status written on timeout or
     * auto-retry expiry; a row that fails to parse or retry is logged and skipped.
     */
    public void retrySHCTimeout() {
        try {
            logger.log(Level.INFO, "HealthCheckService.retrySHCTimeout() :: Going to perform the health check auto retry for the services which are in health check timeout state");
            for (Properties serverProps : UpgradeManagerUtil.getInstance().getCurrentUMDetails()) {
                try {
                    int status = getInt(serverProps.get("STATUS"));
                    long serviceId = getLong(serverProps.get("PROBEID"));
                    String serverMode = getString(serverProps.get("SERVERMODE"));
                    logger.log(Level.INFO, "HealthCheckService.retrySHCTimeout() :: ServiceId [ {0} ] serverMode [ {1} ] status [ {2} ]", new Object[]{serviceId, serverMode, status});
                    if (status == 750) {
                        retryHealthCheck(serviceId, serverMode);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "HealthCheckService.retrySHCTimeout() :: Exception occurred while performing the retry for health check timeout service ", e);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "HealthCheckService.retrySHCTimeout() :: Exception occurred while performing the retry for health check timeout ", e);
        }
    }

    /**
     * Immutable pairing of a retry's expiry with its future; the expiry is kept so the task can
     * check it again when it runs.
     */
    private static class HealthCheckTask {
        private final Instant expiryTime;
        private final ScheduledFuture<?> future;

        public HealthCheckTask(Instant expiryTime, ScheduledFuture<?> future) {
            this.expiryTime = expiryTime;
            this.future = future;
        }

        public Instant getExpiryTime() {
            return expiryTime;
        }

        public ScheduledFuture<?> getFuture() {
            return future;
        }

        /**
         * Shows the future's done and cancelled flags rather than the future itself, for the retry
         * log lines.
         */
        @Override
        public String toString() {
            return "HealthCheckTask{" +
                    " expiryTime=" + expiryTime +
                    ", future=" + (future != null ? "ScheduledFuture[isDone=" + future.isDone() + ", isCancelled=" + future.isCancelled() + "]" : "null") +
                    "}";
        }
    }
}
