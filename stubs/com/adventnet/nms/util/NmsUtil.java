// Stands in for the surrounding server's utility: its relational API on the server's database.
package com.adventnet.nms.util;

import com.adventnet.db.api.RelationalAPI;

public class NmsUtil
{
    public static RelationalAPI relapi = RelationalAPI.getInstance();
}
