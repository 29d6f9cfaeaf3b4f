// Stand-in for the surrounding monitoring server (ReportUtil): times shown in the server's default format, report paths kept in their folder.
package com.adventnet.me.opmanager.server.report;
import com.adventnet.nms.util.NmsUtil;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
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

    /** True when the path lies inside the report folder of the key ("Temp Reports": the home's temp folder); false for an unknown key. */
    public boolean checkLFI(String path, String folderKey) {
        if (path == null || !"Temp Reports".equals(folderKey)) {
            return false;
        }
        try {
            String folder = new File(NmsUtil.AIM_ROOT + "temp").getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(folder);
        } catch (IOException e) {
            return false;
        }
    }
}
