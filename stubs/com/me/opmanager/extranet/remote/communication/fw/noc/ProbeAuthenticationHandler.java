// Stands in for the central server's probe authentication: a probe's key is the AUTHKEY of its ProbeDetails row.
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProbeAuthenticationHandler
{
    private static final ProbeAuthenticationHandler INSTANCE = new ProbeAuthenticationHandler();

    public static ProbeAuthenticationHandler getInstance()
    {
        return INSTANCE;
    }

    public boolean validateAuthKey(long probeID, String authKey)
    {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT AUTHKEY FROM ProbeDetails WHERE PROBEID = ?"))
        {
            statement.setLong(1, probeID);
            try (ResultSet rs = statement.executeQuery())
            {
                return rs.next() && authKey != null && authKey.equals(rs.getString(1));
            }
        }
        catch (SQLException e)
        {
            Logger.getLogger(ProbeAuthenticationHandler.class.getName()).log(Level.SEVERE, "Probe key not checked", e);
            return false;
        }
    }
}
