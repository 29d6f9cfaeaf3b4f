// Stand-in for the server's path helpers: the server home, as the system property server.home names it.
package com.adventnet.nms.util;

import java.io.File;

public class PureUtils {

    public static String rootDir = System.getProperty("server.home", ".") + File.separator;
}
