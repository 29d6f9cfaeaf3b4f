// Stands in for the surrounding server's utility: its relational API on the server's database, the role flags
// and the interfaces list of a standalone (neither central nor probe) server.
package com.adventnet.nms.util;

import com.adventnet.db.api.RelationalAPI;

import java.util.Properties;

public class NmsUtil
{
    public static RelationalAPI relapi = RelationalAPI.getInstance();
    public static boolean isCentral = false;
    public static boolean isProbe = false;

    public static Properties loadInterfacesList()
    {
        return new Properties();
    }

    public static long getBatch_StartID()
    {
        return 0L;
    }
}
