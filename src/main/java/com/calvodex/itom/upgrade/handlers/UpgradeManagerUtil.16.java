package com.calvodex.itom.upgrade.handlers;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentConstants;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpgradeManagerUtil {

    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");

    private static Map<String, String> sessionUserLocaleMap = null;

    public List<Properties> getUpgradeRemarksReq(long contextId, String serverMode) {
        List<Properties> upgradeRemarksList = new ArrayList<>();
        try {
            Properties umDetailsForID = getUMDetailsForID(contextId, serverMode);
            String remarks = getString(umDetailsForID.get("REMARKS"));
            // For status 3110 the remarks hold a Base64 encoded, serialized Properties instead of
            // a JSON array. This branch returns early, so the JSON parsing below never runs for
            // that status.
            if (getInt(umDetailsForID.get("STATUS")) == 3110) {
                if (remarks != null && !remarks.isEmpty()) {
                    // Remarks are stored with '.' in place of '+', so this restores '+' before
                    // Base64 decoding. For example, "ab.c" becomes "ab+c"; without it the decoder
                    // rejects the '.' and no remarks come back.
                    remarks = remarks.replaceAll("\\.", "+");
                    byte[] data = Base64.getDecoder().decode(remarks);
                    try (ITOMObjectInputStream ois = new ITOMObjectInputStream(new ByteArrayInputStream(data))) {
                        // A missing "preCheckFailureList" makes the loop throw. The outer catch
                        // then returns whatever list was built so far. Only ErrorCode,
                        // ErrorMessage and Solution are copied, and they are not run through
                        // placeholder formatting.
                        List<Properties> remarksList = (List<Properties>) ((Properties) ois.readObject()).get("preCheckFailureList");
                        for (Properties props : remarksList) {
                            Properties properties = new Properties();
                            properties.put("ErrorCode", props.getProperty("ErrorCode"));
                            properties.put("ErrorMessage", props.getProperty("ErrorMessage"));
                            properties.put("Solution", props.getProperty("Solution"));
                            upgradeRemarksList.add(properties);
                        }
                    }
                }
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.getUpgradeRemarksReq() :: upgrade remarks [ {0} ]", upgradeRemarksList);
                return upgradeRemarksList;
            }
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.getUpgradeRemarksReq() :: remarks [ {0} ]", remarks);

            if (remarks != null && !remarks.isEmpty()) {
                JSONArray jsonArray = new JSONArray(remarks);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    // All five keys must be present. JSONObject.getString throws on a missing key,
                    // which ends parsing for the remaining entries.
                    String errorCode = obj.getString("ErrorCode");
                    String errorMessage = obj.getString("ErrorMessage");
                    String errorPlaceHolders = obj.getString("ErrorPlaceHolders");
                    String solution = obj.getString("Solution");
                    String solutionPlaceHolders = obj.getString("SolutionPlaceHolders");

                    Properties properties = new Properties();
                    properties.put("ErrorCode", errorCode);
                    properties.put("ErrorMessage", getParsedString(errorMessage, errorPlaceHolders));
                    properties.put("Solution", getParsedString(solution, solutionPlaceHolders));

                    upgradeRemarksList.add(properties);
                }
            }
        } catch (Exception e) {
            // Never returns null. On any failure, the entries collected before the error are
            // returned.
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getUpgradeRemarksReq() :: Exception while getting the upgrade remarks ", e);
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getUpgradeRemarksReq() :: upgradeRemarksList [ {0} ]", upgradeRemarksList);
        return upgradeRemarksList;
    }


    private String getParsedString(String message, String placeHolders) {
        String result = "";
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getParsedString() :: message [ {0} ] :: placeHolders [ {1} ]", new Object[]{message, placeHolders});
        try {
            // message is a resource key, placeholders are separated by " :: "
            Object[] placeHolderValues = placeHolders.split(" :: ");
            // Backslash pairs are collapsed before "\n" sequences become real newlines. Because of
            // this order, a doubled backslash followed by n also ends up as a newline.
            // MessageFormat treats single quotes in the resource text as escape characters.
            result = MessageFormat.format(NmsUtil.GetString(message), placeHolderValues).replace("\\\\", "\\").replace("\\n", "\n");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getParsedString() :: Exception while parsing the message [ {0} ]", message);
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getParsedString() :: result [ {0} ]", result);
        return result;
    }

    /**
     * Deletes the older dependencies from upgrade manager folder
     */
    private void cleanupOlderDependents() {
        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.cleanupOlderDependents() :: Cleaning up older dependents");
            // All three deletions share one try block, so a failure on one folder skips the
            // folders after it.
            deleteFiles(new File(UpgradeManagerConstants.UM_DIR + File.separator + "dependents"));
            deleteFiles(new File(UpgradeManagerConstants.UM_DIR + File.separator + "jre"));
            deleteFiles(new File(UpgradeManagerConstants.UM_DIR + File.separator + "jre_shc"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.cleanupOlderDependents() :: Exception while cleaning up older dependents ", e);
        }
    }

    public void copyPPMFiles() {
        File sourceFolder = new File(ITOMDeltaAgentConstants.DELTA_PATCHES_DIR);
        File destFolder = new File(UpgradeManagerConstants.UM_DIR);

        try {
            if (!destFolder.exists()) {
                LOGGER.log(Level.INFO, "copyPPMFiles() :: destFolder {0} does not exist. Going to create.", destFolder.getAbsolutePath());
                destFolder.mkdirs();
            }
            // The match is case-insensitive, so ".PPM" files are included. listFiles returns null
            // when the patches directory is missing or is not a directory.
            File[] ppmFiles = sourceFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".ppm"));
            if (ppmFiles != null) {
                LOGGER.log(Level.INFO, "copyPPMFiles() :: No. of ppm files ::  {0}", ppmFiles.length);
                for (File ppmFile : ppmFiles) {
                    Path sourcePath = ppmFile.toPath();
                    Path destPath = Paths.get(destFolder.getAbsolutePath(), ppmFile.getName());
                    LOGGER.log(Level.INFO, "copyPPMFiles() :: Going to copy file {0}", ppmFile.getAbsolutePath());
                    // Overwrites a same-named file in the upgrade manager folder. An exception on
                    // one file stops copying of the remaining ones.
                    Files.copy(sourcePath, destPath, StandardCopyOption.REPLACE_EXISTING);
                    LOGGER.log(Level.INFO, "copyPPMFiles() :: File {0} copied successfully.", ppmFile.getName());
                    storePPMProps(null, ppmFile.getName(), true);
                }
            } else {
                LOGGER.log(Level.INFO, "copyPPMFiles() :: No ppm files found in the patches directory.");
            }
        } catch (Exception ex){
            LOGGER.log(Level.SEVERE, "copyPPMFiles() :: Exception while trying to copyPPMFiles for emergency patching ",ex);
        }
    }

    public void storeEmergencyPatchProps(Properties props) {
        try {
            File file = new File(ITOMDeltaAgentConstants.DELTA_PATCHES_DIR + File.separator + "patches.props");
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // Rewrites patches.props completely each time. Properties.store also writes the
                // comment line and a timestamp line.
                props.store(fos, "Emergency Patch Properties");
                LOGGER.log(Level.INFO, "storeEmergencyPatchProps() :: Emergency patch properties stored successfully at {0}", file.getAbsolutePath());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "storeEmergencyPatchProps() :: Exception occurred while storing emergency patch properties", e);
        }
    }

    /**
     * Checks whether the emergency patch is applied manually and updates the status in DB
     */
    private void checkAndUpdateEmergencyPatchAppliedManually(){
        // Boolean.getBoolean reads a JVM system property, so this runs only off a probe and only
        // when -Dis.emergency.patch.applied.manually=true is set.
        if(!UpgradeSHCCommonUtil.getInstance().isProbe() && Boolean.getBoolean("is.emergency.patch.applied.manually")){
            LOGGER.log(Level.INFO,"checkAndUpdateEmergencyPatchAppliedManually() :: Going to check if emergency patch applied manually.");
            try{
                /**
                 * SELECT *
                 * FROM EEUpgradeDetails
                 * WHERE PROBEID = ? AND STATUS != 500;
                 */
                SelectQuery selectQuery = new SelectQueryImpl(new Table("EEUpgradeDetails"));
                selectQuery.addSelectColumn(new Column("EEUpgradeDetails", "*"));
                // Criteria comparator 0 is equality and 1 is inequality, matching the SQL above.
                // Only the presence of a matching row matters; the rows themselves are not read.
                selectQuery.setCriteria(new Criteria(new Column("EEUpgradeDetails", "PROBEID"), getCurrentServerId(), 0).and(new Criteria(new Column("EEUpgradeDetails", "STATUS"), 500, 1)));
                DataObject dataObject = DataAccess.get(selectQuery);
                Iterator<Row> statusRows = dataObject.getRows("EEUpgradeDetails");
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndUpdateEmergencyPatchAppliedManually() :: statusRows [ {0} ]",statusRows);
                if(statusRows.hasNext()){
                    LOGGER.log(Level.INFO,"checkAndUpdateEmergencyPatchAppliedManually() :: Emergency patch applied manually. Updating the status in DB.");
                    /**
                     * UPDATE EEUpgradeDetails
                     * SET STATUS = 500;
                     */
                    UpdateQuery updateQuery = new UpdateQueryImpl("EEUpgradeDetails");
                    updateQuery.setUpdateColumn("STATUS", 500);
                    LOGGER.log(Level.INFO, "checkAndUpdateEmergencyPatchAppliedManually() :: updateQuery [ {0} ]",updateQuery);
                    DataAccess.update(updateQuery);
                    LOGGER.log(Level.INFO,"checkAndUpdateEmergencyPatchAppliedManually() :: Emergency patch applied manually. Updated the status in DB to DEFAULT for all services.");
                }
            } catch (Exception e){
                LOGGER.log(Level.SEVERE, "checkAndUpdateEmergencyPatchAppliedManually() :: Exception while checking the emergency patch applied manually", e);
            }
        }
    }

    private void cleanupJNANativeLibrary() {
        try {
            File jnaNativeLibDir = new File(UpgradeManagerConstants.rootDir + File.separator + "temp" + File.separator + "jna");
            // Canonical paths let the loaded DLL be matched even when the property holds a
            // relative or differently written path.
            String jnaNativeLoaded = System.getProperty("jnidispatch.path") == null ? null : new File(System.getProperty("jnidispatch.path")).getCanonicalPath();
            // Locale.ENGLISH keeps lowercasing independent of the default locale; under a Turkish
            // locale, "WINDOWS" would not lowercase to "windows".
            boolean isWindows = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).contains("windows");
            if (isWindows && jnaNativeLibDir.exists() && jnaNativeLibDir.isDirectory()) {
                // Matches names like "jna123.dll"; other DLLs in the folder are left untouched.
                File[] dllFiles = jnaNativeLibDir.listFiles((dir, name) -> name.matches("jna\\d+\\.dll"));
                if (dllFiles != null) {
                    for (File dllFile : dllFiles) {
                        // Compared case-insensitively because Windows paths are case-insensitive.
                        // The DLL this JVM has loaded is locked and is never deleted here.
                        if(jnaNativeLoaded != null && !jnaNativeLoaded.isEmpty() && dllFile.getCanonicalPath().equalsIgnoreCase(jnaNativeLoaded)) {
                            LOGGER.log(Level.INFO, "UpgradeManagerUtil.cleanupJNANativeLibrary() :: Skipping deletion of JNA DLL: "+dllFile.getAbsolutePath()+" as it is in use.");
                        } else if (dllFile.delete()) {
                            LOGGER.log(Level.INFO, "UpgradeManagerUtil.cleanupJNANativeLibrary() :: Deleted JNA DLL: "+dllFile.getAbsolutePath());
                        } else {
                            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.cleanupJNANativeLibrary() :: Failed to delete JNA DLL: "+dllFile.getAbsolutePath());
                            // A DLL that cannot be deleted now, typically one locked by another
                            // process, is queued for deletion when the JVM exits.
                            dllFile.deleteOnExit();
                        }
                    }
                }
            } else {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.cleanupJNANativeLibrary() :: Either current service is linux or JNA native library directory does not exist: "+jnaNativeLibDir.getAbsolutePath());
            }
        } catch (Exception e){
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.cleanupJNANativeLibrary() :: Exception while cleaning up JNA native library", e);
        }
    }

    /**
     * Sends the DR service upgrade status so the UI can be updated.
     */
    private void updateDRUpgradeStatus() {
        try {
            boolean checkStatus;
            /*
             * The loop below repeatedly retrieves the upgrade status of the other servers
             * and sends it to the UI.
             * It stops when none of the other servers reports a status that still needs tracking.
             */

            do {
                // Reset on every pass. Another pass runs only if some other server reported a
                // tracked status other than 3700 or 3100. Those two are still sent once but do not
                // keep the loop alive.
                checkStatus = false;
                /*
                 * SELECT *
                 * FROM EEUpgradeDetails
                 * WHERE PROBEID = ?;
                 */

                SelectQuery statusSelectQuery = new SelectQueryImpl(new Table("EEUpgradeDetails"));
                statusSelectQuery.addSelectColumn(new Column("EEUpgradeDetails", "*"));
                statusSelectQuery.setCriteria(new Criteria(new Column("EEUpgradeDetails", "PROBEID"), getCurrentServerId(), 0));
                DataObject statusDataObject = DataAccess.get(statusSelectQuery);
                Iterator<Row> statusRows = statusDataObject.getRows("EEUpgradeDetails");
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateDRUpgradeStatus() :: statusRows [ {0} ]", statusRows);

                while (statusRows.hasNext()) {
                    Row row = statusRows.next();
                    int status = getInt(row.get("STATUS"));
                    String serverMode = String.valueOf(row.get("SERVERMODE"));
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateDRUpgradeStatus() :: serverMode [ {0} ] status [ {1} ]", new Object[]{serverMode, status});
                    // The current server's own row is skipped; only other server modes are
                    // reported.
                    if (serverMode.equals(getCurrentServerMode())) {
                        continue;
                    }
                    /*
                     * Only the other servers with status 3500, 3400, 3700, 3100, 3110 or 3800 are sent to the UI
                     */

                    if (status == 3500 || status == 3400 || status == 3700 || status == 3100 || status == 3110 || status == 3800) {
                        long serviceID = getCurrentServerId();
                        Properties properties = new Properties();
                        Properties severProperties = getUMDetailsForID(serviceID, serverMode);
                        /**
                         * Adding ppm status so that the web-socket client receives it along with the status
                         */
                        properties.put("SERVERMODE", serverMode);
                        properties.put("ppmStatus", getMasterStatus());
                        sendStatusToUI(severProperties, properties, serviceID);
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateDRUpgradeStatus() :: Sending status to UI for serverMode [ {0} ]", serverMode);
                        /*
                         * Keep checking unless the status is 3700 or 3100
                         */

                        if (status != 3700 && status != 3100) {
                            checkStatus = true;
                        }
                    }
                }
                try {
                    /**
                     * The below VM property sets the delay (in seconds) between checks of the upgrade
                     * status of the other server from DB.
                     */
                    Thread.sleep(Integer.parseInt(System.getProperty("um.dr.status.check.delay", "10")) * 1000L);
                } catch (InterruptedException ie) {
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateDRUpgradeStatusInterrupted during sleep", ie);
                    // Restores the interrupt flag for the caller and stops polling.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            while (checkStatus);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateDRUpgradeStatus() :: Exception while checking the DR service upgrade status ", e);
        }
    }

    public void syncUpgradeRemarksForMaintenance() {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.syncUpgradeRemarksForMaintenance() :: Going to sync upgrade remarks for maintenance");
        try {
            String remarks = getUMRemarks();
            // Remarks must parse as a JSON array; anything else throws and is only logged. Details
            // are sent only when the array has at least one entry.
            if (remarks != null && !remarks.isEmpty() && !new JSONArray(remarks).isEmpty()) {
                //If remarks are not empty and this server is not the primary, then send additional server details to active node
                Properties serverDetails = getFosServerProperties(getCurrentServerId(), getCurrentServerMode());
                // A missing SERVERSTATUS counts as not primary, so the details are still sent.
                if(!"PRIMARY".equals(serverDetails.get("SERVERSTATUS"))) {
                    sendAdditionalServerDetailsToActiveNode();
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.syncUpgradeRemarksForMaintenance() :: Exception while syncing upgrade remarks for maintenance ", e);
        }
    }

    private String getPeerDCServiceIP(){
        /**
         * select IP from FOSNODEDETAILS;
         */

        String query = "select IP from FOSNODEDETAILS;";
        String peerDCServiceIP = "";
        try {
            String currentServerIP = ITOMFosUtil.getInstance().getCurrentServerIP();
            try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query); ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    String ip = resultSet.getString("IP");
                    // Takes the first IP that differs from this server's IP, ignoring case.
                    // Returns "" when no other node exists or on any error. A row with a null IP
                    // throws and also leaves "".
                    if (!ip.equalsIgnoreCase(currentServerIP)) {
                        peerDCServiceIP = ip;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getPeerDCServiceIP() :: Exception while fetching peer DC service ip ", e);
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getPeerDCServiceIP() :: Peer DC service IP [ {0} ]", peerDCServiceIP);
        return peerDCServiceIP;
    }

    public boolean isOldFOSecondary() {
        // True only in an OpManager FOS setup when the current server mode is not active.
        boolean isOldFOSecondary = BEFailOverManager.getInstance().isOpmFos() && !isServerActive(getCurrentServerMode());
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.isOldFOSecondary() :: isOldFOSecondary [ {0} ]", isOldFOSecondary);
        return isOldFOSecondary;
    }

    public boolean isAPMOnlyUpgrade() {
        // Absent key defaults to false; "TRUE" in any letter case counts as true.
        boolean isAPMOnlyUpgrade = "true".equalsIgnoreCase(getStoredPPMProps().getProperty("IS_UPGRADE_FOR_APM_ALONE", "false"));
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.isAPMOnlyUpgrade() :: isAPMOnlyUpgrade [ {0} ]", isAPMOnlyUpgrade);
        return isAPMOnlyUpgrade;
    }

    public void addUserSessionLocale(String wsId, String sessionLocale) {
        // Blank ids or locales are ignored, so getUserSessionLocale falls back to en_US for them.
        if (wsId != null && !wsId.isEmpty() && sessionLocale != null && !sessionLocale.isEmpty()) {
            sessionUserLocaleMap.put(wsId, sessionLocale);
        }
    }

    public String getUserSessionLocale(String wsId) {
        if (wsId != null && !wsId.isEmpty() && sessionUserLocaleMap.containsKey(wsId)) {
            return sessionUserLocaleMap.get(wsId);
        }
        return "en_US";
    }

    private Properties getUpdatedPropsForWS(Properties serverProps, Properties probeStatus, String sessionUserLocale, long id) {
        Properties updatedProbeStatus = new Properties();
        Properties updatedServerProps = new Properties();
        try {
            // Working on copies leaves the caller's serverProps and probeStatus unmodified. On an
            // exception, the copy of probeStatus is returned, possibly without an entry for id.
            updatedServerProps.putAll(serverProps);
            updatedProbeStatus.putAll(probeStatus);
            String originalDescription = getString(updatedServerProps.get("ORIGINALDESCRIPTION"));
            int status = getInt(updatedServerProps.get("STATUS"));
            String probeName = getString(updatedServerProps.get("PROBENAME"));
            String description = getNMSResourceBundleValue(originalDescription, sessionUserLocale, status, probeName);
            updatedServerProps.put("DESCRIPTION", description);
            // The result is keyed by id (autoboxed to Long). An empty or null locale falls back to
            // en_US for the client payload, but the description lookup receives the locale as
            // given.
            updatedProbeStatus.put(id, getClient(updatedServerProps, sessionUserLocale == null || sessionUserLocale.isEmpty() ? "en_US" : sessionUserLocale, true));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getUpdatedPropsForWS() :: Exception while updating the properties for web socket ", e);
        }
        return updatedProbeStatus;
    }

    public boolean getAllowStandaloneProbeUpgrade() {
        // Allowed either through DistributedProbeUtil or by setting the JVM system property
        // -Dum.allow.standalone.probe.upgrade=true.
        boolean isAllowed = DistributedProbeUtil.isBlockedAtPreCheckWithCentralUpgraded() || Boolean.getBoolean("um.allow.standalone.probe.upgrade");
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getAllowStandaloneProbeUpgrade() :: Getting the allowStandaloneProbeUpgrade as [ {0} ]", isAllowed);
        return isAllowed;
    }
}
