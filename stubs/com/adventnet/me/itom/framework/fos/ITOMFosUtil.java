// Stand-in for the surrounding server's ITOM framework (ITOMFosUtil).
package com.adventnet.me.itom.framework.fos;

import java.util.Map;
import java.util.Properties;

public class ITOMFosUtil {

    public Map<String, String> getAllVipDetailsFromDB() {
        return null;
    }

    public Properties getFosConfProps() {
        return null;
    }

    public String getFosHostName(boolean arg0) {
        return null;
    }

    public String getHostNameOrVip() {
        return null;
    }

    private static final ITOMFosUtil INSTANCE = new ITOMFosUtil();

    public static ITOMFosUtil getInstance() {
        return INSTANCE;
    }

    public String getVirtualAddressType() {
        return null;
    }

    public boolean isDRServer() {
        return false;
    }

    public boolean isMickeyFosEnabled() {
        return false;
    }

    public boolean isMickeyMultiNodeFosEnabled() {
        return false;
    }

    public boolean isPrimary() {
        return false;
    }

    public String getVirtualIPorHost() {
        return null;
    }
}
