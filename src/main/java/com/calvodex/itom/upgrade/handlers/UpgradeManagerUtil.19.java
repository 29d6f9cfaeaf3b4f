package com.calvodex.itom.upgrade.handlers;

import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeManagerUtil {
    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");

    /**
     * This method helps to find the server mode of a server by probeId and hostname
     *
     * @param probeId  probe id to which the server belongs
     * @param hostName hostname of the server
     * @return server mode (or server status when no mode is stored) as string, empty if not found
     */
    public String findServerModeByProbeIdAndHostName(long probeId, String hostName) {

        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.findServerModeByProbeIdAndHostName() :: probeId [ {0} ] :: hostName [ {1} ]", new Object[]{probeId, hostName});

            for (Properties properties : getCurrentUMDetails()) {

                long rowProbeId;
                // A row whose PROBEID cannot be read as a long is skipped, so one bad row does not
                // stop the scan of the others.
                try {
                    rowProbeId = getLong(properties.get("PROBEID"));
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.findServerModeByProbeIdAndHostName() :: Exception occurred while parsing probe id ", e);
                    continue;
                }
                if (rowProbeId != probeId) {
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.findServerModeByProbeIdAndHostName() :: rowProbeId [ {0} ] does not match probeId [ {1} ] :: skipping row", new Object[]{rowProbeId, probeId});
                    continue;
                }

                String rowHostName = (String) properties.get("HOSTNAME");
                // A null hostName never matches, so the method returns "" for it. A matched row
                // with neither SERVERMODE nor SERVERSTATUS does not end the search, and later rows
                // with the same probe and host are still checked.
                if (hostName != null && hostName.equals(rowHostName)) {
                    String mode = (String) properties.get("SERVERMODE");
                    if (mode != null) {
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.findServerModeByProbeIdAndHostName() :: Found SERVERMODE [ {0} ] for probeId [ {1} ] :: hostName [ {2} ]", new Object[]{mode, probeId, hostName});
                        return mode;
                    }
                    String status = (String) properties.get("SERVERSTATUS");
                    if (status != null) {
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.findServerModeByProbeIdAndHostName() :: SERVERSTATUS [ {0} ] for probeId [ {1} ] :: hostName [ {2} ]", new Object[]{status, probeId, hostName});
                        return status;
                    }
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.findServerModeByProbeIdAndHostName() :: Matched row for probeId [ {0} ] :: hostName [ {1} ] but SERVERMODE and SERVERSTATUS both absent", new Object[]{probeId, hostName});
                } else {
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.findServerModeByProbeIdAndHostName() :: hostName [ {0} ] does not match rowHostName [ {1} ] :: skipping row", new Object[]{hostName, rowHostName});
                }
            }
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.findServerModeByProbeIdAndHostName() :: No matching row found for probeId [ {0} ] :: hostName [ {1} ] :: returning empty string", new Object[]{probeId, hostName});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.findServerModeByProbeIdAndHostName() :: Exception while finding server mode", e);
        }
        // Reached both when no row matches and when an exception occurs, so callers cannot tell
        // these cases apart.
        return "";
    }

    /**
     * This method helps to update the HA resync status in the central DB, or forwards it to central when running on a probe
     *
     * @param reSyncStatus status of reSync
     * @param standby      standby server host name
     */
    public void updateHAStatusInCentralDB(int reSyncStatus, String standby) {
        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateHAStatusInCentralDB() :: reSyncStatus [ {0} ] :: standby [ {1} ]", new Object[]{reSyncStatus, standby});

            // On a probe, nothing is written locally and the status is passed on to central.
            if (UpgradeSHCCommonUtil.getInstance().isProbe()) {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateHAStatusInCentralDB() :: Forwarding resycn status to central");
                forwardFileSyncNotificationToCentral(reSyncStatus, standby);
            } else {
                long currentServerId = getCurrentServerId();
                String standbyServerMode = findServerModeByProbeIdAndHostName(currentServerId, standby);

                // The HA status is written only when the current upgrade status is 3900 (the value
                // updateHAResyncStatus stores for reSyncStatus 1) or a file resync has failed. Any
                // other state leaves the UM details untouched and skips the sync.
                if (getServerUpgradeStatus(currentServerId, standbyServerMode) == 3900 || isFileResyncFailed(currentServerId, standbyServerMode)) {
                    updateHAResyncStatus(currentServerId, standbyServerMode, reSyncStatus);

                    // The sync runs only after the status update in the same branch, so the synced
                    // details include the new resync status.
                    syncCurrentUMDetails(currentServerId);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateHAStatusInCentralDB() :: Exception while updating HA status in central DB", e);
        }
    }

    /**
     * This method maps the reSync status to an upgrade status and stores it in the UM details
     *
     * @param probeId      probe id to which the server belongs
     * @param serverMode   server mode of the server
     * @param reSyncStatus status of reSync
     */
    public void updateHAResyncStatus(long probeId, String serverMode, int reSyncStatus) {
        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateHAResyncStatus() :: probeId [ {0} ] :: serverMode [ {1} ] :: reSyncStatus [ {2} ]", new Object[]{probeId, serverMode, reSyncStatus});

            // MIN_VALUE marks that no mapping was found and is checked before the update. The
            // mapping is 1 to 3900, 0 to 500 and 100 to 3800.
            int status = Integer.MIN_VALUE;
            // An empty mode is what findServerModeByProbeIdAndHostName returns when no row
            // matches, so an unknown standby never triggers an update.
            if (serverMode == null || serverMode.trim().isEmpty()) {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateHAResyncStatus() :: serverMode is null or empty for probeId [ {0} ] :: skipping update", probeId);
                return;
            }
            // Unknown reSync values leave status at MIN_VALUE and skip the update
            if (reSyncStatus == 1) {
                status = 3900;
            } else if (reSyncStatus == 0) {
                status = 500;
            } else if (reSyncStatus == 100) {
                status = 3800;
            }

            LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateHAResyncStatus() :: probeId [ {0} ] :: serverMode [ {1} ] :: status [ {2} ]", new Object[]{probeId, serverMode, status});

            if (status != Integer.MIN_VALUE) {
                updateUMDetails(probeId, serverMode, status, "", "");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateHAResyncStatus() :: Exception while updating HA resync status", e);
        }
    }

    public void cleanupOldProbeUMLogFolders() {
        try {
            File probeUMLogDir = new File(UpgradeManagerConstants.PROBE_UMLOG_DIR);
            if (!probeUMLogDir.exists() || !probeUMLogDir.isDirectory()) {
                return;
            }

            File[] buildFolders = probeUMLogDir.listFiles(File::isDirectory);
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.cleanupOldProbeUMLogFolders() :: Found {0} build folders in probe UM log directory.", buildFolders != null ? buildFolders.length : 0);
            // listFiles returns null if the directory cannot be read. With 10 or fewer build
            // folders nothing is removed.
            if (buildFolders == null || buildFolders.length <= 10) {
                return;
            }

            // Newest first; the 10 most recently modified folders are kept
            Arrays.sort(buildFolders, Comparator.comparingLong(File::lastModified).reversed());
            // Only indices from 10 upward are deleted. For example, with 13 folders the three
            // oldest (indices 10, 11 and 12) are removed.
            for (int index = 10; index < buildFolders.length; index++) {
                File oldFolder = buildFolders[index];
                boolean deleted = deleteDirectory(oldFolder);
                if (deleted) {
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.cleanupOldProbeUMLogFolders() :: Deleted old probe UM log folder :: {0}", oldFolder.getAbsolutePath());
                } else {
                    LOGGER.log(Level.WARNING, "UpgradeManagerUtil.cleanupOldProbeUMLogFolders() :: Failed to delete old probe UM log folder :: {0}", oldFolder.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "UpgradeManagerUtil.cleanupOldProbeUMLogFolders() :: Exception occurred while cleaning up old probe UM log folders", e);
        }
    }

    /**
     * Deletes the whole tree under directory and reports whether it is gone. Files already missing
     * are ignored through deleteIfExists.
     */
    private boolean deleteDirectory(File directory) {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.deleteDirectory() :: Attempting to delete directory :: {0}", directory);

        if (directory == null) {
            return false;
        }

        Path root = directory.toPath();
        try {
            // walkFileTree visits children before postVisitDirectory, so files are removed before
            // their directory. An entry that cannot be visited stays behind, its parent's delete
            // then throws, and the walk stops at the catch below.
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.deleteIfExists(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                    LOGGER.log(Level.WARNING, "UpgradeManagerUtil.deleteDirectory() :: Unable to visit for deletion :: {0}", file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Files.deleteIfExists(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "UpgradeManagerUtil.deleteDirectory() :: Exception occurred while deleting directory", e);
        }

        // Success is judged by whether the root still exists, not by exceptions. A partial delete
        // therefore returns false, and a root that was already absent returns true.
        return !Files.exists(root);
    }

    /**
     * Each file is deleted on its own, so a missing or undeletable keystore does not stop the
     * removal of the instance config.
     */
    public void cleanupPatchVerifiers() {
        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.cleanupPatchVerifiers() :: Going to cleanup patch verifiers");

            File keystore = new File(UpgradeManagerConstants.rootDir + File.separator + "conf" + File.separator + "calvodex.keystore");
            if (keystore.exists()) {
                boolean deleted = keystore.delete();
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.cleanupPatchVerifiers() :: Keystore file deletion status [ {0} ]", deleted);
            }
            File instanceConfig = new File(UpgradeManagerConstants.rootDir + File.separator + "conf" + File.separator + "um_instance.config");
            if (instanceConfig.exists()) {
                boolean deleted = instanceConfig.delete();
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.cleanupPatchVerifiers() :: Instance config file deletion status [ {0} ]", deleted);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.cleanupPatchVerifiers() :: Exception occurred while cleaning up patch verifiers ", e);
        }
    }

    private boolean isOPMWithAPMUpgrade() {
        // Only a value of "true", in any letter case, enables this. A missing property counts as
        // false.
        boolean isOPMWithAPMUpgrade = "true".equalsIgnoreCase(getStoredPPMProps().getProperty("OPM_WITH_APM_UPGRADE", "false"));
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.isOPMWithAPMUpgrade() :: isOPMWithAPMUpgrade [ {0} ]", isOPMWithAPMUpgrade);
        return isOPMWithAPMUpgrade;
    }
}
