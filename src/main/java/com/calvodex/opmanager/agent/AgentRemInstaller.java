/*
 * Installs or removes agents on remote machines through a native library, and turns the numeric
 * results into API codes and localized messages. The singleton loads the library in its
 * constructor, but only on Windows. The public ManageAgent reads the server port from the agent
 * settings cache on first use, then passes it and every other argument to the native overload.
 * getAPIErrorCodeForWinErrCode maps Windows error numbers to API codes, and
 * getErrorMsgForErrorCode turns codes into text.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.text.MessageFormat;

public class AgentRemInstaller {

    /**
     * Built lazily by getInstance. The second null test inside the lock stops a thread that waited
     * on the lock from building another instance.
     */
    private static AgentRemInstaller remInstaller = null;

    /**
     * Port handed to the native installer. Zero means it has not been read yet, so each
     * ManageAgent call tries the settings cache again until a nonzero value is stored.
     */
    public static int productServerPort = 0;

    public static AgentRemInstaller getInstance() {
        if (remInstaller == null) {
            synchronized (AgentRemInstaller.class) {
                remInstaller = remInstaller == null ? new AgentRemInstaller() : remInstaller;
            }
        }
        return remInstaller;
    }

    /**
     * Only an os.name containing "Windows" loads the library. Elsewhere the instance is still
     * created, but the constructor only writes a log line.
     */
    private AgentRemInstaller() {
        if (System.getProperty("os.name").indexOf("Windows") != -1) {
            System.loadLibrary("RemAgentInstaller");
        } else {
            AgentLogger.printLog(1, "[RemAgentInstaller]:- Agent Installation can be instantiated only when server is running in Windows OS.");
        }
    }

    /**
     * Reads NATPort1 when AgentConstants.opm_FOS_TYPE is below 2 and NATPort2 otherwise, so a type
     * of 2 reads NATPort2. A missing or non-numeric entry makes parseInt throw. The exception is
     * logged and productServerPort stays zero, so zero is passed to the native call.
     */
    private void updateServerPortCache() {
        try {
            String productServerPortStr = (((AgentConstants.opm_FOS_TYPE < 2)) ? (String) AgentRequestHandler.agentSettingsCache.get("NATPort1")
                    : (String) AgentRequestHandler.agentSettingsCache.get("NATPort2"));
            productServerPort = Integer.parseInt(productServerPortStr);
        } catch (Exception ex) {
            AgentLogger.printErr(1, "[RemAgentInstaller-initialization]:- Unable to get Server Web Port.", ex);
        }
    }

    /**
     * Synchronized, so only one install or removal runs through this instance at a time. The port
     * is the only value this method adds, and it returns the native result unchanged.
     */
    public synchronized long ManageAgent(
            boolean jIsInstall,
            String jDestMachineName,
            String jUserName,
            String jDomainName,
            String jPassword,
            String jSrcDirMSI,
            int jServerType,
            String jProductServerName,
            String jServerIPAddress,
            String jProtocol,
            String jAgentVersion,
            boolean jUseInstaller,
            boolean useTOTP) throws Exception {
        if (productServerPort == 0) {
            updateServerPortCache();
        }
        return ManageAgent(jIsInstall, jDestMachineName, jUserName, jDomainName, jPassword, jSrcDirMSI, jServerType, jProductServerName, jServerIPAddress, productServerPort, jProtocol, jAgentVersion, jUseInstaller, useTOTP);
    }

    private native long ManageAgent(
            boolean jIsInstall,
            String jDestMachineName,
            String jUserName,
            String jDomainName,
            String jPassword,
            String jSrcDirMSI,
            int jServerType,
            String jProductServerName,
            String jServerIPAddress,
            int serverPort,
            String jProtocol,
            String jAgentVersion,
            boolean jUseInstaller,
            boolean useTOTP)
            throws Exception;

    public native String pocoEncryptString(String passwd) throws Exception;

    public native String pocoDecryptString(String passwd) throws Exception;

    /**
     * Named Windows system error numbers, read only by getAPIErrorCodeForWinErrCode.
     */
    private static final long ERROR_BAD_NETPATH = 53L;
    private static final long ERROR_LOGON_FAILURE = 1326L;
    private static final long ERROR_NO_NET_OR_BAD_PATH = 1203L;
    private static final long ERROR_NOT_ENOUGH_SERVER_MEMORY = 1130L;
    private static final long ERROR_ACCESS_DENIED = 5L;
    private static final long ERROR_INVALID_PARAMETER = 87L;
    private static final long ERROR_BAT_NETNAME = 67L;

    /**
     * Tests the code against fixed values in turn and returns the matching resource string. Most
     * branches format it with deviceName as argument {0}, but 8113, 8114 and 8105 return the raw
     * string. Both 0 and 8104 give the success text, and 8106 and 8107 share the already-exists
     * text. Any unlisted code, including the 8110 from getAPIErrorCodeForWinErrCode, gets the
     * generic failure text.
     */
    public static String getErrorMsgForErrorCode(long errCode, String deviceName) {
        String errMsg = null;
        if (errCode == 8113L) {
            errMsg = NmsUtil.GetString("webclient.api.agent.checksum.failure");
        } else if (errCode == 8114L) {
            errMsg = NmsUtil.GetString("webclient.api.deploy.agent.filenotfound");
        } else if (errCode == 8101L) {
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.intfexist"), deviceName);
        } else if (errCode == 8102L) {
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failstale"), deviceName);
        } else if (errCode == 8103L) {
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.vhost"), deviceName);
        } else if (errCode == 8112L) {
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.device.alreadyexist"), deviceName);
        } else if (errCode == 0 || errCode == 8104L) {
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.success"), deviceName);
        } else if (errCode == 8105L) {
            errMsg = NmsUtil.GetString("webclient.api.deploy.agent.notexist");
        } else if (errCode == 8106L) {
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.alreadyexist"), deviceName);
        } else if (errCode == 8107L) {
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.alreadyexist"), deviceName);
        } else if (errCode == 8108L) {
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.needupgrade"), deviceName);
        } else if (errCode == 8109L) {
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.diffserver"), deviceName);
        } else if (errCode == 60005L) {
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.networkpath"), deviceName);
        } else if (errCode == 60006L) {
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.credential"), deviceName);
        } else if (errCode == 60007L) {
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.networkprovider"), deviceName);
        } else if (errCode == 60008L) {
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.storage"), deviceName);
        } else if (errCode == 60009L) {
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.access"), deviceName);
        } else if (errCode == 60011L) {
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.invalidparam"), deviceName);
        } else if (errCode == 60012L) {
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.totpfailed"), deviceName);
        } else {
            errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure"), deviceName);
        }
        return errMsg;
    }

    /**
     * Bad network path and bad net name both give 60005, logon failure gives 60006, and so on;
     * getErrorMsgForErrorCode has a message for each of these codes. Any other value, such as 2,
     * returns 8110.
     */
    public static int getAPIErrorCodeForWinErrCode(long errCode) {
        if (errCode == ERROR_BAD_NETPATH || errCode == ERROR_BAT_NETNAME) {
            return 60005;
        } else if (errCode == ERROR_LOGON_FAILURE) {
            return 60006;
        } else if (errCode == ERROR_NO_NET_OR_BAD_PATH) {
            return 60007;
        } else if (errCode == ERROR_NOT_ENOUGH_SERVER_MEMORY) {
            return 60008;
        } else if (errCode == ERROR_ACCESS_DENIED) {
            return 60009;
        } else if (errCode == ERROR_INVALID_PARAMETER) {
            return 60011;
        } else {
            return 8110;
        }
    }
}
