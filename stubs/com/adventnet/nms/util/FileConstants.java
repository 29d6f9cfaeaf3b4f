// Stands in for the surrounding server's file-path constants, under the product home (server.home).
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants
{
    private static final String HOME = PureUtils.rootDir + File.separator;

    public static final String CONF_DIR = HOME + "conf" + File.separator;
    public static final String SYSTEM_PROPERTIES = CONF_DIR + "system_properties.conf";
}
