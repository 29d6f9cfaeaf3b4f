package com.calvodex.itom.upgrade.handlers;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckService;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCSession;
import com.me.opmanager.itomee.OpmeeHandler;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeManagerUtil {

  private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");

  private static AtomicBoolean isResetInProgress = null;

  public void resetUpgradeStatus() {

    isResetInProgress.set(true);

    // A failure in any step skips every later step, including the final status update; it is only
    // logged, and the closing log line still runs.
    try {

      LOGGER.log(Level.INFO,"Going to reset the upgrade manager status [ {0} ]",isResetInProgress.get());

      if (UpgradeSHCCommonUtil.getInstance().isCentral()) {
        // Probe stop requests run on their own thread, so the reset does not wait for each probe
        // session; failures there are logged in that thread and do not stop the reset.
        Runnable r = () -> stopPPMDownloadInAllProbes();
        Thread stopPPMThread = new Thread(r, "StopPPMDownloadThread");
        stopPPMThread.start();
      }

      // Read before the upgrade directories below are deleted, and passed to the final status
      // update.
      boolean isStandaloneProbeUpgrade = isStandaloneProbeUpgrade();

      HealthCheckService.getInstance().shutdownHealthCheckExecutor(false);

      QPPMUpgradeUtil.getInstance().auditQPMPhase("QPM_CANCELLED", "QPM cancelled");

      QPPMUpgradeUtil.getInstance().revertQPMHotswap();

      deleteFiles(new File(UpgradeManagerConstants.UM_DIR));

      deleteFiles(new File(AppManagerUpgradeUtil.Constants.APM_PPM_DIR));

      sendResetStatusToStandby();

      LOGGER.log(Level.INFO,"UpgradeManagerUtil.resetUpgradeStatus() :: Restoring trayicon state");
      OpmPostInvocationUtil.getInstance().restoreTrayIcon();

      HealthCheckService.getInstance().cancelSHCAutoRetrySchedule();

      // This runs last, so the stored status is reset only when every cleanup step above got
      // through.
      updateUMDetails(-2L, null, 500, "", "", isStandaloneProbeUpgrade);

    } catch (Exception e) {

      LOGGER.log(Level.SEVERE,"Exception occurred while resetting the SUM status", e);

    }

    LOGGER.log(Level.INFO,"The upgrade manager status has been restored [ {0} ]",isResetInProgress.get());

  }

  public void sendResetStatusToStandby() {

    /**
     * Clean old FOSUpgrade table rows
     * Send the reset signal
     */

    cleanupOldFOSRequest();

    java.util.Properties properties = new java.util.Properties();
    properties.setProperty("subTaskCode", String.valueOf(300));

    sendRequestToStandByServer(propertiesToString(properties), null);

  }

  private void cleanupOldFOSRequest() {

    try {

      Criteria condition = new Criteria(new Column("FOUpgradeTaskDetails", "ID"), -1, 1);
      DataAccess.delete(condition);

    } catch (Exception e) {

      LOGGER.log(Level.SEVERE,"Exception occurred while cleaning old fos upgrade action requests", e);

    }

  }

  private void stopPPMDownloadInAllProbes() {

    try {

      // Each name is cast to String; a non-String element throws and ends the loop, so later
      // probes get no stop request.
      List probeNames = OpmeeHandler.getInstance().getAllProbeNames();

      for (Object probeName : probeNames) {

        stopPPMDownloadInProbe((String) probeName, null, true);

      }

    } catch (Exception e) {

      LOGGER.log(Level.SEVERE,"Exception occurred while sending stop PPM request to all probes", e);

    }

  }

  public void stopPPMDownloadInProbe(String probeName,String serverMode,boolean doCompleteCleanup) {

    try {

      LOGGER.log(Level.INFO,"Going to invoke stop PPM for probeName [ {0} ] :: doCompleteCleanup [ {1} ]",new Object[]{probeName,doCompleteCleanup});

      // Only a partial cleanup records a status row for the probe; a complete cleanup from the
      // reset path sends the request without it.
      if(!doCompleteCleanup){

        updateStatus(probeName, serverMode, 1300, "");

      }

      java.util.Properties serializeProperties = new java.util.Properties();

      serializeProperties.setProperty("doCompleteCleanup", String.valueOf(doCompleteCleanup));

      serializeProperties.setProperty("probeName", probeName);

      com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = DataObjectUtil.getDataObject(serializeProperties);

      dataObject.setNotificationType(574);

      java.util.Properties userProperties = new java.util.Properties();

      userProperties.put("operation", "add");

      dataObject.setUserProperties(userProperties);

      SPPNOCHandler.getInstance().getSession(probeName).sendDataToPeer(dataObject, 574, true);

      LOGGER.log(Level.INFO,"PPM download request has been sent successfully for [ {0} ] with ID [ {1} ]",new Object[]{probeName,574});

    } catch (Exception e) {

      LOGGER.log(Level.SEVERE,"Exception occurred while sending stop PPM request", e);

    }

  }

  public boolean isUpgradeSkipEnabledForProbe(String probeName) {

    LOGGER.log(Level.INFO,"Going to check upgrade skip status for probe name [ {0} ]",probeName);

    long probeID;

    // Stays false when the probe has no row, or when the ID lookup or query fails.
    boolean isUpgradeSkipEnabledForProbe = false;

    try {

      probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);
      LOGGER.log(Level.INFO,"ProbeID to check for upgrade skip [ {0} ]",probeID);

      SelectQuery statusSelectQuery = new SelectQueryImpl(new Table("EEUpgradeDetails"));

      statusSelectQuery.addSelectColumn(new Column("EEUpgradeDetails","*"));

      statusSelectQuery.setCriteria(new Criteria(new Column("EEUpgradeDetails","PROBEID"),probeID,0));

      DataObject statusDataObject = DataAccess.get(statusSelectQuery);

      @SuppressWarnings("unchecked")
      Iterator<Row> statusRows = statusDataObject.getRows("EEUpgradeDetails");

      LOGGER.log(Level.INFO,"UpgradeManagerUtil.isUpgradeSkipEnabledForProbe() :: statusRows [ {0} ]",statusRows);

      if(statusRows.hasNext()) {

        Row row = statusRows.next();

        // A null column becomes "null", which parses to false, so a missing value counts as skip
        // not enabled. Only the first row of the probe is read.
        isUpgradeSkipEnabledForProbe = Boolean.parseBoolean(String.valueOf(row.get("UPGRADESKIPENABLED")));

        LOGGER.log(Level.INFO,"UpgradeManagerUtil.isUpgradeSkipEnabledForProbe() :: isUpgradeSkipEnabledForProbe [ {0} ]",isUpgradeSkipEnabledForProbe);

      }

    } catch (Exception e) {

      LOGGER.log(Level.SEVERE,"Exception occurred while checking for upgrade skip ", e);

    }

    return isUpgradeSkipEnabledForProbe;

  }

  private boolean isExcludedFromInstalledPatch(String probeName, String installedPatchVersion) {

    /**
     * Checks whether the installed patch version is one of the excluded patch versions recorded for the probe.
     */

    boolean isExcluded = false;

    try {

      long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);

      SelectQuery statusSelectQuery = new SelectQueryImpl(new Table("EEUpgradeDetails"));

      statusSelectQuery.addSelectColumn(new Column("EEUpgradeDetails", "*"));

      statusSelectQuery.setCriteria(new Criteria(new Column("EEUpgradeDetails", "PROBEID"), probeID, 0));

      DataObject statusDataObject = DataAccess.get(statusSelectQuery);

      @SuppressWarnings("unchecked")
      Iterator<Row> statusRows = statusDataObject.getRows("EEUpgradeDetails");

      // Any row of the probe, primary or standby, can exclude it; the scan stops at the first row
      // that lists the version.
      while (statusRows.hasNext() && !isExcluded) {

        isExcluded = getExcludedPatchVersions(statusRows.next()).contains(installedPatchVersion);

      }

      LOGGER.log(Level.INFO, "UpgradeManagerUtil.isExcludedFromInstalledPatch() :: probe [ {0} ] probeID [ {1} ] installedPatchVersion [ {2} ] isExcluded [ {3} ]", new Object[] { probeName, probeID, installedPatchVersion, isExcluded });

    } catch (Exception e) {

      /**
       * Treat the probe as excluded on error.
       */
      isExcluded = true;

      LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.isExcludedFromInstalledPatch() :: Exception while reading the exclusions of probe [ " + probeName + " ]. Hence treating it as excluded.", e);

    }

    // A true result here makes canPushInstalledCustomPatch refuse the installed patch, so a failed
    // read withholds the patch from the probe rather than serving it.
    return isExcluded;

  }

  private Set<String> getExcludedPatchVersions(Row row) {

    /**
     * Parse the comma separated excluded patch versions of a probe into a set of patch versions.
     */

    Set<String> excludedPatchVersions = new LinkedHashSet<>();

    Object value = row.get("EXCLUDEDPATCHVERSIONS");

    if (value != null) {

      // Example: " 12.1 , ,12.2,12.1" gives {"12.1", "12.2"}; blanks are dropped, duplicates
      // collapse and first-seen order is kept.
      for (String patchVersion : String.valueOf(value).split(",")) {

        if (! patchVersion.trim().isEmpty()) {

          excludedPatchVersions.add(patchVersion.trim());

        }

      }

    }

    LOGGER.log(Level.INFO, "UpgradeManagerUtil.getExcludedPatchVersions() :: Retrieved excluded patch versions :: {0}", excludedPatchVersions);

    return excludedPatchVersions;

  }

  private boolean isBuildUpgrade() {

    /*
     * A build upgrade is a staged upgrade that is neither a QPPM upgrade nor an APM only upgrade.
     */

    try {

      java.util.Properties ppmProperties = getStoredPPMProps();

      // Empty stored properties mean nothing is staged, so this is false; a read failure is also
      // false.
      return !ppmProperties.isEmpty() && !QPPMUpgradeUtil.getInstance().isQPPMUpgrade(ppmProperties) && !isAPMOnlyUpgrade();

    } catch (Exception e) {

      LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isBuildUpgrade() :: Exception while reading the upgrade type. Hence treating it as not a build upgrade.", e);

      return false;

    }

  }

  private boolean clearExcludedPatchVersions() {

    /**
     * Clears the recorded selective upgrade exclusions of all the probes.
     */

    try {

      UpdateQuery updateQuery = new UpdateQueryImpl("EEUpgradeDetails");

      updateQuery.setUpdateColumn("EXCLUDEDPATCHVERSIONS", null);

      // No probe filter is applied, so exclusions are cleared for every probe row. The returned
      // flag tells the caller whether the update went through.
      updateQuery.setCriteria(new Criteria(new Column("EEUpgradeDetails", "EXCLUDEDPATCHVERSIONS"), null, 1));

      DataAccess.update(updateQuery);

      LOGGER.log(Level.INFO, "UpgradeManagerUtil.clearExcludedPatchVersions() :: Cleared the selective upgrade exclusions after the build upgrade.");

      return true;

    } catch (Exception e) {

      LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.clearExcludedPatchVersions() :: Exception occurred while clearing the selective upgrade exclusions ", e);

      return false;

    }

  }

  private void checkAndMarkSelectiveUpgradeCompleted() {

    /**
     * On the central server, records the completion of the selective upgrade cycle in the stored upgrade properties.
     */

    try {

      if (! UpgradeSHCCommonUtil.getInstance().isCentral()) {
        return;
      }

      java.util.Properties ppmProperties = getStoredPPMProps();

      // The completion flag is written once, and only when a selective probe list was stored;
      // non-central servers return above without writing.
      if (ppmProperties.containsKey("QPM_SELECTED_PROBE_NAMES") && ! Boolean.parseBoolean(ppmProperties.getProperty("QPM_SELECTIVE_UPGRADE_COMPLETED", "false"))) {

        updateStoredPPMProperty("QPM_SELECTIVE_UPGRADE_COMPLETED", "true");

      }

    } catch (Exception e) {

      LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.checkAndMarkSelectiveUpgradeCompleted() :: Exception while recording the selective upgrade completion ", e);

    }

  }

  private boolean isSelectiveUpgradeCompleted() {

    try {

      // A failure returns false, which canPushInstalledCustomPatch treats as a cycle still in
      // progress and so withholds the installed patch.
      return Boolean.parseBoolean(getStoredPPMProps().getProperty("QPM_SELECTIVE_UPGRADE_COMPLETED", "false")) || getMasterStatus().contains("all_probe_upgrade_complete");

    } catch (Exception e) {

      LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isSelectiveUpgradeCompleted() :: Exception while reading the master status. Hence treating the cycle as in progress.", e);

      return false;

    }

  }

  private boolean canPushInstalledCustomPatch(String probeName, String nocPatchVersion, String probePatchVersion) {

    java.util.Properties ppmProperties = getStoredPPMProps();

    String stagedPatchVersion = ppmProperties.getProperty("QPPM_PATCH_VERSION", "");

    // This block applies only while a selective upgrade is enabled and the staged version differs
    // from the installed one; the exclusion check below runs in every case.
    if (QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(ppmProperties) && ! stagedPatchVersion.equals(nocPatchVersion)) {

      /**
       * While a selective upgrade stages a patch other than the installed one, the installed patch is not served when
       * - the probe holds the staged patch and the central is not selected for upgrade, or
       * - the selective upgrade cycle is not completed yet.
       */

      boolean isHoldingStagedPatch = stagedPatchVersion.equalsIgnoreCase(probePatchVersion) && ! isCentralSelectedForUpgrade();

      // Example: staged "B", installed "A". A probe already on "B" is refused while the central is
      // not selected. A probe on "A" is refused until the cycle completes.
      if (isHoldingStagedPatch || ! isSelectiveUpgradeCompleted()) {

        OpManagerLogger.DISTOUT.log("UpgradeManagerUtil.canPushInstalledCustomPatch() :: staged [ " + stagedPatchVersion + " ] differs from the installed [ " + nocPatchVersion + " ] and the probe patch version is [ " + probePatchVersion + " ]. Hence not serving the installed patch to the probe :: " + probeName, 1);

        return false;

      }

    }

    /**
     * A probe excluded from the installed patch in a selective upgrade is not served that patch.
     */

    if (isExcludedFromInstalledPatch(probeName, nocPatchVersion)) {

      OpManagerLogger.DISTOUT.log("UpgradeManagerUtil.canPushInstalledCustomPatch() :: The probe was excluded from the installed patch [ " + nocPatchVersion + " ] in a selective upgrade. Hence not serving it to the probe :: " + probeName, 1);

      return false;

    }

    return true;

  }

  /**
   * Returns whether the on-going upgrade is a selective QPM upgrade.
   */
  public boolean isSelectiveUpgradeInProgress() {

    return QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(getStoredPPMProps());

  }

  /**
   * Returns whether the central server itself is selected for the on-going selective QPM upgrade.
   */
  public boolean isCentralSelectedForUpgrade() {

    return isSelectedForUpgrade(getCurrentServerId());

  }

  /**
   * Marks the central server, when it is selected, and every selected probe with the "Upgrade will be started" status.
   */
  public void markSelectedServicesForUpgradeStart() {

    try {

      if (isSelectedForUpgrade(getCurrentServerId())) {

        updateUMDetails(getCurrentServerId(), getCurrentServerMode(), 3400, "", "");

      }

      List<Long> selectedProbeIDs = new ArrayList<>();
      List allProbeIDs = getProbeInfo(0L, null);

      for (Object probeObj : allProbeIDs) {

        // Unboxing needs a Long element; any other type throws, which skips the bulk probe update,
        // although the central may already be marked above.
        long probeID = (long) probeObj;

        // The central is left out here because it was handled by its own update above.
        if (probeID != getCurrentServerId() && isSelectedForUpgrade(probeID)) {

          selectedProbeIDs.add(probeID);

        }

      }

      // With no selected probes the update query is never built, so no empty ID list reaches the
      // criteria.
      if (! selectedProbeIDs.isEmpty()) {

        /**
         * All the selected probes are updated in one bulk query.
         */

        UpdateQuery updateQuery = new UpdateQueryImpl("EEUpgradeDetails");

        updateQuery.setUpdateColumn("STATUS", 3400);
        updateQuery.setUpdateColumn("DESCRIPTION", "");

        updateQuery.setCriteria(new Criteria(new Column("EEUpgradeDetails", "PROBEID"), selectedProbeIDs.toArray(), 8));

        DataAccess.update(updateQuery);

        LOGGER.log(Level.INFO, "UpgradeManagerUtil.markSelectedServicesForUpgradeStart() :: Selected probes {0} marked as upgrade will be started.", selectedProbeIDs);

      }

    } catch (Exception e) {

      LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.markSelectedServicesForUpgradeStart() :: Exception while marking selected services for upgrade ", e);

    }

  }

  /**
   * Determines whether the staged patch has to be pushed to the primary server of the given probe for the on-going selective QPM upgrade.
   */
  public boolean shouldPushSelectiveProbeUpgrade(String probeName) {

    return shouldPushSelectiveProbeUpgrade(probeName, "true");

  }

  public boolean shouldPushSelectiveProbeUpgrade(String probeName, String isPrimaryServer) {

    /**
     * isPrimaryServer selects whether the PRIMARY or the STANDBY row of the probe is checked.
     */

    try {

      if (! QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(getStoredPPMProps())) {
        return false;
      }

      /**
       * Nothing is pushed when the central itself is selected for upgrade.
       */
      if (isSelectedForUpgrade(getCurrentServerId())) {
        return false;
      }

      long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);

      String serverMode = Boolean.parseBoolean(isPrimaryServer) ? "PRIMARY" : "STANDBY";

      SelectQuery sq = new SelectQueryImpl(new Table("EEUpgradeDetails"));

      sq.addSelectColumn(new Column("EEUpgradeDetails", "*"));

      Criteria probeIDCriteria = new Criteria(new Column("EEUpgradeDetails", "PROBEID"), probeID, 0); //NO I18N

      Criteria serverModeCriteria = new Criteria(new Column("EEUpgradeDetails", "SERVERMODE"), serverMode, 0); //NO I18N

      sq.setCriteria(probeIDCriteria.and(serverModeCriteria));

      DataObject dataObject = DataAccess.get(sq);

      @SuppressWarnings("unchecked")
      Iterator<Row> rows = dataObject.getRows("EEUpgradeDetails"); //NO I18N

      // A probe with no row for the requested server mode is not pushed.
      if (! rows.hasNext()) {
        return false;
      }

      Row row = rows.next();

      Object selVal = row.get("ISSELECTEDFORUPGRADE");

      /**
       * A probe without a selection flag is treated as selected.
       */
      boolean isSelected = (selVal == null) || Boolean.parseBoolean(String.valueOf(selVal));

      int status = getInt(row.get("STATUS"));

      /**
       * Only selected probes already marked as "Upgrade will be started" are pushed with the staged patch.
       */
      boolean shouldPush = isSelected && (status == 3400);

      LOGGER.log(Level.INFO, "UpgradeManagerUtil.shouldPushSelectiveProbeUpgrade() :: probe [ {0} ] serverMode [ {1} ] isSelected [ {2} ] status [ {3} ] shouldPush [ {4} ]", new Object[]{probeName, serverMode, isSelected, status, shouldPush});

      return shouldPush;

    } catch (Exception e) {

      LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.shouldPushSelectiveProbeUpgrade() :: Exception while evaluating the selective probe-upgrade trigger ", e);

      return false;

    }

  }

  /**
   * Sends a patch version request to every connected probe that should receive the staged patch of the on-going selective QPM upgrade.
   */
  public void triggerSelectiveProbeUpgrade(Hashtable commTable) {

    try {

      // Keys are copied first so changes to the table during the loop do not break the iteration.
      // Each key is cast to String; a non-String key throws and stops the remaining regions.
      Object[] regionIDs = commTable.keySet().toArray();

      for (Object regionObj : regionIDs) {

        String regionID = (String) regionObj;

        // The region ID is used as the probe name, and the one-argument overload checks only the
        // probe's PRIMARY row.
        if (regionID != null && ! regionID.trim().equals("") && shouldPushSelectiveProbeUpgrade(regionID)) {

          SPPNOCSession perfComm = (SPPNOCSession) commTable.get(regionID);

          if (perfComm != null) {

            com.me.opmanager.extranet.remote.communication.fw.DataObject dataObj = SPPNOCHandler.getInstance().sendPatchVersionResponse("Send PatchVersion Request", "");

            perfComm.sendDataToPeer(dataObj, 14, true);

            OpManagerLogger.DISTOUT.log("UpgradeManagerUtil.triggerSelectiveProbeUpgrade() :: Sent PATCH_VERSION request to selected probe :: " + regionID, 1);

          } else {

            OpManagerLogger.DISTOUT.log("UpgradeManagerUtil.triggerSelectiveProbeUpgrade() :: No active session for selected probe :: " + regionID, 1);

          }

        }

      }

    } catch (Exception e) {

      OpManagerLogger.DISTERR.fail("UpgradeManagerUtil.triggerSelectiveProbeUpgrade() :: Exception while triggering the selective probe upgrade ", e);

    }

  }

}
