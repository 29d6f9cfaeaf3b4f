/*
 * Downloads a queue of service pack (PPM) files from the central server, one item at a time, and
 * reports progress. initialize(List) resets the queue and caches the central connection
 * properties, then processNextQueueItem advances the shared queueIndex and hands each item to
 * initialize(Properties). That method starts a RegionalPPMDownloader plus a periodic status task
 * on fileTransferExecutor. When the index passes the end of the list, health checks start.
 * stopPPMDownload either tears everything down or switches to polling the target directory for a
 * manually placed file through checkCurrentPPMFileStatus, which moves the queue on once a valid
 * file appears.
 */
package com.calvodex.itom.upgrade.handlers;

import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.itom.framework.enterprise.EEPatchVerificationUtil;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentConstants;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentUtil;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckService;
import com.calvodex.itom.upgrade.standalone.RegionalUpgradeManagerUtil;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegionalPPMDownloadManager {

    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");
    /**
     * Singleton instance; the static queue state below is created only once, on the first
     * getInstance call.
     */
    private static RegionalPPMDownloadManager regionalPPMDownloadManager = null;

    private String ppmName;
    private long size;
    private String directory;

    /**
     * Static run flag: the periodic status task stops the executor as soon as it sees false, so
     * any call to setConnected(false) or shutdownDownloadThread ends the status reporting.
     */
    private static boolean connected = false;
    private boolean isApmPluginPPM = false;

    /**
     * Position in downloadPropertiesList of the item being handled; -1 before the first item and
     * equal to the list size once the queue is done.
     */
    private static AtomicInteger queueIndex = null;
    /**
     * True only while waiting for a manually placed file after a stop request; refresh requests
     * are acted on only in that state.
     */
    protected static AtomicBoolean isPPMDownloadStopped = null;

    private static List<Properties> downloadPropertiesList = null;
    private ScheduledExecutorService fileTransferExecutor = null;
    /**
     * Connection and proxy settings built once per queue and copied into each item's downloader
     * properties.
     */
    private static Properties centralProperties = null;

    private RegionalPPMDownloadManager() {
    }

    /**
     * Creates the instance and its static counters on first use; later calls return the same
     * object without resetting queue state.
     */
    public static synchronized RegionalPPMDownloadManager getInstance() {
        if (regionalPPMDownloadManager == null) {
            regionalPPMDownloadManager = new RegionalPPMDownloadManager();
            queueIndex = new AtomicInteger();
            isPPMDownloadStopped = new AtomicBoolean();
            downloadPropertiesList = new ArrayList<>();
        }
        return regionalPPMDownloadManager;
    }

    public static synchronized boolean getConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        RegionalPPMDownloadManager.connected = connected;
    }

    /**
     * Starts a new queue run: index -1 makes the first processNextQueueItem call pick item 0, and
     * the stop flag is cleared from any earlier run.
     */
    public void initialize(List<Properties> propertiesList) {
        UpgradeManagerUtil.getInstance().updateUMDetails(-2, null, 500, "", "", true);
        queueIndex.set(-1);
        isPPMDownloadStopped.set(false);
        downloadPropertiesList = propertiesList;
        // Computed before any item is processed because both the download path and the APM-only
        // status path in initialize(Properties) read it.
        centralProperties = getCentralProperties();

        processNextQueueItem();
    }

    private Properties getCentralProperties() {
        Properties initProps = new Properties();
        initProps.put("centralHost", NOCServerCommAPI.getInstance().getNOCServerName());
        initProps.put("centralPort", NOCServerCommAPI.getInstance().getNOCServerPort());
        initProps.put("centralProtocol", NOCServerCommAPI.getInstance().getNOCProtocol());
        initProps.put("probeName", NOCServerCommAPI.getInstance().getRegionID());
        initProps.put("probeID", NmsUtil.getProbeKey());
        initProps.put("authKey", NOCServerCommAPI.getInstance().getAuthKey());
        initProps.put("rootDir", PureUtils.rootDir);
        initProps.put("loggerName", "itom.upgrade.manager");
        // Proxy settings are merged in only when a proxy is enabled, so downloaders see no proxy
        // keys otherwise.
        if(EEProxyServerUtil.getInstance().isProxyEnabled()){
            Properties proxyProps = EEProxyServerUtil.getProxyProps();
            initProps.put("isProxyEnabled", "true");
            initProps.putAll(proxyProps);
        }
        return initProps;
    }

    /**
     * Advances the queue by one; for example, with 3 items and queueIndex 2, the index becomes 3
     * and the end-of-queue branch runs instead of a download.
     */
    public void processNextQueueItem() {
        try {
            queueIndex.set(queueIndex.get() + 1);
            LOGGER.log(Level.INFO, "Processing the next queue item queueIndex [ {0} ] downloadPropertiesList [ {1} ]", new Object[]{queueIndex.get(), downloadPropertiesList.size()});

            if (queueIndex.get() < downloadPropertiesList.size()) {
                initialize(downloadPropertiesList.get(queueIndex.get()));
            } else {
                LOGGER.log(Level.INFO, "PPM download Queue processing has been completed. Going to start health check");
                UpgradeManagerUtil.getInstance().startHealthCheckInPeer(null);
                HealthCheckService.getInstance().startHealthCheckService(UpgradeManagerUtil.getInstance().getStoredPPMProps().getProperty("PPM_NAME"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while processing the PPM download queue ", e);
        }
    }

    /**
     * Sets up one queue item: it picks the target directory, stores the item's properties, and
     * starts the download and status tasks. Items that need no download are skipped by calling
     * processNextQueueItem again, so a run of skipped items chains these calls on one stack.
     */
    public void initialize(Properties ppmProperties) {
        try {
            // Any executor from an earlier item or a manual-placement poll is stopped before a new
            // one is created.
            shutdownDownloadThread();
            setConnected(true);

            // The nested emergency patch Properties object is taken out of the item before
            // storing, so only the plain PPM keys reach storePPMProps.
            Properties emergencyPatchProps = null;
            if (ppmProperties.containsKey("EmergencyPatchProps")) {
                emergencyPatchProps = (Properties) ppmProperties.get("EmergencyPatchProps");
                ppmProperties.remove("EmergencyPatchProps");
            }

            if (ppmProperties.containsKey("isApmPluginPPM") && Boolean.parseBoolean(ppmProperties.getProperty("isApmPluginPPM", "false"))) {
                // An APM plugin PPM cannot be applied without the local APM install, so the item
                // is skipped.
                if (!CommonUtil.isAppManagerInstalled()) {
                    LOGGER.log(Level.WARNING, "APM plugin is not been installed. Hence processing the next queue item");
                    setConnected(false);

                    boolean isAPMOnlyUpgrade = ppmProperties.containsKey("IS_UPGRADE_FOR_APM_ALONE") && Boolean.parseBoolean(ppmProperties.getProperty("IS_UPGRADE_FOR_APM_ALONE", "false"));
                    // For an APM-only upgrade where the peer has APM, a status is reported and the
                    // method returns without advancing the queue, which leaves the rest of the
                    // queue waiting.
                    if (isAPMOnlyUpgrade && AppManagerUpgradeUtil.getInstance().isAPMInstalledInPeer()) {
                        RegionalUpgradeManagerUtil.getInstance().init(centralProperties);
                        UpgradeManagerUtil.getInstance().updateUMDetails(UpgradeManagerUtil.getInstance().getCurrentServerId(), UpgradeManagerUtil.getInstance().getCurrentServerMode(), 600, "webclient.settings.self.apm.not.installed", null);
                        return;
                    }

                    processNextQueueItem();
                    return;
                }

                // The download target directory is emptied first, so a leftover partial file
                // cannot be mistaken for this download.
                isApmPluginPPM = true;
                directory = AppManagerUpgradeUtil.Constants.APM_PPM_DIR;
                UpgradeManagerUtil.getInstance().deleteFiles(new File(directory));
                AppManagerUpgradeUtil.getInstance().storePPMProperties(ppmProperties);
            } else {
                isApmPluginPPM = false;
                directory = UpgradeManagerConstants.UM_DIR;
                UpgradeManagerUtil.getInstance().deleteFiles(new File(directory));

                // Cleared before storing so the stored props for this item do not carry that flag
                // into the new run.
                ppmProperties.remove("IS_QPM_HOTSWAP_DONE");
                UpgradeManagerUtil.getInstance().storePPMProps(ppmProperties, null, true);

                if (emergencyPatchProps != null && emergencyPatchProps.size() > 0) {
                    ITOMDeltaAgentConstants.isEmergencyPatchAvailable = true;
                    UpgradeManagerUtil.getInstance().storeEmergencyPatchProps(emergencyPatchProps);
                    ITOMDeltaAgentUtil.checkAndCreateSkipQPMCheckFile();
                }

                // Checked after the props are stored, since the APM-only decision is read from the
                // stored upgrade state.
                if (UpgradeManagerUtil.getInstance().isAPMOnlyUpgrade()) {
                    LOGGER.log(Level.INFO, "The current upgrade is APM only upgrade. Hence skipping the PPM download");
                    shutdownDownloadThread();
                    setConnected(false);
                    processNextQueueItem();
                    return;
                }
            }

            ppmName = ppmProperties.getProperty("PPM_NAME", "");
            // SIZE must be present and numeric; otherwise parseLong throws, and the catch stops
            // the executor and marks the manager disconnected.
            size = Long.parseLong(ppmProperties.getProperty("SIZE"));

            Properties initProps = new Properties();
            initProps.putAll(centralProperties);
            initProps.put("fileName", ppmName);
            initProps.put("directory", directory);
            initProps.put("isApmPluginPPM", isApmPluginPPM);

            RegionalUpgradeManagerUtil.getInstance().init(initProps);

            // Two threads let the downloader session and the periodic status task run at the same
            // time.
            fileTransferExecutor = Executors.newScheduledThreadPool(2);

            RegionalPPMDownloader session = new RegionalPPMDownloader(initProps);
            fileTransferExecutor.execute(session);

            // This Properties object is shared by every run of the status task; it carries the
            // timeInterval and the previous and current downloaded amounts between ticks. Defaults
            // are a 2 s delay and a 5 s period.
            Properties downloadStatusProps = new Properties();
            downloadStatusProps.setProperty("initialDelay", System.getProperty("upgrade.manager.ppm.downloadstatus.initialdelay", "2"));
            downloadStatusProps.setProperty("timeInterval", System.getProperty("upgrade.manager.ppm.downloadstatus.timeinterval", "5"));

            Runnable sendStatus = () -> sendDownloadStatusPeriodically(downloadStatusProps);
            fileTransferExecutor.scheduleAtFixedRate(sendStatus, Long.parseLong(downloadStatusProps.getProperty("initialDelay")), Long.parseLong(downloadStatusProps.getProperty("timeInterval")), TimeUnit.SECONDS);

            LOGGER.log(Level.INFO, "PPM download has been initialized successfully");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while initializing the PPM download ", e);
            shutdownDownloadThread();
            setConnected(false);
        }
    }

    /**
     * Re-runs the current item without moving queueIndex; nothing happens once the queue has
     * completed, because the index then equals the list size.
     */
    public void retryPPMDownload() {
        LOGGER.log(Level.INFO, "Going to retry the PPM download queueIndex [ {0} ] downloadPropertiesList [ {1} ]", new Object[]{queueIndex.get(), downloadPropertiesList});
        if (queueIndex.get() < downloadPropertiesList.size()) {
            initialize(downloadPropertiesList.get(queueIndex.get()));
        }
    }

    /**
     * With isCompleteCleanup, all download state and files are removed and the standby is reset.
     * Otherwise the download stops and the directory is polled for a file placed by hand.
     */
    public void stopPPMDownload(boolean isCompleteCleanup) {
        LOGGER.log(Level.INFO, "Going to stop the service pack download ppmName [ {0} ] directory [ {1} ] isCompleteCleanup [ {2} ] size [ {3} ]", new Object[]{ppmName, directory, isCompleteCleanup, size});

        // The emergency patch and QPM hotswap are reverted on both paths, before the branch on
        // isCompleteCleanup.
        ITOMDeltaAgentUtil.revertEmergencyPatchForProbeAndSecondary();
        QPPMUpgradeUtil.getInstance().auditQPMPhase("QPM_CANCELLED", "QPM cancelled");
        QPPMUpgradeUtil.getInstance().revertQPMHotswap();

        if (isCompleteCleanup) {
            shutdownDownloadThread();
            HealthCheckService.getInstance().shutdownHealthCheckExecutor(false);
            UpgradeManagerUtil.getInstance().deleteFiles(new File(UpgradeManagerConstants.UM_DIR));
            UpgradeManagerUtil.getInstance().deleteFiles(new File(AppManagerUpgradeUtil.Constants.APM_PPM_DIR));
            UpgradeManagerUtil.getInstance().sendResetStatusToStandby();
            LOGGER.log(Level.INFO, "Restoring probe trayIcon state");
            OpmPostInvocationUtil.getInstance().restoreTrayIcon();
            return;
        }

        // A file that already has the expected byte length is treated as complete, so the stop
        // request is ignored rather than deleting a finished download.
        File file = new File(directory + File.separator + ppmName);
        if (file.exists() && file.length() == size) {
            LOGGER.log(Level.WARNING, "PPM with expected size is already present. Hence ignoring the stop download request");
        } else {
            try {
                isPPMDownloadStopped.set(true);
                shutdownDownloadThread();
                // Set again because shutdownDownloadThread always resets the flag to false;
                // without this, refresh requests would be skipped during manual placement.
                isPPMDownloadStopped.set(true);
                UpgradeManagerUtil.getInstance().deleteExistingPPMFiles(directory);

                UpgradeManagerUtil.getInstance().updateUMDetails(UpgradeManagerUtil.getInstance().getCurrentServerId(), UpgradeManagerUtil.getInstance().getCurrentServerMode(), 1300, "", null);

                // The poll runs at once and then every 10 seconds by default, until a valid file
                // makes checkCurrentPPMFileStatus stop this executor.
                Runnable sendStatus = () -> checkCurrentPPMFileStatus(false);

                fileTransferExecutor = Executors.newScheduledThreadPool(1);

                fileTransferExecutor.scheduleAtFixedRate(sendStatus, 0, Integer.parseInt(System.getProperty("manual.service.pack.placement.time.interval", "10")), TimeUnit.SECONDS);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while stopping the service pack download ", e);
            }
        }
    }

    /**
     * Synchronized so the scheduled poll and refresh requests never validate or delete files at
     * the same time. A refresh request is honoured only while in manual-placement mode.
     */
    public synchronized void checkCurrentPPMFileStatus(boolean isRequestForRefresh) {
        try {
            LOGGER.log(Level.INFO, "Going to check for manual ppm file placement :: isRequestForRefresh [ {0} ]", isRequestForRefresh);

            if (isRequestForRefresh && !isPPMDownloadStopped.get()) {
                LOGGER.log(Level.WARNING, "The status has been already sent to central server. Hence skipping the status transfer for current refresh request");
                return;
            }

            // listFiles returns null when the directory does not exist, in which case nothing is
            // checked.
            File[] fileList = new File(directory).listFiles(RegionalUpgradeManagerUtil.getInstance().getFileFilterForRegex("([a-zA-Z0-9\\s_\\\\.\\-\\(\\):])+(\\.ppm)$"));
            if (fileList != null) {
                for (File file : fileList) {

                    LOGGER.log(Level.INFO, "Validating the file [ {0} ] file size [ {1} ] required file size [ {2} ] directory [ {3} ] ppmName [ {4} ]", new Object[]{file.getName(), file.length(), size, directory, ppmName});

                    boolean validationResult = false;
                    // Any file whose length differs from the expected size skips validation and is
                    // deleted below.
                    if (file.length() == size) {
                        if (isApmPluginPPM) {
                            validationResult = AppManagerUpgradeUtil.getInstance().doPatchDownloadPreProcess(file.getName());
                        } else {
                            LOGGER.log(Level.INFO, "The patch verifier result for current file is [ {0} ]", EEPatchVerificationUtil.getInstance().downloadPatchVerifiers(1, directory + File.separator + ppmName));

                            // A non-APM file must pass the integrity check first; validatePPM then
                            // signals success with a null or empty string, and a non-empty result
                            // is the failure text that gets logged.
                            if (UpgradeManagerUtil.getInstance().verifyPatchIntegrity(file.getAbsolutePath(), false) == UpgradeManagerUtil.PatchIntegrityResult.SUCCESS) {
                                String result = UpgradeManagerUtil.getInstance().validatePPM();
                                LOGGER.log(Level.INFO, "The service pack validation result for current file is [ {0} ]", result);
                                validationResult = result == null || result.isEmpty();
                            } else {
                                LOGGER.log(Level.SEVERE, "RegionalPPMDownloadManager.checkCurrentPPMFileStatus() :: Signature verification failed for the existing service pack [ {0} ].", file.getName());
                            }
                        }

                        LOGGER.log(Level.INFO, "The service pack validation result [ {0} ]", validationResult);

                        // The first valid file ends the poll: the executor running this check is
                        // shut down and the next queue item starts.
                        if (validationResult) {
                            shutdownDownloadThread();
                            processNextQueueItem();
                            return;
                        }
                    }

                    // file.delete() runs while the log arguments are built, so invalid files are
                    // deleted whatever the log level is.
                    LOGGER.log(Level.SEVERE, "Deleting the invalid file :: directory [ {0} ] fileName [ {1} ] status [ {2} ]", new Object[]{directory, file.getName(), file.delete()});
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while verifying the manually placed PPM file ", e);
        }
    }

    /**
     * One tick of the status task: it stops the executor once the connected flag is false, and
     * otherwise reports percentage and speed once the target file exists.
     */
    private void sendDownloadStatusPeriodically(Properties downloadStatusProps) {
        try {
            File ppmFile = new File(directory + File.separator + ppmName);

            if (!getConnected()) {
                LOGGER.log(Level.INFO, "Either PPM download or connection has been lost with central. Hence stopping the download thread.");
                shutdownDownloadThread();
                return;
            }

            if (ppmFile.exists()) {
                int percentageCompleted = setDownloadAmount(downloadStatusProps);
                String downloadSpeed = getDownloadSpeed(downloadStatusProps);
                String description = getDownloadDescription(percentageCompleted, downloadSpeed);

                UpgradeManagerUtil.getInstance().updateUMDetails(UpgradeManagerUtil.getInstance().getCurrentServerId(), UpgradeManagerUtil.getInstance().getCurrentServerMode(), 1200, description, null);

                LOGGER.log(Level.INFO, "Current PPM download status has been updated [ {0} ]", description);
            } else {
                LOGGER.log(Level.WARNING, "Service pack file downloaded has not yet started");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while sending PPM download status to central server ", e);
        }

    }

    /**
     * Builds a message key followed by "## percent"; the speed part is appended only when
     * getDownloadSpeed returned a value, which it does not on the first tick.
     */
    private String getDownloadDescription(int percentageCompleted, String downloadSpeed) {
        String description = "webclient.upgrade.manager.probe.ppm.download.inprogress ## " + percentageCompleted;

        if (isApmPluginPPM) {
            description = "webclient.upgrade.manager.probe.apm.ppm.download.inprogress ## " + percentageCompleted;
        }

        if (!"".equals(downloadSpeed)) {
            description += " :: webclient.upgrade.probe.ppm.download.speed = " + downloadSpeed;
        }
        
        return description;
    }

    /**
     * Returns the whole percentage and records the downloaded amount in KB for the speed
     * calculation. For example, 262144000 bytes of a 524288000-byte file gives 50 and stores
     * 256000.0.
     */
    private int setDownloadAmount(Properties downloadStatusProps) {
        int percentageCompleted = 0;
        try {
            int downLoadedAmount = 0;
            double d, kd;
            long filePos;
            File f = new File(directory + File.separator + ppmName);
            filePos = f.length();
            // With size 0 the double division gives NaN or Infinity rather than throwing, and the
            // int cast then turns it into 0 or Integer.MAX_VALUE.
            d = (double) filePos / size;
            percentageCompleted = (int) (d * 100);
            kd = (double) filePos / 1024;
            downLoadedAmount = (int) kd;
            downloadStatusProps.setProperty("downloadedAmount", String.valueOf(kd));

            LOGGER.log(Level.INFO, "The PPM downloaded amount [ {0} ] Percentage completed [ {1} ]", new Object[]{downLoadedAmount, percentageCompleted});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while setting the download amount ", e);
        }
        return percentageCompleted;
    }

    /**
     * Stops whatever tasks this manager scheduled and clears both the connected flag and the
     * manual-placement flag. Callers that need manual-placement mode must set the flag again
     * afterwards.
     */
    public void shutdownDownloadThread() {
        setConnected(false);
        try {
            if (fileTransferExecutor != null) {
                LOGGER.log(Level.INFO, "Stopping the PPM download thread");
                // shutdownNow interrupts running tasks and returns the ones that never started; it
                // does not wait for the running tasks to finish.
                List<Runnable> pendingThreads = fileTransferExecutor.shutdownNow();
                while (!pendingThreads.isEmpty()) { // Repeat shutdownNow until no tasks are left pending
                    LOGGER.log(Level.INFO, "Waiting to shutdown the thread [ {0} ]", pendingThreads.size());
                    pendingThreads = fileTransferExecutor.shutdownNow();
                }
                LOGGER.log(Level.INFO, "Shutdown operations has been completed");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while stopping the PPM download thread", e);
        }
        isPPMDownloadStopped.set(false);
    }

    /**
     * Speed is the KB difference between two ticks divided by the schedule period in seconds. For
     * example, 10240 KB then 14336 KB over 5 s gives 819.2 KB/s, which is above 700 and so is
     * shown as "0.80 MB/s".
     */
    private String getDownloadSpeed(Properties downloadStatusProps) {
        double previousDownloadAmount = Double.parseDouble(downloadStatusProps.getProperty("previousDownloadAmount", "-1"));
        downloadStatusProps.setProperty("previousDownloadAmount", downloadStatusProps.getProperty("downloadedAmount")); //The current downloaded amount is been set as previous one for further calculation

        if (previousDownloadAmount == -1) { //First iteration
            return "";
        }
        double downloadedAmount = Double.parseDouble(downloadStatusProps.getProperty("downloadedAmount"));
        // This is the same value used as the scheduling period, so the divisor matches the real
        // gap between ticks.
        long timeInterval = Long.parseLong(downloadStatusProps.getProperty("timeInterval"));
        double downloadSpeed = (downloadedAmount - previousDownloadAmount) / timeInterval;  // downloadSpeed is by default in KB/s
        String downloadSpeedUnit = " KB/s";

        double thresholdSpeedInKbps = Double.parseDouble(System.getProperty("sum.ppm.downloadspeed.kbpsthreshold", "700.00"));
        if (downloadSpeed > thresholdSpeedInKbps) { // Above the threshold (700 KB/s by default) the speed is shown in MB/s
            downloadSpeed /= 1024;
            downloadSpeedUnit = " MB/s";
        }
        
        String downloadSpeedWithUnit = String.format("%.2f", downloadSpeed) + downloadSpeedUnit;
        LOGGER.log(Level.INFO, "The PPM download speed : {0}.", downloadSpeedWithUnit);
        return downloadSpeedWithUnit;
    }
}
