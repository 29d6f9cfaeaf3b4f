// Stand-in for the surrounding monitoring server (NetworkPathParserUtil).
package com.adventnet.me.opmanager.networkpath.poll;

import java.util.Map;

public class NetworkPathParserUtil {

    public boolean npDataSaver_Agent(Map map, String deviceName) {
        return false;
    }

    public boolean setPollDetails(String npPDName, long collectionTime) {
        return false;
    }
}
