// Stand-in for the surrounding server's probe/central communication (NmsWrapperUtil); a region's properties (its
// managed object, moID) are kept by the central server, which is not here, so none is known.
package com.me.opmanager.extranet.utils.server;

import com.adventnet.nms.topodb.TopoAPI;

import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.util.PureUtils;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import java.util.Properties;

public class NmsWrapperUtil {

    public static Properties getRegionIDProps(String regionId) {
        return new Properties();
    }

    public static Object getAPI(String name) {
        return com.adventnet.nms.util.NmsUtil.getAPI(name);
    }

    public static String getBuildNumber() {
        Properties about = new Properties();
        try (InputStream in = new FileInputStream(PureUtils.rootDir + "html/About.properties")) {
            about.load(in);
        } catch (IOException e) {
            // no about file: build 0
        }
        return about.getProperty("BUILD_NUMBER", "0").trim();
    }
}
