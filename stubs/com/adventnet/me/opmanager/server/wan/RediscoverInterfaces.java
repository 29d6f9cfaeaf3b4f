// Stand-in for the surrounding monitoring server (RediscoverInterfaces): the interfaces a Windows agent reports become
// objects of its device. The agent's answer is not in the first commit; its shape is fixed here:
// {"MONITOR_NAME":"InterfaceDiscovery","INTERFACE":[{"ifIndex":3,"ifDescr":"Ethernet0","ifSpeedIn":"1000000000",
// "ifSpeedOut":"1000000000"},...]} (ifDescr and the speeds may be left out). A new interface, named <device>-IF-<ifIndex>,
// gets its ManagedObject row (the device's state, status polling and poll interval), its SNMPINTERFACE row and its
// active IntfStats polled data (OID its ifIndex); an ifIndex the device already has is not added again. The result
// maps each reported ifIndex to its interface's name; the agent is sent its new queryconf when one was added.
package com.adventnet.me.opmanager.server.wan;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RediscoverInterfaces {

    private static final Logger LOGGER = Logger.getLogger(RediscoverInterfaces.class.getName());
    private static final RediscoverInterfaces INSTANCE = new RediscoverInterfaces();

    public static RediscoverInterfaces getInstance() {
        return INSTANCE;
    }

    public TreeMap processInterfaceDiscoveryForAgent(Map map, String deviceMOName, String monitorName) {
        TreeMap result = new TreeMap();
        boolean added = false;
        for (Object entry : (List) map.getOrDefault("INTERFACE", List.of())) {
            Map intf = (Map) entry;
            try {
                long ifIndex = Long.parseLong(String.valueOf(intf.get("ifIndex")));
                String name = getInterfaceName(deviceMOName, ifIndex);
                if (name == null) {
                    name = addInterface(deviceMOName, ifIndex, intf);
                    added = true;
                }
                result.put(ifIndex, name);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Cannot add the interface " + intf + " of " + deviceMOName, e);
            }
        }
        if (added) {
            AgentUtil.sendRequestToAgentDevice(deviceMOName);
        }
        return result;
    }

    /** The name of the device's interface of this ifIndex, or null. */
    private String getInterfaceName(String deviceMOName, long ifIndex) throws SQLException {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT NAME FROM SNMPINTERFACE WHERE PARENTNODE = ? AND IFINDEX = ?")) {
            ps.setString(1, deviceMOName);
            ps.setLong(2, ifIndex);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private String addInterface(String deviceMOName, long ifIndex, Map intf) throws SQLException {
        String name = deviceMOName + "-IF-" + ifIndex;
        int period;
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("INSERT INTO ManagedObject (NAME, DISPLAYNAME, STATE, STATUS, MANAGED, TYPE, POLLINTERVAL, STATUSPOLLENABLED)"
                + " SELECT ?, ?, STATE, STATUS, MANAGED, 'Interface', POLLINTERVAL, STATUSPOLLENABLED FROM ManagedObject WHERE NAME = ? RETURNING POLLINTERVAL")) {
            ps.setString(1, name);
            ps.setString(2, intf.get("ifDescr") != null ? String.valueOf(intf.get("ifDescr")) : name);
            ps.setString(3, deviceMOName);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                period = rs.getInt(1);
            }
        }
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("INSERT INTO SNMPINTERFACE (NAME, PARENTNODE, IFINDEX, IFSPEEDIN, IFSPEEDOUT) VALUES (?, ?, ?, ?, ?)")) {
            ps.setString(1, name);
            ps.setString(2, deviceMOName);
            ps.setLong(3, ifIndex);
            ps.setObject(4, intf.get("ifSpeedIn") != null ? Long.valueOf(String.valueOf(intf.get("ifSpeedIn"))) : null, java.sql.Types.BIGINT);
            ps.setObject(5, intf.get("ifSpeedOut") != null ? Long.valueOf(String.valueOf(intf.get("ifSpeedOut"))) : null, java.sql.Types.BIGINT);
            ps.executeUpdate();
        }
        PolledData pd = new PolledData();
        pd.setName("IntfStats");
        pd.setAgent(deviceMOName);
        pd.setOid(String.valueOf(ifIndex));
        pd.setPolicyName("IntfStats");
        pd.setParentObj(name);
        pd.setPeriod(period);
        pd.setIsMultiplePolledData(true);
        ((PollAPI) NmsUtil.getAPI("PollAPI")).addPoll(pd);
        LOGGER.info("Interface " + name + " added to " + deviceMOName);
        return name;
    }
}
