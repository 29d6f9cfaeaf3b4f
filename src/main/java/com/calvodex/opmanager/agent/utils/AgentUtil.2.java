package com.calvodex.opmanager.agent.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.itom.plugin.AESEncryptionUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentMsiHandler;
import com.calvodex.opmanager.agent.AgentRemInstaller;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AgentUtil {

    private static AESEncryptionUtil aesUtil = null;

    public static boolean createZipFileWithSubfolders(String zipFileName, String zipDirectory, String archiveFolderPath, Map<String,List<String>> subfolderFilesMap) {
        boolean isZipCreated = false;
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        String zipFilewithPath = zipDirectory + File.separator + zipFileName;
        try {
            File archiveFolder = new File(archiveFolderPath);
            if (!archiveFolder.exists() || !archiveFolder.isDirectory()) {
                AgentLogger.printLog(1,
                        "createZipFileWithSubfolders:: Archive folder does not exist or is not a directory: " + archiveFolderPath);
                return false;
            }
            String archiveFolderName = archiveFolder.getName();
            AgentLogger.printLog(1,
                    "createZipFileWithSubfolders:: Creating zip file: " + zipFilewithPath + " with archive folder: " + archiveFolderName);
            // Create zip directory if it doesn't exist
            File zipDir = new File(zipDirectory);
            if (!zipDir.exists()) {
                zipDir.mkdirs();
            }
            // An existing zip with the same name is overwritten, not appended to.
            fos = new FileOutputStream(zipFilewithPath);
            zos = new ZipOutputStream(fos);
            // Entries are written in the map's iteration order. A subfolder with no files or no
            // directory on disk adds no entry.
            for (Map.Entry<String, List<String>> entry : subfolderFilesMap.entrySet()) {
                String subfolderName = entry.getKey();
                List<String> filesList = entry.getValue();
                if (filesList == null || filesList.isEmpty()) {
                    AgentLogger.printLog(1,
                            "createZipFileWithSubfolders:: No files to add for subfolder: " + subfolderName);
                    continue;
                }
                String subfolderPath = archiveFolderPath + File.separator + subfolderName;
                File subfolderDir = new File(subfolderPath);
                if (!subfolderDir.exists() || !subfolderDir.isDirectory()) {
                    AgentLogger.printLog(1,
                            "createZipFileWithSubfolders:: Subfolder does not exist or is not a directory: " + subfolderPath);
                    continue;
                }
                // Zip entry names always use "/", whatever File.separator is. The trailing slash
                // marks this entry as a directory, and the next putNextEntry closes it.
                ZipEntry folderEntry = new ZipEntry(subfolderName + "/");
                zos.putNextEntry(folderEntry);
                for (String fileName : filesList) {
                    FileInputStream fis = null;
                    try {
                        String filePath = subfolderPath + File.separator + fileName;
                        File file = new File(filePath);
                        if (!file.exists() || !file.isFile()) {
                            AgentLogger.printLog(1,
                                    "createZipFileWithSubfolders:: File does not exist or is not a file: " + filePath);
                            // The finally block still runs on this continue, so closeEntry is
                            // called even when nothing was added. With no open entry, that call
                            // does nothing.
                            continue;
                        }
                        fis = new FileInputStream(file);
                        String zipEntryName = subfolderName + "/" + fileName;
                        ZipEntry zipEntry = new ZipEntry(zipEntryName);
                        zos.putNextEntry(zipEntry);
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = fis.read(buffer)) > 0) {
                            zos.write(buffer, 0, length);
                        }
                        AgentLogger.printLog(4,
                                "createZipFileWithSubfolders:: Added file to zip: " + zipEntryName);
                    } catch (Exception e) {
                        AgentLogger.printErr(1,
                                "createZipFileWithSubfolders:: Exception occurred while adding the file: " + fileName + " from subfolder: " + subfolderName, e);
                    } finally {
                        try {
                            if (fis != null) fis.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (zos != null) zos.closeEntry();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // True means the archive was written. It does not mean every listed file went in,
            // because missing subfolders and files are skipped silently apart from the log.
            isZipCreated = true;
            AgentLogger.printLog(1,
                    "createZipFileWithSubfolders:: Zip file created successfully: " + zipFilewithPath);
        } catch (IOException e) {
            AgentLogger.printErr(1,
                    "createZipFileWithSubfolders:: Exception occurred while creating zip file: " + zipFilewithPath, e);
        } finally {
            try {
                // Closing zos writes the zip's central directory and closes fos too. The later
                // fos.close() then only covers the case where the ZipOutputStream was never
                // created.
                if (zos != null) zos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (fos != null) fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isZipCreated;
    }



    public static void deleteJsonFile(String deviceName) {
        try {
            // This is the device's own directory under agent/conf, and the whole directory is
            // deleted. The path is built from deviceName with no separator check.
            String fileName = PureUtils.rootDir + "agent" + File.separator + "conf" + File.separator + deviceName;
            File file = new File(fileName);
            if (file.exists()) {
                OpManagerUtil.getInstance().deleteDirectory(fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * To get the Managed Object ID for the given Agent Key. </br>
     *
     * @param agentKey
     */
    public static Long getMOIDForAgent(String agentKey) {
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentVsMOMappings"));
            sqi.addSelectColumn(new Column("AgentVsMOMappings", "*"));
            Criteria keyCrit = new Criteria(new Column("AgentVsMOMappings", "AGENTID"), agentKey, 0);
            sqi.setCriteria(keyCrit);
            DataObject dobj = DataAccess.get(sqi);
            Iterator<?> agentMappingRows = dobj.getRows("AgentVsMOMappings");
            if (agentMappingRows.hasNext()) {
                Row rowElement = (Row) agentMappingRows.next();
                return (Long) rowElement.get("MOID");
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // -1 is returned both when no mapping row exists and when the query fails. Only the first
        // matching row is used.
        return -1l;
    }

    /**
     * To get the Agent Key for the given MoId. </br>
     *
     * @param moId
     */
    private static String getAgentKey(String moId) {
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentVsMOMappings"));
            sqi.addSelectColumn(new Column("AgentVsMOMappings", "*"));
            Criteria keyCrit = new Criteria(new Column("AgentVsMOMappings", "MOID"), moId, 0);
            sqi.setCriteria(keyCrit);
            DataObject dobj = DataAccess.get(sqi);
            Iterator<?> agentMappingRows = dobj.getRows("AgentVsMOMappings");

            // "-1" is a string sentinel here, and sendRequest compares against it with equals.
            if (!agentMappingRows.hasNext()) {
                return "-1";
            }
            Row rowElement = (Row) agentMappingRows.next();
            return "" + (Long) rowElement.get("AGENTID");

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return "-1";
    }

    /**
     * To check the validity of AgentDevice. </br>
     *
     * @param agentKey
     * @return
     */
    public static boolean isAgentDevice(String agentKey) {
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));
            sqi.addSelectColumn(new Column("AgentObject", "*"));
            Criteria keyCrit = new Criteria(new Column("AgentObject", "AGENTKEY"), agentKey, 0);
            sqi.setCriteria(keyCrit);
            DataObject dobj = DataAccess.get(sqi);
            if (dobj == null || dobj.isEmpty()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isAgentDeviceInCache(String agentKey) {
        // The in-memory session map is checked first. The database is queried only for keys made
        // only of digits, so an empty or non-numeric key not in the map gives false without a
        // query.
        return AgentConstants.agentKeyVsSessionId.containsKey(agentKey) ? true : (agentKey.matches("^[\\d]+$") && isAgentDevice(agentKey));
    }

    /**
     * To send request to a Agent device using Device Name. </br>
     *
     * @param deviceMoName
     * @return
     */
    public static boolean sendRequestToAgentDevice(String deviceMoName) {
        String agentKey = AgentDetailsUtil.getAgentIDForDeviceName(deviceMoName);
        if (agentKey == null) {
            return false;
        }
        return sendDownLoadRequestForAgentKey(agentKey);
    }

    /**
     * To send request to a Agent device using Device Name. </br>
     *
     * @param deviceMoName
     * @return
     */
    @Deprecated
    public static boolean sendRequestbyMoName(String deviceMoName) {
        return sendRequestToAgentDevice(deviceMoName);
    }

    /**
     * To send request to a agent device using moId. </br>
     *
     * @param moId
     * @return
     */
    public static boolean sendRequest(String moId) {
        String agentKey = getAgentKey(moId);
        if (agentKey.equals("-1")) {
            return false;
        }
        return sendDownLoadRequestForAgentKey(agentKey);
    }

    public static boolean sendDownLoadRequestForAgentKey(String agentKey)// To send request for server for updating the query conf file
    {
        try {
            // No query-conf download request is sent to an agent that is not in monitoring state.
            if (!isAgentInMonState(agentKey)) {
                return false;
            }
            // This is a path relative to the server root, of the form
            // /agent/conf/<agentKey>/queryconf.zip, using the local separator.
            String qcFilePath = File.separator + "agent" + File.separator + "conf" + File.separator + agentKey + File.separator + "queryconf.zip";
            Properties requestDetails = new Properties();
            requestDetails.put("REQUEST_TYPE", "DOWNLOAD_QUERYCONF");
            requestDetails.put("agentKey", agentKey);
            requestDetails.put("DOWNLOAD_URL", qcFilePath);
            if (requestDetails != null) {
                AgentRequestHandler.getInstance().sendRequest(requestDetails);
            }
            // True only means the request was handed to AgentRequestHandler. It does not mean the
            // agent received it.
            return true;
        } catch (Exception e) {

            e.printStackTrace();
        }
        return false;

    }
    
    public static boolean sendRequestTypeForMoName(String moName, String reqType) {
        String agentKey = AgentDetailsUtil.getAgentIDForDeviceName(moName);
        if (agentKey == null) {
            return false;
        }
        return sendRequestType(agentKey, reqType);
    }
    /**
     * To send various request types for agent keys </br>
     *
     * @param agentKey
     * @param reqType
     * @return
     */
    public static boolean sendRequestType(String agentKey, String reqType) {
        try {
            Properties requestDetails = new Properties();
            requestDetails.put("REQUEST_TYPE", reqType);
            requestDetails.put("agentKey", agentKey);
            AgentRequestHandler.getInstance().sendRequest(requestDetails);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * To Send request Data to Agent Or Server Based on isneededImmediate. </br>
     *
     * @param requestDetails
     * @param deviceMoName
     * @param isneededImmediate
     * @return
     */
    public static Object getDataforRequestViaAgent(Properties requestDetails, String deviceMoName, boolean isneededImmediate) {
        Object toRet = null;
        String agentKey = AgentDetailsUtil.getAgentIDForDeviceName(deviceMoName);
        if (requestDetails == null || requestDetails.isEmpty() || agentKey == null) {
            AgentLogger.printLog(4, "getDataforRequestViaAgent: requesting details are invalid for device " + deviceMoName);
            return null;
        }
        // The caller's Properties object is changed in place: agentKey is added or replaced.
        requestDetails.put("agentKey", agentKey);
        try {
            if (isneededImmediate) {
                toRet = AgentRequestHandler.getInstance().sendRequestAndFetchResponseFromAgent(requestDetails);
            } else {
                AgentRequestHandler.getInstance().sendRequest(requestDetails);
            }
        } catch (Exception ex) {
            AgentLogger.printErr(4, "Error Occured while sending request: " + requestDetails.getProperty("REQUEST_TYPE") + " for Device " + deviceMoName, ex);
        }
        // This stays null when isneededImmediate is false, when sending fails, or when the agent
        // gives no response, so callers cannot tell these cases apart.
        return toRet;
    }




    /**
     * Returns the first non-loopback IPv4 address that is not the failover virtual IP. Interfaces
     * are taken in the order the OS lists them. Returns null if there is none or if lookup fails.
     */
    private static String getLocalServerIPAddress() {
        try {

            String virtualIP = ITOMFosUtil.getInstance().getVirtualIPorHost();
            NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface nic = interfaces.nextElement();
                Enumeration<InetAddress> addresses = nic.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress inetAddress = addresses.nextElement();
                    if ((inetAddress instanceof Inet4Address) && (!inetAddress.isLoopbackAddress()) && (!virtualIP.equals(inetAddress.getHostAddress()))) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The key comes from the external auth store and is read once. The built AESEncryptionUtil is
     * then reused by every later encrypt and decrypt call.
     */
    private static boolean loadAESCipherUtil() throws Exception {
        aesUtil = new AESEncryptionUtil(ITOMSecurityUtil.getInstance().getExternalAuthKey("opm", "monagentEncryptionKey"));
        return true;

    }

    public static String getAESEncryptStr(String plainStr) throws Exception {
        // On Windows installs, encryption goes through AgentRemInstaller and the cached AES
        // utility is not used.
        if(AgentConstants.isOPMWindows){
            return AgentRemInstaller.getInstance().pocoEncryptString(plainStr);
        }
        if (aesUtil == null && !loadAESCipherUtil()) {
            return "";
        }
        return aesUtil.encrypt(plainStr);
    }

    public static String getAESDecryptStr(String encryptedStr) throws Exception {
        // This must match getAESEncryptStr: on Windows, values are decrypted through
        // AgentRemInstaller.
        if(AgentConstants.isOPMWindows){
            return AgentRemInstaller.getInstance().pocoDecryptString(encryptedStr);
        }
        if (aesUtil == null && !loadAESCipherUtil()) {
            return "";
        }
        return aesUtil.decrypt(encryptedStr);
    }
    
    public static boolean serverToAgentSyncHandle(){
        boolean status=true;
        try
        {
        // The return value reflects only the result of creating the download file. If this block
        // throws, status stays true.
        status=AgentMsiHandler.getInstance().createAgentDownloadFile();
        sendRequestToAllAgents("SERVER_CONFIG_UPDATE");
    	}catch(Exception ex){
    	    ex.printStackTrace();
    	}
        // This is outside the try, so download requests go to all agents even when building the
        // download file or sending the config update failed.
        sendDownLoadRequestToAllAgents();
        return status;
    }
}
