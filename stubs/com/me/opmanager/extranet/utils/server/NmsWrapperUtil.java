// Stand-in for the surrounding server's probe/central communication (NmsWrapperUtil).
package com.me.opmanager.extranet.utils.server;

import com.adventnet.nms.topodb.TopoAPI;

import com.adventnet.nms.alertdb.AlertAPI;

public class NmsWrapperUtil {

    public static Object getAPI(String name) {
        return com.adventnet.nms.util.NmsUtil.getAPI(name);
    }
}
