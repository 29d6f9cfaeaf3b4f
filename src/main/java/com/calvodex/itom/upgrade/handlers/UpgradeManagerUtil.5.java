package com.calvodex.itom.upgrade.handlers;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentConstants;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentUtil;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import com.calvodex.server.pns.PNSProvider;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.EEWSNotifier;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

/**
 * Helper for the upgrade manager. It pushes upgrade status to web clients over websockets, queues
 * requests for peer failover servers in the FOUpgradeTaskDetails table, polls that table for
 * requests addressed to this server, and maps status codes to resource keys. The static caches
 * below are shared by every instance.
 */
public class UpgradeManagerUtil {

    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");
    private static AtomicBoolean stopFosListener = null;

    private static List<Properties> failoverProperties;

    private static Map<String, PropertyResourceBundle> resourceBundleMap;

    /**
     * Falls back to "en_US" when no row is found or the lookup throws.
     */
    private String getUserLanguage(String userID) {
        String lang = "en_US";
        try {
            Criteria searchCriteria = new Criteria(new Column("USERWEBCLIENTSTATEPROPS", "USERID"), userID, 0);
            DataObject obj = DataAccess.get("USERWEBCLIENTSTATEPROPS", searchCriteria);
            if (obj != null) {
                Row row = obj.getRow("USERWEBCLIENTSTATEPROPS");
                lang = (String) row.get("LANGUAGE");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getUserLanguage() :: Exception while getting the user language ", ex);
        }
        return lang;
    }

    /**
     * Returns the key itself whenever translation fails, so the client still gets a value. A null
     * or empty key is replaced by the key for the given status. Bundles are loaded lazily and
     * cached per locale. A file that fails to load is not cached, so it is retried on the next
     * call.
     */
    private String getNMSResourceBundleValue(String key, String locale, int status, String probeName) {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getNMSResourceBundleValue() :: key [ {0} ] locale [ {1} ]", new Object[]{key, locale});

        // Backup value in case of failure, the same will be sent to webclient.
        String value = key;

        value = (value != null && !value.isEmpty()) ? value : getNmsKey(status, probeName);

        try {

            // For locale "fr_FR" this reads HTML_DIR + "EnglishToNative_fr_FR.properties".
            if (!resourceBundleMap.containsKey(locale)) {
                String fileName = FileConstants.HTML_DIR + "EnglishToNative_" + locale + ".properties";

                try (InputStream inputStream = new FileInputStream(new File(fileName).getAbsolutePath())) {
                    resourceBundleMap.put(locale, new PropertyResourceBundle(inputStream));
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getNMSResourceBundleValue() :: Exception while updating the resource bundle map ", e);
                }

            }

            // If the bundle could not be loaded, get(locale) returns null; the generic catch then
            // leaves the untranslated key in value.
            value = resourceBundleMap.get(locale).getString(value);
        } catch (MissingResourceException e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getNMSResourceBundleValue() :: The key {0} does not exist in I18N resource", value);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getNMSResourceBundleValue() :: Exception while getting value for the key ", e);
        }

        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getNMSResourceBundleValue() :: The I18Ned value to be sent is :: {0}", new Object[]{value});

        return value;
    }

