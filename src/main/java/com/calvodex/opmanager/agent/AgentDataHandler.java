/*
 * Receives agent data uploads over HTTP. Each upload records the agent's contact time for
 * AgentAvailabilityHandler and wakes that thread. For agents that are not ITOM, it also sets
 * response headers for the zip key and any pending upgrade. It streams the request body into a
 * file under the server root, in "received" when the data is to be processed and in "files"
 * otherwise. A received file is then queued with AgentDetailsUtil. A partly written file is
 * deleted and the failure rethrown, and paths that resolve outside the target folder are refused.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.io.File;
import java.io.FileOutputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentDataHandler {

    /**
     * Read once from AgentUpgradeHandler when the singleton is built. It is sent as the
     * AGENT_UPGRADE header.
     */
    private static String winCentralversion = "";
    private static AgentDataHandler agentDataHandler = null;

    private AgentDataHandler() {
        winCentralversion = AgentUpgradeHandler.getInstance().getWinCentralVersion();
        AgentLogger.printLog(3, "[AgentDataHandler]:: Initializing the Monitoring Agent - Data Processing Handler............ " + winCentralversion);
    }

    public static synchronized AgentDataHandler getInstance() {
        if (agentDataHandler == null) {
            agentDataHandler = new AgentDataHandler();
        }
        return agentDataHandler;
    }

    public void persistData(String agentKey, String fileName, HttpServletRequest request) {
        // Passes isItomAgent true, so the branch that uses the response is skipped and the null
        // response is never touched.
        persistData(true, true, agentKey, fileName, request, null);
    }

    public void persistData(boolean isItomAgent, boolean needToProcessData, String agentKey, String fileName, HttpServletRequest request, HttpServletResponse response) {
        ServletInputStream stream = null;
        FileOutputStream fout = null;
        String filepath = null;
        String partialFile = null;
        try {
            AgentLogger.printLog(1, "[ AgentDataHandler ] :: Got Datacollection zip file from End Point:: AgentKey:" + agentKey + " RemoteServerIP:" + request.getRemoteAddr() + " IsITOMAgent:" + isItomAgent + " FileName:" + fileName);
            // Recorded before any checks, so every call updates the contact time, even one that
            // later skips or fails the file write.
            AgentAvailabilityHandler.agentVsTimeMap.put(agentKey, String.valueOf(System.currentTimeMillis()));
            // wake the availability thread if it is waiting for an update
            if (AgentAvailabilityHandler.currentStatus == 1) {
                synchronized (AgentAvailabilityHandler.waitForUpdate) {
                    AgentAvailabilityHandler.waitForUpdate.notifyAll();
                }
            }
            if (needToProcessData) {
                if (!isItomAgent) {
                    String action = request.getParameter("action");
                    // With action=FileID and a non-empty cached password, the password, encrypted
                    // by AESDoubleEncryption, is returned in the FileID header.
                    if (action != null && action.equals("FileID")) {
                        String zipPassword = AgentUtil.getAgentPassword(agentKey);
                        if (zipPassword != null && !zipPassword.equals("")) {
                            try {
                                response.setHeader("FileID", AgentUtil.getInstance().AESDoubleEncryption(zipPassword));
                            } catch (Exception e) {
                                AgentLogger.printErr(1, "[ AgentDataHandler ] :: Failed to get the encrypted data-zip key for agent " + agentKey, e);
                            }
                        } else {
                            AgentLogger.printLog(1, "[ AgentDataHandler ] :: Zip key is not present in cache for agent " + agentKey);
                        }
                    }
                    AgentLogger.printLog(4, "Check for AgentUpgrade for Agent: " + agentKey);
                    // When an upgrade is due, the agentKey and AGENT_UPGRADE headers are set on
                    // this same response.
                    boolean initiateUpgrade = AgentUpgradeHandler.getInstance().checkForUpgrade(agentKey);
                    if (initiateUpgrade) {
                        AgentLogger.printUgrdLog(3, "[ AgentDataHandler ]:: Upgrade Initiated for the Agent: " + agentKey + " Version :" + winCentralversion);
                        writeStatusInResponse(response, agentKey, winCentralversion);
                    }
                }
                filepath = PureUtils.rootDir + File.separator + "agent" + File.separator + "data" + File.separator + "received";
            } else {
                filepath = PureUtils.rootDir + File.separator + "agent" + File.separator + "data" + File.separator + "files";
                AgentLogger.printLog(4, "[ TroubleShooter ] Going to dump the SIF File " + fileName + " for Agent " + agentKey + " Under " + filepath);
            }
            // A null or empty fileName, Standard edition or Lite edition all skip the file step,
            // leaving only the time and the headers.
            if (fileName != null && !fileName.equals("") && !NmsUtil.isOPMStandardEdition && !NmsUtil.isOPMLiteEdition) {
                if (NmsUtil.isLiteDevicesEnabled) {
                    String agentMoName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
                    if (agentMoName == null) {
                        AgentLogger.printErr(1, "[ AgentDataHandler ] :: isLiteDevicesEnabled :: Skipping DC file download., Unable to get device MOName for Agent " + agentKey);
                        return;
                    }
                    DeviceCache device = DeviceCacheHandler.getInstance().getDevice(agentMoName);
                    // The body is not read for an availability-node device. If no device name is
                    // found for the agent key, the method also returns early.
                    if (device != null && device.getAvailabilityNode()) {
                        return;
                    }
                }
                File outputDir = new File(filepath);
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                }

                if (isItomAgent) {
                    // For ITOM agents, anything up to the last "/" is dropped. For example,
                    // "logs/dc.zip" becomes "dc.zip".
                    int index = fileName.lastIndexOf("/");
                    if (index != -1) {
                        fileName = fileName.substring(index + 1);
                    }
                }
                String zipfile = filepath + File.separator + fileName;
                String zipFileCanonicalName = new File(zipfile).getCanonicalPath();
                // Both prefixes are compared after canonicalising. For example, fileName
                // "../x.zip" resolves to agent/data/x.zip, which does not start with
                // ".../received/", so the file is skipped. The trailing separator also rejects a
                // sibling folder such as "received2".
                if (!zipFileCanonicalName.startsWith(new File(System.getProperty("server.home")).getCanonicalPath())
                        || !zipFileCanonicalName.startsWith(outputDir.getCanonicalPath() + File.separator)) {
                    AgentLogger.printLog(1, "File Operation Skipped, since filepath is invalid/out of scope");
                    return;
                }
                stream = request.getInputStream();
                fout = new FileOutputStream(zipfile);
                partialFile = zipfile;
                // The body is copied in 10000-byte chunks until read returns -1.
                byte bytes[] = new byte[10000];
                int i;
                while ((i = stream.read(bytes)) != -1) {
                    fout.write(bytes, 0, i);
                }
                fout.flush();
                fout.close();
                stream.close();
                // Clearing partialFile marks the file as complete, so a later exception does not
                // delete it.
                partialFile = null;
                if (needToProcessData) {
                    // The canonical path is queued for the processing threads. SIF files in
                    // "files" are only stored.
                    AgentDetailsUtil.getInstance().addZipFilesInThreadQueue(zipFileCanonicalName, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only failures after the output file was opened delete it and rethrow. Earlier
            // exceptions are printed and swallowed.
            if (partialFile != null) {
                try {
                    fout.close();
                } catch (Exception ce) {
                    ce.printStackTrace();
                }
                new File(partialFile).delete();
                throw new RuntimeException("Incomplete data file " + fileName + " for Agent " + agentKey, e);
            }
        } finally {
            try {
                // Closes again after the normal path already closed both streams. Any error is
                // only printed.
                if (fout != null) {
                    fout.close();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the agentKey and AGENT_UPGRADE headers with the cached version, whatever
     * checkForUpgrade would decide.
     */
    public void flushResponse(HttpServletResponse response, String agentKey) {
        writeStatusInResponse(response, agentKey, winCentralversion);
    }

    private void writeStatusInResponse(HttpServletResponse response, String agentKey, String upgradeversion) {
        response.setHeader("agentKey", agentKey);
        response.setHeader("AGENT_UPGRADE", upgradeversion);
    }
}
