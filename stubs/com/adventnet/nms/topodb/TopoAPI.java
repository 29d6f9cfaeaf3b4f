// Stand-in for the surrounding server's network-management core (TopoAPI): devices read from the ManagedObject
// table with their OpManagerObject columns, interfaces with their SNMPINTERFACE row; updates are kept in the same tables.
package com.adventnet.nms.topodb;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.topodb.DCObject;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.store.NmsStorageException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TopoAPI {

    /** A device, or an interface (one with a SNMPINTERFACE row) as a SnmpInterface. */
    public ManagedObject getByName(String name) throws SQLException {
        String sql = "SELECT m.MOID, m.NAME, m.DISPLAYNAME, m.STATE, m.STATUS, m.MANAGED, o.CATEGORY, o.TYPE, o.AGENTTYPE, s.NAME, s.IFSPEEDIN, s.IFSPEEDOUT, s.HCTRAFFIC"
                + " FROM ManagedObject m LEFT JOIN OpManagerObject o ON o.NAME = m.NAME LEFT JOIN SNMPINTERFACE s ON s.NAME = m.NAME WHERE m.NAME = ?";
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(sql)) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                if (rs.getString(10) != null) {
                    SnmpInterface intf = new SnmpInterface();
                    intf.setMoID(rs.getLong(1));
                    intf.setName(rs.getString(2));
                    intf.displayName = rs.getString(3);
                    intf.state = rs.getInt(4);
                    intf.status = rs.getInt(5);
                    intf.managed = rs.getBoolean(6);
                    intf.setIfSpeedIn(rs.getLong(11));
                    intf.setIfSpeedOut(rs.getLong(12));
                    intf.setHcTraffic(rs.getBoolean(13));
                    return intf;
                }
                DCObject mo = new DCObject();
                mo.setMoID(rs.getLong(1));
                mo.setName(rs.getString(2));
                mo.read(rs.getString(3), rs.getInt(4), rs.getInt(5), rs.getBoolean(6), rs.getString(7), rs.getString(8), rs.getString(9));
                return mo;
            }
        }
    }

    /** Plain: devices are not added here (only the unused RegisterAgentImpl.addDevice calls it). */
    public void addObject(ManagedObject mo) throws NmsStorageException {
        throw new NmsStorageException("Devices are not added here: " + mo.getName());
    }

    public void updateObject(OpManagerObject mo, boolean notify, boolean audit) throws SQLException {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("UPDATE OpManagerObject SET AGENTTYPE = ? WHERE NAME = ?")) {
            ps.setString(1, mo.getAgentType());
            ps.setString(2, mo.getName());
            ps.executeUpdate();
        }
    }

    public void updateObject(DCObject mo) throws SQLException {
        updateObject(mo, false, false);
    }

    /** The device, read as getByName; no lock is held here. */
    public ManagedObject checkOutIfAvailable(String name) throws SQLException {
        return getByName(name);
    }

    public void unlock(ManagedObject mo) {
    }

    /** Keeps the interface's speeds and high-capacity flag. */
    public void updateObject(SnmpInterface snmpInterface) throws SQLException {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("UPDATE SNMPINTERFACE SET IFSPEEDIN = ?, IFSPEEDOUT = ?, HCTRAFFIC = ? WHERE NAME = ?")) {
            ps.setLong(1, snmpInterface.getIfSpeedIn());
            ps.setLong(2, snmpInterface.getIfSpeedOut());
            ps.setBoolean(3, snmpInterface.getHcTraffic());
            ps.setString(4, snmpInterface.getName());
            ps.executeUpdate();
        }
    }
}
