// Stands in for the central server's probe helpers: properties as JSON, and whether a probe is up (its ProbeDetails STATUS is UP).
package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import org.json.JSONObject;

public class DistributedNocUtil
{
    private static final DistributedNocUtil INSTANCE = new DistributedNocUtil();

    public static DistributedNocUtil getInstance()
    {
        return INSTANCE;
    }

    public JSONObject propertiesToJSONObject(Properties properties)
    {
        JSONObject json = new JSONObject();
        properties.forEach((key, value) -> json.put(String.valueOf(key), value));
        return json;
    }

    public boolean isProbeUp(String probeName)
    {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT STATUS FROM ProbeDetails WHERE PROBENAME = ?"))
        {
            statement.setString(1, probeName);
            try (ResultSet rs = statement.executeQuery())
            {
                return rs.next() && "UP".equalsIgnoreCase(rs.getString(1));
            }
        }
        catch (SQLException e)
        {
            return false;
        }
    }
}
