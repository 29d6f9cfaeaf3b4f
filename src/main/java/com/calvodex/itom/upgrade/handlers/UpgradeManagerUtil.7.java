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
import com.adventnet.me.opmanager.server.util.PatchVersionChecker;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.sum.common.api.UpdateManagerAPIImpl;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckService;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.utils.common.RMEUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.w3c.dom.Element;

public class UpgradeManagerUtil {

    private final static Logger LOGGER = Logger.getLogger("itom.upgrade.manager");

    /**
     * Picks the response code for a probe's patch version request. Equal build numbers go through
     * the custom patch, QPPM and selective upgrade checks, and differing ones go through
     * isCompatible. The probe and addUpgradeDetailsToPatchVersionResponse both act on the response
     * and message strings.
     */
    public com.me.opmanager.extranet.remote.communication.fw.DataObject processPatchVersionRequest(Element elem, String nocPatchVersion, UpdateManagerAPIImpl update) {
        String productContext = elem.getAttribute("productContext");
        String[] productContextArray = RMEUtil.getArray(productContext);
        String fpVersions = elem.getAttribute("fpVersions");
        String[] fpVersionArray = RMEUtil.getArray(fpVersions);
        String indfpVersions = elem.getAttribute("indfpVersions");
        String[] indfpVersionArray = RMEUtil.getArray(indfpVersions);
        String patchVersion = elem.getAttribute("patchVersion");
        String patchDisplayVersion = elem.getAttribute("patchDisplayVersion");
        String productName = elem.getAttribute("productName");
        String productVersion = elem.getAttribute("productVersion");
        elem.getAttribute("moduleName");
        String probeBuildNumber = elem.getAttribute("buildNumber");
        String centralBuildNumber = NmsWrapperUtil.getBuildNumber();
        String regionID = elem.getAttribute("regionIdStr");
        String customPathIdsStr = elem.getAttribute("customPatchIssueIds");
        String isModulesPopulated = elem.getAttribute("isModulesPopulated");
        String isWarmStart = elem.getAttribute("warmStart");
        String isPrimaryServer = elem.getAttribute("isPrimaryServer");
        int status;
        // An empty patch version from the probe is treated as no patch version.
        if (patchVersion != null && patchVersion.equalsIgnoreCase("")) {
            patchVersion = null;
        }
        // Default response to be sent to the probe
        String response = "Acknowledged";
        String message = "";
        // DOM getAttribute returns an empty string for a missing attribute, so a probe without a
        // buildNumber takes the compatibility path below.
        if ((probeBuildNumber != null) && (probeBuildNumber.trim().equals(centralBuildNumber.trim()))) {
            response = "OK";
            message = "Both the central and probe having same build number";
            if ((nocPatchVersion != null && !nocPatchVersion.equals("")) || (patchVersion != null)) {
                // warmStart must be exactly "true" or "false" for one of these two checks to
                // apply; any other value leaves the response at OK. A warm start yields NEEDPATCH
                // only once modules are populated, while a cold start yields NEEDRESTART.
                if ("true".equalsIgnoreCase(isModulesPopulated) && PatchVersionChecker.getInstance().checkforCustomPatch(nocPatchVersion, patchVersion, regionID, customPathIdsStr)
                        && ("true".equalsIgnoreCase(isWarmStart))
                        && canPushInstalledCustomPatch(regionID, nocPatchVersion, patchVersion)) {
                    response = "NEEDPATCH";
                    // This text is compared verbatim in addUpgradeDetailsToPatchVersionResponse,
                    // so changing it stops the ppm attributes from being attached.
                    message = "Custom Patch applied in the central";
                }
                if (PatchVersionChecker.getInstance().checkforCustomPatch(nocPatchVersion, patchVersion, regionID, customPathIdsStr)
                        && ("false".equalsIgnoreCase(isWarmStart))
                        && canPushInstalledCustomPatch(regionID, nocPatchVersion, patchVersion)) {
                    response = "NEEDRESTART";
                    message = "Custom Patch applied in the central";
                }

                OpManagerLogger.DISTOUT.log("Going to check for upgrade manager QPPM failure", 1);
                // This runs after both custom-patch checks, so a QPPM failure or skip overrides
                // NEEDPATCH and NEEDRESTART.
                if (QPPMUpgradeUtil.getInstance().isProbeQPPMUpgradeFailed(regionID, isPrimaryServer)) {
                    // The probe has had a QPPM failure.
                    response = "QPPMFAILEDINPROBE";
                    message = "QPPM has failed in probe, stopping further communication";
                } else {
                    try {
                        OpManagerLogger.DISTOUT.log("Going to check for the upgrade manager skip status", 1);
                        // On this same-build path a skipped upgrade reuses QPPMFAILEDINPROBE, so
                        // the probe stops just as it does on a failure; only the message differs.
                        // If the check throws, the earlier response stands.
                        if (isUpgradeSkipEnabledForProbe(regionID)) {
                            response = "QPPMFAILEDINPROBE";
                            message = "QPPM upgrade has been skipped in probe, stopping further communication";
                        }
                    } catch (Exception e) {
                        OpManagerLogger.DISTOUT.log("Exception occurred while checking for upgrade skip enabling status :: " + e.getMessage(), 1);
                    }
                }
            }
            // Selective upgrade can replace OK, NEEDPATCH or NEEDRESTART, but never
            // QPPMFAILEDINPROBE. It is checked even when neither side has a patch version.
            if (!"QPPMFAILEDINPROBE".equals(response) && shouldPushSelectiveProbeUpgrade(regionID, isPrimaryServer)) {
                response = "NEEDPATCH";
                // This text must stay identical to the string checked in
                // addUpgradeDetailsToPatchVersionResponse.
                message = "Selective upgrade: applying QPM on the selected probe without a central upgrade";
            }
        } else {
            // Any status other than 0 or 3 means NEEDPATCH, unless the probe has upgrade skip
            // enabled. On this path that yields UPGRADESKIPENABLED instead of QPPMFAILEDINPROBE.
            status = update.isCompatible(productName, productVersion, patchVersion, patchDisplayVersion, productContextArray, fpVersionArray, indfpVersionArray);
            if (status == 0) {
                response = "OK";
            } else if (status == 3) {
                response = "UNKNOWN";
            } else {
                response = "NEEDPATCH";
                try {
                    OpManagerLogger.DISTOUT.log("Going to check for upgrade manager skip status", 1);
                    if (isUpgradeSkipEnabledForProbe(regionID)) {
                        response = "UPGRADESKIPENABLED";
                    }
                } catch (Exception e) {
                    OpManagerLogger.DISTOUT.log("Exception occurred while checking for upgrade skip enabling status :: " + e.getMessage(), 1);
                }
            }
            // On this path the message always comes from the compatibility check.
            message = update.getMessage();
            // A range-based patch on the probe turns an UNKNOWN result into NEEDPATCH; other
            // statuses are left as they are.
            if ((status == 3) && (patchVersion != null) && (patchVersion.contains("_range_"))) {
                response = "NEEDPATCH";
                String centralCurrentPatchVersion = update.getCurrentPatchDisplayVersion();
                message = patchVersion + " is installed in the current application and " + centralCurrentPatchVersion + " is installed in the Central";
                OpManagerLogger.DISTOUT.log("Build version range based QPM is applied in the Probe..", 4);
            }
        }
        OpManagerLogger.DISTOUT.log("Patch Version response message to be sent to DMS  is  " + message + " response : " + response, 4);
        return SPPNOCHandler.getInstance().sendPatchVersionResponse(response, message);
    }

