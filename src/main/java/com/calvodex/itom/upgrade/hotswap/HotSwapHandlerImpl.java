package com.calvodex.itom.upgrade.hotswap;

import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.HotSwapHandler;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentConstants;
import com.calvodex.itom.delta.agent.ITOMDeltaAgentUtil;
import com.calvodex.itom.upgrade.handlers.UpgradeManagerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link HotSwapHandler} implementation that decides whether a patch may be hotswapped
 * and notifies the delta agent on completion or revert.
 *
 * <p>Outside of an emergency patch context (QPM), hotswap is always permitted.</p>
 *
 * @see HotSwapHandler
 */
public class HotSwapHandlerImpl implements HotSwapHandler {

    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");

    @Override
    public void preInvoke() {
    }

    @Override
    public void postInvoke() {
        List<String> filesToUnzip = new ArrayList<>();

        if (!filesToUnzip.isEmpty()) {
            ITOMDeltaAgentUtil.fileUpdateHandlerForHotswap(filesToUnzip, resolveHotswapContextId());
        }
    }

    @Override
    public void revertPreInvoke(Throwable throwable) {
    }

    @Override
    public void revertPostInvoke(Throwable throwable) {
        // Uses the same identifier as postInvoke, so completion and revert refer to the same
        // patch.
        ITOMDeltaAgentUtil.fileRevertHandlerForHotswap(resolveHotswapContextId());
    }

    /**
     * Returns the identifier used for hotswap queue operations — the patch ID
     * for emergency patches, or the QPM version / PPM name for regular patches.
     */
    private static String resolveHotswapContextId() {
        // The emergency flag takes precedence, and the patch ID becomes the identifier.
        if (ITOMDeltaAgentConstants.isEmergencyPatchAvailable) {
            return String.valueOf(ITOMDeltaAgentConstants.patchIDTobeApplied);
        }
        Properties props = UpgradeManagerUtil.getInstance().getStoredPPMProps();
        // The QPPM version is preferred, then PPM_NAME. If neither is stored, the result is an
        // empty string.
        String qpmVersion = props.getProperty("QPPM_PATCH_VERSION", "");
        return !qpmVersion.isEmpty() ? qpmVersion : props.getProperty("PPM_NAME", "");
    }

    @Override
    public boolean allowPatchUpgrade(XmlData xmlData) {
        if (ITOMDeltaAgentConstants.isEmergencyPatchAvailable) {
            // A failed validation blocks the patch even when hotswap is enabled.
            if (ITOMDeltaAgentConstants.isEmergencyPatchValidationFailed) {
                // Emergency patch validation failed — block the patch.
                return false;
            }
            // In the emergency context, the result follows the delta agent's hotswap setting.
            boolean isHotSwapEnabled = ITOMDeltaAgentUtil.isHotswapEnabled();
            LOGGER.log(Level.INFO, "HotSwapHandlerImpl.allowPatchUpgrade() :: emergency patch context :: isHotSwapEnabled :: {0}", isHotSwapEnabled);
            return isHotSwapEnabled;
        }
        // QPM context; always allow.
        LOGGER.log(Level.INFO, "HotSwapHandlerImpl.allowPatchUpgrade() :: QPM context :: allowing hotswap.");
        return true;
    }
}
