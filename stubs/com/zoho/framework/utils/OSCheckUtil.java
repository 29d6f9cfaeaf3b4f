// Stand-in for the framework's operating-system check.
package com.zoho.framework.utils;

public class OSCheckUtil {

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }
}