    /**
     * Adds upgrade attributes to the response element. A missing or unreadable
     * upgrade_config.properties only skips the two script-upgrade attributes, and the rest still
     * runs. When the file lacks the keys, script upgrade defaults to "true" and its build number
     * defaults to buildNumber.
     */
    public void addUpgradeDetailsToPatchVersionResponse(Element request, String response, String message, String buildNumber, String nocPatchVersion) {
        try {
            File upgradeConfigFile = new File(PureUtils.rootDir + "conf" + File.separator + "upgrade_config.properties");
            if (upgradeConfigFile.exists() && upgradeConfigFile.isFile()) {
                Properties upgradeConfigProps = new Properties();
                try (InputStream upgradeConfigIn = new FileInputStream(upgradeConfigFile)) {
                    upgradeConfigProps.load(upgradeConfigIn);
                }
                String allowScriptUpgrade = upgradeConfigProps.getProperty("allow.itom.script.upgrade", "true");
                String allowScriptUpgradeBuildNumber = upgradeConfigProps.getProperty("allow.itom.script.upgrade.buildnumber", buildNumber);
                request.setAttribute("allow.itom.script.upgrade", allowScriptUpgrade);
                request.setAttribute("allow.itom.script.upgrade.buildnumber", allowScriptUpgradeBuildNumber);
                OpManagerLogger.DISTOUT.log("UpgradeManagerUtil.addUpgradeDetailsToPatchVersionResponse() :: allow.itom.script.upgrade : " + allowScriptUpgrade + " :: allow.itom.script.upgrade.buildnumber : " + allowScriptUpgradeBuildNumber, 4);
            } else {
                OpManagerLogger.DISTOUT.log("UpgradeManagerUtil.addUpgradeDetailsToPatchVersionResponse() :: upgrade_config.properties file does not exist in the expected location :: " + upgradeConfigFile.getAbsolutePath(), 4);
            }
        } catch (Exception e) {
            OpManagerLogger.DISTOUT.log("UpgradeManagerUtil.addUpgradeDetailsToPatchVersionResponse() :: Exception while reading upgrade_config.properties :: " + e.getMessage(), 4);
        }
        if ("NEEDPATCH".equals(response) || "NEEDRESTART".equals(response)) {
            request.setAttribute("customPatchMismatch", "true");
            OpManagerLogger.DISTOUT.log("UpgradeManagerUtil.addUpgradeDetailsToPatchVersionResponse() :: Setting customPatchMismatch=true for QPM response :: " + response, 4);
        }
        Properties ppmProps = getStoredPPMProps();
        String[] upgradeStatus = getUpgradeStatus();
        List<String> masterUpgradeStatus = getMasterStatus();
        OpManagerLogger.DISTOUT.log("The stored service pack properties :: " + ppmProps + " :: upgrade status :: " + Arrays.toString(upgradeStatus) + " :: master upgrade status :: " + masterUpgradeStatus + " :: noc patch version :: " + nocPatchVersion + " :: build number ::" + buildNumber, 1);
        // ppm attributes are considered only when stored PPM properties exist and at least one
        // current upgrade status appears in the master status list.
        if (!ppmProps.isEmpty() && Arrays.stream(upgradeStatus).anyMatch(masterUpgradeStatus::contains)) {
            try {
                // A probe gets ppmName and ppmSize through any one of three checks: the
                // custom-patch message with a QPPM upgrade whose QPPM_PATCH_VERSION equals the
                // central patch version, the selective-upgrade message with selective upgrade
                // enabled, or a stored BUILD_NUMBER equal to buildNumber. The messages are matched
                // verbatim against the ones set in processPatchVersionRequest. buildNumber is
                // parsed only when the first two checks fail; a non-numeric value then lands in
                // the catch and no ppm attributes are added. A missing BUILD_NUMBER defaults to -1
                // and matches only a buildNumber of -1.
                if ((message.equals("Custom Patch applied in the central")
                        && QPPMUpgradeUtil.getInstance().isQPPMUpgrade(ppmProps)
                        && nocPatchVersion != null
                        && nocPatchVersion.equals(ppmProps.getProperty("QPPM_PATCH_VERSION", "")))
                        || (("Selective upgrade: applying QPM on the selected probe without a central upgrade").equals(message)
                        && QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(ppmProps))
                        || (Long.parseLong(ppmProps.getProperty("BUILD_NUMBER", "-1")) == Long.parseLong(buildNumber))) {
                    request.setAttribute("ppmName", (String) ppmProps.get("PPM_NAME"));
                    request.setAttribute("ppmSize", (String) ppmProps.get("SIZE"));
                } else {
                    OpManagerLogger.DISTOUT.log("Sending the patch version response for upgrading probes via old sum model", 1);
                }
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("Exception occurred while validating the current build number with stored build number ", e);
            }
        }
    }

