// Stand-in for the plug-in product's helpers: whether the plug-in product is installed in the server home.
package com.adventnet.me.appmanager;

import java.io.File;

public class CommonUtil {

    public static boolean isAppManagerInstalled() {
        return new File(System.getProperty("server.home"), "AppManager").isDirectory();
    }
}
