// Stand-in for the surrounding monitoring server (OpManagerUtil).
package com.adventnet.me.opmanager.server.util;
import com.adventnet.nms.util.PureUtils;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class OpManagerUtil {

    private static final OpManagerUtil INSTANCE = new OpManagerUtil();

    public static OpManagerUtil getInstance() {
        return INSTANCE;
    }

    public static String getVendorName(String moName) {
        return null;
    }

    /** Plain: no mail server here; the mail is only logged. */
    public void sendMail(Object attachment, String message, String format, Object cc, String subject, String[] toAddresses, String fromAddress, Object mailProps) {
        java.util.logging.Logger.getLogger("OpManagerUtil").info("Mail not sent (no mail server): " + subject);
    }

    public void deleteDirectory(String fileName) {}

    public String getBuildVersion() {
        Properties about = new Properties();
        try (InputStream in = new FileInputStream(PureUtils.rootDir + "html/About.properties")) {
            about.load(in);
        } catch (IOException e) {
            // no about file: no version
        }
        return about.getProperty("BUILD_VERSION", "");
    }
}
