// Stand-in for the surrounding server's ITOM framework (PluginFrameworkUtil).
package com.adventnet.me.itom.plugin;

public class PluginFrameworkUtil {

    private static final PluginFrameworkUtil INSTANCE = new PluginFrameworkUtil();

    public static PluginFrameworkUtil getInstance() {
        return INSTANCE;
    }

    public boolean addCommunicationKey(String arg0) {
        return false;
    }

    public String getCommunicationKey(String arg0) {
        return null;
    }
}
