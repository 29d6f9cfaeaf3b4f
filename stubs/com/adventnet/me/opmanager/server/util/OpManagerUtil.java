// Stand-in for the surrounding monitoring server (OpManagerUtil): a device's vendor from its OpManagerObject row;
// mails go to the mail server stand-in (SendEmail); files and folders are deleted from the disk.
package com.adventnet.me.opmanager.server.util;
import com.adventnet.nms.eventdb.SendEmail;
import com.adventnet.nms.util.PureUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import org.apache.commons.io.FileUtils;

import com.adventnet.management.transaction.ConnectionPool;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class OpManagerUtil {

    private static final OpManagerUtil INSTANCE = new OpManagerUtil();

    public static OpManagerUtil getInstance() {
        return INSTANCE;
    }

    /** Vendors are kept by name (DevicePackageHandler gives a vendor's name as its id); null when unknown. */
    public static String getVendorName(String moName) {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT VENDORID FROM OpManagerObject WHERE NAME = ?")) {
            ps.setString(1, moName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            return null;
        }
    }

    /** Hands the mail to the mail server. */
    public void sendMail(Object attachment, String message, String format, Object cc, String subject, String[] toAddresses, String fromAddress, Object mailProps) {
        new SendEmail().sendMail(message, format, null, null, subject, toAddresses, fromAddress, null);
    }

    /** Deletes the file or the folder with all it holds. */
    public void deleteDirectory(String fileName) {
        FileUtils.deleteQuietly(new File(fileName));
    }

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
