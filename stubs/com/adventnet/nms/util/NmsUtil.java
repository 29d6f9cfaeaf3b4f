// Stands in for the surrounding server's utility: its relational API on the server's database, the role flags,
// the server's parameters and strings (conf/nms_params.conf, nms_strings.properties), its interfaces list
// (conf/interfaces.conf) and its role (2 when isProbe is set).
package com.adventnet.nms.util;

import java.util.Properties;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.topodb.TopoAPI;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

public class NmsUtil
{

    /** The server's interface settings, conf/interfaces.conf (serverRole ...); empty when there are none. */
    public static Properties loadInterfacesList()
    {
        return load("interfaces.conf");
    }

    public static long getBatch_StartID()
    {
        return 0L;
    }

    private static final Properties PARAMETERS = load("nms_params.conf");
    private static final Properties STRINGS = load("nms_strings.properties");
    private static final Map<String, Object> APIS = Map.of("PollAPI", new PollAPI(), "TopoAPI", new TopoAPI(), "AlertAPI", new AlertAPI());
    public static final ConnectionPool relapi = ConnectionPool.getInstance();
    public static boolean isCentral = flag("isCentral");
    public static boolean isProbe = flag("isProbe");
    public static boolean isMSPCentral = flag("isMSPCentral");
    public static boolean isMSPProbe = flag("isMSPProbe");
    public static boolean isRMMCentral = flag("isRMMCentral");
    public static boolean isNCMEE = flag("isNCMEE");
    public static boolean isOPM = flag("isOPM");
    public static boolean isOPMPLUS = flag("isOPMPLUS");
    public static boolean isOPMStandardEdition = flag("isOPMStandardEdition");
    public static boolean isOPMLiteEdition = flag("isOPMLiteEdition");
    public static boolean isLiteDevicesEnabled = flag("isLiteDevicesEnabled");
    public static String localHostName = localHost();
    public static String localhostDeviceName = localHostName;
    /** The web server variant; the server here runs Tomcat. */
    public static String webserver = "tomcat";
    public static String AIM_ROOT = PureUtils.rootDir;

    private static Properties load(String name) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("server.home") + "/conf/" + name)) {
            props.load(in);
        } catch (IOException e) {
            // no such settings: every parameter is unset
        }
        return props;
    }

    private static boolean flag(String name) {
        return Boolean.parseBoolean(PARAMETERS.getProperty(name));
    }

    private static String localHost() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /** 2 on a probe, 1 on any other server. */
    public static int getServerRole() {
        return isProbe ? 2 : 1;
    }

    public static String getParameter(String name) {
        return PARAMETERS.getProperty(name);
    }

    /** The server's text for a key; the key itself when it has none. */
    public static String GetString(String key) {
        return STRINGS.getProperty(key, key);
    }

    public static Object getAPI(String name) {
        return APIS.get(name);
    }

    public static String getWebServerPort() {
        return PARAMETERS.getProperty("WEBSERVER_PORT", load("port.properties").getProperty("WEBSERVER_PORT"));
    }

    public static String getProtocolName() {
        return PARAMETERS.getProperty("WEBSERVER_PROTOCOL", "http");
    }

    public static boolean leeEnabled;

    /** The probe's key: its id at the central server (NOC_PROBE_ID), which the central servlet reads as a number. */
    public static String getProbeKey() {
        return PARAMETERS.getProperty("NOC_PROBE_ID");
    }
}
