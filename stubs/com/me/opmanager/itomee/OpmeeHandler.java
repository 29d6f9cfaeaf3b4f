// Stand-in for the surrounding monitoring server (OpmeeHandler): probes and customers of the central server, from its ProbeDetails rows.
package com.me.opmanager.itomee;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OpmeeHandler {

    private static final OpmeeHandler INSTANCE = new OpmeeHandler();

    public static OpmeeHandler getInstance() {
        return INSTANCE;
    }

    private static List<String> query(String sql, Object param) {
        List<String> values = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            if (param != null) {
                statement.setObject(1, param);
            }
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    values.add(rs.getString(1));
                }
            }
        } catch (SQLException e) {
            // no probes known
        }
        return values;
    }

    public String getProbeName(String probeID) {
        List<String> names = query("SELECT PROBENAME FROM ProbeDetails WHERE PROBEID = ?", Long.parseLong(probeID));
        return names.isEmpty() ? null : names.get(0);
    }

    /** The probe's id; -1 when no probe has the name. */
    public long getProbeIDForProbeName(String probeName) {
        List<String> ids = query("SELECT PROBEID FROM ProbeDetails WHERE PROBENAME = ?", probeName);
        return ids.isEmpty() ? -1 : Long.parseLong(ids.get(0));
    }

    public List<String> getAllProbeNames() {
        return query("SELECT PROBENAME FROM ProbeDetails ORDER BY PROBEID", null);
    }

    public String getProbeDisplayName(String probeName) {
        List<String> names = query("SELECT COALESCE(DISPLAYNAME, PROBENAME) FROM ProbeDetails WHERE PROBENAME = ?", probeName);
        return names.isEmpty() ? probeName : names.get(0);
    }

    public String getProbeDisplayName(long probeID) {
        List<String> names = query("SELECT COALESCE(DISPLAYNAME, PROBENAME) FROM ProbeDetails WHERE PROBEID = ?", probeID);
        return names.isEmpty() ? null : names.get(0);
    }

    public long getCustomerIDForProbe(long probeID) {
        List<String> ids = query("SELECT CUSTOMERID FROM ProbeDetails WHERE PROBEID = ?", probeID);
        return ids.isEmpty() || ids.get(0) == null ? -1 : Long.parseLong(ids.get(0));
    }

    public String getCustomerName(String customerID) {
        return "";
    }

    /** The one customer of a server that is not a managed-service probe. */
    public java.util.List<Object> getAllCustomerIDs() {
        return java.util.List.of("DefaultCustomer");
    }
}
