// Stand-in for the surrounding server's network-management core (NetWatchUtil): device names with their domain.
package com.adventnet.nms.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetWatchUtil {

    /** The domain part of the host name (of this server's name when it is empty); "" when it has none. */
    public static String getDomainName(String hostName) {
        String name = hostName;
        if (name == null || name.isEmpty()) {
            try {
                name = InetAddress.getLocalHost().getCanonicalHostName();
            } catch (UnknownHostException e) {
                return "";
            }
        }
        int dot = name.indexOf('.');
        return dot < 0 || Character.isDigit(name.charAt(name.length() - 1)) ? "" : name.substring(dot + 1);
    }

    /** The device name as it is kept: a name without a domain takes the given domain. */
    public static String getRealName(String name, String domainName) {
        if (name.indexOf('.') >= 0 || domainName == null || domainName.isEmpty()) {
            return name;
        }
        return name + "." + domainName;
    }
}
