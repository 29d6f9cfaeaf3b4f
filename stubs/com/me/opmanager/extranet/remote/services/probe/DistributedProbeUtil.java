// Stands in for the probe's view of its central server: the central's build (CENTRAL_BUILD_NUMBER of conf/nms_params.conf),
// and whether this probe's last upgrade was blocked at its pre-check while the central already runs the newer build.
package com.me.opmanager.extranet.remote.services.probe;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

public class DistributedProbeUtil
{
    public static String getCentralBuildNumber()
    {
        String build = NmsUtil.getParameter("CENTRAL_BUILD_NUMBER");
        return build == null ? NmsWrapperUtil.getBuildNumber() : build;
    }

    public static boolean isBlockedAtPreCheckWithCentralUpgraded()
    {
        return Boolean.getBoolean("is.upgrade.blocked.at.precheck") && Long.parseLong(getCentralBuildNumber()) > Long.parseLong(NmsWrapperUtil.getBuildNumber());
    }
}
