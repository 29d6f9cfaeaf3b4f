// Stand-in for the surrounding server's severity table: 5 is Clear.
package com.adventnet.nms.severity;

public class SeverityInfo {

    private static final SeverityInfo INSTANCE = new SeverityInfo();

    public static SeverityInfo getInstance() {
        return INSTANCE;
    }

    public int getClear() {
        return 5;
    }
}
