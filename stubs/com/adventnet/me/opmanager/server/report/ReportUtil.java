// Stand-in for the surrounding monitoring server (ReportUtil): times shown in the server's default format.
package com.adventnet.me.opmanager.server.report;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportUtil {

    private static final ReportUtil INSTANCE = new ReportUtil();

    public static ReportUtil getInstance() {
        return INSTANCE;
    }

    public String formatDefaultTime(Long lastUpdatedTime) {
        return formatDefaultTime(lastUpdatedTime.longValue());
    }

    public String formatDefaultTime(long lastUpdatedTime) {
        return new SimpleDateFormat("dd MMM yyyy, HH:mm:ss").format(new Date(lastUpdatedTime));
    }

    public DateFormat getDefaultDateTimeformat() {
        return new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");
    }

    /** True when the path would reach outside the report folder. */
    public boolean checkLFI(String path, String folderKey) {
        return path == null || path.contains("..") || path.contains("/") || path.contains("\\");
    }
}
