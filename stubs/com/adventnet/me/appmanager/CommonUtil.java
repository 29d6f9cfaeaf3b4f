// Stand-in for the plug-in product's helpers: whether the plug-in product is installed in the server home, and
// the name of its own database (the one in AppManager/conf/database_params.conf).
package com.adventnet.me.appmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

public class CommonUtil {

    public static boolean isAppManagerInstalled() {
        return new File(System.getProperty("server.home"), "AppManager").isDirectory();
    }

    /** The database named at the end of the plug-in product's url, or null when it has no settings. */
    public static String getAPMBNamePGMigrate() {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(new File(System.getProperty("server.home"), "AppManager/conf/database_params.conf").toPath())) {
            props.load(in);
        } catch (IOException e) {
            return null;
        }
        String url = props.getProperty("url");
        return url == null ? null : url.substring(url.lastIndexOf('/') + 1);
    }

    /** The plug-in's build, BUILD_NUMBER of AppManager/html/About.properties; 0 when it is not installed. */
    public static int fetchBuildNumber() {
        Properties about = new Properties();
        try (InputStream in = new FileInputStream(new File(System.getProperty("server.home"), "AppManager/html/About.properties"))) {
            about.load(in);
        } catch (IOException e) {
            return 0;
        }
        return Integer.parseInt(about.getProperty("BUILD_NUMBER", "0").trim());
    }

    public static String getAPMservertype() {
        return "PLUGIN";
    }
}
