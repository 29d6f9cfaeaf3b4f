package com.calvodex.itom.upgrade.handlers;
import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.itom.framework.fos.FOSConstants;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.admin.ShutDownServer;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentConstants;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentUtil;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckService;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpgradeManagerUtil {

    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");

    private static Map<String,List<Double>> ppmDownloadSpeed = null;

    private static final AtomicBoolean IS_PATCH_RECOVERY_IN_PROGRESS = new AtomicBoolean(false);

    private String updateUpgradePercentageDetails(Properties probePPMStatus, String desc) {
        LOGGER.log(Level.INFO, "Going to check and update the upgrade progress from description [ {0} ] :: probe status [ {1} ]", new Object[]{desc, probePPMStatus});
        String progressString = desc;
        try {
            String regex = "(\\d+)%\\s*(Completed)";
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(desc);
            // With no percentage in desc, it is returned unchanged and UPGRADEPROGRESSPERCENTAGE
            // is not touched. Only the first match supplies the percentage.
            if (!matcher.find()) {
                return progressString;
            }
            String percentageCompleted = matcher.group(1);
            // Both the capitalised and the lowercase forms are stripped. For "Downloading 45%
            // Completed" the percentage property becomes "45" and "Downloading" is returned.
            progressString = desc.replaceAll("(\\d+)%\\s*(Completed)", "").trim();
            progressString = progressString.replaceAll("(\\d+)%\\s*(completed)", "").trim();
            probePPMStatus.setProperty("UPGRADEPROGRESSPERCENTAGE", percentageCompleted);
            LOGGER.log(Level.INFO, "Upgrade percentage [ {0} ] :: percentageCompleted [ {1} ] :: probePPMStatus [ {2} ]", new Object[]{desc, progressString, probePPMStatus});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateUpgradePercentageDetails() :: Exception occurred while updating probe upgrade prgress. ", e);
            return desc;
        }
        return progressString;
    }

    private boolean checkForPPMDownloadSlowness(String probeName, String desc) {
        boolean isDownloadSlow = false;
        try {
            List<Double> downloadSpeedList = new ArrayList<>();
            String strCompare = "webclient.upgrade.probe.ppm.download.speed = ";
            boolean speedInMbps = desc.contains(" MB/s");
            String downloadSpeedUnit = speedInMbps ? " MB/s" : " KB/s";
            String downloadSpeedStr = desc.substring(desc.indexOf(strCompare) + strCompare.length(), desc.indexOf(downloadSpeedUnit));
            double downloadSpeed = Double.parseDouble(downloadSpeedStr);
            if (speedInMbps) {
                // MB/s is converted to KB/s so every stored sample and the 128.0 default threshold
                // share one unit. For example, 0.5 MB/s is stored as 512.0.
                downloadSpeed *= 1024;
            }
            // The first report for a probe is only recorded. A verdict needs history, so it always
            // returns false.
            if (!ppmDownloadSpeed.containsKey(probeName)) {
                downloadSpeedList.add(downloadSpeed);
                ppmDownloadSpeed.put(probeName, downloadSpeedList);
                return isDownloadSlow;
            }
            double thresholdSpeed = Double.parseDouble(System.getProperty("sum.ppm.threshold.downloadspeed", "128.0"));
            int thresholdTimeInterval = Integer.parseInt(System.getProperty("sum.ppm.threshold.timeinterval", "120"));
            int statusTimeInterval = Integer.parseInt(System.getProperty("upgrade.manager.ppm.downloadstatus.timeinterval", "5"));
            downloadSpeedList = ppmDownloadSpeed.get(probeName);
            downloadSpeedList.add(downloadSpeed);
            ppmDownloadSpeed.put(probeName, downloadSpeedList);
            // With the defaults this is 120 / 5 = 24 consecutive slow status reports. A status
            // interval of 0 throws here, the catch handles it, and the method returns false.
            int thresholdCount = thresholdTimeInterval / statusTimeInterval;
            if (thresholdCount > downloadSpeedList.size()) {
                return isDownloadSlow;
            }
            int count = 0;
            // The result is true only when the latest unbroken run of samples at or below the
            // threshold is at least thresholdCount long. A faster sample resets both the run and
            // the flag, so an earlier slow stretch is forgotten.
            for (Double speed : downloadSpeedList) {
                if (speed <= thresholdSpeed) {
                    count++;
                } else {
                    count = 0;
                    isDownloadSlow = false;
                }
                if (count >= thresholdCount) {
                    isDownloadSlow = true;
                }
            }
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkForPPMDownloadSlowness() :: PPM download speed details. Threshold download speed: {0} :: Threshold time interval: {1} :: Download status interval: {2} :: Download speed of Probes: {3}.", new Object[]{thresholdSpeed, thresholdTimeInterval, statusTimeInterval, ppmDownloadSpeed});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.checkForPPMDownloadSlowness() :: Exception occurred while checking PPM download slowness.", e);
        }
        return (isDownloadSlow);
    }

    private String getLastUpgradeTime(String serverMode) {
        String lastUpgradeTime = "-";
        try {
            String query = "select MAX(APPLIED_DATE) as APPLIED_DATE from InstalledPatchDetails where status = 'SUCCESS'";
            // The server mode filter applies only under OPM FOS. PRIMARY matches primary rows and
            // any other mode matches non-primary rows. serverMode selects only the branch and is
            // never put into the SQL.
            if (BEFailOverManager.getInstance().isOpmFos()) {
                if (!serverMode.equalsIgnoreCase("PRIMARY")) {
                    query = query + " AND SERVERMODE != 'PRIMARY'";
                } else {
                    query = query + " AND SERVERMODE = 'PRIMARY'";
                }
            }
            query = query + ";";
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.getLastUpgradeTime() :: Going to execute query [ {0} ]", query);
            try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query); ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String appliedDate = getString(rs.getString("APPLIED_DATE"));
                    // MAX over no matching rows still yields one row with a null date, so null,
                    // empty and "null" text all leave the result as "-". Any exception also
                    // returns "-".
                    if (appliedDate != null && !appliedDate.isEmpty() && !appliedDate.equalsIgnoreCase("null")) {
                        lastUpgradeTime = appliedDate;
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getLastUpgradeTime() :: Exception ", ex);
        }
        return lastUpgradeTime;
    }

    public void updatePatchIntegrityProperty(String directory) {
        try {
            String key = "IS_PATCH_INTEGRITY_VERIFIED";
            LOGGER.log(Level.INFO, "Going to check and remove key [ {0} ]", key);
            Properties props = new Properties();
            Path path = Paths.get(directory + File.separator + "ppm.properties");
            try (BufferedReader reader = Files.newBufferedReader(path)) {
                props.load(reader);
            }
            // The file is rewritten only when the key is present, otherwise it is left as is.
            // store drops the file's original comments and adds a timestamp header. A missing file
            // is logged and no file is created.
            if (props.containsKey(key)) {
                props.remove(key);
                try (BufferedWriter writer = Files.newBufferedWriter(path)) {
                    props.store(writer, null);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating the patch integrity property", e);
        }
    }

    public boolean isFosService() {
        return (BEFailOverManager.getInstance().isOpmFos() || ITOMFosUtil.getInstance().isMickeyFosEnabled());
    }

    public void doFOSUpgradeAction(Properties paramData, long id) {
        try {
            // A missing subTaskCode becomes -1 and falls to the default branch. A non-numeric one
            // throws here and is logged by the outer catch.
            int subTaskCode = Integer.parseInt(paramData.getProperty("subTaskCode", "-1"));
            LOGGER.log(Level.INFO, "Going to perform fos upgrade action for subTaskCode [ {0} ] id [ {1} ]", new Object[]{subTaskCode, id});
            switch (subTaskCode) {
                case 100: // pull the service pack files from the peer and start the health check
                    try {
                        updateFailoverPropertiesCache();
                        createDirs(UpgradeManagerConstants.UM_DIR);
                        //pulling ppm.properties from active service
                        String filePath = "UpgradeManager";
                        // ppm.properties is pulled first because getStoredPPMProps is read later
                        // in this case for the emergency patch and PPM_NAME checks. Without it the
                        // case aborts.
                        boolean opmPPMPropsResult = pullFileFromPeerServer(filePath, filePath, "ppm.properties", getActiveServerMode());
                        LOGGER.log(Level.INFO, "Going to pull ppm.properties from peer server for service pack [ {0} ]", opmPPMPropsResult);
                        if (!opmPPMPropsResult) {
                            throw new Exception("Failed to pull ppm.properties from active service");
                        }
                        //Updating hotswap property
                        updateStoredPPMProperty("IS_QPM_HOTSWAP_DONE", "false");
                        //Storing emergency patch details for secondary
                        ITOMDeltaAgentUtil.storeEmergencyPatchDetailsForSecondary();
                        //pulling the service pack file from active service
                        getPPMFileFromPeerServer();
                        //pulling APM files
                        if (CommonUtil.isAppManagerInstalled()) {
                            createDirs(AppManagerUpgradeUtil.Constants.APM_PPM_DIR);
                            //pulling ppm.properties from active service
                            filePath = "AppManager" + File.separator + "UpgradeManager";
                            boolean apmPPMPropsResult = pullFileFromPeerServer(filePath, filePath, "ppm.properties", getActiveServerMode());
                            // A failed APM ppm.properties pull is fatal only for an OPM-with-APM
                            // or an APM-only upgrade. Otherwise the flow continues with whatever
                            // APM properties are stored.
                            if (isOPMWithAPMUpgrade() && !apmPPMPropsResult) {
                                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.doFOSUpgradeAction() :: unable to pull ppm.properties from peer server for APM with OPM upgrade");
                                throw new Exception("Failed to pull ppm.properties from active service for APM with OPM upgrade");
                            }
                            if (isAPMOnlyUpgrade() && !apmPPMPropsResult) {
                                LOGGER.log(Level.INFO, "Current upgrade is for APM plugin alone. So skipping OPM PPM pull from peer server.");
                                throw new Exception("Failed to pull ppm.properties from active service for APM only upgrade");
                            }
                            LOGGER.log(Level.INFO, "Going to pull ppm.properties from peer server for apm plugin service pack [ {0} ]", apmPPMPropsResult);
                            //Pulling APM ppm files from active service
                            if (AppManagerUpgradeUtil.getInstance().getStoredPPMProperties().isEmpty()) {
                                LOGGER.log(Level.INFO, "The pulled Applications Manager PPM properties are empty. Hence cleaning up the folder");
                                deleteFiles(new File(AppManagerUpgradeUtil.Constants.APM_PPM_DIR));
                            } else {
                                AppManagerUpgradeUtil.getInstance().checkAndPullPPMFromPeerServer(getActiveServerMode());
                            }
                        }
                        //emergency patch specific operations
                        if (ITOMDeltaAgentConstants.isEmergencyPatchAvailable) {
                            // create deltapatches dir
                            createDirs(ITOMDeltaAgentConstants.DELTA_PATCHES_DIR);
                            // create skip qpm check file
                            ITOMDeltaAgentUtil.checkAndCreateSkipQPMCheckFile();
                            Thread.sleep(5000);
                            //pulling patches.props from active service
                            String patchPropFilePath = "patches";
                            // The pull result is only logged, and a failed patches.props pull does
                            // not stop the flow.
                            LOGGER.log(Level.INFO, "pull status of patches.props from peer server : {0}", pullFileFromPeerServer(patchPropFilePath, patchPropFilePath, "patches.props", getActiveServerMode()));
                            //checking whether the emergency patch is QPM
                            if (QPPMUpgradeUtil.getInstance().isQPPMUpgrade(getStoredPPMProps())) {
                                LOGGER.log(Level.INFO, "Emergency patch is a QPM. Hence deferring the hotswap to the health check.");
                            } else {
                                //hotswap check
                                if (ITOMDeltaAgentUtil.checkAndInitiateHotswap()) {
                                    LOGGER.log(Level.INFO, "Hotswap done successfully.");
                                } else {
                                    //pre post handler invocation for normal patches/hotswap failure
                                    LOGGER.log(Level.INFO, "Hotswap returned false. Going to invoke pre and post handlers for non-hotswappable patches.");
                                    ITOMDeltaAgentUtil.prePostHandlerForEmergencyPatches(false);
                                }
                            }
                        } else {
                            LOGGER.log(Level.INFO, "Skipping emergency patch specific operations.");
                        }
                        // checking that the pulled service pack is available
                        String pulledPPMName = getStoredPPMProps().getProperty("PPM_NAME", "");
                        // An APM-only upgrade has no OPM service pack, so the name and file check
                        // applies only to other upgrades.
                        if (!isAPMOnlyUpgrade() && (pulledPPMName.isEmpty() || !new File(UpgradeManagerConstants.UM_DIR + File.separator + pulledPPMName).exists())) {
                            throw new Exception("The service pack [ " + pulledPPMName + " ] is not available after pulling from the peer service");
                        }
                        //health check invocation
                        LOGGER.log(Level.INFO, "Service pack files are pulled. Going to invoke server health check");
                        // The health check runs on its own thread, so this action returns without
                        // waiting. The lambda captures pulledPPMName, which is never reassigned.
                        Runnable r = () -> {
                            HealthCheckService.getInstance().startHealthCheckService(pulledPPMName);
                        };
                        Thread healthCheckReqThread = new Thread(r, "FOSHealthCheckThread");
                        healthCheckReqThread.start();
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception occurred while starting the health check service", e);
                        // Every failure in this case is reported to the health check service as
                        // status 600 instead of being rethrown.
                        HealthCheckService.getInstance().updateStatus(600, "", "");
                    }
                    break;
                case 200: // restart the current context
                    // The task record is deleted, and the result logged, before the pause and
                    // restart.
                    LOGGER.log(Level.INFO, "Restarting the current context [ {0} ]", deleteRecord(id));
                    Thread.sleep(2000);
                    ShutDownServer.restartService();
                    break;
                case 300: // stop the upgrade on this service and clean up
                    //Shutting down the health check executor
                    HealthCheckService.getInstance().shutdownHealthCheckExecutor(false);
                    //Reverting the emergency patch
                    if (Boolean.parseBoolean(getStoredPPMProps().getProperty("IS_EMERGENCY_PATCH_UPGRADE", "false"))) {
                        ITOMDeltaAgentUtil.revertEmergencyPatchForProbeAndSecondary();
                    }
                    QPPMUpgradeUtil.getInstance().revertQPMHotswap();
                    deleteFiles(new File(UpgradeManagerConstants.UM_DIR));
                    deleteFiles(new File(AppManagerUpgradeUtil.Constants.APM_PPM_DIR));
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.doFOSUpgradeAction() :: Restoring secondary trayicon."); // No I18N
                    OpmPostInvocationUtil.getInstance().restoreTrayIcon();
                    break;
                case 400: // start the upgrade
                    updateFailoverPropertiesCache();
                    // PPM_NAME has no default here, so null is passed when the stored properties
                    // lack it.
                    startUpgrade(getStoredPPMProps().getProperty("PPM_NAME"), UpgradeSHCCommonUtil.getInstance().isProbe(), isFosService(), false, false, paramData);
                    break;
                case 410: // start the APM upgrade
                    updateFailoverPropertiesCache();
                    AppManagerUpgradeUtil.getInstance().invokeAPMUpgrade();
                    break;
                case 1000: // resync the HA files
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.doFOSUpgradeAction() :: Going to check and perform HA pending files resync operation");
                    final File fileSyncFailurePropFile = new File(PureUtils.rootDir + File.separator + FOSConstants.FileSyncDetails.FAILURE_DETAILS_PROP_FILE);
                    // Resync runs only when failure details were recorded. The sync status is
                    // reset before the resync so the retry starts clean.
                    if (fileSyncFailurePropFile.exists()) {
                        // Reset the file sync status for retry
                        resetFileSyncStatusForRetry();
                        // Delete the scheduled task record
                        deleteRecord(id);
                        // Perform the HA pending files resync operation
                        int resyncResult = ITOMFosUtil.getInstance().upgradeFileSyncFailureHandler();
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.doFOSUpgradeAction() :: RESYNC_HA_FILES resync result [ {0} ]", resyncResult);
                        // The service restarts only when the resync result is 0. Any other result
                        // leaves it running.
                        if (resyncResult == 0) {
                            ShutDownServer.restartService();
                        }
                    } else {
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.doFOSUpgradeAction() :: No file sync failure details found. So skipping resync operation.");
                    }
                    break;
                default:
                    LOGGER.log(Level.SEVERE, "Invalid subTaskCode is obtained from request");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while performing the failover upgrade action", e);
        }
    }

    /**
     * Checks whether the central server is out of scope for upgrade.
     *
     * @param ppmProperties Properties containing the upgrade details.
     * @return True if central server is out of scope for upgrade. Otherwise, false.
     */
    public boolean isCentralOutOfSelectiveScope(Properties ppmProperties) {
        if (UpgradeSHCCommonUtil.getInstance().isCentral() && QPPMUpgradeUtil.getInstance().isSelectiveUpgradeEnabled(ppmProperties)) {
            // An explicit QPM_CENTRAL_SELECTED decides the result. Without it, the central server
            // is out of scope only when no QPM_SELECTED_PROBE_NAMES key is present. Outside a
            // central server with selective upgrade, the result is always false.
            return ppmProperties.containsKey("QPM_CENTRAL_SELECTED") ? !Boolean.parseBoolean(ppmProperties.getProperty("QPM_CENTRAL_SELECTED")) : !ppmProperties.containsKey("QPM_SELECTED_PROBE_NAMES");
        }
        return false;
    }

    /**
     * Checks and starts the patch recovery from the peer service.
     * The patch recovery task starts by pulling the ppm.properties file from the peer service.
     * If ppm.properties is available, then the service pack recovery starts.
     * Otherwise, the service pack recovery is not performed.
     *
     * @return boolean Returns true if the service pack recovery is started or already in progress. Otherwise, false.
     */
    public boolean checkAndRecoverPatchFromPeer() {
        // Recovery task should be started only if the server is running under FOS.
        if (!isFosService()) {
            return false;
        }
        // Only one recovery may run at a time. A concurrent caller gets true because a recovery is
        // already under way, not because it started one.
        if (!IS_PATCH_RECOVERY_IN_PROGRESS.compareAndSet(false, true)) {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndRecoverPatchFromPeer() :: A service pack recovery is already in progress. Hence skipping this one.");
            return true;
        }
        boolean isRecoveryStarted = false;
        try {
            // Create the "UpgradeManager" directory if it does not exist already
            createDirs(UpgradeManagerConstants.UM_DIR);
            // Update the failover properties cache
            updateFailoverPropertiesCache();
            // Pull ppm.properties from the active service
            String filePath = "UpgradeManager";
            boolean isPPMPropsReceived = pullFileFromPeerServer(filePath, filePath, "ppm.properties", getActiveServerMode());

            String ppmName = getStoredPPMProps().getProperty("PPM_NAME", "");

            LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndRecoverPatchFromPeer() :: isPPMPropsReceived [ {0} ] ppmName [ {1} ]", new Object[]{isPPMPropsReceived, ppmName});

            if (!isPPMPropsReceived || ppmName.isEmpty()) {
                return false;
            }
            // Update the hotswap property
            updateStoredPPMProperty("IS_QPM_HOTSWAP_DONE", "false");
            // subTaskCode 100 (pull the files from the peer) is triggered for the service pack recovery
            Properties properties = new Properties();
            properties.setProperty("subTaskCode", String.valueOf(100));
            Runnable recovery = () -> {
                try {
                    // The id of -1 is harmless because case 100 never deletes a task record.
                    doFOSUpgradeAction(properties, -1);
                } finally {
                    IS_PATCH_RECOVERY_IN_PROGRESS.set(false);
                }
            };
            new Thread(recovery, "PeerPatchRecoveryThread").start();
            isRecoveryStarted = true;
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.checkAndRecoverPatchFromPeer() :: Exception occurred while recovering the service pack from the peer service ", e);
            return false;
        } finally {
            // The flag is cleared here only when no worker thread was started, including the early
            // return on a missing ppm.properties or PPM_NAME. Once the thread starts, its own
            // finally clears it.
            if (!isRecoveryStarted) {
                IS_PATCH_RECOVERY_IN_PROGRESS.set(false);
            }
        }
    }

    /**
     * Starts the takeover actions.
     */
    public void doTakeOverStartupActions() {
        // Runs on a separate thread so takeover startup is not blocked. Any failure is only
        // logged.
        Runnable takeOverActions = () -> {
            try {
                // Perform health check task on startup
                HealthCheckService.getInstance().doHealthCheckTaskOnStartup();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.doTakeOverStartupActions() :: Exception occurred while performing the takeover startup actions ", e);
            }
        };
        new Thread(takeOverActions, "TakeOverStartupActionsThread").start();
    }
}
