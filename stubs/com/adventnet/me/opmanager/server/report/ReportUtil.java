// Stand-in for the surrounding monitoring server (ReportUtil).
package com.adventnet.me.opmanager.server.report;

public class ReportUtil {

    private static final ReportUtil INSTANCE = new ReportUtil();

    public static ReportUtil getInstance() {
        return INSTANCE;
    }

    public String formatDefaultTime(Long lastUpdatedTime) {
        return null;
    }

    public String formatDefaultTime(long lastUpdatedTime) {
        return null;
    }
}
