// Stand-in for the surrounding monitoring server's network discovery (NetworkDiscovery). An agent discovery
// (discoveryType OPM_AGENT) probes nothing: each address of devicesList becomes the device its agent described
// (the existing device named by existDevName, else the one named from its DNS name, Windows devices of vendor
// Microsoft), kept in the ManagedObject, TopoObject, Node and OpManagerObject tables with its (empty)
// CustomFieldsForDevices row; a device found again takes the agent's address. The agent is mapped to it by the
// post-discovery update (AgentUtil.postAgentDiscUpdater).
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkDiscovery {

    private static final Logger LOGGER = Logger.getLogger(NetworkDiscovery.class.getName());
    private static final NetworkDiscovery INSTANCE = new NetworkDiscovery();

    public static NetworkDiscovery getInstance() {
        return INSTANCE;
    }

    /** The discovered devices by name, each with its agent's key as the user property agentKey. */
    public Map invokeNetworkDiscovery(Properties discProp) {
        Map<String, OpManagerObject> discovered = new HashMap<>();
        if (!"OPM_AGENT".equals(discProp.getProperty("discoveryType"))) {
            return discovered;
        }
        for (Object ip : (List) discProp.get("devicesList")) {
            Properties details = (Properties) discProp.get(ip);
            try {
                String name = details.getProperty("existDevName", details.getProperty("DnsName").toLowerCase());
                String os = details.getProperty("OSTYPE", "");
                long moid = deviceMoid(name, details.getProperty("DisplayName"), (String) ip, os);
                AgentUtil.postAgentDiscUpdater(details.getProperty("agentKey"), moid, false);
                OpManagerObject mo = (OpManagerObject) ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(name);
                mo.getProperties().setProperty("agentKey", details.getProperty("agentKey"));
                mo.getProperties().setProperty("category", mo.getCategory());
                mo.getProperties().setProperty("type", mo.getType());
                mo.getProperties().setProperty("dnsName", name);
                discovered.put(name, mo);
            } catch (SQLException | RuntimeException e) {
                LOGGER.log(Level.WARNING, "Cannot discover " + ip, e);
            }
        }
        return discovered;
    }

    private static long deviceMoid(String name, String displayName, String ip, String os) throws SQLException {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT MOID FROM ManagedObject WHERE NAME = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    update("UPDATE TopoObject SET IPADDRESS = ? WHERE NAME = ?", ip, name);
                    return rs.getLong(1);
                }
            }
        }
        long moid;
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(
                "INSERT INTO ManagedObject (NAME, DISPLAYNAME, STATE, STATUS, MANAGED) VALUES (?, ?, 1, 1, true) RETURNING MOID")) {
            ps.setString(1, name);
            ps.setString(2, displayName);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                moid = rs.getLong(1);
            }
        }
        boolean windows = os.startsWith("Windows");
        update("INSERT INTO TopoObject (NAME, IPADDRESS, DNSNAME) VALUES (?, ?, ?)", name, ip, name);
        update("INSERT INTO Node (NAME, DNSNAME, ISNODE) VALUES (?, ?, true)", name, name);
        update("INSERT INTO OpManagerObject (NAME, CATEGORY, TYPE, AGENTTYPE, VENDORID) VALUES (?, 'Server', ?, 'MON-AGENT', ?)",
                name, windows ? "Windows" : "Linux", windows ? "Microsoft" : "Linux");
        update("INSERT INTO CustomFieldsForDevices (DEVICENAME) VALUES (?)", name);
        return moid;
    }

    private static void update(String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }
}
