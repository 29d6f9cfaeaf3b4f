// Stand-in for the surrounding monitoring server (APIUtil).
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import java.util.Properties;
import org.json.JSONObject;

public class APIUtil {

    private static final APIUtil INSTANCE = new APIUtil();

    public static APIUtil getInstance() {
        return INSTANCE;
    }

    public boolean isHTMLContentPresent(String value) {
        return false;
    }

    public boolean isNumber(String value) {
        return false;
    }

    public boolean isValidDnsNameOrIp(String value) {
        return false;
    }

    public void UpdateDevInventProps(String deviceMoName, Properties devInvtProps) {}

    public void clearUserCacheForAgentDiscovery(String arg0) {}

    public int getAgentDevResourceType(String deviceName) {
        return 0;
    }

    public String getDeviceAgentType(String devName) {
        return null;
    }

    public OpManagerObject getMO(String devName) {
        return null;
    }

    public long getUserId() {
        return 0;
    }

    public boolean isAgentMonitoredDevice(String deviceMoName) {
        return false;
    }

    public JSONObject propertiesToJSONObject(Properties dataProps) {
        JSONObject json = new JSONObject();
        for (String key : dataProps.stringPropertyNames()) {
            json.put(key, dataProps.getProperty(key));
        }
        return json;
    }

    public void unManageInterfacesForDevices(String mappedDevMoName) {}

    public void unManageURLsforDevice(String mappedDevMoName) {}
}
