// Stand-in for the surrounding server's start-up helpers: whether the web server speaks HTTPS (WEBSERVER_PROTOCOL of conf/nms_params.conf).
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;

public class OpmStartupUtil {

    private static final OpmStartupUtil INSTANCE = new OpmStartupUtil();

    public static OpmStartupUtil getInstance() {
        return INSTANCE;
    }

    public boolean isHttpsEnabled() {
        return "https".equalsIgnoreCase(NmsUtil.getProtocolName());
    }
}
