package com.calvodex.itom.upgrade.handlers;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckService;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.me.opmanager.itomee.OpmeeHandler;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class UpgradeManagerUtil {

    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");
    private static volatile UpgradeManagerUtil upgradeManagerUtil = null;
    private static Map<Long, String> probePPMDownloadPercentage = null;

    /**
     * Every row matching the criteria gets the same flag value.
     */
    private void updateSelectedForUpgrade(Criteria criteria, boolean isSelectedForUpgrade) throws Exception {

        UpdateQuery updQuery = new UpdateQueryImpl("EEUpgradeDetails");
        updQuery.setUpdateColumn("ISSELECTEDFORUPGRADE", isSelectedForUpgrade);
        updQuery.setCriteria(criteria);

        LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateSelectedForUpgrade() :: updQuery :: {0}", updQuery);
        DataAccess.update(updQuery);
    }

    /**
     * Resolves the human readable names of the services that were selected for upgrade. Central appears as-is
     * while probes are resolved through the probe handler, falling back to the probe ID.
     *
     * @param selectionScope Selection scope
     * @param selectedProbes Selected probe IDs
     * @return Comma separated selected service names
     */
    private String buildSelectedServiceNames(QPPMUpgradeUtil.SelectionScope selectionScope, List<Long> selectedProbes) {

        List<String> names = new ArrayList<>();

        try {
            if (selectionScope.isCentralIncluded()) {
                names.add("Central");
            }
            // For all probes, one "All probes" entry stands in for the individual probe names.
            if (selectionScope == QPPMUpgradeUtil.SelectionScope.CENTRAL_AND_ALL_PROBES) {
                names.add("All probes");
            }
            else if (selectedProbes != null) {
                for (Long probeID : selectedProbes) {
                    // A lookup exception ends the loop, and the names gathered so far are still
                    // returned.
                    String probeName = OpmeeHandler.getInstance().getProbeName(String.valueOf(probeID));
                    names.add(probeName != null && !probeName.trim().isEmpty() ? probeName : String.valueOf(probeID));
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.buildSelectedServiceNames() :: Exception while resolving the selected service names ", e);
        }

        // An empty selection yields "-" rather than an empty string.
        return names.isEmpty() ? "-" : String.join(", ", names);
    }

    private void resetAllServiceSelection() {
        try {
            // Every service is marked selected. The current server is skipped in the loop because
            // it was set just above.
            updateSelectedForUpgrade(getCurrentServerId(), true);
            List allProbeIDs = getProbeInfo(0, null);
            for (Object probeObj : allProbeIDs) {
                long probeID = (long) probeObj;
                if (probeID == getCurrentServerId()) {
                    continue;
                }
                updateSelectedForUpgrade(probeID, true);
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.resetAllServiceSelection() :: Exception occurred while resetting service selection ", e);
        }
    }

    /**
     * Is the given server part of the current upgrade.
     *
     * @param probeID ServerID to be checked
     * @return <code>true</code> if the given server is part of the upgrade / <code>false</code> otherwise
     */
    public boolean isSelectedForUpgrade(long probeID) {

        boolean isSelected = true;
        SelectQuery sq;

        try {
            sq = new SelectQueryImpl(new Table("EEUpgradeDetails"));

            sq.addSelectColumn(new Column("EEUpgradeDetails", "ISSELECTEDFORUPGRADE"));
            sq.setCriteria(new Criteria(new Column("EEUpgradeDetails", "PROBEID"), getLong(probeID), 0));

            try(DataSet ds = RelationalAPI.getInstance().executeQuery(sq, NmsUtil.relapi.getConnection())) {
                if (ds.next()) {
                    Object val = ds.getValue("ISSELECTEDFORUPGRADE");
                    // A null column value counts as selected. So do a missing row and a failed
                    // query, because isSelected starts as true.
                    isSelected = val == null || Boolean.parseBoolean(String.valueOf(val));
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isSelectedForUpgrade() :: Exception while reading selection for probe [ {0} ]", new Object[]{probeID, e});
        }

        return isSelected;
    }

    /**
     * Applies the service selection made by the user in the UI and starts the selective upgrade.
     *
     * @param scope                Selection scope (refer {@link QPPMUpgradeUtil.SelectionScope})
     * @param selectedProbeIDsCsv  Comma separated probe IDs that are included in the upgrade (applicable only for selected probes)
     * @return <code>true</code> if the selection is applied successfully / <code>false</code> otherwise
     */
    public boolean applyServiceSelection(String scope, String selectedProbeIDsCsv) {
        try {
            QPPMUpgradeUtil.SelectionScope selectionScope = QPPMUpgradeUtil.SelectionScope.getSelectionScope(Integer.parseInt(scope));
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.applyServiceSelection() :: scope [ {0} ] selectedProbeIDs [ {1} ]", new Object[]{scope, selectedProbeIDsCsv});

            if (selectionScope == null) {
                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.applyServiceSelection() :: Unknown selection scope [ {0} ]. Hence not starting the selective upgrade.", scope);
                return false;
            }

            // One unparsable ID rejects the whole selection before anything is written.
            List<Long> selectedProbes = new ArrayList<>();
            if (selectedProbeIDsCsv != null && !selectedProbeIDsCsv.trim().isEmpty()) {
                for (String probeID : selectedProbeIDsCsv.split(",")) {
                    try {
                        selectedProbes.add(getLong(probeID.trim()));
                    }
                    catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.applyServiceSelection() :: Exception while parsing probe ID [ {0} ]. Hence not starting the selective upgrade.", probeID);
                        LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.applyServiceSelection() :: Exception details: ", e);
                        return false;
                    }
                }
            }

            List allProbeIDs = getProbeInfo(0, null);

            // At least one listed ID must be a known probe other than central. Unknown IDs are
            // otherwise ignored.
            if (selectionScope == QPPMUpgradeUtil.SelectionScope.SELECTED_PROBES_ONLY) {
                boolean found = selectedProbes.stream().anyMatch(probe ->  probe != getCurrentServerId() && allProbeIDs.contains(probe));
                if(!found) {
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.applyServiceSelection() :: No probe of this setup is selected [ {0} ]. Hence not starting the selective upgrade.", selectedProbeIDsCsv);
                    return false;
                }
            }

            boolean isSelectionPersisted = updateSelectedForUpgrade(getCurrentServerId(), selectionScope.isCentralIncluded());

            List<String> selectedProbeNames = new ArrayList<>();
            // This loop only collects names for the stored property; the probe rows are written by
            // updateProbesSelectedForUpgrade.
            for (Object probeObj : allProbeIDs) {
                long probeID = (long)probeObj;
                if (probeID == getCurrentServerId()) {
                    continue;
                }

                boolean isSelected;
                switch (selectionScope) {
                    case CENTRAL_AND_ALL_PROBES:
                        isSelected = true;
                        break;
                    case CENTRAL_ONLY:
                        isSelected = false;
                        break;
                    default:
                        // Covers SELECTED_PROBES_ONLY and any other scope without its own case.
                        isSelected = selectedProbes.contains(probeID);
                        break;
                }

                if (isSelected) {
                    String probeName = OpmeeHandler.getInstance().getProbeName(String.valueOf(probeID));
                    if (probeName != null && !probeName.trim().isEmpty()) {
                        selectedProbeNames.add(probeName.trim());
                    }
                }
            }

            // Short-circuits, so if the central row was not persisted, no probe rows or excluded
            // patch versions are written.
            isSelectionPersisted = isSelectionPersisted && updateProbesSelectedForUpgrade(selectionScope, selectedProbes) && updateProbesExcludedPatchVersions(selectionScope, selectedProbes);

            if (!isSelectionPersisted) {
                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.applyServiceSelection() :: One or more services could not be persisted. Hence not starting the selective upgrade.");
                return false;
            }

            // The stored properties are written only after every selection row is persisted. Probe
            // names are trimmed and blank names are left out.
            updateStoredPPMProperty("QPM_SELECTED_PROBE_NAMES", String.join(",", selectedProbeNames));
            // Read back from the table rather than from the scope, so the property matches what
            // was actually persisted.
            updateStoredPPMProperty("QPM_CENTRAL_SELECTED", String.valueOf(isSelectedForUpgrade(getCurrentServerId())));

            QPPMUpgradeUtil.getInstance().auditQPMPhase("QPM_SERVICE_SELECTION", "Service selection done - scope [ " + selectionScope + " ] services [ " + buildSelectedServiceNames(selectionScope, selectedProbes) + " ]");

            // Runs only after persistence and the audit entry. Any earlier failure returns false
            // without starting the upgrade.
            startSelectiveUpgradeProcess();
            return true;
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.applyServiceSelection() :: Exception while applying service selection ", e);
            return false;
        }
    }

    /**
     * Starts the upgrade process for the selected servers. Central, if selected, does the health check;
     * otherwise its health check is marked as skipped. On central, the PPM download request is sent to the probes.
     */
    private void startSelectiveUpgradeProcess() {

        boolean isCentralSelected = isSelectedForUpgrade(getCurrentServerId());
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.startSelectiveUpgradeProcess() :: isCentralSelected [ {0} ]", isCentralSelected);

        if (isCentralSelected) {
            updateUMDetails(getCurrentServerId(), getCurrentServerMode(), 2000, "", "");
            // The health check runs on its own thread, so applyServiceSelection returns without
            // waiting for it.
            Runnable centralHealthCheck = () -> {
                startHealthCheckInPeer(null);
                HealthCheckService.getInstance().startHealthCheckService(getStoredPPMProps().getProperty("PPM_NAME", ""));
            };
            new Thread(centralHealthCheck, "CentralHealthCheckThread").start();
        }
        else {
            updateUMDetails(getCurrentServerId(), getCurrentServerMode(), 3050, "", "");
        }

        // The probe download request is sent from central whether or not central itself is
        // selected.
        if (UpgradeSHCCommonUtil.getInstance().isCentral()) {
            Runnable runnable = () -> sendPPMDownloadRequestToProbe(0L);
            Thread ppmDownloadRequestThread = new Thread(runnable,"PPMDownloadRequestThread");
            ppmDownloadRequestThread.start();
        }

    }

    public static String getProductHome() {

        String productHome = UpgradeManagerConstants.rootDir;
        try {
            productHome = new File(productHome).getCanonicalPath();
            // Backslashes are doubled, e.g. C:\Prod becomes C:\\Prod. If the canonical path fails,
            // the raw rootDir is returned unchanged.
            productHome = productHome.replace("\\" , "\\\\");
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.getProductHome() :: Exception occurred while getting the product canonical path ", e);
        }

        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getProductHome() :: productHome [ {0} ]", productHome);
        return productHome;
    }

    public static boolean isSmartUpgradeStart() {
        File file = new File(UpgradeManagerConstants.UM_DIR + File.separator + "smartupgradestart.txt");
        boolean isStatusFilePresent = file.exists();
        LOGGER.log(Level.INFO, "Is smartupgradestart file exsits [ {0} ]", isStatusFilePresent);
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.isSmartUpgradeStart() :: Current server role [ {0} ]", NmsUtil.getServerRole());
        // Always false on a probe, even when the status file exists.
        return !(UpgradeSHCCommonUtil.getInstance().isProbe()) && isStatusFilePresent;
    }

    public List fetchCheckListForUpgradeFromDB(long buildNumber, boolean isPre) {
        LOGGER.log(Level.INFO, "fetchCheckListForUpgradeFromDB() :: buildNumber : {0} isPre : {1}", new Object[]{buildNumber, isPre});

        List<String> checkList = new ArrayList<>();

        if (QPPMUpgradeUtil.getInstance().isQPPMUpgrade(upgradeManagerUtil.getStoredPPMProps())) {
            // addAll copies into a modifiable list, so the remove below works even though the
            // build properties list is fixed-size.
            checkList.addAll(fetchCheckListFromBuildProperties());
            checkList.addAll(UpgradeSHCCommonUtil.getInstance().getPreCheckList());

            // The probe cascade message is removed when central is excluded or no other probe is
            // selected.
            if (QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(upgradeManagerUtil.getStoredPPMProps()) && !shouldShowProbeCascadeChecklistMessage()) {
                checkList.remove("webclient.upgrade.manager.checklist.probe.automatic.upgrade");
            }
        }
        else if (isAPMOnlyUpgrade()) {
            LOGGER.log(Level.INFO, "fetchCheckListForUpgradeFromDB() :: Updating the checklist from APM only upgrade");

            // The message is added only for server role 1; the list stays empty otherwise.
            if (NmsUtil.getServerRole() == 1) {
                checkList.add("webclient.upgrade.manager.checklist.probe.automatic.upgrade");
            }

        } else {

            try {
                SelectQueryImpl sq = new SelectQueryImpl(new Table("UpgradeCheckList"));
                sq.addSelectColumn(new Column("UpgradeCheckList", "*"));
                Criteria isPreCriteria = new Criteria(new Column("UpgradeCheckList", "ISPRE"), isPre, 0);
                Criteria buildNoCriteria = new Criteria(new Column("UpgradeCheckList", "BUILDNUMBER"), buildNumber, 0);
                // A row must match both the pre/post flag and the build number.
                sq.setCriteria(isPreCriteria.and(buildNoCriteria));

                DataObject dataObj = DataAccess.get(sq);
                Iterator itr = dataObj.getRows("UpgradeCheckList");

                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    checkList.add((String) row.get("CHECKLISTMESSAGE"));
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception while fetchCheckListForUpgradeFromDB. ", ex);
            }

        }

        LOGGER.log(Level.INFO, "fetchCheckListForUpgradeFromDB() :: checkList : {0}", checkList);
        return checkList;

    }

    private boolean shouldShowProbeCascadeChecklistMessage() {
        try {
            // With central excluded, the probe cascade message is never shown.
            if (!isSelectedForUpgrade(getCurrentServerId())) {
                return false;
            }
            List allProbeIDs = getProbeInfo(0, null);
            for (Object probeObj : allProbeIDs) {
                long probeID = (long) probeObj;
                if (probeID == getCurrentServerId() || !isSelectedForUpgrade(probeID)) {
                    continue;
                }
                return true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "shouldShowProbeCascadeChecklistMessage() :: Defaulting to show. Exception while evaluating selection ", e);
            // On failure the message is shown rather than hidden.
            return true;
        }
        return false;
    }

    /**
     * Fetches checklist messages from build.properties file.
     *
     * @return List of checklist message keys
     */
    private List<String> fetchCheckListFromBuildProperties() {
        List<String> checkList = new ArrayList<>();

        try {
            Properties buildProps = new Properties();

            try (InputStream inputStream = new FileInputStream(UpgradeManagerConstants.UM_DIR + File.separator+ "build.properties")) {
                buildProps.load(inputStream);

                String checklist = buildProps.getProperty("CHECKLIST");
                if(checklist !=null && !checklist.isEmpty()) {
                    // All whitespace is stripped before splitting, so "a, b" gives ["a", "b"].
                    // Arrays.asList returns a fixed-size list, so callers copy it before adding or
                    // removing.
                    checklist = checklist.replaceAll("\\s+", "");
                    checkList = Arrays.asList(checklist.split(","));
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while reading checklist from build.properties", e);
        }

        LOGGER.log(Level.INFO, "fetchCheckListFromBuildProperties() :: checkList from build.properties : {0}", checkList);
        return checkList;
    }

    public void sendCurrentPPMStatus() {
        try {
            Properties toSend = new Properties();
            toSend.put("ppmStatus", getMasterStatus());
            sendStatusToUI(null, toSend, -2L);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.sendCurrentPPMStatus() :: Exception occurred while sending current PPM status to UI.", e);
        }
    }

    public JSONObject getPPMIntegrityFailureJSONObject() throws Exception {
        // A missing property counts as verified, so only an explicit false is a failure.
        boolean isOPMIntegrityFailure = !Boolean.parseBoolean(getStoredPPMProps().getProperty("IS_PATCH_INTEGRITY_VERIFIED", "true"));
        boolean isApmIntegrityFailure = AppManagerUpgradeUtil.getInstance().isAPMPatchIntegrityFailed();
        Map<String, Object> toRet = new HashMap<>();
        // Code 15000 and the message are always set. The integrity keys are added only for the
        // side or sides that failed.
        toRet.put("code", 15000);
        toRet.put("message", NmsUtil.GetString("webclient.upgrade.manager.ppm.validation.failure"));

        if (isOPMIntegrityFailure && isApmIntegrityFailure) {
            toRet.put("opm_ppm_integrity_failed", UpdateManagerUtil.CERT_URL);
            toRet.put("apm_ppm_integrity_failed", AppManagerUpgradeUtil.getInstance().getPPMVerificationCertificateURL());
        } else if (isOPMIntegrityFailure) {
            toRet.put("opm_ppm_integrity_failed", UpdateManagerUtil.CERT_URL);
        }
        else if (isApmIntegrityFailure) {
            toRet.put("apm_ppm_integrity_failed", AppManagerUpgradeUtil.getInstance().getPPMVerificationCertificateURL());
        }
        return convertMapToJson(toRet);
    }

    public void doPrevSUMSkipDeletion() {
        // This is the same file canSkipProbeUpgrade reads, so after deletion the probe upgrade
        // skip reads as disabled.
        File sumSkipFile = new File(UpgradeManagerConstants.UM_PPM_PROPS);
        LOGGER.log(Level.INFO, "Going to check and delete sum skip file :: sumSkipFile [ {0} ] :: isExists [ {1} ]", new Object[]{sumSkipFile.getAbsolutePath(), sumSkipFile.exists()});

        if (sumSkipFile.exists()) {
            // delete() is evaluated as a log argument, so it runs whatever the log level is. Keep
            // it unconditional if this line is changed.
            LOGGER.log(Level.INFO, "Deleting the sum skip file [ {0} ]", sumSkipFile.delete() );
        }

    }

    public boolean canSkipProbeUpgrade() {
        boolean canSkip = false;

        File umPPMPropsFile = new File(UpgradeManagerConstants.UM_PPM_PROPS);
        // A missing file or one that can't be read means the skip is not allowed.
        if (umPPMPropsFile.exists()) {
            try (InputStream inputStream = new FileInputStream(umPPMPropsFile)) {
                Properties umPPMProps = new Properties();
                umPPMProps.load(inputStream);
                canSkip = Boolean.parseBoolean(umPPMProps.getProperty("probe.upgrade.skip.enabled", "false"));
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.canSkipProbeUpgrade() :: Exception occurred while probe upgrade skip check." ,e);
            }
        }

        LOGGER.log(Level.INFO, "UpgradeManagerUtil.canSkipProbeUpgrade() :: is option to skip Probe upgrade enabled :: {0}", canSkip);
        return canSkip;
    }

    public Properties getPPMBuildNumberForResponse(List<String> masterStatus) {
        Properties ppmProps = new Properties();
        try {
            String [] status = { "awaiting_service_selection", "self_health_check_inprogress", "self_upload_completed", "self_upload_failed", "any_probe_upload_started", "any_probe_upload_failed", "all_probe_upload_complete", "shc_timeout", "self_upgrade_complete", "any_probe_upgrade_inprogress", "any_probe_upgrade_failed", "all_probe_upgrade_complete", "any_probe_upgrade_inprogress_central_excluded", "all_probe_upgrade_complete_central_excluded","self_fos_upgrade_in_progress","apm_upgrade_in_progress"};
            // The stored PPM properties are returned only while one of these statuses is present;
            // otherwise the result is empty.
            if(Arrays.stream(status).anyMatch(masterStatus :: contains)){
                ppmProps = getStoredPPMProps();
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getPPMBuildNumberForResponse() :: Exception occurred while getting PPM build number from stored PPM Props." ,e);
        }
        return ppmProps;
    }

    /**
     * Expects a desc such as "Downloading ## 40 :: webclient.upgrade.probe.ppm.download.speed = 2
     * MB/s". That example stores DOWNLOADSPEED "2 MB/s" and percentage "40", and returns
     * "Downloading". If an exception is thrown, desc is returned as far as it was trimmed.
     */
    private String updateDownloadSpeedDetails(Properties probePPMStatus, long probeid, String desc) {
        try {
            if (desc.contains(" :: ")) {

                boolean isDownloadSlow = checkForPPMDownloadSlowness(OpmeeHandler.getInstance().getProbeName(String.valueOf(probeid)), desc);
                if (isDownloadSlow) {
                    probePPMStatus.setProperty("PPM_DOWNLOAD_SLOW", String.valueOf(true));
                }

                // The speed suffix is cut off before the " ## " split, so the stored percentage
                // does not carry the speed text.
                String separator = "webclient.upgrade.probe.ppm.download.speed = ";
                String downloadSpeedInfo = desc.substring(desc.indexOf(separator) + separator.length());
                probePPMStatus.setProperty("DOWNLOADSPEED", downloadSpeedInfo);
                desc = desc.substring(0, desc.indexOf(" :: "));
            }

            if (desc.contains(" ## ")) {
                String[] message = desc.split(" ## ");
                desc = message[0];

                // The percentage is stored only when there is exactly one " ## " part after the
                // message.
                if(message.length == 2) {
                    probePPMDownloadPercentage.put(probeid, message[1]);
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateDownloadSpeedDetails() :: Exception occurred while updating download speed details." , e);
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateDownloadSpeedDetails() :: desc [ {0} ]", desc);
        return desc;
    }
}
