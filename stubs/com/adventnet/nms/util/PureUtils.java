// Stands in for the surrounding server's utility holding the product home directory (ending with a separator,
// as the agent code joins it both with and without one).
package com.adventnet.nms.util;

import java.io.File;

public class PureUtils
{
    public static String rootDir = new File(System.getProperty("server.home", "server")).getAbsolutePath() + File.separator;
}
