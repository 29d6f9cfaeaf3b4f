// Stand-in for the surrounding monitoring server (XLUtil).
package com.adventnet.me.opmanager.server.util;

import javax.servlet.http.HttpServletResponse;

public class XLUtil {

    public static void saveFile(String agent_DOWNLOAD_PATH, String arg1, HttpServletResponse response, String arg3, String arg4) {}
}
