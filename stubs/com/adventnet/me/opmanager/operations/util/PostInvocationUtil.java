// Stand-in for the server's patch bookkeeping: build numbers from html/About.properties, the previous one from
// the copy the installer keeps under Patch/<patch version>/<context>/ (-1 when there is none).
package com.adventnet.me.opmanager.operations.util;

import java.io.FileInputStream;
import java.nio.file.Paths;
import java.util.Properties;

public class PostInvocationUtil {

    private static final PostInvocationUtil INSTANCE = new PostInvocationUtil();

    public static PostInvocationUtil getInstance() {
        return INSTANCE;
    }

    public int getPreviousBuildNumber(String context, String patchVersion) {
        return buildNumber(Paths.get(System.getProperty("server.home"), "Patch", patchVersion, context, "html", "About.properties").toString());
    }

    public int getCurrentBuildNumber() {
        return buildNumber(Paths.get(System.getProperty("server.home"), "html", "About.properties").toString());
    }

    private int buildNumber(String aboutFile) {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(aboutFile)) {
            properties.load(in);
        } catch (Exception e) {
            return -1;
        }
        return Integer.parseInt(properties.getProperty("BUILD_NUMBER", "-1"));
    }
}
