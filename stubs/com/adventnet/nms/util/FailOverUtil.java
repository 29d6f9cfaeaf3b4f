// Stand-in for the surrounding server's network-management core (FailOverUtil).
package com.adventnet.nms.util;

import java.util.Properties;

public class FailOverUtil {

    public static Properties getFailoverDetails() {
        return null;
    }
}
