/*
 * Checks TimeUtil's conversions between system time and file time, its date parsing from named
 * parts, and its formatting by the current user's stored zone and format. The last test inserts a
 * settings row and sets the user credential, clearing it in finally so later code runs with no
 * user.
 */
package com.calvodex.ads.fw.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class TimeUtilTest
{
    @Test
    public void fileTimeRoundTrip()
    {
        // Pins the file-time value for system time zero; the round trips below then check both
        // directions, including getTimeForPwdProp.
        assertEquals(116444736000000000L, TimeUtil.getFileTimeFromSystemTime(0L));
        long now = 1734400000123L;
        assertEquals(now, TimeUtil.getSystemTime(TimeUtil.getFileTimeFromSystemTime(now)));
        assertEquals(now, TimeUtil.getTimeForPwdProp(TimeUtil.getFileTimeFromSystemTime(now)));
    }

    @Test
    public void parsedDateInItsZone()
    {
        Map<String, String> parts = new HashMap<>();
        parts.put("day", "5");
        parts.put("month", "Mar");
        parts.put("year", "24");
        parts.put("hour", "12:");
        parts.put("am_pm", "pm");
        parts.put("minute", "30");
        parts.put("seconds", "0");
        parts.put("milliseconds", "0");
        parts.put("timezone", "+05:30");
        // 1709622000000 is 07:00 UTC on 5 March 2024, which is 12:30 pm at +05:30. So the
        // two-digit year reads as 2024, 12 pm stays noon, and the colon after the hour is
        // tolerated.
        assertEquals(1709622000000L, TimeUtil.generateParsedTime(parts));
    }

    @Test
    public void currentUsersZoneAndFormat() throws Exception
    {
        // ON CONFLICT DO NOTHING lets a rerun keep an existing row for user 7701 instead of
        // failing on the key.
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO ADSPersonalizeSettings (USER_ID, TIME_ZONE, DATE_TIME_FORMAT) VALUES (?, ?, ?) ON CONFLICT (USER_ID) DO NOTHING"))
        {
            statement.setLong(1, 7701L);
            statement.setString(2, "Asia/Kolkata");
            statement.setString(3, "yyyy-MM-dd HH:mm");
            statement.executeUpdate();
        }
        AuthUtil.setUserCredential(new Credential(7701L, 7701L));
        try
        {
            assertEquals("Asia/Kolkata", TimeUtil.getConfiguredTimeZone());
            // Epoch zero in Asia/Kolkata is 05:30, and the output uses the stored format, not the
            // dd/MM/yyyy passed in.
            assertEquals("1970-01-01 05:30", TimeUtil.getFormattedDateStringForCurrentUser(0L, "dd/MM/yyyy"));
        }
        finally
        {
            AuthUtil.setUserCredential(null);
        }
    }
}