    /**
     * True only when selective upgrade is enabled and the central's STATUS is exactly 1000. A
     * missing STATUS fails to parse and, like any other exception, yields false.
     */
    public boolean isAwaitingServiceSelection() {
        boolean isAwaiting = false;
        try {
            if (QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(getStoredPPMProps())) {
                Properties centralDetails = getUMDetailsForID(getCurrentServerId(), getCurrentServerMode());
                int status = Integer.parseInt(String.valueOf(centralDetails.get("STATUS")));
                isAwaiting = status == 1000;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isAwaitingServiceSelection() :: Exception while checking selection state ", e);
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.isAwaitingServiceSelection() :: isAwaiting [ {0} ]", isAwaiting);
        return isAwaiting;
    }

// Read the central ee details based on current server id and current server mode
    private boolean isCentralAwaitingServiceSelection(Properties storedPpmProps) {
        try {
            if (!QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(storedPpmProps)) {
                return false;
            }

            // Only the first matching row counts; no row or a null STATUS gives false.
            SelectQuery sq = new SelectQueryImpl(new Table("EEUpgradeDetails"));
            sq.addSelectColumn(new Column("EEUpgradeDetails", "STATUS"));
            Criteria probeIDCriteria = new Criteria(new Column("EEUpgradeDetails", "PROBEID"), getLong(getCurrentServerId()), 0);
            Criteria serverModeCriteria = new Criteria(new Column("EEUpgradeDetails", "SERVERMODE"), getCurrentServerMode(), 0);
            sq.setCriteria(probeIDCriteria.and(serverModeCriteria));

            try (DataSet ds = RelationalAPI.getInstance().executeQuery(sq, NmsUtil.relapi.getConnection())) {
                if (ds.next()) {
                    Object val = ds.getValue("STATUS");
                    boolean retVal = val != null && getInt(val) == 1000;
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.isCentralAwaitingServiceSelection() :: Returning [ {0} ]", retVal);
                    return retVal;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isCentralAwaitingServiceSelection() :: Exception while reading central status ", e);
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.isCentralAwaitingServiceSelection() :: Returning false as default.");
        return false;
    }

    /**
     * Sets the flag on every EEUpgradeDetails row for the probe. Failures are only logged, so
     * callers cannot tell whether the flag was stored.
     */
    private void updateUpgradeSkipForProbe(long probeID, boolean isUpgradeSkipEnabled) {
        try {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateUpgradeSkipForProbe() :: Updating the upgrade skip for probe [ {0} ] isUpgradeSkipEnabled [ {1} ]", new Object[]{probeID, isUpgradeSkipEnabled});
            UpdateQuery updQuery = new UpdateQueryImpl("EEUpgradeDetails");
            updQuery.setUpdateColumn("UPGRADESKIPENABLED", isUpgradeSkipEnabled);
            updQuery.setCriteria(new Criteria(new Column("EEUpgradeDetails", "PROBEID"), getLong(probeID), 0));
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateUpgradeSkipForProbe() :: updQuery :: {0}", updQuery);
            DataAccess.update(updQuery);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateUpgradeSkipForProbe() :: Exception occurred while updating probe upgrade status ", e);
        }
    }

    public void updateProbeUpgradeStatus(String skipForProbeID) {
        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateProbeUpgradeStatus() :: Probe upgrade skip list : {0} ", skipForProbeID);
            List<String> probeNamesToBeSkipped = new ArrayList<String>();
            if (skipForProbeID != null && !skipForProbeID.isEmpty()) {
                String[] probeIDs = skipForProbeID.split(",");
                // Each ID is handled on its own, so a bad ID is logged and the rest still go
                // through. The skip flag is written first, so a failure in getProbeName leaves it
                // set without the status update or the audit entry.
                for (String probeID : probeIDs) {
                    try {
                        long probeId = getLong(probeID);
                        updateUpgradeSkipForProbe(probeId, true);
                        probeNamesToBeSkipped.add(OpmeeHandler.getInstance().getProbeName(probeID));
                        updateUMDetails(probeId, null, 500, "webclient.upgrade.manager.topband.skip.upgrade", "");
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateProbeUpgradeStatus() :: Exception occurred while updating probe upgrade skip status ", e);
                    }
                }
            }
            // The audit log is updated even when the input is null or empty, with an empty name
            // list.
            HealthCheckService.getInstance().updateProbeSkipInAuditLog(probeNamesToBeSkipped);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateProbeUpgradeStatus() :: Exception occurred while updating probe upgrade status with ProbeID: '{0}'", new Object[]{skipForProbeID, e});
        }
    }

    /**
     * Returns false only when building or running the update throws.
     */
    private boolean updateSelectedForUpgrade(long probeID, boolean isSelectedForUpgrade) {
        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateSelectedForUpgrade() :: Updating selection for probe [ {0} ] isSelectedForUpgrade [ {1} ]", new Object[]{probeID, isSelectedForUpgrade});
            UpdateQuery updQuery = new UpdateQueryImpl("EEUpgradeDetails");
            updQuery.setUpdateColumn("ISSELECTEDFORUPGRADE", isSelectedForUpgrade);
            updQuery.setCriteria(new Criteria(new Column("EEUpgradeDetails", "PROBEID"), getLong(probeID), 0));
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateSelectedForUpgrade() :: updQuery :: {0}", updQuery);
            DataAccess.update(updQuery);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateSelectedForUpgrade() :: Exception occurred while updating probe selection status ", e);
            return false;
        }
    }

    /*
     * Marks the probes other than the central as selected or not selected for upgrade,
     * according to the selection scope
     */
    private boolean updateProbesSelectedForUpgrade(QPPMUpgradeUtil.SelectionScope selectionScope, List<Long> selectedProbes) {
        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateProbesSelectedForUpgrade() :: Updating selection for probes :: scope [ {0} ] selectedProbeIDs {1}", new Object[]{selectionScope, selectedProbes});
            Column probeIDColumn = new Column("EEUpgradeDetails", "PROBEID");
            long centralID = getLong(getCurrentServerId());
            boolean isProbeListScope = selectionScope == QPPMUpgradeUtil.SelectionScope.CENTRAL_AND_SELECTED
                    || selectionScope == QPPMUpgradeUtil.SelectionScope.SELECTED_PROBES_ONLY;
            // A probe-list scope with an empty list falls to the else branch, so every probe other
            // than the central is deselected.
            if (isProbeListScope && !selectedProbes.isEmpty()) {
                Object[] selected = selectedProbes.toArray();
                // Clear the selection for the unselected probes, and then set it for the selected ones
                updateSelectedForUpgrade(
                        new Criteria(probeIDColumn, Long.valueOf(centralID), 1)
                                .and(new Criteria(probeIDColumn, selected, 9)), false);
                updateSelectedForUpgrade(
                        new Criteria(probeIDColumn, Long.valueOf(centralID), 1)
                                .and(new Criteria(probeIDColumn, selected, 8)), true);
            } else {
                // Every probe other than the central is selected only for the all-probes scope
                updateSelectedForUpgrade(
                        new Criteria(probeIDColumn, Long.valueOf(centralID), 1),
                        selectionScope == QPPMUpgradeUtil.SelectionScope.CENTRAL_AND_ALL_PROBES);
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateProbesSelectedForUpgrade() :: Exception occurred while updating probe selection status ", e);
            return false;
        }
    }

    /*
     * Updates the excluded patch versions of the probes other than the central, so that
     * the staged patch is excluded for the probes that are not selected
     */
    private boolean updateProbesExcludedPatchVersions(QPPMUpgradeUtil.SelectionScope selectionScope, List<Long> selectedProbes) {
        try {
            // A missing QPPM_PATCH_VERSION gives "", and then no staged exclusion is added for any
            // probe.
            String stagedPatchVersion = getStoredPPMProps().getProperty("QPPM_PATCH_VERSION", "");
            String installedPatchVersion = SPPNOCHandler.getInstance().getNocPatchVersion();
            boolean isProbeListScope = selectionScope == QPPMUpgradeUtil.SelectionScope.CENTRAL_AND_SELECTED
                    || selectionScope == QPPMUpgradeUtil.SelectionScope.SELECTED_PROBES_ONLY;
            SelectQuery selectQuery = new SelectQueryImpl(new Table("EEUpgradeDetails"));
            selectQuery.addSelectColumn(new Column("EEUpgradeDetails", "*"));
            selectQuery.setCriteria(new Criteria(new Column("EEUpgradeDetails", "PROBEID"),
                    getLong(getCurrentServerId()), 1));
            DataObject dataObject = DataAccess.get(selectQuery);
            // Probes that already exclude the installed patch version, when it differs from
            // the staged one, keep excluding it
            Set<Long> excludedFromInstalled = new HashSet<>();
            for (Iterator<Row> i = dataObject.getRows("EEUpgradeDetails"); i.hasNext(); ) {
                Row row = i.next();
                // A probe keeps its installed-version exclusion only while the installed and
                // staged versions differ. Once they match, the old exclusion is cleared. This pass
                // reads every row before the next loop changes any of them.
                if (installedPatchVersion != null && !installedPatchVersion.equals(stagedPatchVersion)
                        && getExcludedPatchVersions(row).contains(installedPatchVersion)) {
                    excludedFromInstalled.add(getLong(row.get("PROBEID")));
                }
            }
            for (Iterator<Row> i = dataObject.getRows("EEUpgradeDetails"); i.hasNext(); ) {
                Row row = i.next();
                long probeID = getLong(row.get("PROBEID"));
                boolean isSelected = selectionScope == QPPMUpgradeUtil.SelectionScope.CENTRAL_AND_ALL_PROBES
                        || (isProbeListScope && selectedProbes.contains(probeID));
                // LinkedHashSet keeps the installed version ahead of the staged one and drops a
                // duplicate.
                Set<String> excludedPatchVersions = new LinkedHashSet<>();
                if (excludedFromInstalled.contains(probeID)) {
                    excludedPatchVersions.add(installedPatchVersion);
                }
                if (!isSelected && !stagedPatchVersion.isEmpty()) {
                    excludedPatchVersions.add(stagedPatchVersion);
                }
                // Every exclusion list is rebuilt from scratch, so any version other than the
                // installed and staged ones drops out. For example, with installed P1 and staged
                // P2, a probe that already excluded P1 ends with "P1,P2" if not selected and "P1"
                // if selected. When nothing applies, the column is set to null rather than an
                // empty string.
                row.set("EXCLUDEDPATCHVERSIONS", excludedPatchVersions.isEmpty() ? null : String.join(",", excludedPatchVersions));
                dataObject.updateRow(row);
            }
            // All rows are written in one update after both passes.
            DataAccess.update(dataObject);
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateProbesExcludedPatchVersions() :: Updated the probe exclusions :: scope [ {0} ] staged [ {1} ] installed [ {2} ]", new Object[]{selectionScope, stagedPatchVersion, installedPatchVersion});
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateProbesExcludedPatchVersions() :: Exception occurred while updating the probe exclusions ", e);
            return false;
        }
    }

}
