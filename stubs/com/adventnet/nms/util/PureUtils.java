// Stands in for the surrounding server's utility holding the product home directory.
package com.adventnet.nms.util;

import java.io.File;

public class PureUtils
{
    public static String rootDir = new File(System.getProperty("server.home", "server")).getAbsolutePath();
}
