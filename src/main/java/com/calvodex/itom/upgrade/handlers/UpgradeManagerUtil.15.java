package com.calvodex.itom.upgrade.handlers;
import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.fos.ITOMFosDbUtil;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckService;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.me.opmanager.itomee.OpmeeHandler;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpgradeManagerUtil {

    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");

    private static Map<String, List<Double>> ppmDownloadSpeed = null;

    private static AtomicBoolean isResetInProgress = null;

    private static long currentProbeID = -1L;

    private static List<Long> postUpgradeCommunicationDownList = null;

    private static Map<Long, String> probePPMDownloadPercentage = null;

    /**
     * Contains Map of Map containing lastServingStatus vs hostname vs probeId
     */
    private static ConcurrentHashMap<Long, Map<String, String>> lastProbeServingDetailsCache = null;


    /**
     * Builds one FOS node's details from ITOM_FOS_CONF and its DB health status. CUSTOMERNAME is
     * always "-". If anything fails, the Properties filled so far are returned, possibly empty,
     * never null.
     */
    private Properties getMickeyFOServerProperties(String server, String serverMode) {
        LOGGER.log(Level.INFO, "Going to get mickey server properties server [ {0} ] serverMode [ {1} ]", new Object[]{server, serverMode});
        Properties properties = new Properties();
        try {
            Properties itomFosConfProps = StartupHandlerUtil.loadProperties(FileConstants.ITOM_FOS_CONF);
            String serverHost = itomFosConfProps.getProperty(server);
            String serverPort = itomFosConfProps.getProperty("http.poll.connectorport");
            String serverProtocol = itomFosConfProps.getProperty("http.poll.protocol");
            // Only the first element of the health-status list is used as the node's current
            // status.
            String currentStatus = (String) ITOMFosDbUtil.getHealthStatus(serverHost).get(0);
            String serverStatus = "DOWN";
            // A "serving" node is reported as PRIMARY and an "alive" one as STANDBY. Anything
            // else, including no status, is DOWN.
            if (currentStatus != null && currentStatus.equalsIgnoreCase("serving")) {
                serverStatus = "PRIMARY";
            } else if (currentStatus != null && currentStatus.equalsIgnoreCase("alive")) {
                serverStatus = "STANDBY";
            }
            properties.put("ID", getCurrentServerId());
            properties.put("SERVERMODE", serverMode);
            properties.put("HOSTNAME", serverHost);
            properties.put("PROTOCOL", serverProtocol);
            properties.put("PORTNUMBER", serverPort);
            String hostURL = "-";
            String customerName = "-";
            String serviceName = (FrameworkUtil.getProductName(FrameworkUtil.getProductId()) + (NmsUtil.isCentral ? " CENTRAL" : "")).trim();
            if (NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral) {
                serviceName = "MSP Central";
            }
            serviceName = serviceName.replace("OPMPLUS", "OPMNEXUS");
            try {
                hostURL = String.format("%s://%s:%s", serverProtocol, serverHost, serverPort);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getUMDetailsForID() :: Exception while forming the host url ", e);
            }
            properties.put("PROBENAME", serviceName);
            properties.put("SERVERSTATUS", serverStatus);
            properties.put("HOSTURL", hostURL);
            properties.put("CUSTOMERNAME", customerName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting mickey fo properties", e);
        }
        LOGGER.log(Level.INFO, "Mickey server properties server [ {0} ]", properties);
        return properties;
    }

    /**
     * Records the last serving status of the given probe host in the cache.
     * A null serving status is stored as an empty string.
     */
    private void updateLastProbeServingDetailsCache(long probeId, String hostname, String lastServingStatus) {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateLastProbeServingDetailsCache() :: probeId [ {0} ] hostname [ {1} ] lastServingStatus [ {2} ]"
                , new Object[]{probeId, hostname, lastServingStatus});
        // Central rows carry id -1 and are never cached. Nothing is stored before the cache map
        // has been created.
        if (lastProbeServingDetailsCache == null || probeId == -1L || hostname == null || hostname.isEmpty()) {
            LOGGER.log(Level.WARNING, "UpgradeManagerUtil.updateLastProbeServingDetailsCache() :: Cache is not initialized or invalid probeId or hostname. Hence returning without updating the cache");
            return;
        }
        String value = lastServingStatus != null ? lastServingStatus : "";
        // Host names are lowercased, so the same host in different case maps to one entry. The
        // merge always ends with the newest value. Each probe's inner map is created on first use.
        lastProbeServingDetailsCache.computeIfAbsent(probeId, k -> new ConcurrentHashMap<>()).merge(hostname.toLowerCase(), value, (existingVal, newVal) -> !existingVal.equals(newVal) ? newVal : existingVal);
    }

    private List<Properties> getFailoverProperties() {
        List<Properties> propertiesList = new ArrayList<Properties>();
        try {
            // The LEFT JOIN keeps failover rows that have no managed object. COALESCE gives them
            // MOSTATUS 0.
            String query = "SELECT f.HOSTNAME, f.PROTOCOL, f.PORTNUMBER, f.STATUS, f.SERVERMODE, f.ID, COALESCE(m.STATUS, 0) AS MOSTATUS FROM FAILOVERDETAILS f LEFT JOIN MANAGEDOBJECT m ON f.id = m.MOID;";
            try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    try {
                        Properties properties = new Properties();
                        long id = rs.getLong("ID");
                        properties.put("ID", id);
                        // When Mickey FOS is enabled, the current server's row is replaced by
                        // entries read from the FOS conf file. That is primary and standby, plus
                        // DR primary and DR standby in multi-node mode. The DB values for this row
                        // are not used.
                        if (id == getCurrentServerId() && ITOMFosUtil.getInstance().isMickeyFosEnabled()) {
                            propertiesList.add(getMickeyFOServerProperties("fos.primary.server", "PRIMARY"));
                            propertiesList.add(getMickeyFOServerProperties("fos.secondary.server", "STANDBY"));
                            if (ITOMFosUtil.getInstance().isMickeyMultiNodeFosEnabled()) {
                                propertiesList.add(getMickeyFOServerProperties("fos.dr.primary.server", "DR_PRIMARY"));
                                Properties drStandbyProperties = getMickeyFOServerProperties("fos.dr.secondary.server", "DR_STANDBY");
                                if (drStandbyProperties != null && !drStandbyProperties.isEmpty()) {
                                    propertiesList.add(drStandbyProperties);
                                }
                            }
                            continue;
                        }
                        properties.put("SERVERMODE", rs.getString("SERVERMODE"));
                        properties.put("HOSTNAME", rs.getString("HOSTNAME"));
                        properties.put("PROTOCOL", rs.getString("PROTOCOL") == null ? "" : rs.getString("PROTOCOL"));
                        properties.put("PORTNUMBER", rs.getString("PORTNUMBER"));
                        String status = rs.getString("STATUS");
                        String moStatus = rs.getString("MOSTATUS");
                        // Only ACTIVE and STANDBY are recognised; every other status is DOWN. A
                        // null STATUS throws here, and the catch below skips just that row.
                        String serverStatus = status.equals("ACTIVE") ? "PRIMARY" : status.equals("STANDBY") ? "STANDBY" : "DOWN";
                        // LASTSERVINGSTATUS and the cache keep the status taken from
                        // FAILOVERDETAILS alone, before the managed-object override below can turn
                        // it into DOWN.
                        properties.put("LASTSERVINGSTATUS", new String(serverStatus));
                        updateLastProbeServingDetailsCache(id, rs.getString("HOSTNAME"), serverStatus);
                        LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getUMDetailsForID() :: ID [ {0} ] clear [ {1} ] moStatus [ {2} ]", new Object[]{id, SeverityInfo.getInstance().getClear(), moStatus});
                        // For probe rows, any managed-object status other than the clear severity
                        // shows the server as DOWN, even if FAILOVERDETAILS says ACTIVE or
                        // STANDBY. A missing managed object arrives here as "0" from the COALESCE
                        // and is compared the same way.
                        if (id != -1L && !Integer.toString(SeverityInfo.getInstance().getClear()).equals(String.valueOf(moStatus))) {
                            serverStatus = "DOWN";
                        }
                        // Probe rows whose managed-object status is "7" are left out of the result
                        // entirely. They still update the serving-status cache above.
                        if (id != -1L && moStatus != null && moStatus.equals("7")) {
                            continue;
                        }
                        String hostURL = "-";
                        String customerName = "-";
                        String serviceName = (FrameworkUtil.getProductName(FrameworkUtil.getProductId()) + (NmsUtil.isCentral ? " CENTRAL" : "")).trim();
                        if (NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral) {
                            serviceName = "MSP Central";
                        }
                        serviceName = serviceName.replace("OPMPLUS", "OPMNEXUS");
                        try {
                            hostURL = String.format("%s://%s:%s", rs.getString("PROTOCOL"), rs.getString("HOSTNAME"), rs.getString("PORTNUMBER"));
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getFailoverProperties() :: Exception while forming the host url ", e);
                        }
                        // For probes, the customer and probe name come from OpmeeHandler and
                        // replace the product-based service name built above.
                        if (rs.getLong("ID") != -1L) {
                            long customerID = OpmeeHandler.getInstance().getCustomerIDForProbe(rs.getLong("ID"));
                            customerName = OpmeeHandler.getInstance().getCustomerName(String.valueOf(customerID));
                            serviceName = OpmeeHandler.getInstance().getProbeName(getString(rs.getLong("ID")));
                        }
                        properties.put("PROBENAME", serviceName);
                        properties.put("SERVERSTATUS", serverStatus);
                        properties.put("HOSTURL", hostURL);
                        properties.put("CUSTOMERNAME", customerName);
                        propertiesList.add(properties);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getFailoverProperties() :: Exception while getting the individual server details ", e);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getFailoverProperties() :: Exception while getting the server details ", e);
            // An outer failure, such as the connection or query, discards any rows already built
            // and returns an empty list.
            return new ArrayList<Properties>();
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getFailoverProperties() :: propertiesList [ {0} ]", propertiesList);
        return propertiesList;
    }

    public void startHealthCheckInPeer(String serverMode) {
        // Records status 2000 for this server before sending subtask 100 to the peer.
        updateUMDetails(getCurrentServerId(), serverMode, 2000, "", "");
        Properties properties = new Properties();
        properties.setProperty("subTaskCode", String.valueOf(100));
        sendRequestToStandByServer(propertiesToString(properties), serverMode);
    }

    public void postUploadPPMProcess() {
        // Resets download tracking on every upload, so speeds and percentages from an earlier PPM
        // are not carried over.
        isResetInProgress.set(false);
        probePPMDownloadPercentage = new HashMap<>();
        ppmDownloadSpeed = new HashMap<>();
        postUpgradeCommunicationDownList = Collections.synchronizedList(new ArrayList<>());
        boolean isAPMOnlyUpgrade = isAPMOnlyUpgrade();
        if (isAPMOnlyUpgrade) {
            AppManagerUpgradeUtil.getInstance().updatePPMDownloadStatus();
        } else {
            updateUMDetails(-2L, null, 1000, "", "-");
            if (QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(getStoredPPMProps())) {
                updateSelectedForUpgrade(getCurrentServerId(), true);
            } else {
                resetAllServiceSelection();
            }
        }

        // On Central with selective upgrade, health checks and probe distribution wait until
        // service selection is submitted. Otherwise they start right away.
        if (UpgradeSHCCommonUtil.getInstance().isCentral() && QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(getStoredPPMProps())) {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.postUploadPPMProcess() :: Selective QPM upgrade detected - deferring Central validation and probe distribution until service selection is submitted.");
        } else {
            startHealthCheckInPeer(null);
            HealthCheckService.getInstance().startHealthCheckService(getStoredPPMProps().getProperty("PPM_NAME", ""));
            if (UpgradeSHCCommonUtil.getInstance().isCentral()) {
                // Probe distribution runs on its own thread so this call does not wait for it.
                Runnable runnable = () -> {
                    sendPPMDownloadRequestToProbe(0L);
                };
                Thread ppmDownloadRequestThread = new Thread(runnable, "PPMDownloadRequestThread");
                ppmDownloadRequestThread.start();
            }
        }


    }

    /**
     * The probe id is looked up once and kept. If the query fails or finds no Region row, it stays
     * -1 and the lookup is retried on the next call. Non-probe servers always get -1.
     */
    public long getCurrentServerId() {
        if (UpgradeSHCCommonUtil.getInstance().isProbe()) {
            if (currentProbeID == -1L) {
                try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("Select PROBEID from MANAGEDOBJECT where type = 'Region';"); ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        currentProbeID = rs.getLong(1);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred while getting the probeID from DB ", e);
                }
            }
            return currentProbeID;
        } else {
            return -1L;
        }
    }

    /**
     * String.valueOf turns null into "null", so a null argument throws NumberFormatException here
     * and in getInt.
     */
    private long getLong(Object o) throws Exception {
        return Long.parseLong(String.valueOf(o));
    }

    private int getInt(Object o) throws Exception {
        return Integer.parseInt(String.valueOf(o));
    }

    /**
     * A null argument yields the string "null", not null.
     */
    private String getString(Object o) throws Exception {
        return String.valueOf(o);
    }

    public void handleMSPLinuxProbePPMStartupRequest(Properties properties) {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.handleMSPLinuxProbePPMStartupRequest() :: properties [ {0} ]", properties);
        // All five keys are required. If any is missing, nothing is updated and nothing is logged
        // beyond the entry line.
        if (properties.containsKey("NATNAME") && properties.containsKey("NATPROTOCOL") && properties.containsKey("NATPORT") && properties.containsKey("PROBEID") && properties.containsKey("SERVERMODE")) {
            String sql = "UPDATE FAILOVERDETAILS SET HOSTNAME=?, PROTOCOL=?, PORTNUMBER=? WHERE ID=? AND SERVERMODE=?;";
            try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(sql)) {
                ps.setString(1, properties.getProperty("NATNAME"));
                ps.setString(2, properties.getProperty("NATPROTOCOL"));
                // A non-numeric NATPORT or PROBEID throws, and the catch below leaves the row
                // unchanged.
                ps.setInt(3, Integer.parseInt(properties.getProperty("NATPORT")));
                ps.setLong(4, Long.parseLong(properties.getProperty("PROBEID")));
                ps.setString(5, properties.getProperty("SERVERMODE"));
                ps.executeUpdate();
                // The cache is refreshed after the update so that later reads see the new NAT
                // host, protocol and port.
                updateFailoverPropertiesCache();
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.handleMSPLinuxProbePPMStartupRequest() :: Update completed for [ {0} ]", properties);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.handleMSPLinuxProbePPMStartupRequest() :: Exception while trying to update the linux probe details in central ", e);
            }
        }
    }

    public void updateSHCAnalyzerName(String analyzerName) {
        try {
            String key = "SHC_ANALYZER_NAME";
            Properties props = new Properties();
            Path path = Paths.get(UpgradeManagerConstants.PPM_PROPERTIES);
            try (BufferedReader reader = Files.newBufferedReader(path)) {
                props.load(reader);
            }
            if (props.containsKey(key)) props.remove(key);
            props.setProperty(key, analyzerName);
            // Properties.store rewrites the whole file with a timestamp comment. Any earlier
            // comments and the original key order are lost.
            try (BufferedWriter writer = Files.newBufferedWriter(path)) {
                props.store(writer, "");
            }
            LOGGER.log(Level.INFO, "The key [ {0} ] has been updated successfully", key);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating the server health check property ", e);
        }
    }

    /**
     * Returns null if building the request fails, so callers must check before using the
     * connection.
     */
    protected HttpURLConnection getHTTPURLConnection(String fromFileName, String serverType) {
        HttpURLConnection urlc = null;
        LOGGER.log(Level.INFO, "getHTTPURLConnection() :: Going to pull PPM file from peer server.");
        try {
            Properties fosDetails = getFosServerProperties(getCurrentServerId(), serverType);
            LOGGER.log(Level.INFO, "getHTTPURLConnection() :: pullFileFromPeerServer :: fosDetails [ {0} ]", fosDetails);
            String server = fosDetails.getProperty("HOSTNAME", "");
            String port = fosDetails.getProperty("PORTNUMBER", "");
            String protocol = fosDetails.getProperty("PROTOCOL", "");
            boolean isHTTPS = "https".equalsIgnoreCase(protocol);
            String params[] = {"operation=copyfile", "fileName=" + fromFileName};
            LOGGER.log(Level.INFO, "getHTTPURLConnection() :: Sending request to pull file from peer server with param [ {0} ] server [ {1} ] port [ {2} ] isHttps [ {3} ]", new Object[]{Arrays.asList(params), server, port, isHTTPS});
            urlc = BEFailOverManager.getInstance().sendRequestToRemoteServerForSPTransfer(server, port, params, "POST", isHTTPS, fromFileName);
            urlc.setRequestProperty("Content-Type", "application/octet-stream");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "getHTTPURLConnection() :: Exception while updating the server health check property ", ex);
        }
        return urlc;
    }

    public String getUMRemarks() {
        JSONArray jsonArray = new JSONArray();
        File productHome = new File(UpgradeManagerConstants.rootDir);

        // Handle APM upgrade failed remarks
        try {
            File apmUpgradeFailed = new File(AppManagerUpgradeUtil.Constants.APM_PPM_DIR + File.separator + "apm_plugin_upd_failed.txt");
            // The APM remark is added only when the failure marker file exists and App Manager is
            // installed.
            if (apmUpgradeFailed.exists() && CommonUtil.isAppManagerInstalled()) {
                File apmHomeDirectory = new File(AppManagerUpgradeUtil.Constants.APM_HOME_DIR);
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.getUMRemarks() :: APM upgrade failed remarks file exists at [ {0} ]", apmUpgradeFailed.getAbsolutePath());
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ErrorCode", "APM_1000");
                jsonObject.put("ErrorMessage", "webclient.upgrade.manager.apm.upgrade.failed");
                jsonObject.put("ErrorPlaceHolders", "");
                jsonObject.put("Solution", "webclient.upgrade.manager.apm.upgrade.failed.solution");
                jsonObject.put("SolutionPlaceHolders", apmHomeDirectory.getCanonicalPath());
                jsonArray.put(jsonObject);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the APM upgrade failed remarks ", e);
        }

        // Handle FileSync verification failed remarks
        try {
            List<String> fileList = new ArrayList<>();
            boolean isUpgradeSyncFailed = ITOMFosUtil.getInstance().isUpgradeSyncFailed(fileList);
            if (isUpgradeSyncFailed) {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.getUMRemarks() :: fileList :: [ {0} ]", fileList);
                // The display limit defaults to 5. A non-numeric value throws, and the catch below
                // drops the whole file-sync remark.
                int displayLimit = Integer.parseInt(System.getProperty("file.sync.failure.display.limit", "5"));
                int totalFiles = fileList.size();
                int count = Math.min(displayLimit, totalFiles);

                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < count; i++) {
                    sb.append(i + 1).append(". ").append(fileList.get(i));
                    // With 8 files and limit 5, lines 1 to 5 are listed and the fifth ends with "
                    // + 3 other files".
                    if (i == count - 1 && totalFiles > displayLimit) {
                        sb.append("  + ").append(totalFiles - displayLimit).append(" other files");
                    }
                    sb.append("\n");
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ErrorCode", "FOS_1000");
                jsonObject.put("ErrorMessage", "webclient.upgrade.manager.filesync.failed");
                jsonObject.put("ErrorPlaceHolders", sb.toString());
                jsonObject.put("Solution", "webclient.upgrade.manager.filesync.failed.solution");
                jsonObject.put("SolutionPlaceHolders", productHome.getCanonicalPath());
                jsonArray.put(jsonObject);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the file sync failure remarks ", e);
        }

        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getUMRemarks() :: jsonArray [ {0} ]", jsonArray);
        return jsonArray.toString();
    }

    public boolean isUpgradeRemarksReq(long contextId, String serverMode) {
        boolean isUpgradeRemarksReq = false;
        try {
            int currentStatus = getInt(getUMDetailsForID(contextId, serverMode).get("STATUS"));
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.isUpgradeRemarksReq() :: currentStatus [ {0} ]", currentStatus);
            // Remarks are needed only for status 3800 or 3110. A missing STATUS becomes "null",
            // fails to parse and gives false.
            isUpgradeRemarksReq = currentStatus == 3800 || currentStatus == 3110;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while checking the upgrade remarks requirement ", e);
        }
        return isUpgradeRemarksReq;
    }
}
