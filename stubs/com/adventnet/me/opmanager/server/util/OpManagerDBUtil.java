// Stand-in for the surrounding monitoring server (OpManagerDBUtil): a device read through TopoAPI.getByName, by
// its name or, through MODBUtil, by its MOID.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import java.sql.SQLException;

public class OpManagerDBUtil {

    private static final OpManagerDBUtil INSTANCE = new OpManagerDBUtil();

    public static OpManagerDBUtil getInstance() {
        return INSTANCE;
    }

    /** The device of that name; null when there is none. */
    public Object getMO(String mappedDevMoName) throws SQLException {
        return mappedDevMoName == null ? null : ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(mappedDevMoName);
    }

    /** The device of that MOID; null when there is none. */
    public OpManagerObject getOpmObj(Long mappedDevMoid) throws SQLException {
        return (OpManagerObject) getMO(MODBUtil.getInstance().getMONameForId(mappedDevMoid));
    }
}
