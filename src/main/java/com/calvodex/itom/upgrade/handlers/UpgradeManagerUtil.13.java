package com.calvodex.itom.upgrade.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentConstants;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentUtil;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckService;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class UpgradeManagerUtil {

    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");

    private static Map<Long, String> probePPMDownloadPercentage = null;

    private static final String DEMO_HOST_PREFIX = "demo.upgrade.manager.server.prefix";
    private static final String DEMO_HOST_PREFIX_DEFAULT = "ITOM_SERVER_";

    public void doStandbyStartupActions() {
        try {
            sendAdditionalServerDetailsToActiveNode();
            checkAndClearUpgradeStatus(getCurrentServerId(), getCurrentServerMode(), null, false, getUMRemarks());
            // This flag is set only after the status has been cleared, and before the listener,
            // health check and delta tasks start.
            ITOMDeltaAgentConstants.isSecondaryServer = true;
            fosUpgradeTaskListener();
            HealthCheckService.getInstance().doHealthCheckTaskOnStartup();
            ITOMDeltaAgentUtil.performDeltaBeforeUpgradeStartTasks();
            QPPMUpgradeUtil.getInstance().checkAndReapplyQPMHotswapOnStartup();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.doStandbyStartupActions() :: Exception occurred while performing the standby startup actions ", e);
        }
    }

    public void doPrimaryStartupActions() {
        try {
            cleanupJNANativeLibrary();
            // Passed to the emergency patch status update at the end of startup.
            boolean isPrimaryUpgradeStartup = false;
            // touch file left behind by an upgrade start/stop of the primary
            File file = new File(UpgradeManagerConstants.PRIMARY_START_STOP_TEMP_FILE);
            if (file.exists()) {
                isPrimaryUpgradeStartup = true;
                checkAndUpdateFOTrackStatus(800);
                // If the delete fails, removal waits until JVM exit, so the next startup does not
                // treat itself as an upgrade startup again.
                if (file.delete()) {
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.doPrimaryStartupActions() :: The primary startup touch file has been deleted successfully");
                } else {
                    file.deleteOnExit();
                }
                if (!UpgradeSHCCommonUtil.getInstance().isProbe() && ITOMFosUtil.getInstance().isMickeyMultiNodeFosEnabled()) {
                    // Runs on its own thread so startup does not wait. It starts only on a
                    // non-probe server with multi-node FOS enabled.
                    new Thread(this::updateDRUpgradeStatus, "DRUpgradeStatusThread").start();
                }
            }
            file = new File(UpgradeManagerConstants.PRIMARY_UPGRADE_INTERRUPTED_TEMP_FILE);
            if (file.exists()) {
                checkAndUpdateFOTrackStatus(900);
                if (file.delete()) {
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.doPrimaryStartupActions() :: The primary upgrade interrupted touch file has been deleted successfully");
                } else {
                    file.deleteOnExit();
                }
            }
            setStopFosListener();
            doUpgradeManagerDBSync();
            checkAndClearUpgradeStatus(getCurrentServerId(), getCurrentServerMode(), null, false, getUMRemarks());
            checkAndUpdateEmergencyPatchAppliedManually();
            HealthCheckService.getInstance().doHealthCheckTaskOnStartup();
            if (new File(FileConstants.PATCH_DIR + "UpgradePreCheckBlocked.properties").exists()) {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.doPrimaryStartupActions() :: Startup after upgrade precheck block in central. Hence going to revert failover switch flag.");
                checkAndSetProbeFailoverSwitchSkip(false);
            }
            if (!isFosService()) {
                // Boolean.getBoolean is true only when the system property equals "true", ignoring
                // case. Older dependents are cleaned only when both flags are set and this is not
                // a FOS service.
                boolean isUMUpgradeStartup = Boolean.getBoolean("isUMUpgradeStartup");
                boolean isPPMFirstStartup = Boolean.getBoolean("isPPMFirstStart");
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.doPrimaryStartupActions() :: isUMUpgradeStartup [ {0} ] :: isPPMFirstStartup [ {1} ]", new Object[]{isUMUpgradeStartup, isPPMFirstStartup});
                if (isPPMFirstStartup && isUMUpgradeStartup) {
                    cleanupOlderDependents();
                }
            }
            checkAndInvokeProbeUpgradeRetryListener();
            HealthCheckService.getInstance().initHealthCheckScheduler(true);
            ITOMDeltaAgentUtil.updateEmergencyPatchStatusOnStartup(isPrimaryUpgradeStartup);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.doPrimaryStartupActions() :: Exception occurred while performing the primary startup actions");
        }
    }

    private void checkAndUpdateDescriptionForCompatability() {
        try {
            LOGGER.log(Level.INFO, "Going to check and update the SUM compatbilbe changes");
            File file = new File(UpgradeManagerConstants.rootDir + File.separator + "SUM" + File.separator + "ppm.properties");
            if (file.exists()) {
                Properties properties = new Properties();
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while getting the stored PPM properties", e);
                }
                // If the file could not be read, properties stays empty and the build falls back
                // to -1. A non-numeric value throws into the outer catch.
                long buildNumber = Long.parseLong(properties.getProperty("BUILD_NUMBER", "-1"));
                // Runs only when the stored build equals the running build and the probe build is
                // older.
                if (buildNumber == Long.parseLong(NmsWrapperUtil.getBuildNumber()) && getProbeBuild(true) < buildNumber) {
                    doUpgradeManagerDBSync();
                    if (getInt(getUMDetailsForID(getCurrentServerId(), getCurrentServerMode()).get("STATUS")) == 500) {
                        LOGGER.log(Level.INFO, "Updating the status for central service");
                        updateUMDetails(-2L, "PRIMARY", 3400, "", "");
                        updateUMDetails(getCurrentServerId(), "PRIMARY", 3700, "webclient.upgrade.manager.central.upgradeSuccess", "");
                        boolean isFOS = isFosService();
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndUpdateDescriptionForCompatability() :: isFosService() :: {0}", isFOS);
                        if (isFOS) {
                            String status = ITOMFosUtil.getInstance().isMickeyFosEnabled()
                                    ? "webclient.upgrade.manager.secondary.default.newfos.status"
                                    : "webclient.upgrade.manager.secondary.default.oldfos.status";
                            LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndUpdateDescriptionForCompatability() :: Going to update status {0} for STANDBY.", status);
                            // Both the -2 row and the current server's row get the same STANDBY
                            // status.
                            updateUMDetails(-2L, "STANDBY", 3400, status, "");
                            updateUMDetails(getCurrentServerId(), "STANDBY", 3400, status, "");
                        }
                    }
                }
            } else {
                LOGGER.log(Level.INFO, "The smart upgrade file does not exist [ {0} ]", file.getAbsolutePath());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating the description for central ", e);
        }
    }

    public void sendDataToActiveServer(String[] params) {
        LOGGER.log(Level.INFO, "The current server is not active hence sending the status to peer server");
        HttpURLConnection httpURLConnection = null;
        try {
            // The peer is looked up with this server's id and the active server mode. A missing
            // field becomes an empty string.
            Properties serverDetails = getFosServerProperties(getCurrentServerId(), getActiveServerMode());
            String server = serverDetails.getProperty("HOSTNAME", "");
            String port = serverDetails.getProperty("PORTNUMBER", "");
            String protocol = serverDetails.getProperty("PROTOCOL", "");
            boolean isHTTPS = "https".equalsIgnoreCase(protocol);
            LOGGER.log(Level.INFO, "HealthCheckService.updateStatus() :: server [ {0} ] port [ {1} ] protocol [ {2} ] isHTTPS [ {3} ]", new Object[]{server, port, protocol, isHTTPS});
            httpURLConnection = BEFailOverManager.getInstance().sendRequestToRemoteServer(server, port, params, "POST", isHTTPS);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()))) {
                String s;
                // The response body is only logged. Failures are logged and not retried.
                while ((s = reader.readLine()) != null) {
                    LOGGER.log(Level.INFO, "HealthCheckService.updateStatus() :: The peer responce is [ {0} ]", s);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while sending the status to peer server ", e);
        } finally {
            try {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while closing the http url connection ", e);
            }
        }
    }

    /**
     * Same as the full overload, with sendDataToCentral set to true.
     */
    public void syncAdditionalServerDetails(long id, String serverMode, long buildNumber, String dbType, String lastUpgradeTime, int apmPluginBuildNumber, boolean isApmPluginCompatible, String remarks, String apmPluginServerMode, String buildVersion) {
        syncAdditionalServerDetails(id, serverMode, buildNumber, dbType, lastUpgradeTime, apmPluginBuildNumber, isApmPluginCompatible, remarks, apmPluginServerMode, buildVersion, true);
    }

    public void syncAdditionalServerDetails(long id, String serverMode, long buildNumber, String dbType, String lastUpgradeTime, int apmPluginBuildNumber, boolean isApmPluginCompatible, String remarks, String apmPluginServerMode, String buildVersion, boolean sendDataToCentral) {
        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.syncAdditionalServerDetails() :: id [ {0} ] serverMode [ {1} ] buildNumber [ {2} ] dbType [ {3} ] lastUpgradeTime [ {4} ] apmPluginBuildNumber [ {5} ] isApmPluginCompatible [ {6} ] remarks [ {7} ] ApmPluginservermode [ {8}] buildVersion [ {9} ] sendDataToCentral [ {10} ]",
                    new Object[]{id, serverMode, buildNumber, dbType, lastUpgradeTime, apmPluginBuildNumber, isApmPluginCompatible, remarks, apmPluginServerMode, buildVersion, sendDataToCentral});
            Properties umProps = getUMDetailsForID(id, serverMode);
            // An update only changes existing rows, so a full sync runs first when no row exists
            // for this id and mode.
            if (umProps.isEmpty()) {
                performUpgradeManagerDBSync();
            }
            UpdateQuery updateQuery = new UpdateQueryImpl("EEUpgradeDetails");
            Criteria probeCriteria = new Criteria(new Column("EEUpgradeDetails", "PROBEID"), id, 0);
            Criteria serverModeCriteria = new Criteria(new Column("EEUpgradeDetails", "SERVERMODE"), serverMode, 0);
            updateQuery.setUpdateColumn("BUILD_NUMBER", buildNumber);
            updateQuery.setUpdateColumn("DBTYPE", dbType);
            // A null time keeps the stored value.
            if (lastUpgradeTime != null) {
                updateQuery.setUpdateColumn("LASTUPGRADETIME", lastUpgradeTime);
            }
            // -1 marks the plugin as not installed. Both plugin columns get "NOT INSTALLED", and
            // ISAPMCOMPATIBLEWITHOPM keeps its stored value.
            if (apmPluginBuildNumber != -1) {
                updateQuery.setUpdateColumn("PLUGINBUILDNUMBER", String.valueOf(apmPluginBuildNumber));
                updateQuery.setUpdateColumn("PLUGINSERVERMODE", String.valueOf(apmPluginServerMode));
                updateQuery.setUpdateColumn("ISAPMCOMPATIBLEWITHOPM", isApmPluginCompatible);
            } else {
                updateQuery.setUpdateColumn("PLUGINBUILDNUMBER", "NOT INSTALLED");
                updateQuery.setUpdateColumn("PLUGINSERVERMODE", "NOT INSTALLED");
            }
            if (buildVersion != null && !buildVersion.isEmpty()) {
                updateQuery.setUpdateColumn("BUILD_VERSION", buildVersion);
            }
            // The row is matched on PROBEID and SERVERMODE together.
            updateQuery.setCriteria(probeCriteria.and(serverModeCriteria));
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.syncAdditionalServerDetails() :: updateQuery [ {0} ]", updateQuery);
            DataAccess.update(updateQuery);
            if (UpgradeSHCCommonUtil.getInstance().isProbe()) {
                if (sendDataToCentral) {
                    Properties properties = new Properties();
                    properties.setProperty("PROBEID", String.valueOf(id));
                    properties.setProperty("SERVERMODE", serverMode);
                    properties.setProperty("DBTYPE", dbType);
                    properties.setProperty("BUILD_NUMBER", String.valueOf(buildNumber));
                    // On this path lastUpgradeTime, serverMode and dbType must be non-null.
                    // Properties rejects null values, and the outer catch would then drop the send
                    // after the local update has already run.
                    properties.setProperty("LASTUPGRADETIME", lastUpgradeTime);
                    // Central receives the raw -1 here, while the local row stores "NOT
                    // INSTALLED".
                    properties.setProperty("PLUGINBUILDNUMBER", String.valueOf(apmPluginBuildNumber));
                    properties.setProperty("PLUGINSERVERMODE", String.valueOf(apmPluginServerMode));
                    properties.setProperty("ISAPMCOMPATIBLEWITHOPM", String.valueOf(isApmPluginCompatible));
                    // Remarks must be JSON array text. An empty array "[]" is not sent, and text
                    // that is not an array throws into the outer catch.
                    if (remarks != null && !remarks.isEmpty() && !new JSONArray(remarks).isEmpty()){
                        properties.setProperty("REMARKS",remarks);
                    }
                    if (buildVersion != null && !buildVersion.isEmpty()) {
                        properties.setProperty("BUILD_VERSION", buildVersion);
                    }
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.syncAdditionalServerDetails() :: Sending the data to central service [ {0} ]", properties);
                    ITOMEEDataTransfer.getInstance().sendData("ADD", DataObjectUtil.getDataObject(properties, true), 576, null, 1);
                }
            } else if (remarks != null && !remarks.isEmpty() && !new JSONArray(remarks).isEmpty()){
                // Status is read after the update above. Remarks move a server only from 3700 to
                // 3800, and any other status is left alone.
                int currentStatus = getInt(getUMDetailsForID(id, serverMode).get("STATUS"));
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.syncAdditionalServerDetails() :: currentStatus [ {0} ]", currentStatus);
                if (currentStatus == 3700) {
                    updateUMDetails(id, serverMode, 3800, "", remarks);
                }
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.syncAdditionalServerDetails() :: Exception while performing upgrade manager additional server details sync ",e);
        }
    }

    /**
     * Converts each entry with isRequestFromWebSocket false. If an exception occurs, the entries
     * converted so far are returned unsorted.
     */
    public List<Properties> getClient(List<Properties> props, String locale) {
        List<Properties> ret = new ArrayList<>();
        try {
            int serverCount = 0;
            // The prefix can be overridden through this system property.
            String demoHostPrefix = System.getProperty(DEMO_HOST_PREFIX, DEMO_HOST_PREFIX_DEFAULT);
            for (Properties p : props) {
                Properties properties = getClient(p, locale, false);
                // masking the hostname and hosturl if it is online demo server.
                if (OnLineDemoXMLParser.getInstance().isOnLineDemo()) {
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndMaskDetailsForDemo() :: Masking the server name and server url for demo server");
                    if (properties.containsKey("HOSTNAME") && properties.containsKey("HOSTURL")) {
                        // Numbering counts only entries that carry both keys and follows input
                        // order, before the sort. The first such entry becomes ITOM_SERVER_1 with
                        // the default prefix.
                        serverCount++;
                        properties.put("HOSTNAME", demoHostPrefix + serverCount);
                        properties.put("HOSTURL", demoHostPrefix + serverCount);
                    } else {
                        LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.checkAndMaskDetailsForDemo() :: The properties does not contain the server name and server url");
                    }
                }
                ret.add(properties);
            }
            if (!ret.isEmpty()) {
                // String.valueOf turns a missing key into the text "null". Both keys compare as
                // text, so SERVERID "10" sorts before "9".
                ret.sort(Comparator.comparing((Properties p1) -> String.valueOf(p1.get("SERVERID"))).thenComparing(p1 -> String.valueOf(p1.get("SERVERSTATUS"))));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.getClient() :: Exception while performing client changes ",e);
        }
        return ret;
    }

    /**
     * Mutates the given Properties in place and returns the same object. Upper-case column keys
     * are renamed to the client keys, and the original key is removed. Any failure is logged and
     * the partly converted object is still returned.
     */
    public Properties getClient(Properties properties, String locale, boolean isRequestFromWebSocket) {
        final String jsonProbeID = "PROBEID";
        final String jsonServerID = "SERVERID";
        final String jsonBuildNumber = "BUILDNUMBER";
        final String jsonProbeDisplayName = "probeDisplayName";
        final String jsonBuildVersion = "BUILD_VERSION";
        final String jsonProbeDisplayNameCap = "PROBEDISPLAYNAME";
        final String jsonAPMPluginBuildNumberCap = "PLUGINBUILDNUMBER";
        final String jsonAPMPluginServerModeCap = "PLUGINSERVERMODE";
        final String jsonAPMPluginBuildNumber = "APMPLUGINVERSION";
        final String jsonAPMPluginServerMode = "APMPLUGINMODE";
        final String jsonLastUpgradeTime = "LASTUPGRADETIME";
        final String jsonIsServiceDown = "ISSERVICEDOWN";
        final String jsonProbeStatus = "STATUS";
        final String jsonProbeDescription = "DESCRIPTION";
        final String jsonProbeName = "PROBENAME";
        final String jsonServerStatus = "SERVERSTATUS";
        LOGGER.log(Level.INFO,"UpgradeManagerUtil.getClient() :: locale [ {0} ] isRequestFromWebSocket [ {1} ]",new Object[]{locale,isRequestFromWebSocket});
        try {
            if (properties.containsKey(jsonProbeID)) {
                properties.put(jsonServerID, properties.get(jsonProbeID));
                properties.remove(jsonProbeID);
            }
            if (properties.containsKey(jsonBuildVersion)) {
                properties.put(jsonBuildNumber, properties.get(jsonBuildVersion));
                properties.remove(jsonBuildVersion);
            }
            if (properties.containsKey(jsonProbeDisplayNameCap)) {
                properties.put(jsonProbeDisplayName, properties.get(jsonProbeDisplayNameCap));
                properties.remove(jsonProbeDisplayNameCap);
            }
            if (properties.containsKey(jsonAPMPluginBuildNumberCap)) {
                properties.put(jsonAPMPluginBuildNumber, properties.get(jsonAPMPluginBuildNumberCap));
                properties.remove(jsonAPMPluginBuildNumberCap);
            }
            if (properties.containsKey(jsonAPMPluginServerModeCap)) {
                properties.put(jsonAPMPluginServerMode, properties.get(jsonAPMPluginServerModeCap));
                properties.remove(jsonAPMPluginServerModeCap);
            }
            if (properties.containsKey(jsonLastUpgradeTime)) {
                // Unlike the key renames above, this rewrites the value in place. Running
                // getClient twice on the same object formats the time twice.
                properties.put(jsonLastUpgradeTime, getFormattedLastUpgradeTime(getString(properties.get(jsonLastUpgradeTime))));
            }
            if (properties.containsKey(jsonProbeStatus)) {
                int status = getInt(properties.get(jsonProbeStatus));
                String description = getString(properties.get(jsonProbeDescription));
                if (status == 2000 && locale != null && !locale.isEmpty()) {
                    description = HealthCheckService.getInstance().getProcessedProgress(description, locale);
                    properties.put(jsonProbeDescription, description);
                }
                //For WebSocket work
                try {
                    if(status == 1300) {
                        description = getString(properties.get(jsonProbeDescription));
                        LOGGER.log(Level.INFO,"UpgradeManagerUtil.getClient() :: updating description for status [ {0} ]",description);
                        // The Java literal "\\\\" is two backslashes, so each doubled backslash
                        // becomes one. For example, a\\b becomes a\b.
                        description = description.replace("\\\\","\\");
                        properties.put(jsonProbeDescription, description);
                    }
                    if(status == 1200){
                        description = getString(properties.get(jsonProbeDescription));
                        // If no percentage map has been assigned yet, the lookup throws and the
                        // inner catch leaves the description unchanged.
                        description += " "+probePPMDownloadPercentage.get(getLong(properties.get(jsonServerID)))+"%";
                        properties.put(jsonProbeDescription,description);
                        LOGGER.log(Level.INFO,"UpgradeManagerUtil.getClient() :: updating description for download progress [ {0} ]",description);
                    }
                    // For WebSocket requests, a 1300 description is replaced completely, so the
                    // backslash collapse above only reaches other callers.
                    if(status == 1300 && isRequestFromWebSocket){
                        properties.put(jsonProbeDescription, getDescriptionForDownloadStop(getString(properties.get(jsonProbeName)),true,locale));
                    }
                }catch (Exception ex){
                    LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.getClient() :: Exception while updating the description ",ex);
                }
            }
            if(properties.containsKey(jsonServerStatus) && properties.containsKey(jsonProbeStatus)) {
                // ISSERVICEDOWN must hold a Boolean whenever SERVERSTATUS and STATUS are both
                // present. If it is missing, the unboxing throws outside the inner try, the outer
                // catch takes it, and the HA resync check below is skipped.
                if ((Boolean) properties.get(jsonIsServiceDown)) {
                    try {
                        int status = getInt(properties.get(jsonProbeStatus));
                        // When the service is down, any status outside this list is replaced by
                        // 850. 3700 is in the list, so it is replaced only when the communication
                        // check reports the server as down.
                        if ((status != 2400
                                && status != 3400
                                && status != 3100
                                && status != 3110
                                && status != 3700
                                && status != 3800
                                && status != 3500
                                && status != 3900
                                && status != 500)
                                || (status == 3700 && checkForCommunicationDown(getLong(properties.get(jsonServerID))))) {
                            properties.put(jsonProbeStatus, 850);
                            properties.put(jsonProbeDescription, NmsUtil.GetString("webclient.upgrade.manager.probedown"));
                            if (isRequestFromWebSocket) {
                                // For WebSocket requests, this overwrites the description set just
                                // above with the text for the request's locale.
                                properties.put(jsonProbeDescription, getNMSResourceBundleValue(getNmsKey(850, ""), locale, 850, ""));
                            }
                        }
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getClient() :: Exception occurred while checking the probe communication status ", ex);
                    }
                }
            }
            if(isHAFileResyncRequired(properties)){
                properties.put("FOSFileSyncActionRequired", true);
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.getClient() :: Exception occurred while updating the client status",e);
        }
        return properties;
    }

}
