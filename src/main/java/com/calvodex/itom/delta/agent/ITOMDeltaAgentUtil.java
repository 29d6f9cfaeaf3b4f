/*
 * Drives an emergency patch through its steps using the static fields of ITOMDeltaAgentConstants.
 * performDeltaBeforeUpgradeStartTasks loads patches.props and marks a patch as available. That
 * flag gates the audit, validation and hotswap methods. The hotswap handlers set or clear
 * isHotswapDone, while the revert and reset methods empty the folder and clear the flags. Every
 * audit goes through addAudit, which both logs the message and records a QPM phase entry.
 */
package com.calvodex.itom.delta.agent;

import com.adventnet.nms.util.FileConstants;
import com.calvodex.itom.upgrade.handlers.QPPMUpgradeUtil;
import com.calvodex.itom.upgrade.hotswap.HotswapEngine;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Emergency (delta) patch handling: the patch details live in ITOMDeltaAgentConstants and in
 * DELTA_PATCHES_DIR/patches.props; the outcome of the last upgrade in UpgradeManager/ppm.properties.
 * Every method catches its own failures, as callers use them outside a try.
 */
public class ITOMDeltaAgentUtil {

    private static final Logger LOGGER = Logger.getLogger("ITOMDeltaAgent");
    private static final String PATCHES_PROPS = "patches.props";

