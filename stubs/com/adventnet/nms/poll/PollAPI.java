// Stand-in for the surrounding server's network-management core (PollAPI): monitors read from and written to
// the PolledData table. No lock is held on a checked-out monitor.
package com.adventnet.nms.poll;

import com.adventnet.management.transaction.ConnectionPool;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class PollAPI {

    private static final String COLUMNS = "POLLID, NAME, AGENT, OID, POLICYNAME, PERIOD, NUMERICTYPE, ACTIVE, THRESHOLD, LASTTIMEVALUE, ISMULTIPLEPOLLEDDATA, PARENTOBJ, PROTOCOL";

    public void addPoll(PolledData pd) throws SQLException {
        String sql = "INSERT INTO PolledData (NAME, AGENT, OID, POLICYNAME, PERIOD, NUMERICTYPE, ACTIVE, THRESHOLD, LASTTIMEVALUE, ISMULTIPLEPOLLEDDATA, PARENTOBJ, PROTOCOL)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING POLLID";
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(sql)) {
            ps.setString(1, pd.getName());
            ps.setString(2, pd.getAgent());
            ps.setString(3, pd.getOid());
            ps.setString(4, pd.getPolicyName());
            ps.setInt(5, pd.getPeriod());
            ps.setInt(6, pd.getNumericType());
            ps.setBoolean(7, pd.getActive());
            ps.setBoolean(8, pd.getThreshold());
            ps.setLong(9, pd.getLastTimeValue());
            ps.setBoolean(10, pd.getIsMultiplePolledData());
            ps.setString(11, pd.getParentObj());
            ps.setString(12, pd.getProtocol());
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                pd.setId(rs.getLong(1));
            }
        }
    }

    /** The monitors whose columns hold every value of matchProp (column name to value). */
    public Vector getObjects(String tableName, Properties matchProp) throws SQLException {
        List<Object> values = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT " + COLUMNS + " FROM PolledData WHERE TRUE");
        for (String column : matchProp.stringPropertyNames()) {
            sql.append(" AND CAST(").append(column.replaceAll("\\W", "")).append(" AS VARCHAR) = ?");
            values.add(matchProp.getProperty(column));
        }
        return select(sql.toString(), values);
    }

    /** The monitor with this key (name, device and oid joined by tabs), or null. */
    public PolledData getPolledData(String key) throws SQLException {
        String[] parts = key.split("\t", -1);
        if (parts.length != 3) {
            return null;
        }
        Vector found = select("SELECT " + COLUMNS + " FROM PolledData WHERE NAME = ? AND AGENT = ? AND OID = ?", List.of(parts[0], parts[1], parts[2]));
        return found.isEmpty() ? null : (PolledData) found.get(0);
    }

    public PolledData checkOutIfAvailable(String key) throws SQLException {
        return getPolledData(key);
    }

    /**
     * The body is empty in this stub, whereas the product's PollAPI releases the lock that a
     * check-out takes on the monitor.
     */
    public void unlock(PolledData pd) {
    }

    public void modifyPoll(PolledData pd, Boolean arg1) throws SQLException {
        modifyPoll(pd, true, true);
    }

    /** Writes the monitor's period, activity and threshold flag back. */
    public void modifyPoll(PolledData pd, boolean arg1, boolean arg2) throws SQLException {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("UPDATE PolledData SET PERIOD = ?, ACTIVE = ?, THRESHOLD = ? WHERE POLLID = ?")) {
            ps.setInt(1, pd.getPeriod());
            ps.setBoolean(2, pd.getActive());
            ps.setBoolean(3, pd.getThreshold());
            ps.setLong(4, pd.getId());
            ps.executeUpdate();
        }
    }

    private Vector select(String sql, List<Object> values) throws SQLException {
        Vector found = new Vector();
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    PolledData pd = rs.getBoolean(11) ? new MultiplePolledData() : new PolledData();
                    pd.setId(rs.getLong(1));
                    pd.setName(rs.getString(2));
                    pd.setAgent(rs.getString(3));
                    pd.setOid(rs.getString(4));
                    pd.setPolicyName(rs.getString(5));
                    pd.setPeriod(rs.getInt(6));
                    pd.setNumericType(rs.getInt(7));
                    pd.setActive(rs.getBoolean(8));
                    pd.setThreshold(rs.getBoolean(9));
                    pd.setLastTimeValue(rs.getLong(10));
                    pd.setParentObj(rs.getString(12));
                    pd.setProtocol(rs.getString(13));
                    found.add(pd);
                }
            }
        }
        return found;
    }
}
