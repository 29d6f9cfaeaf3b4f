// Stand-in for the surrounding monitoring server (APIUtil): device lookups from the device tables and the
// value checks of its API.
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import java.util.Properties;
import org.json.JSONObject;
import com.adventnet.management.transaction.ConnectionPool;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class APIUtil {

    private static final APIUtil INSTANCE = new APIUtil();

    public static APIUtil getInstance() {
        return INSTANCE;
    }

    public boolean isHTMLContentPresent(String value) {
        return value != null && (value.contains("<") || value.contains(">"));
    }

    public boolean isNumber(String value) {
        return value != null && value.matches("-?\\d+");
    }

    /** A host name (letters, digits, hyphens and dots) or an IPv4 address. */
    public boolean isValidDnsNameOrIp(String value) {
        return value != null && value.matches("[A-Za-z0-9]([A-Za-z0-9.-]{0,252}[A-Za-z0-9])?");
    }

    /** The inventory an agent reports for its device: its address and serial number (RAM and disk sizes are not kept here). */
    public void UpdateDevInventProps(String deviceMoName, Properties devInvtProps) {
        try (PreparedStatement ip = ConnectionPool.getInstance().getPreparedStatement("UPDATE TopoObject SET IPADDRESS = COALESCE(?, IPADDRESS) WHERE NAME = ?");
             PreparedStatement serial = ConnectionPool.getInstance().getPreparedStatement("UPDATE OpManagerObject SET SERIALNUMBER = COALESCE(?, SERIALNUMBER) WHERE NAME = ?")) {
            ip.setString(1, devInvtProps.getProperty("IpAddress"));
            ip.setString(2, deviceMoName);
            ip.executeUpdate();
            serial.setString(1, devInvtProps.getProperty("serialNo"));
            serial.setString(2, deviceMoName);
            serial.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot store the inventory of " + deviceMoName, e);
        }
    }

    public void clearUserCacheForAgentDiscovery(String deviceName) {}

    /** 0 for a device not monitored by agent, 1 for a Windows one, 2 for another. */
    public int getAgentDevResourceType(String deviceName) {
        if (!isAgentMonitoredDevice(deviceName)) {
            return 0;
        }
        String type = read("SELECT TYPE FROM OpManagerObject WHERE NAME = ?", deviceName);
        return type != null && type.startsWith("Windows") ? 1 : 2;
    }

    /** The device's OpManagerObject.AGENTTYPE (MON-AGENT for a device monitored by agent), or null. */
    public String getDeviceAgentType(String devName) {
        return read("SELECT AGENTTYPE FROM OpManagerObject WHERE NAME = ?", devName);
    }

    /** The device of that name, or null. */
    public OpManagerObject getMO(String devName) {
        try {
            return (OpManagerObject) ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(devName);
        } catch (java.sql.SQLException e) {
            return null;
        }
    }

    public long getUserId() {
        return 0;
    }

    public boolean isAgentMonitoredDevice(String deviceMoName) {
        return "MON-AGENT".equalsIgnoreCase(getDeviceAgentType(deviceMoName));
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

    private static String read(String sql, String key) {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(sql)) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            return null;
        }
    }
}
