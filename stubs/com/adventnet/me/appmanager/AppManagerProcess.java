// Stand-in for the application-monitoring plug-in's process launcher: the plug-in is not part of this server, so starting it only logs.
package com.adventnet.me.appmanager;

import java.util.Arrays;
import java.util.logging.Logger;

public class AppManagerProcess {

    public static boolean isApmPluginCompatible() {
        return CommonUtil.isAppManagerInstalled();
    }

    public void callMain(String[] args) {
        Logger.getLogger(AppManagerProcess.class.getName()).info("Plug-in start requested " + Arrays.toString(args));
    }
}
