package com.calvodex.itom.delta.agent;

import com.adventnet.nms.util.PureUtils;
import java.io.File;
import java.util.Properties;

/**
 * State of the emergency (delta) patch handling shared by the upgrade manager, the health check and the hotswap
 * handler. The delta patches folder holds patches.props and the patch files.
 */
public class ITOMDeltaAgentConstants {

    public static String DELTA_PATCHES_DIR = PureUtils.rootDir + "Patch" + File.separator + "deltapatches";

    public static boolean isEmergencyPatchAvailable = false;
    public static boolean isEmergencyPatchValidationFailed = false;
    public static boolean isHotswapDone = false;
    public static boolean isProbeUpgradeInProgress = false;
    public static boolean isSecondaryServer = false;
    public static boolean isSkipCheck = false;

    public static Properties emergencyPatchProps = new Properties();

    public static long patchIDTobeApplied = -1;
    public static long defferedPeriod = 0;
    public static int defferedCount = 0;
}
