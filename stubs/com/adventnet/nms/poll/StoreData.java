// Stand-in for the surrounding server's network-management core (StoreData): writes the collected values and
// errors to the CollectedData table (one row a monitor and instance) and moves each monitor's last poll time on.
package com.adventnet.nms.poll;

import com.adventnet.management.transaction.ConnectionPool;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StoreData {

    private static final Logger LOGGER = Logger.getLogger(StoreData.class.getName());
    private CollectedInfo info;

    public StoreData() {
    }

    /** Stores the values at once. */
    public StoreData(CollectedInfo info) {
        this.info = info;
        storeData();
    }

    public void setColinfo(CollectedInfo info) {
        this.info = info;
    }

    public void storeData() {
        String insert = "INSERT INTO CollectedData (POLLID, TTIME, INSTANCE, VAL, ERRORMESSAGE) VALUES (?, ?, ?, ?, ?)";
        try (Connection connection = ConnectionPool.getInstance().getConnection();
             PreparedStatement ps = connection.prepareStatement(insert);
             PreparedStatement last = connection.prepareStatement("UPDATE PolledData SET LASTTIMEVALUE = ? WHERE POLLID = ?")) {
            for (CollectedInfo.Entry entry : info.entries) {
                ps.setLong(1, entry.pd.getId());
                ps.setLong(2, info.time);
                ps.setString(3, entry.instance);
                ps.setString(4, entry.value == null ? null : entry.value.toString());
                ps.setString(5, entry.error);
                ps.addBatch();
                entry.pd.setLastTimeValue(info.time);
                last.setLong(1, info.time);
                last.setLong(2, entry.pd.getId());
                last.addBatch();
            }
            ps.executeBatch();
            last.executeBatch();
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot store the collected data", e);
        }
    }
}