    /**
     * A missing or unreadable file yields an empty Properties instead of an exception, so callers
     * reading a key from it simply get null.
     */
    private static Properties load(File file) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            // no such file: no properties
        }
        return props;
    }

    /** Whether the last upgrade applied an emergency patch successfully (the runner's IS_EMERGENCY_UPGRADE_SUCCESS). */
    public static boolean isPrevUpgradeEmergency() {
        // When ppm.properties or the key is missing, the value is null, which parseBoolean reads
        // as false.
        return Boolean.parseBoolean(load(new File(UpgradeManagerConstants.UM_DIR, "ppm.properties")).getProperty("IS_EMERGENCY_UPGRADE_SUCCESS"));
    }

    /**
     * Audits only when a patch was loaded; the flag picks the wording for an apply on all servers.
     */
    public static void checkAndUpdateDeltaPatchApplied(boolean allServers) {
        if (ITOMDeltaAgentConstants.isEmergencyPatchAvailable) {
            addAudit(ITOMDeltaAgentConstants.patchIDTobeApplied, allServers ? "Patch applied in all servers." : "Patch applied.", null);
        }
    }

    /** Logged, and recorded in the QPM audit of the stored upgrade, where the quick fix's phases go. */
    public static void addAudit(Object patchId, String message, Object extra) {
        // The extra argument is not used here; the log and the QPM phase text carry the same patch
        // id and message.
        LOGGER.log(Level.INFO, "Emergency patch [ {0} ] :: {1}", new Object[]{patchId, message});
        QPPMUpgradeUtil.getInstance().auditQPMPhase("EMERGENCY_PATCH", "Emergency patch [ " + patchId + " ] :: " + message);
    }

    /**
     * Clears the availability and validation flags and drops the loaded properties. isHotswapDone
     * keeps its value.
     */
    public static void resetEmergencyPatchDetails() {
        ITOMDeltaAgentConstants.isEmergencyPatchAvailable = false;
        ITOMDeltaAgentConstants.isEmergencyPatchValidationFailed = false;
        ITOMDeltaAgentConstants.emergencyPatchProps = new Properties();
        ITOMDeltaAgentConstants.patchIDTobeApplied = -1;
    }

    /** A probe's status for the emergency patch: 3700 applied, 3100 and 3110 failed. */
    public static void updateEmergencyPatchAuditFromProbeStatus(long probeId, int status) {
        // Any status other than the three listed produces no audit.
        if (status == 3700) {
            addAudit(ITOMDeltaAgentConstants.patchIDTobeApplied, "Patch applied in probe " + probeId, null);
        } else if (status == 3100 || status == 3110) {
            addAudit(ITOMDeltaAgentConstants.patchIDTobeApplied, "Patch application failed in probe " + probeId, null);
        }
    }

    /** Whether a patch file waits in the delta patches folder. */
    public static boolean checkAndReturnIsServicePackLoaded() {
        // listFiles returns null when the folder does not exist, so a missing folder counts as no
        // waiting patch.
        File[] patches = new File(ITOMDeltaAgentConstants.DELTA_PATCHES_DIR).listFiles((dir, name) -> name.endsWith(".ppm"));
        return patches != null && patches.length > 0;
    }

    public static void storeEmergencyPatchDetailsForSecondary() {
        File dir = new File(ITOMDeltaAgentConstants.DELTA_PATCHES_DIR);
        // mkdirs lets the properties be written even before any patch file has arrived in the
        // folder.
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, PATCHES_PROPS))) {
            ITOMDeltaAgentConstants.emergencyPatchProps.store(out, null);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Emergency patch details not stored", e);
        }
    }

    public static void checkAndCreateSkipQPMCheckFile() {
        if (ITOMDeltaAgentConstants.isSkipCheck) {
            try {
                // Runs only when isSkipCheck is set. createNewFile leaves an existing marker as it
                // is and just returns false.
                new File(FileConstants.PATCH_DIR).mkdirs();
                new File(FileConstants.PATCH_DIR + "skipQPMCheck.txt").createNewFile();
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "skipQPMCheck.txt not created", e);
            }
        }
    }

    /**
     * The emergency patch waiting in the delta patches folder is swapped into the running server, as the quick fix
     * is (HotswapEngine), when one is available and hotswap is enabled; true when it was.
     */
    public static boolean checkAndInitiateHotswap() {
        // When several .ppm files wait, patches[0] is used, and File.listFiles makes no promise
        // about their order.
        File[] patches = new File(ITOMDeltaAgentConstants.DELTA_PATCHES_DIR).listFiles((dir, name) -> name.endsWith(".ppm"));
        if (!ITOMDeltaAgentConstants.isEmergencyPatchAvailable || !isHotswapEnabled() || patches == null || patches.length == 0) {
            return false;
        }
        try {
            List<String> swappedClasses = HotswapEngine.apply(patches[0]);
            fileUpdateHandlerForHotswap(swappedClasses, String.valueOf(ITOMDeltaAgentConstants.patchIDTobeApplied));
            return true;
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Emergency patch " + patches[0] + " not hotswapped", e);
            addAudit(ITOMDeltaAgentConstants.patchIDTobeApplied, "Hotswap failed: " + e, null);
            return false;
        }
    }

    public static void prePostHandlerForEmergencyPatches(boolean isPre) {
        if (ITOMDeltaAgentConstants.isEmergencyPatchAvailable) {
            addAudit(ITOMDeltaAgentConstants.patchIDTobeApplied, isPre ? "Validation started." : "Validation completed.", null);
        }
    }

    public static void revertEmergencyPatchForProbeAndSecondary() {
        // Deletes every file in the folder, patches.props included. The results of delete are not
        // checked, and File.delete does not remove a directory that still has content.
        File[] files = new File(ITOMDeltaAgentConstants.DELTA_PATCHES_DIR).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        resetEmergencyPatchDetails();
    }

    public static void performDeltaBeforeUpgradeStartTasks() {
        File props = new File(ITOMDeltaAgentConstants.DELTA_PATCHES_DIR, PATCHES_PROPS);
        // The presence of patches.props alone marks a patch as available, whether or not a .ppm
        // file is present.
        if (props.exists()) {
            ITOMDeltaAgentConstants.emergencyPatchProps = load(props);
            ITOMDeltaAgentConstants.isEmergencyPatchAvailable = true;
        }
    }

    public static void updateEmergencyPatchStatusOnStartup(boolean isPrimaryUpgradeStartup) {
        // Audits only on the primary upgrade startup, and only when the last upgrade reported a
        // successful emergency upgrade.
        if (isPrimaryUpgradeStartup && isPrevUpgradeEmergency()) {
            addAudit(ITOMDeltaAgentConstants.patchIDTobeApplied, "Patch applied after restart.", null);
        }
    }

    public static void fileUpdateHandlerForHotswap(List<String> files, String contextId) {
        // Marks the running server as hotswapped; fileRevertHandlerForHotswap clears the flag
        // again.
        ITOMDeltaAgentConstants.isHotswapDone = true;
        addAudit(contextId, "Hotswapped " + files, null);
    }

    public static void fileRevertHandlerForHotswap(String contextId) {
        ITOMDeltaAgentConstants.isHotswapDone = false;
        addAudit(contextId, "Hotswap reverted", null);
    }

    /** Hotswap is enabled unless the system property hotswap.enabled is false. */
    public static boolean isHotswapEnabled() {
        // Any value other than "true" (in any case), such as "no", disables hotswap; when the
        // property is absent, hotswap is enabled.
        return Boolean.parseBoolean(System.getProperty("hotswap.enabled", "true"));
    }
}
