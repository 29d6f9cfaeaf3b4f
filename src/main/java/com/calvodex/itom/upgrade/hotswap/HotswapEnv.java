package com.calvodex.itom.upgrade.hotswap;

import com.adventnet.nms.util.PureUtils;
import com.calvodex.opmanager.OpManagerService;

/** Where the hotswap runs: the product home, and whether the web container is down. */
public class HotswapEnv {

    public static String server_home = PureUtils.rootDir;

    public static boolean isTomcatDown() {
        return !OpManagerService.isServerStartedCompletely();
    }
}
