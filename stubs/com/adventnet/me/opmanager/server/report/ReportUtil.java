// Stand-in for the surrounding monitoring server (ReportUtil).
package com.adventnet.me.opmanager.server.report;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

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

    public DateFormat getDefaultDateTimeformat() {
        return new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");
    }

    /** True when the path would reach outside the report folder. */
    public boolean checkLFI(String path, String folderKey) {
        return path == null || path.contains("..") || path.contains("/") || path.contains("\\");
    }
}
