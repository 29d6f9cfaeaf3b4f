// Stand-in for the product framework's Linux permission checks: whether the server keeps its restricted
// permission settings file (conf/linuxpermission.properties) under the server home.
package com.adventnet.me.itom.framework.security.linuxpermission;

import java.io.File;

public class LinuxPermissionChecks {

    public static boolean isLinuxPropsFileExists() {
        return new File(System.getProperty("server.home"), "conf" + File.separator + "linuxpermission.properties").isFile();
    }
}
