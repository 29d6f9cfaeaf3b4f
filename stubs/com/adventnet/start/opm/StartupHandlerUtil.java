// Stand-in for the surrounding server's start-up (StartupHandlerUtil).
package com.adventnet.start.opm;

public class StartupHandlerUtil {

    private static final StartupHandlerUtil INSTANCE = new StartupHandlerUtil();

    public static StartupHandlerUtil getInstance() {
        return INSTANCE;
    }

    public boolean isPrimaryServer() {
        return false;
    }
}
