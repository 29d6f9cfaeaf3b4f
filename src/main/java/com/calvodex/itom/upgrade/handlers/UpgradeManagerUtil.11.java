package com.calvodex.itom.upgrade.handlers;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentConstants;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import com.calvodex.itom.upgrade.standalone.RegionalUpgradeManagerUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpgradeManagerUtil {
    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");

    /**
     *
     * @param probeID               -  Probe id for which refresh has to be called
     * @param serverMode            - server mode of the probe
     */
    public void refreshPPMDownload(long probeID, String serverMode)
    {
        LOGGER.log(Level.INFO, "Going to perform PPM download refresh operation  probeID [ {0} ] :: serverMode [ {1} ]", new Object[]{probeID, serverMode});
        try {
            String probeName = OpmeeHandler.getInstance().getProbeName(String.valueOf(probeID));

            int prevStatus = -1;
            String prevDescription = "";

            Properties probeInfo = getUMDetailsForID(probeID, serverMode);
            if(probeInfo != null){
                if(probeInfo.containsKey("STATUS") && probeInfo.containsKey("DESCRIPTION")){
                    prevStatus = getInt(probeInfo.get("STATUS"));
                    prevDescription = getString(probeInfo.get("DESCRIPTION"));
                }
            }

            LOGGER.log(Level.INFO, "prevStatus [ {0} ] :: prevDescription [ {1} ]", new Object[]{prevStatus, prevDescription});
            // Status 1600 means a download is already recorded. It is stopped and requested again,
            // with no wait and no status comparison.
            if(prevStatus == 1600)
            {
                LOGGER.log(Level.INFO, "Stopping the previous ppm download and sending a fresh request");
                stopPPMDownloadInProbe(probeName, serverMode, true);
                sendPPMDownloadRequestToProbe(probeID);
                return;
            }

            com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = DataObjectUtil.getDataObject("");
            dataObject.setNotificationType(575);
            Properties prop = new Properties();
            prop.put("operation", "add");
            dataObject.setUserProperties(prop);

            // Notification type 575 with operation "add" asks the probe to start the download. A
            // missing session throws and ends up in the outer catch.
            SPPNOCHandler.getInstance().getSession(probeName).sendDataToPeer(dataObject, 575, true);
            LOGGER.log(Level.INFO, "PPM download request has been sent to probe [ {0} ]", probeName);

            try {
                // Wait for the probe to process the request before reading the status again
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                LOGGER.log(Level.SEVERE,"Exception occurred while sleeping in refresh request", e);
            }

            int currStatus = -1;
            String currDescription = "";

            probeInfo = getUMDetailsForID(probeID, serverMode);
            if(probeInfo != null){
                if(probeInfo.containsKey("STATUS") && probeInfo.containsKey("DESCRIPTION")){
                    currStatus = getInt(probeInfo.get("STATUS"));
                    currDescription = getString(probeInfo.get("DESCRIPTION"));
                }
            }

            LOGGER.log(Level.INFO, "currStatus [ {0} ] :: currDescription [ {1} ]", new Object[]{currStatus, currDescription});
            // The stored status is rewritten only if the probe left both status and description
            // unchanged across the wait and both hold real values. A probe that moved on keeps its
            // own newer status.
            if(prevStatus == currStatus && Objects.equals(prevDescription, currDescription) && currStatus != -1 && !currDescription.isEmpty())
            {
                updateStatus(probeName, serverMode, currStatus, currDescription);
            }
            else
                LOGGER.log(Level.INFO, "Status before request and after request are not same. Hence the status is not updated");

        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while performing the refresh request", e);
        }
    }

    public void deleteExistingPPMFiles(String directory){
        LOGGER.log(Level.INFO, "Deleting the existing service pack file [ {0} ] doValidationAndDelete [ {1} ]", new Object[]{directory});
        Long masterNodeId = -1L;
        try {
            File dir = new File(directory);
            if(dir.exists())
            {
                // Matches names ending in ".ppm" built from letters, digits, whitespace, '_', '\',
                // '.', '-', '(', ')' and ':'.
                FileFilter fileFormat = RegionalUpgradeManagerUtil.getInstance().getFileFilterForRegex("([a-zA-Z0-9\\s_\\\\.\\-\\(\\):])+(\\.ppm)$");
                File[] fileList = dir.listFiles(fileFormat);
                // listFiles gives null when the path is not a readable directory, in which case
                // nothing is deleted.
                if(fileList != null){
                    for (File currFile : fileList) {
                        LOGGER.log(Level.INFO, "Deleting the service pack file [ {0} ]", currFile.delete());
                        // A file that is still present after the first attempt gets one more try
                        // after a 2 second pause. A second failure is only logged through the
                        // delete result.
                        if (currFile.exists()) {
                            Thread.sleep(2000);
                            LOGGER.log(Level.INFO, "Deleting the service pack file after sleep [ {0} ]", currFile.delete());
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while deleting the existing service pack files ", e);
        }
    }

    public void sendHealthCheckFOSRequest(Properties properties, String standByServerMode) {
        LOGGER.log(Level.INFO, "Going to send health check request [ {0} ]", properties);
        // Null or empty properties send nothing to the standby server.
        if(properties != null && !properties.isEmpty())
            sendRequestToStandByServer(propertiesToString(properties), standByServerMode);
    }

    /**
     * Checks whether the service of the given row is left out of a selective upgrade.
     * @param row - the service being checked
     * @param isSelective Boolean value of whether the upgrade is selective
     * @return true if the upgrade is selective and the service is not selected for upgrade, otherwise false
     */
    private boolean isServiceOutOfUpgradeScope(Row row, boolean isSelective) {
        // When the upgrade is not selective, every service is in scope.
        if (!isSelective) return false;
        try {
            Object isSelected = row.get("ISSELECTEDFORUPGRADE");
            // A missing ISSELECTEDFORUPGRADE value counts as selected. Any value other than a
            // case-insensitive "true" counts as out of scope.
            if (isSelected == null || Boolean.parseBoolean(String.valueOf(isSelected))) {
                return false;
            }

            LOGGER.log(Level.INFO,"UpgradeManagerUtil.isServiceOutOfUpgradeScope() :: service [ {0} ] is not selected for upgrade.", row.get("PROBENAME"));
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.isServiceOutOfUpgradeScope() :: Exception occurred while checking service scope for row [ {0} ]",row);
            return false;
        }
    }


    /**
     * Checking if any service within the upgrade scope is down
     * @return boolean value depending on if any service is Down
     */
    private boolean isAnyServiceDown() {
        try
        {
            // Looks for services whose SERVERSTATUS is DOWN, further filtered on STATUS against
            // 2400. Only rows that stay in upgrade scope are counted.
            SelectQuery selectQuery = new SelectQueryImpl(new Table("EEUpgradeDetails"));
            selectQuery.addSelectColumn(new Column("EEUpgradeDetails", "*"));
            Criteria criteria1 = new Criteria(new Column("EEUpgradeDetails", "SERVERSTATUS"), "DOWN", 0);
            Criteria criteria2 = new Criteria(new Column("EEUpgradeDetails", "STATUS"), 2400, 1);
            selectQuery.setCriteria(criteria1.and(criteria2));
            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator<Row> rows = dataObject.getRows("EEUpgradeDetails");
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.isAnyServiceDown() :: down status selectQuery [ {0} ] rows [ {1} ]", new Object[]{selectQuery, rows.hasNext()});

            boolean isSelective = QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(getStoredPPMProps());
            while (rows.hasNext()) {
                Row row = rows.next();
                if (isServiceOutOfUpgradeScope(row, isSelective)) {
                    continue;
                }
                // Stops at the first in-scope down service. Any failure below gives false, so a
                // failed query reads as no service down.
                return true;
            }
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.isAnyServiceDown() :: Exception occurred while getting the service down details ", e);
        }

        return false;
    }

    /**
     * Checks whether HA file resync failed for any probe or specific probe.
     *
     * @param probeId    probe id, can be null
     * @param serverMode server mode, can be null
     * @return true if HA file resync failed, otherwise false
     */
    public boolean isFileResyncFailed(Long probeId, String serverMode) {
        try {
            LOGGER.log(Level.INFO,
                    "UpgradeManagerUtil.isFileResyncFailed() :: probeId [ {0} ] :: serverMode [ {1} ]",
                    new Object[]{probeId, serverMode});

            List<Properties> currentDetails = getCurrentUMDetails();
            
            for (Properties props : currentDetails) {
                // A null probeId matches every probe, and a null or blank serverMode matches every
                // mode. The mode is trimmed and compared ignoring case.
                if (probeId != null && getLong(props.get("PROBEID")) != probeId) {
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.isFileResyncFailed() :: Skipping probeId [ {0} ] as it does not match with provided probeId [ {1} ]",
                            new Object[]{getLong(props.get("PROBEID")), probeId});
                    continue;
                }
                if (serverMode != null && !serverMode.trim().isEmpty()
                        && !serverMode.trim().equalsIgnoreCase(getString(props.get("SERVERMODE")))) {
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.isFileResyncFailed() :: Skipping serverMode [ {0} ] as it does not match with provided serverMode [ {1} ]",
                            new Object[]{getString(props.get("SERVERMODE")), serverMode.trim()});
                    continue;
                }

                int status = getInt(props.get("STATUS"));
                String remarks = getString(props.get("REMARKS"));

                // Only records at 3800 are examined. REMARKS must be a JSON array, and an entry
                // whose ErrorCode equals FOS_1000, ignoring case, marks the resync as failed.
                if (status == 3800
                        && remarks != null && !remarks.isEmpty()) {
                    JSONArray jsonArray = new JSONArray(remarks);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (jsonObject != null && "FOS_1000".equalsIgnoreCase(jsonObject.optString("ErrorCode", ""))) {
                            return true;
                        }
                    }
                }
            }

            return false;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isFileResyncFailed() :: Exception occurred while checking HA file resync failure status ", e);
            return false;
        }
    }

    /**
     * Returns the current upgrade status for the given probe and server mode.
     * If the probe selection is missing, the current probe id is used.
     * If the server mode selection is missing, the current server mode is used.
     * Returns -1 if no matching upgrade record is found.
     *
     * @param probeId    target probe id, can be null
     * @param serverMode target server mode, can be null
     * @return upgrade status, or -1 if not found
     */
    public int getServerUpgradeStatus(Long probeId, String serverMode) {
        try {
            LOGGER.log(Level.INFO,
                    "UpgradeManagerUtil.getServerUpgradeStatus() :: Entered with probeId [ {0} ] serverMode [ {1} ]",
                    new Object[]{probeId, serverMode});

            // Missing selections fall back to the current server's id and mode. A serverMode that
            // is only blanks counts as missing.
            long targetProbeId = (probeId == null) ? getCurrentServerId() : probeId;
            String targetServerMode = (serverMode != null && !serverMode.trim().isEmpty())
                    ? serverMode.trim()
                    : getCurrentServerMode();

            Properties properties = getUMDetailsForID(targetProbeId, targetServerMode);
            if (properties == null || properties.isEmpty()) {
                // -1 is used both when no record exists and when the lookup throws, so callers
                // cannot tell the two apart.
                return -1;
            }

            int status = getInt(properties.get("STATUS"));

            LOGGER.log(Level.INFO,
                    "UpgradeManagerUtil.getServerUpgradeStatus() :: Returning status [ {0} ] for targetProbeId [ {1} ] targetServerMode [ {2} ]",
                    new Object[]{status, targetProbeId, targetServerMode});

            return status;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,
                    "UpgradeManagerUtil.getServerUpgradeStatus() :: Exception while fetching status for probeId [ {0} ] serverMode [ {1} ]",
                    new Object[]{probeId, serverMode});
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getServerUpgradeStatus() :: Exception details", e);
            return -1;
        }
    }

    /*
     * FOS_1000 - File resync failed.
     * Indicates whether the file resync has failed and requires a file resync action.
     */
    private boolean isHAFileResyncRequired(Properties properties) {
        try {
            if (properties == null || properties.isEmpty()) {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.isHAFileResyncRequired() :: properties is null or empty.");
                return false;
            }

            // Same rule as isFileResyncFailed, but for one record: status 3800 plus a FOS_1000
            // entry in the REMARKS array. Remarks that are only blanks count as empty.
            int status = getInt(properties.get("STATUS"));
            if (status != 3800) {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.isHAFileResyncRequired() :: resync status not found , hence returing.", status);
                return false;
            }

            String remarks = getString(properties.get("REMARKS"));
            if (remarks == null || remarks.trim().isEmpty()) {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.isHAFileResyncRequired() :: remarks is null or empty.");
                return false;
            }

            JSONArray jsonArray = new JSONArray(remarks);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject == null) {
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.isHAFileResyncRequired() :: jsonObject at index [ {0} ] is null.", i);
                    continue;
                }

                String errorCode = jsonObject.optString("ErrorCode", "");
                if ("FOS_1000".equalsIgnoreCase(errorCode)) {
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.isHAFileResyncRequired() :: FOS_1000 error code found. File resync action required.");
                    return true;
                }
            }

            LOGGER.log(Level.INFO, "UpgradeManagerUtil.isHAFileResyncRequired() :: No FOS_1000 error code found in remarks.");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isHAFileResyncRequired() :: Exception occurred while checking HA file resync requirement ", e);
        }

        return false;
    }

    /**
     * Get the master status of the upgrade. The status is derived based on the overall upgrade process
     * @return master status
     */
    public List<String> getMasterStatus()
    {
        boolean isAnyServiceDown = isAnyServiceDown();
        boolean isSHCTimeout = false;
        boolean isSelective = false;
        List<String> masterStatus = new ArrayList<String>();
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: Going to get the master status :: isAnyServiceDown [ {0} ]", isAnyServiceDown);
        // Starts at Integer.MAX_VALUE so the first counted row always replaces it. If no row is
        // counted, or the query fails, no case matches, the list stays empty and "default" is
        // returned.
        int maxStatus = Integer.MAX_VALUE;
        // A missing IS_PATCH_INTEGRITY_VERIFIED property counts as verified. Only an explicit
        // non-true value or a failed APM integrity check gives ppm_integrity_failed.
        if(Boolean.parseBoolean(getStoredPPMProps().getProperty("IS_PATCH_INTEGRITY_VERIFIED", "true")) && !AppManagerUpgradeUtil.getInstance().isAPMPatchIntegrityFailed())
        {
            // Returns before reading any rows, so none of the upgrade labels, the down-service
            // flag or the selective completion mark apply while selection is pending.
            if (isAwaitingServiceSelection()) {
                masterStatus.add("awaiting_service_selection");
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: Selective QPM awaiting service selection. masterStatus [ {0} ]", masterStatus);
                return masterStatus;
            }

            try
            {
                SelectQuery statusSelectQuery = new SelectQueryImpl(new Table("EEUpgradeDetails"));
                statusSelectQuery.addSelectColumn(new Column("EEUpgradeDetails", "*"));
                DataObject statusDataObject = DataAccess.get(statusSelectQuery);
                Iterator<Row> statusRows = statusDataObject.getRows("EEUpgradeDetails");
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: statusRows [ {0} ]", statusRows);

                isSelective = QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(getStoredPPMProps());

                while (statusRows.hasNext()) {
                    Row row = statusRows.next();
                    if (isServiceOutOfUpgradeScope(row, isSelective)) {
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: Skipping out-of-scope service. row [ {0} ]", row);
                        continue;
                    }

                    int status = getInt(row.get("STATUS"));
                    // Any in-scope row at 750 sets the flag even when a lower status wins. This
                    // lets the 600 to 850 upload-failure group also report shc_timeout.
                    if (status == 750) {
                        isSHCTimeout = true;
                    }

                    // Despite its name, maxStatus ends up as the lowest STATUS among in-scope
                    // rows, skipping 500, so the least advanced service decides the master status.
                    // With rows at 3400 and 3700 the result is 3400, the in-progress group.
                    if (status != 500 && status < maxStatus) {
                        maxStatus = status;
                    }

                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: maxStatus [ {0} ]", maxStatus);
                }
            }
            catch (Exception e){
                LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.getMasterStatus() :: Exception occurred while forming the master status", e);
            }

            // Replaces the list, leaving only the labels chosen by the switch below.
            masterStatus = new ArrayList<String>();
            switch(maxStatus){
                case 600:
                case 650:
                case 700:
                case 775:
                case 800:
                case 850:
                    masterStatus.add("any_probe_upload_failed");
                    if(isSHCTimeout)
                        masterStatus.add("shc_timeout");
                    if(isAnyServiceDown)
                        masterStatus.add("any_probe_down");
                    break;

                case 750:
                    masterStatus.add("shc_timeout");
                    if(isAnyServiceDown)
                        masterStatus.add("any_probe_down");
                    break;

                case 1000:
                case 1200:
                case 1300:
                case 1500:
                case 1600:
                case 1700:
                case 1800:
                case 2000:
                case 2400:
                    masterStatus.add("any_probe_upload_started");
                    if(isAnyServiceDown)
                        masterStatus.add("any_probe_down");
                    break;

                // An upload counts as complete only if no in-scope service is down. Otherwise it
                // is still reported as started.
                case 3050:
                    if(isAnyServiceDown)
                    {
                        masterStatus.add("any_probe_upload_started");
                        masterStatus.add("any_probe_down");
                    }
                    else
                        masterStatus.add("all_probe_upload_complete");
                    break;

                // Unlike 3110, these statuses never add any_probe_down.
                case 3100:
                case 3120:
                    masterStatus.add("any_probe_upgrade_failed");
                    break;

                case 3110:
                    masterStatus.add("any_probe_upgrade_failed");
                    if(isAnyServiceDown)
                        masterStatus.add("any_probe_down");
                    break;

                case 3400:
                case 3410:
                case 3500:
                case 3510:
                    if (isAPMOnlyUpgrade()) {
                        masterStatus.add("apm_upgrade_in_progress");
                    } else if (UpgradeSHCCommonUtil.getInstance().isCentral()) {
                        masterStatus.add("any_probe_upgrade_inprogress");
                        if (isSelectiveUpgradeInProgress() && !isCentralSelectedForUpgrade()) {
                            masterStatus.add("any_probe_upgrade_inprogress_central_excluded");
                        }
                    } else if (isFosService()) {
                        masterStatus.add("self_fos_upgrade_in_progress");
                    }
                    // Set for every status in this group, whichever branch added a label. Nothing
                    // in this class sets it back to false.
                    ITOMDeltaAgentConstants.isProbeUpgradeInProgress = true;
                    break;

                case 3700:
                    if (UpgradeSHCCommonUtil.getInstance().isCentral()) {
                        masterStatus.add("all_probe_upgrade_complete");
                        if (isSelectiveUpgradeInProgress() && !isCentralSelectedForUpgrade()) {
                            masterStatus.add("all_probe_upgrade_complete_central_excluded");
                        }
                    } else {
                        masterStatus.add("self_upgrade_complete");
                    }
                    // falls through to the file resync check
                case 3800:
                    if (isFileResyncFailed(null, null)) {
                        masterStatus.add("file_resync_failed");
                    } else {
                        masterStatus.add("all_probe_upgrade_complete");
                    }
                    break;

                case 3900:
                    masterStatus.add("file_resync_failed");
                    break;
            }
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: masterStatus [ {0} ]", masterStatus);

            // Runs before "default" is added, and only when the row scan ran in selective mode and
            // the result holds all_probe_upgrade_complete. This covers the 3700 and 3800 paths and
            // a 3050 with no service down.
            if (isSelective && masterStatus.contains("all_probe_upgrade_complete")) {
                checkAndMarkSelectiveUpgradeCompleted();
            }

            if(masterStatus.isEmpty())
                masterStatus.add("default");

            return masterStatus;
        }
        else
        {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: patch integrity validation has been failed. Hence retruning the master status as [ {0} ]", "ppm_integrity_failed");
            masterStatus.add("ppm_integrity_failed");
            return masterStatus;
        }
    }

    public void updateUMDetails(String probeName, String serverMode, int status, String description, String remarks)
    {
        // The name is resolved to an id first, so the id lookup decides which record is written.
        long probeId = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);
        updateUMDetails(probeId, serverMode, status, description, remarks);
    }

    /**
     * Update the upgrade details for the servers
     */
    public void updateUMDetails(long id, String serverMode, int status, String description, String remarks)
    {
        // The standalone flag comes from the current state on every call, not from the caller.
        updateUMDetails(id, serverMode, status, description, remarks, isStandaloneProbeUpgrade());
    }
}
