// Stand-in for the surrounding server's network-management core (NetWatchUtil).
package com.adventnet.nms.util;

public class NetWatchUtil {

    public static String getDomainName(String arg0) {
        return null;
    }

    public static String getRealName(String dnsREAL, String domainName) {
        return null;
    }
}