    /**
     * Only the active server sends anything. With a STATUS entry and an id other than -2, each
     * session gets a message built in its user's language. Otherwise one identical JSON is
     * broadcast to everyone. A probe also forwards the message to central sessions registered
     * under "UpgradeManager". An exception from any session ends the whole send and is only
     * logged.
     */
    public void sendStatusToUI(Properties serverProps, Properties probeStatus, long id) {
        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.sendStatusToUI() :: serverProps [ {0} ] probeStatus [ {1} ] id [ {2} ]", new Object[]{serverProps, probeStatus, id});
            if (!isServerActive(getCurrentServerMode())) {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.sendStatusToUI() :: Current server is not active. Hence not going to send status to webclient");
                return;
            }
            if (serverProps != null && id != -2 && serverProps.containsKey("STATUS")) {

                // The flags are computed once and shared by every session in this call.
                Properties statusForUI = addSecurityFixFlags(probeStatus);

                for (Session session : PNSProvider.getAllSessions().values()) {
                    HttpSession httpSession = (HttpSession) session.getUserProperties().get("httpSession");
                    String sessionUserId = (String) httpSession.getAttribute("userId");
                    // This costs one database lookup per connected session, because each user may
                    // have a different language.
                    String sessionUserLocale = getUserLanguage(sessionUserId);
                    String jsonObjectString = getJsonObjectString(getUpdatedPropsForWS(serverProps, statusForUI, sessionUserLocale, id));
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.sendStatusToUI() :: jsonObjectString [ {0} ] sessionUserLocale [ {1} ]", new Object[]{jsonObjectString, sessionUserLocale});
                    PNSProvider.sendToSession(session, jsonObjectString);
                }
                if (UpgradeSHCCommonUtil.getInstance().isProbe()) {
                    for (String centralSessionID : EEWSNotifier.getSessions("UpgradeManager")) {
                        Properties properties = new Properties();
                        properties.putAll(statusForUI);
                        properties.put(id, serverProps);
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.sendStatusToUI() :: properties to send to central client [ {0} ] :: [ {1} ]", new Object[]{properties, centralSessionID});
                        // Central sessions resolve their locale through the central session ID,
                        // not through an HTTP session.
                        PNSProvider.sendToSessionByModule(getJsonObjectString(getUpdatedPropsForWS(serverProps, statusForUI, getUserSessionLocale(centralSessionID), id)), "UpgradeManager", centralSessionID);
                    }
                }
            } else {
                String jsonObjectString = getJsonObjectString(addSecurityFixFlags(probeStatus));
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.sendStatusToUI() :: jsonObjectString [ {0} ]", jsonObjectString);
                PNSProvider.sendToAllConnectedSessions(jsonObjectString);
                if (UpgradeSHCCommonUtil.getInstance().isProbe()) {
                    for (String centralSessionID : EEWSNotifier.getSessions("UpgradeManager")) {
                        PNSProvider.sendToSessionByModule(jsonObjectString, "UpgradeManager", centralSessionID);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.sendStatusToUI() :: Exception while sending the status to client via websocket ", e);
        }
    }

    /**
     * Works on a copy, so the caller's properties are not modified. Null in gives null out. Both
     * flags are stored as strings.
     */
    private Properties addSecurityFixFlags(Properties probeStatus) {
        if (probeStatus == null) {
            return null;
        }
        Properties statusForUI = new Properties();
        statusForUI.putAll(probeStatus);
        // The service pack check runs only when an emergency patch is available.
        boolean isServicePackLoaded = ITOMDeltaAgentConstants.isEmergencyPatchAvailable && ITOMDeltaAgentUtil.checkAndReturnIsServicePackLoaded();
        statusForUI.put("isServicePackLoaded", String.valueOf(isServicePackLoaded));        
        statusForUI.put("isHotswapDone", String.valueOf(ITOMDeltaAgentConstants.isHotswapDone));
        return statusForUI;
        
    }

    /**
     * Returns MAX(ID) + 1. An empty table gives a null maximum, which getInt reads as 0, so the
     * result is 1; a failed query also yields 1. A maximum of 41 gives 42.
     */
    private int getFOUpgradeTaskUniqueID() {
        int id = 0;
        String sql = "SELECT MAX(ID) AS MaxId FROM FOUpgradeTaskDetails;";
        // try-with-resources block with PreparedStatement and ResultSet
        try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(sql);
                ResultSet resultSet = ps.executeQuery()) {

            // Check if the result set contains a row
            if (resultSet.next()) {
                id = resultSet.getInt("MaxId");  // Get the max id from the result set
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching previous unique id from FOUpgradeTaskDetails ", e);
        }
        // Increment id by 1
        id++;
        LOGGER.log(Level.INFO, "Sending the unique ID as [ {0} ]", id);
        return id;
    }

    /**
     * Reads only the cached failoverProperties, which must already be loaded. Returns every
     * SERVERMODE recorded for this ID other than the current one, or an empty list.
     */
    public List<String> getStandByServer(long id) throws Exception {

        List<String> standByServers = new ArrayList<>();

        String currentServerMode = getCurrentServerMode();

        for (Properties properties : failoverProperties) {
            if (getLong(properties.get("ID")) == id) {
                String serverMode = getString(properties.get("SERVERMODE"));
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.getStandByServer() :: currentServerMode [ {0} ] and serverMode [ {1} ]", new Object[]{currentServerMode, serverMode});
                if (!serverMode.equals(currentServerMode)) {
                    standByServers.add(serverMode);
                }
            }
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getStandByServer() :: standByServers [ {0} ] for id [ {1} ]", new Object[]{standByServers, id});
        return standByServers;
    }

    /**
     * Nothing is sent directly. A row is inserted with REQUESTTO set to the peer's server mode,
     * and the peer's fosUpgradeTaskListener picks it up. A non-empty mode targets only that
     * server; otherwise every peer of the current server ID is targeted. Peers whose SERVERSTATUS
     * is "DOWN", or any peer when this is not an FOS service, are skipped.
     */
    protected void sendRequestToStandByServer(String params, String standByServerMode) {

        boolean isFosService = isFosService();
        boolean isServiceDown = false;

        try {
            if (UpgradeSHCCommonUtil.getInstance().isProbe()) {
                // A probe refreshes the cache first so getStandByServer sees current peers.
                updateFailoverPropertiesCache();
            }
            List<String> standByServers = new ArrayList<>();
            if (standByServerMode != null && !standByServerMode.isEmpty()) {
                standByServers.add(standByServerMode);
            } else {
                standByServers.addAll(getStandByServer(getCurrentServerId()));
            }

            for (String standByServer : standByServers) {
                // This is re-evaluated for each peer. A failed lookup throws to the outer catch
                // and ends the loop for the remaining peers.
                isServiceDown = getString(getFosServerProperties(getCurrentServerId(), standByServer).get("SERVERSTATUS")).equals("DOWN");
                LOGGER.log(Level.INFO, "Going to send request to peer server :: fosDetails [ {0} ] toServerType [ {1} ] params [ {2} ] isServiceDown [ {3} ]", new Object[]{isFosService, standByServer, params, isServiceDown});
                if (isFosService && !isServiceDown) {
                    try {
                        // Insert statement using PreparedStatement with try-with-resources block
                        String sql = "INSERT INTO FOUpgradeTaskDetails (ID, REQUESTTIME, REQUESTPARAMS, REQUESTTO) VALUES (?, ?, ?, ?);";
                        // An insert failure is logged, and the loop still continues with the next
                        // peer.
                        try (PreparedStatement statement = NmsUtil.relapi.getConnection().prepareStatement(sql)) {
                            statement.setInt(1, getFOUpgradeTaskUniqueID());
                            statement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                            statement.setString(3, params);
                            statement.setString(4, standByServer);
                            statement.executeUpdate();

                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception while sending the status to active server ", e);
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception occurred while sending the request to peer server ", e);

                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.sendRequestToStandByServer() :: Exception occurred while checking peer server down status ", e);
        }
    }

    /**
     * stopFosListener starts as null, so it must hold an AtomicBoolean before this is called.
     */
    public void setStopFosListener() {
        LOGGER.log(Level.INFO, "Going to stop the fos listener as the server has been started completely");
        stopFosListener.set(true);
    }

    /**
     * Each call starts a new polling thread. Rows addressed to the current server mode are handled
     * in request order and deleted only after their action returns. The stop flag is checked once
     * per cycle, so a running batch always finishes.
     */
    public void fosUpgradeTaskListener() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LOGGER.log(Level.INFO, "Initializing the fos smart upgrade listener for current server mode [ {0} ]", getCurrentServerMode());
                try {
                    while (!stopFosListener.get()) {
                        ResultSet rs = null;
                        try {
                            String sql = "SELECT * FROM FOUpgradeTaskDetails WHERE REQUESTTO = ? ORDER BY REQUESTTIME ASC";
                            try (PreparedStatement stmt = NmsUtil.relapi.getConnection().prepareStatement(sql)) {
                                // The mode is re-read on every poll, so a mode change alters which
                                // rows are picked up.
                                stmt.setString(1, getCurrentServerMode()); // Set the parameter value

                                rs = NmsUtil.relapi.executeQuery(stmt);

                                while (rs.next()) {

                                    String requestParams = rs.getString("REQUESTPARAMS");
                                    long id = rs.getLong("ID");
                                    // If an action throws, the rest of the batch is abandoned and
                                    // this row is not deleted, so it is processed again on the
                                    // next poll.
                                    doFOSUpgradeAction(stringToProperties(requestParams), id);
                                    // A failed delete only returns false, and the same row will be
                                    // acted on again.
                                    LOGGER.log(Level.INFO, "deleting the action performed id [ {0} ]", deleteRecord(id));

                                }
                            }

                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception occurred while performing failover smart update actions ", e);
                        } finally {
                            if (rs != null) {
                                try {
                                    rs.close();
                                } catch (Exception e) {
                                    LOGGER.log(Level.SEVERE, "Exception occurred while closing the result set", e);
                                }
                            }
                        }

                        // The property is in seconds: "10" sleeps 10000 ms. A non-numeric value
                        // throws before sleeping; the exception is logged and the next poll starts
                        // at once.
                        try {
                            // Sleep for the configured polling time (5 seconds by default)
                            Thread.sleep(Integer.parseInt(System.getProperty("fos.upgrade.listener.pooling.time", "5")) * 1000L);
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception occurred while performing thread sleep", e);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred while listening for fos upgrade status", e);
                }
            }
        }, "FOSUpgradeTaskListenerThread").start();
    }

    /**
     * Returns true only if at least one row was removed. Any exception gives false.
     */
    private boolean deleteRecord(long idToDelete) {
        LOGGER.log(Level.INFO, "Going to delete the record ID [ {0} ]", idToDelete);
        String sql = "DELETE FROM FOUpgradeTaskDetails WHERE ID = ?";
        try {
            int rowsAffected = executeUpdateWithRetry(sql, idToDelete);
            return rowsAffected > 0;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while deleting the action performed ID ", e);
            return false;
        }
    }

    /**
     * Returns the lowest, or with isMax the highest, build among rows with PROBEID other than -1,
     * or -1 if the query fails. With no matching rows the aggregate is null, which getLong reads
     * as 0, so 0 is returned rather than -1.
     */
    public int getProbeBuild(boolean isMax) {
        int probeBuildNumber = -1;
        String condition = "MIN";
        String query = "";
        if (isMax) {
            condition = "MAX";
        }
        // condition can only be "MIN" or "MAX", so no caller text reaches the SQL.
        query = "SELECT " + condition + "(BUILD_NUMBER) AS build_number FROM EEUpgradeDetails where PROBEID != -1;";
        try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query); ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                probeBuildNumber = (int) rs.getLong("build_number");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting probe build number", e);
        }
        LOGGER.log(Level.INFO, "Returning the probe build number [ {0} ]", probeBuildNumber);
        return probeBuildNumber;
    }

    /**
     * Fills the message pattern with {0} as the PPM file name, {1} as the download path and {2} as
     * the host name of the first status 1300 row for the probe. After any failure the unfilled
     * fields stay "" and the message is still formatted.
     */
    private String getDescriptionForDownloadStop(String probeName, boolean isRequestFromWebSocket, String locale) {

        String hostName = "";
        String ppmName = "";
        String path = "";

        try {
            // With no handler for the probe, the next line throws and all three fields stay empty.
            PPMProvider centralPPMHandler = (PPMProvider) PPMProvider.probeHandlers.get(OpmeeHandler.getInstance().getProbeIDForProbeName(probeName));
            path = centralPPMHandler.getDownloadPath();
            ppmName = centralPPMHandler.getDownloadFileName();

            String query = "SELECT HOSTNAME FROM EEUPGRADEDETAILS WHERE STATUS = ? AND PROBENAME = ?";
            try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)) {
                ps.setInt(1, 1300);
                ps.setString(2, probeName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        hostName = rs.getString("HOSTNAME");
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the download stop description ", e);
        }

        String message = NmsUtil.GetString("webclient.upgrade.manager.manual.ppm.file.placement");

        if (isRequestFromWebSocket && locale != null && !locale.isEmpty()) {
            // The key is passed explicitly so getNMSResourceBundleValue never calls getNmsKey,
            // which for status 1300 would lead back here.
            message = getNMSResourceBundleValue("webclient.upgrade.manager.manual.ppm.file.placement", locale, 1300, "");
        }

        // MessageFormat treats single quotes in the pattern as quoting characters, so a
        // translation containing an apostrophe can drop its placeholders.
        message = MessageFormat.format(message, ppmName, path, hostName);

        LOGGER.log(Level.INFO, "The constructed ppm download message is [ {0} ]", message);

        return message;
    }

    /**
     * The stored PPM properties are read only for status 1000.
     */
    public String getDescription(int status, String probeName) {
        return getDescription(status, probeName, (status == 1000 && isCentralAwaitingServiceSelection(getStoredPPMProps())));
    }

    private String getDescription(int status, String probeName, boolean isCentralAwaitingSelection) {

        LOGGER.log(Level.INFO, "Going to get description for status [ {0} ] probeName [ {1} ]", new Object[]{status, probeName});

        String desc = "";
        String failedLogLoc = FileConstants.SUPPORT_DIR + File.separator + probeName + "_failed.zip";
        File logFile = new File(failedLogLoc);

        desc = NmsUtil.GetString(getNmsKey(status, probeName, isCentralAwaitingSelection));

        return desc;
    }

    private String getNmsKey(int status, String probeName) {
        return getNmsKey(status, probeName, (status == 1000 && isCentralAwaitingServiceSelection(getStoredPPMProps())));
    }

    /**
     * Maps a status to a resource key. An unknown status gives "". Status 1000 gives "" while
     * central awaits service selection. Status 1300 returns an already formatted message, not a
     * key. Statuses 775 and 800 share one key.
     */
    private String getNmsKey(int status, String probeName, boolean isCentralAwaitingSelection) {

        String desc = "";

        switch (status) {

            case 1800 -> {
                desc = "webclient.upgrade.manager.probe.download.completed";
            }
            case 650 -> {
                desc = "webclient.upgrade.manager.probe.download.partialcompleted";
            }
            case 600 -> {
                desc = "webclient.upgrade.manager.service.pack.download.failed";
            }
            case 3700 -> {
                desc = "webclient.upgrade.manager.upgradeSuccess";
            }
            case 3100 -> {
                desc = "webclient.upgrade.manager.probe.upgrade.failed";
            }
            case 3120 -> {
                desc = "webclient.upgrade.manager.apm.upgrade.failed";
            }
            case 2000 -> {
                desc = "webclient.upgrade.manager.health.check.about.to.start";
            }
            case 700 -> {
                desc = "webclient.upgrade.manager.health.check.failed";
            }
            case 3050 -> {
                desc = "webclient.upgrade.manager.health.check.success";
            }
            case 750 -> {
                desc = "webclient.upgrade.manager.health.check.timeout";
            }
            case 3300 -> {
                desc = "webclient.upgrade.manager.sameVersion";
            }
            case 1200 -> {
                desc = "webclient.upgrade.manager.probe.ppm.download.inprogress";
            }
            case 1300 -> {
                desc = getDescriptionForDownloadStop(probeName, false, "");
            }
            case 850 -> {
                desc = "webclient.upgrade.manager.probedown";
            }
            case 3110 -> {
                desc = "webclient.upgrade.manager.probe.upgrade.halted";
            }
            case 1000 -> {
                desc = "webclient.upgrade.manager.probe.download.request.yet.to.sent";
                if (isCentralAwaitingSelection) {
                    desc = "";
                }
            }
            case 1600 ->
                desc = "webclient.upgrade.manager.probe.ppm.download.request.sent";
            case 1500 -> {
                desc = "webclient.upgrade.manager.probe.ppm.download.request.received";
            }
            case 3400 -> {
                desc = "webclient.upgrade.manager.upgrade.is.about.to.start";
            }
            case 3500 -> {
                desc = "webclient.upgrade.manager.upgrade.is.in.progress";
            }

            case 3410 -> {
                desc = "webclient.upgrade.manager.apm.upgrade.about.to.start";
            }
            case 3510 -> {
                desc = "webclient.upgrade.manager.apm.upgrade.in.progress";
            }
            case 775, 800 -> {
                desc = "webclient.upgrade.manager.health.check.restart.required";
            }
            case 3800 -> {
                desc = "webclient.upgrade.manager.central.upgradeSuccess";
            }
            case 2400 -> {
                desc = "webclient.upgrade.manager.health.check.restarting";
            }
            case 1700 -> {
                desc = "webclient.upgrade.manager.ppm.file.placed";
            }
            case 500 -> {
                desc = "webclient.upgrade.manager.service.has.been.installed";
            }
            case 3900 -> {
                desc = "webclient.fos.resync.started.header";
            }
            default -> {
            }
        }
        LOGGER.log(Level.INFO, "Returning the description as [ {0} ]", desc);
        return desc;
    }
}
