// Stand-in for the patch installer's progress display (keeps the percentage and prints each step) and its reading of a patch's inf.xml.
package com.adventnet.tools.update;

import com.adventnet.tools.update.installer.ConsoleOut;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdateManagerUtil {

    /** Where the update manager's certificate is published. */
    public static final String CERT_URL = "https://updates.invalid/certificate";

    private static int completedPercentage;

    /** The inf.xml of the patch (a zip), read with XmlParser; null when the patch has none. */
    public static XmlData getInfXmlData(String ppmPath) {
        try (ZipFile zip = new ZipFile(ppmPath)) {
            ZipEntry entry = zip.getEntry("inf.xml");
            if (entry == null) {
                return null;
            }
            Path inf = Files.createTempFile("inf", ".xml");
            try (InputStream in = zip.getInputStream(entry)) {
                Files.copy(in, inf, StandardCopyOption.REPLACE_EXISTING);
                return new XmlParser(inf.toString()).getXmlData();
            } finally {
                Files.delete(inf);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void updateInstallUIProgress(int percent, String message, String status) {
        updateProgress(percent, message, status);
    }

    public static void updateRevertUIProgress(int percent, String message, String status) {
        updateProgress(percent, message, status);
    }

    public static void updateProgress(int percent, String message, String status) {
        completedPercentage = percent;
        ConsoleOut.println("[" + percent + "%] " + status + " :: " + message);
    }

    public static int getCurrentCompletedPercentage() {
        return completedPercentage;
    }
}
