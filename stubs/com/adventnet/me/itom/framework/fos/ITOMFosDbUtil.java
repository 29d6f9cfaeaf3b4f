// Stand-in for the surrounding server's failover database helper: without failover every host reads as down.
package com.adventnet.me.itom.framework.fos;

import java.util.List;

public class ITOMFosDbUtil {

    public static List<String> getHealthStatus(String host) {
        return List.of("down");
    }
}
