// Stand-in for the surrounding server's restart: the server here is restarted by its operator, so a restart request only logs.
package com.adventnet.nms.admin;

import java.util.logging.Logger;

public class ShutDownServer {

    public static void restartService() {
        Logger.getLogger(ShutDownServer.class.getName()).info("Server restart requested");
    }
}
