// Stand-in for the surrounding server's ITOM framework (ITOMFosUtil).
package com.adventnet.me.itom.framework.fos;

import java.util.Map;
import java.util.Properties;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public class ITOMFosUtil {

    public Map<String, String> getAllVipDetailsFromDB() {
        return null;
    }

    public Properties getFosConfProps() {
        return null;
    }

    public String getFosHostName(boolean isPrimary) {
        return null;
    }

    public String getHostNameOrVip() {
        return null;
    }

    private static final ITOMFosUtil INSTANCE = new ITOMFosUtil();

    public static ITOMFosUtil getInstance() {
        return INSTANCE;
    }

    public String getVirtualAddressType() {
        return null;
    }

    public boolean isDRServer() {
        return false;
    }

    public boolean isMickeyFosEnabled() {
        return false;
    }

    public boolean isMickeyMultiNodeFosEnabled() {
        return false;
    }

    public boolean isPrimary() {
        return false;
    }

    /** The failover virtual address; "" as this server has no failover pair. */
    public String getVirtualIPorHost() {
        return "";
    }

    public boolean isVirtualHNEnabled() {
        return false;
    }

    public boolean isRunningAsDR() {
        return false;
    }

    public String getCurrentServerIP() {
        return getLocalIPV4Address();
    }

    public String getMasterServerIP() {
        return getLocalIPV4Address();
    }

    public String getLocalIPV4Address() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }

    /** The server mode of the node at the address; without failover every node is the primary. */
    public String getMultiNodeServerRole(String ip) {
        return "PRIMARY";
    }

    public String getOPMFolderPath(String ip) {
        return null;
    }

    public Properties getFosParams() {
        return new Properties();
    }

    public Properties getDNSCredentialProps() {
        return new Properties();
    }

    public List<String> getOtherActivatedNodes() {
        return List.of();
    }

    public boolean pullUMFilesFromPeer(String source, String destination, String fileName) {
        return false;
    }

    public boolean isUpgradeSyncFailed(List<String> failedFiles) {
        return false;
    }

    public int upgradeFileSyncFailureHandler() {
        return 0;
    }
}
