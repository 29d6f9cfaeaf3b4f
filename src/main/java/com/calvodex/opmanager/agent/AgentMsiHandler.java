/*
 * Builds the agent installer bundle that the server hands out, and keeps the SHA-256 checksums
 * used to verify it and related agent files. createAgentDownloadFile rewrites the server-info
 * JSON, zips it together with the msi under the name in AgentConstants.agent_DOWNLOAD, and caches
 * the zip's hash. The validation and integrity methods hash files on disk and compare them with
 * the shared static agentChecksums map, which populateAgentChecksumFromDB seeds from the whitelist
 * database. Two fair read-write locks keep the hashing of the JSON and the zip from overlapping
 * their rewrite. A missing cache entry for the zip triggers a rebuild unless
 * AgentUpgradeHandler.isZipUpdated is already set.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.whitelist.handler.WhitelistHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AgentMsiHandler {

    /**
     * volatile so that a thread skipping the synchronized block in getInstance sees a fully
     * constructed instance, not a half-published one.
     */
    private static volatile AgentMsiHandler msiHandler = null;

    /**
     * Guards the server-info JSON file: the write lock is held while it is rewritten and its hash
     * recorded, and the read lock while it is hashed for validation. Fairness makes waiting
     * readers and writers go in arrival order.
     */
    private ReadWriteLock agentJsonLock = new ReentrantReadWriteLock(true);
    /**
     * Guards the agent_DOWNLOAD zip the same way. Because the lock is reentrant,
     * createAgentDownloadFile can hold the write lock and still call updateChecksumForFile, which
     * takes the same write lock again.
     */
    private ReadWriteLock agentDldLock = new ReentrantReadWriteLock(true);

    /**
     * Static cache from a file name, a caller-chosen key or a full path to its lowercase hex
     * SHA-256. It is shared across instances and is the expected value in every checksum
     * comparison. ConcurrentHashMap rejects null keys and values.
     */
    private static ConcurrentHashMap agentChecksums = new ConcurrentHashMap();

    public static AgentMsiHandler getInstance() {
        // Double-checked locking: the unsynchronized check skips the lock once the instance
        // exists, and the second check inside the lock stops two racing threads from both creating
        // one.
        if (msiHandler == null) {
            synchronized (AgentMsiHandler.class) {
                msiHandler = msiHandler == null ? new AgentMsiHandler() : msiHandler;
            }
        }
        return msiHandler;
    }

    /*
     * On a probe, renames the Agent download zip file so that it carries the new probe name.
     * During startup only the zip file name and path are updated.
     */
    public void setZipFileName(String NewProdName, boolean isStartup) {
        try {
            // Acts only on a probe and only for a non-empty name; otherwise the call does nothing.
            // Every exception below is printed and swallowed, so callers get no failure signal.
            if (NmsUtil.isProbe && NewProdName != null && !NewProdName.equals("")) {
                AgentLogger.printLog(3, "@@@@@@@ Entering setZipFileName :: isStartup - " + isStartup + " updatedName " + NewProdName + "@@@@@@@");
                // For a probe name P, the new file is the fixed prefix, then P, then ".zip",
                // placed directly under AGENT_DLD_DIR. newFilePath therefore keeps the same layout
                // that createAgentDldZip uses when it writes the zip.
                String newZipName = "OpManagerAgent_" + NewProdName + ".zip";
                String newFilePath = AgentConstants.AGENT_DLD_DIR + File.separator + newZipName;
                File newFile = new File(newFilePath);
                AgentUtil util = AgentUtil.getInstance();

                //FileIntegrity Check for newPath
                if (!util.validateWhitelistedPath(newFile)) {
                    AgentLogger.printErr(1, "[Agent Action] - Update Agent zip file operation skipped due to File Integrity Failed. NewFileName : " + newFilePath);
                    return;
                }

                // At startup no zip is touched; only the two static fields are pointed at the new
                // name, so a later createAgentDownloadFile writes there.
                if (isStartup) {
                    AgentConstants.agent_DOWNLOAD = newZipName;
                    AgentConstants.agent_DOWNLOAD_PATH = newFilePath;
                    AgentLogger.printLog(3, "setZipFileName :: Agent zip file name and path updated during Startup!!!");
                    return;
                }

                String oldZipName = AgentConstants.agent_DOWNLOAD;

                //FileIntegrity Check for oldPath
                File oldFile = new File(AgentConstants.agent_DOWNLOAD_PATH);
                // An unchanged probe name leaves the zip, the fields and the cache as they are.
                // This check comes before the old-path whitelist check, so that check runs only
                // when a rename is really needed.
                if (newZipName.equals(oldZipName)) {
                    AgentLogger.printLog(3, "setZipFileName :: Agent Zip file name is not renamed as the Probe Name is not updated!!!");
                    return;
                }

                if (!util.validateWhitelistedPath(oldFile)) {
                    AgentLogger.printErr(1, "[Agent Action] - Update Agent zip file operation skipped due to File Integrity Failed. OldFileName : " + AgentConstants.agent_DOWNLOAD_PATH + " NewFileName : " + newFilePath);
                    return;
                }

                boolean isUpdated = true;
                if (oldFile.exists()) {
                    // The old zip is copied only if it still matches its cached hash. On a cache
                    // miss, validateChecksumForFile may rebuild the zip under the old name first.
                    if (validateChecksumForFile(AgentConstants.agent_DOWNLOAD)) {
                        // A copy followed by a delete rather than a move. If the copy throws, the
                        // fields still name the old file and nothing has been deleted.
                        Files.copy(oldFile.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        AgentConstants.agent_DOWNLOAD = newZipName;
                        AgentConstants.agent_DOWNLOAD_PATH = newFilePath;
                        // The cached hash moves from the old key to the new one. The copy has
                        // identical bytes, so no rehash is needed. The old key is removed so that
                        // lookups by the old name miss.
                        setAgentFileChecksum(AgentConstants.agent_DOWNLOAD, (String) agentChecksums.remove(oldZipName));
                        oldFile.delete();
                        AgentLogger.printLog(3, "setZipFileName :: New file with new Probe name is created as " + newFilePath);
                    } else {
                        isUpdated = false;
                        AgentLogger.printLog(3, "setZipFileName :: Agent file " + oldZipName + "'s checksum validation failed, So unable to peform zip renaming operation!!!");
                    }
                } else {
                    // The old zip is gone, so the fields switch to the new name first, and any
                    // rebuild then writes the zip under it.
                    AgentConstants.agent_DOWNLOAD = newZipName;
                    AgentConstants.agent_DOWNLOAD_PATH = newFilePath;
                    // If isZipUpdated is still false, no zip has been built successfully yet, so
                    // one is built now. If it is true, the missing file is only logged and
                    // reported as not updated.
                    if (!AgentUpgradeHandler.isZipUpdated) {
                        isUpdated = createAgentDownloadFile();// creates a new Download agent zip file with the new probe name as the zip file is missing
                        AgentLogger.printLog(3, "setZipFileName :: " + newZipName + " file wasn't created and trying again. AgentZip File creation status - " + isUpdated);
                    } else {
                        isUpdated = false;
                        AgentLogger.printLog(3, "setZipFileName :: Agent file " + oldZipName + " is Missing, So unable to peform zip renaming operation!!!");
                    }
                }

                // The audit entry is written only when the zip was renamed or rebuilt. Its
                // description gives the old name and the name now in agent_DOWNLOAD.
                if (isUpdated) {
                    Properties auditProps = new Properties();
                    auditProps.put("OPERATIONID", "" + OpManagerServerUtil.auditOperations.get("webclient.audit.agent.download.checksum"));
                    auditProps.put("TIME", "" + System.currentTimeMillis());
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.file.rename.success"), oldZipName, AgentConstants.agent_DOWNLOAD));
                    auditProps.put("MOID", "-1");
                    auditProps.put("LEVEL", 3);
                    auditProps.put("USERNAME", "System");
                    auditProps.put("CLIENTADDRESS", NmsUtil.localHostName);
                    AuditUtil.getInstance().auditEntry(auditProps);
                    AgentLogger.printLog(3, "setZipFileName :: Agent zip file " + AgentConstants.agent_DOWNLOAD + " renamed successfully!!!");

                }
            }
        } catch (Exception ze) {
            ze.printStackTrace();
        }
    }

    /*
     * Creates server_info json file and Download Agent zip file
     */
    public boolean createAgentDownloadFile() {
        // Stays false unless the msi check, the JSON rewrite and the zip build all succeed; that
        // final value is stored in isZipUpdated.
        boolean zipCreated = false;
        Properties auditProps = new Properties();
        auditProps.put("TIME", "" + System.currentTimeMillis());
        auditProps.put("OPERATIONID", "" + OpManagerServerUtil.auditOperations.get("webclient.audit.agent.download.checksum"));
        auditProps.put("USERNAME", "System");

        Lock dldWriteLock = agentDldLock.writeLock();
        // The whole rebuild runs under the zip write lock, so validateChecksumForFile never hashes
        // a half-written zip. The lock is released in finally even on the early whitelist return.
        dldWriteLock.lock();
        try {
            auditProps.put("CLIENTADDRESS", NmsUtil.localHostName);

            File dldDirPath = new File(AgentConstants.AGENT_DLD_DIR);
            File dldFile = new File(AgentConstants.agent_DOWNLOAD_PATH);
            if (!dldDirPath.exists()) {
                dldDirPath.mkdirs();
            }

            if (!AgentUtil.getInstance().validateWhitelistedPath(dldFile)) {
                AgentLogger.printErr(1, "[Agent Action]:: createAgentDownloadFile operation skipped due to File Integrity Failed. dldZip FileName : " + AgentConstants.agent_DOWNLOAD_PATH);
                return false;
            }

            // The old zip is deleted before the msi is checked. If the checks below fail, no zip
            // is left in place rather than a stale one.
            if (dldFile.exists()) {
                dldFile.delete();
            }

            // The JSON is rewritten only if the msi matches its cached hash, and the zip is built
            // only if the JSON step also succeeds, so a bad msi is never packaged.
            if (validateChecksumForFile("OpManagerAgent.msi") && createServerInfoJsonFile()) {
                zipCreated = createAgentDldZip();
            }
        } catch (Exception df) {
            AgentLogger.printErr(1, "Exception Occured while processing Agent Download Validation", df);
        } finally {
            dldWriteLock.unlock();
        }

        // Set on failure as well. A false value lets checkAndDownloadAgent, getExactFileChecksum
        // and setZipFileName try the build again later.
        AgentUpgradeHandler.isZipUpdated = zipCreated;
        if (zipCreated) {
            auditProps.put("LEVEL", 3);
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.file.creation.success"), AgentConstants.agent_DOWNLOAD));
            AgentLogger.printLog(1, "Agent Download ZipFile created Successfully!!!!");
        } else {
            auditProps.put("LEVEL", 1);
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.checksum.valid.failure"), AgentConstants.agent_DOWNLOAD));
            AgentLogger.printLog(1, "Failed to Create Agent Download ZipFile!!!!");
        }
        // Every call that gets past the lock writes one audit entry: level 3 on success, level 1
        // on failure. The early whitelist return skips it.
        AuditUtil.getInstance().auditEntry(auditProps);
        return zipCreated;
    }

    /*
     * This method creates a dummy DLdZip named file & copies content of msi & json file into this zip file.
     */
    private boolean createAgentDldZip() {
        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        FileInputStream fis = null;
        boolean zipCreated = true;
        try {
            File zipFileDir = new File(AgentConstants.AGENT_DLD_DIR);
            // The zip is written to AGENT_DLD_DIR plus agent_DOWNLOAD. This is the same file as
            // agent_DOWNLOAD_PATH when setZipFileName built both values.
            fos = new FileOutputStream(zipFileDir.getPath() + File.separator + AgentConstants.agent_DOWNLOAD);
            ZipOutputStream zos = new ZipOutputStream(fos);
            int bytesIn = 0;
            // A 3 KiB copy buffer is reused for both entries.
            byte[] data = new byte[3 * 1024];
            List<File> files = new ArrayList<>();
            // Exactly two entries, the msi first and then the JSON, each stored under its bare
            // file name with no directory.
            files.add(new File(AgentConstants.AGENT_MSI_PATH));
            files.add(new File(AgentConstants.AGENT_JSON_PATH));
            for (File file : files) {
                fis = new FileInputStream(file);
                bis = new BufferedInputStream(fis);
                zos.putNextEntry(new ZipEntry(file.getName()));
                while ((bytesIn = bis.read(data)) != -1) {
                    zos.write(data, 0, bytesIn);
                }
                zos.closeEntry();
                zos.flush();
                
                // Each input is closed inside the loop so that the next iteration's streams do not
                // leave the previous file open. The finally block may close the last pair a second
                // time.
                try {
                    if (bis != null) {
                        bis.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception ex) {
                    AgentLogger.printErr(4, "Ignore this error ", ex);
                }
                
            }
            // The zip is closed before hashing because closing writes its central directory. A
            // hash taken earlier would not match the finished file.
            zos.close();
            // Records the new zip's hash under agent_DOWNLOAD. This re-enters the zip write lock,
            // which createAgentDownloadFile already holds.
            zipCreated = updateChecksumForFile(AgentConstants.agent_DOWNLOAD);
        } catch (Exception e) {
            zipCreated = false;
            AgentLogger.printErr(1, "Error occured while creating Agent Download Zip File.", e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (bis != null) {
                    bis.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ex) {
                AgentLogger.printErr(4, "Ignore this error ", ex);
            }
        }
        return zipCreated;
    }

    /*
     * Creates the Agent ServerInfo json file (UTF-16LE) and updates its checksum in the cache.
     */
    private boolean createServerInfoJsonFile() {
        OutputStreamWriter osw = null;
        FileOutputStream fos = null;
        // Becomes true only when the hash of the newly written file is stored in the cache.
        boolean result = false;
        Lock jsonWriteLock = agentJsonLock.writeLock();
        // Held across the delete, the write and the hash update, so a concurrent validation of the
        // JSON waits and never hashes a partial file.
        jsonWriteLock.lock();
        try {
            File agentJsonFile = new File(AgentConstants.AGENT_JSON_PATH);

            //FileIntegrity Check
            if (!AgentUtil.getInstance().validateWhitelistedPath(agentJsonFile)) {
                AgentLogger.printErr(1, "[Agent Action]:: Agent ServerInfo JsonFile creation Skipped due to File Integrity Failed. agentJsonFile : " + AgentConstants.AGENT_JSON_PATH);
                return false;
            }

            // A file outside the whitelist is rejected above before anything is deleted, so only
            // an allowed path is ever removed.
            if (agentJsonFile.exists()) {
                agentJsonFile.delete();
            }

            Map jsonMap = AgentUtil.getAgentServerInfo();

            fos = new FileOutputStream(agentJsonFile);
            // The JSON is written as UTF-16LE through the writer; the hash is taken over those
            // encoded bytes.
            Charset charset = Charset.forName("UTF-16LE");
            osw = new OutputStreamWriter(fos, charset);
            String jsonString = new String(AgentUtil.mapToJSON(jsonMap).getBytes("UTF-16LE"), "UTF-16LE");
            osw.write(jsonString);
            // Flushed before hashing so that no characters are left in the writer's encoder buffer
            // and the hash covers the whole file.
            osw.flush();
            // Stores the hash under the fixed JSON key, which validateChecksumForFile later
            // compares against. The JSON write lock is already held, so this call re-enters it.
            result = updateChecksumForFile("OPMAgentServerInfo.json");
        } catch (Exception jf) {
            result = false;
            AgentLogger.printErr(1, "Error occured while creating Agent ServerInfo JsonFile.", jf);
        } finally {
            try {
                if (osw != null) {
                    osw.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {
            	AgentLogger.printErr(4, "Ignore this error ", ex);
            }
            jsonWriteLock.unlock();
        }
        return result;
    }

    /**
     * Validates the checksum of the Agent download file, creating the file first if it is not up to date.
     */
    public boolean checkAndDownloadAgent() {
        boolean dldValidation = false;
        // Starts true, so a zip already marked current goes straight to validation.
        boolean dldZipCreated = true;

        try {
            // Short-circuit: createAgentDownloadFile runs only when isZipUpdated is false. If that
            // build fails, validation is skipped and false is returned.
            if (!(AgentUpgradeHandler.isZipUpdated || createAgentDownloadFile())) {
                dldZipCreated = false;
            }

            if (dldZipCreated) {
                // Validation can still fail for a zip marked current if its bytes on disk no
                // longer match the cached hash.
                dldValidation = validateChecksumForFile(AgentConstants.agent_DOWNLOAD);
            }

        } catch (Exception da) {
            da.printStackTrace();
        }
        return dldValidation;
    }

    /**
     * Returns an empty string, not an exception, when the path is not whitelisted or the file does
     * not exist. Callers treat an empty result as "no checksum". A read or digest error is logged
     * and rethrown.
     */
    private String getFileChecksum(String fileName) throws Exception {
        MessageDigest mdig;
        FileInputStream fis = null;
        StringBuilder checkSum = new StringBuilder();
        try {
            mdig = MessageDigest.getInstance("SHA-256");
            File inputFile = new File(fileName);

            if (AgentUtil.getInstance().validateWhitelistedPath(inputFile)) {
                if (inputFile.exists()) {
                    fis = new FileInputStream(inputFile);
                    byte[] byteArray = new byte[1024];
                    int bytesCount = 0;
                    while ((bytesCount = fis.read(byteArray)) != -1) {
                        mdig.update(byteArray, 0, bytesCount);
                    }
                    byte[] bytes = mdig.digest();

                    for (int i = 0; i < bytes.length; i++) {
                        // Writes each byte as two lowercase hex digits. Adding 0x100 forces a
                        // leading 1 that substring(1) then drops, so byte 0x0a gives 0x10a, then
                        // "10a", then "0a". A SHA-256 digest of 32 bytes therefore yields 64
                        // characters.
                        checkSum.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
                    }
                }
            } else {
                AgentLogger.printLog(1, "AgentMsiHandler :: getFileChecksum : " + fileName + " : Not whitelisted");
            }

        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception in getFileChecksum() AgentMsiHandler Checksum Util " + e.getMessage(), e);
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {

            }
        }
        return checkSum.toString();
    }

    public String deployAgentPreValidation() {
        try {
            // The checks run in a fixed order, and the first failure decides the result: missing
            // msi or JSON, then a bad msi or JSON hash, then a missing executor, then a bad
            // executor hash. Only when all pass is the result "ERROR_SUCCESS".
            if (new File(AgentConstants.AGENT_MSI_PATH).exists() && new File(AgentConstants.AGENT_JSON_PATH).exists()) {
                if (validateChecksumForFile("OpManagerAgent.msi") && validateChecksumForFile("OPMAgentServerInfo.json")) {
                    if (new File(AgentConstants.ITOM_REMOTE_EXECUTOR_PATH).exists()) {
                        if (validateChecksumForFile("ITOMRemoteExecutor.exe")) {
                            return "ERROR_SUCCESS";
                        } else {
                            return "FAILED_CHECKSUM";
                        }
                    } else {
                        return "FAILED_INSTALLER_DISABLED";
                    }
                } else {
                    return "FAILED_CHECKSUM";
                }
            } else {
                return "FAILED_FILE_NOT_FOUND";
            }
        } catch (Exception unkn) {
            AgentLogger.printErr(1, "Exception occured on validation during deploy Agent", unkn);
            return "FAILED_UNKNOWN";
        }
    }

    /**
     * Hashes the file on disk for one of a fixed set of names and compares it with the cached
     * value. Any other name returns false. Failures are logged and return false, not thrown.
     */
    public boolean validateChecksumForFile(String fileName) {
        Lock readLock = null;
        boolean passed = false;
        try {
            if (fileName.equals("OPMAgentServerInfo.json")) {
                readLock = agentJsonLock.readLock();
                // The read lock lets several validations run together while blocking a concurrent
                // JSON rewrite, which takes the write lock.
                readLock.lock();
                passed = checksumMatches(getFileChecksum(AgentConstants.AGENT_JSON_PATH), getExactFileChecksum("OPMAgentServerInfo.json"));
            } else if (fileName.equals(AgentConstants.agent_DOWNLOAD)) {
                // Taken before the read lock: on a cache miss it rebuilds the zip under the write lock.
                String expectedChecksum = getExactFileChecksum(AgentConstants.agent_DOWNLOAD);
                readLock = agentDldLock.readLock();
                readLock.lock();
                passed = checksumMatches(getFileChecksum(AgentConstants.agent_DOWNLOAD_PATH), expectedChecksum);
            } else if (fileName.equals("OpManagerAgent.msi")) {
                // The msi and the executables have no lock; they are only read here, never
                // rewritten by this class.
                passed = checksumMatches(getFileChecksum(AgentConstants.AGENT_MSI_PATH), getExactFileChecksum("OpManagerAgent.msi"));
            } else if (fileName.equals("ITOMRemoteExecutor.exe")) {
                passed = checksumMatches(getFileChecksum(AgentConstants.ITOM_REMOTE_EXECUTOR_PATH), getExactFileChecksum("ITOMRemoteExecutor.exe"));
            } else if (fileName.equals("OpManagerAgentUpgrade.exe")) {
                passed = checksumMatches(getFileChecksum(AgentConstants.AGENT_UPGRADER_PATH), getExactFileChecksum("OpManagerAgentUpgrade.exe"));
            } else if (fileName.equals("OpManagerAgentUpgrade_125583.exe")) {
                passed = checksumMatches(getFileChecksum(AgentConstants.AGENT_UPGRADER_OLDSIGN_PATH), getExactFileChecksum("OpManagerAgentUpgrade_125583.exe"));
            }
        } catch (Exception ex) {
            AgentLogger.printErr(1, "Error occured while validating checksum for Agent file" + fileName, ex);
        } finally {
            // readLock stays null for the names that take no lock, so only a lock that was
            // actually taken is released.
            if (readLock != null) {
                readLock.unlock();
            }
        }

        if (!passed) {
            AgentLogger.printLog(1, "Agent File Operation :: Checksum Validation failed for file " + fileName);
        }
        return passed;
    }

    private boolean updateChecksumForFile(String fileName) {
        Lock writeLock = null;
        boolean uptResult = false;
        try {
            // Stays empty for any name other than the JSON or the zip, and also when
            // getFileChecksum skips a missing or non-whitelisted file. In both cases nothing is
            // cached and false is returned.
            String SHA256FromFile = "";
            if (fileName.equals("OPMAgentServerInfo.json")) {
                writeLock = agentJsonLock.writeLock();
                writeLock.lock();
                SHA256FromFile = getFileChecksum(AgentConstants.AGENT_JSON_PATH);
            } else if (fileName.equals(AgentConstants.agent_DOWNLOAD)) {
                writeLock = agentDldLock.writeLock();
                writeLock.lock();
                SHA256FromFile = getFileChecksum(AgentConstants.agent_DOWNLOAD_PATH);
            }
            // An empty hash is never stored, because checksumMatches treats an empty expected
            // value as a failure, never as a match.
            if (!SHA256FromFile.equals("")) {
                setAgentFileChecksum(fileName, SHA256FromFile);
                uptResult = true;
            }
        } catch (Exception ex) {
            AgentLogger.printErr(1, "Error occured on updating checksum for Agent file" + fileName, ex);
        } finally {
            writeLock.unlock();
        }
        return uptResult;
    }

    public String fetchAndUpdateFileHashInCache(String fileNameWithPath) {
        // Caches the hash under the file path itself.
        return fetchAndUpdateFileHashInCache(fileNameWithPath, null);
    }

    // Caches the file hash under the given key (or the file path when no key is given); queryconf zips go to AgentRequestHandler
    public String fetchAndUpdateFileHashInCache(String fileNameWithPath, String key) {
        // A null or empty path is rejected before any file access and returns null.
        if (fileNameWithPath == null || fileNameWithPath.isEmpty()) {
            AgentLogger.printLog(1, "[fetchAndUpdateFileHashInCache] : Skipping Checksum update due to invalid fileNameWithPath : " + fileNameWithPath + " ,Key : " + key);
            return null;
        }
        try {
            String checksum = getFileChecksum(fileNameWithPath);

            // An empty checksum means the file was missing or not whitelisted. Nothing is cached,
            // and null is returned.
            if (checksum.isEmpty()) {
                AgentLogger.printLog(1, "[fetchAndUpdateFileHashInCache] : Ignoring the File Hash Update. As the file : " + fileNameWithPath + " is out of scope ");
            } else {
                // These two zip names go to AgentRequestHandler, not to agentChecksums, with the
                // key passed through unchanged even if it is null.
                if (fileNameWithPath.endsWith("queryconf.zip") || fileNameWithPath.endsWith("unixCustomScript.zip")) {
                    AgentRequestHandler.getInstance().setQueryconfChecksum(key, checksum);
                } else if (key == null || key.isEmpty()) {
                    agentChecksums.put(fileNameWithPath, checksum);
                } else {
                    agentChecksums.put(key, checksum);
                }
                // The checksum is returned on each successful path, so callers can use it without
                // a second cache lookup.
                return checksum;
            }
        } catch (Exception e) {
            AgentLogger.printErr(1, "[fetchAndUpdateFileHashInCache] : Error occurred on adding checksum entry for key: " + key + " ,File: " + fileNameWithPath, e);
        }
        return null;
    }

    /**
     * The keys match the names that validateChecksumForFile, getExactFileChecksum and
     * checkFileIntegrityHash look up. The two ARM files share a file name with a non-ARM file, so
     * they are stored under an "arm_" prefix to keep both entries apart.
     */
    public void populateAgentChecksumFromDB() throws Exception {
        try {
            WhitelistHandler whitelistHandler = WhitelistHandler.getInstance();

            //Windows
            agentChecksums.put("OpManagerAgent.msi", whitelistHandler.getFileChecksumFromDB("", "OpManagerAgent.msi"));
            agentChecksums.put("OpManagerAgentUpgrade.exe", whitelistHandler.getFileChecksumFromDB("", "OpManagerAgentUpgrade.exe"));
            agentChecksums.put("OpManagerAgentUpgrade_125583.exe", whitelistHandler.getFileChecksumFromDB("", "OpManagerAgentUpgrade_125583.exe"));
            agentChecksums.put("ITOMRemoteExecutor.exe", whitelistHandler.getFileChecksumFromDB("/bin", "ITOMRemoteExecutor.exe"));
            agentChecksums.put("tracetcp.exe", whitelistHandler.getFileChecksumFromDB("/tools/NetworkPath", "tracetcp.exe"));
            agentChecksums.put("FileOPM.vbs", whitelistHandler.getFileChecksumFromDB("", "FileOPM.vbs"));
            agentChecksums.put("FolderOPM.vbs", whitelistHandler.getFileChecksumFromDB("", "FolderOPM.vbs"));

            //Unix
            agentChecksums.put("OpManagerFullStackAgent_x86Linux.install", whitelistHandler.getFileChecksumFromDB("/agent/resources/unix/installer", "OpManagerFullStackAgent_x86Linux.install"));
            agentChecksums.put("OpManagerFullStackAgent_x64Linux.install", whitelistHandler.getFileChecksumFromDB("/agent/resources/unix/installer", "OpManagerFullStackAgent_x64Linux.install"));
            agentChecksums.put("OpManagerFullStackAgent_CrossPlatform.install", whitelistHandler.getFileChecksumFromDB("/agent/resources/unix/installer", "OpManagerFullStackAgent_CrossPlatform.install"));
            agentChecksums.put("OpManagerFullStackAgent_LinuxIns.sh", whitelistHandler.getFileChecksumFromDB("/agent/resources/unix/installer", "OpManagerFullStackAgent_LinuxIns.sh"));
            agentChecksums.put("arm_OpManagerFullStackAgent_x64Linux.install", whitelistHandler.getFileChecksumFromDB("/agent/resources/unix/installer/arm", "OpManagerFullStackAgent_x64Linux.install"));
            agentChecksums.put("OpManager_Linux_32bit_Upgrade.tar.gz", whitelistHandler.getFileChecksumFromDB("/agent/resources/unix/upgrader", "OpManager_Linux_32bit_Upgrade.tar.gz"));
            agentChecksums.put("OpManager_Linux_64bit_Upgrade.tar.gz", whitelistHandler.getFileChecksumFromDB("/agent/resources/unix/upgrader", "OpManager_Linux_64bit_Upgrade.tar.gz"));
            agentChecksums.put("OpManager_Hybrid_Upgrade.tar.gz", whitelistHandler.getFileChecksumFromDB("/agent/resources/unix/upgrader", "OpManager_Hybrid_Upgrade.tar.gz"));
            agentChecksums.put("arm_OpManager_Linux_64bit_Upgrade.tar.gz", whitelistHandler.getFileChecksumFromDB("/agent/resources/unix/upgrader/arm", "OpManager_Linux_64bit_Upgrade.tar.gz"));
            agentChecksums.put("OpManager_FullStack_UnixAgent_v22100.zip", whitelistHandler.getFileChecksumFromDB("/agent/resources/unix", "OpManager_FullStack_UnixAgent_v22100.zip"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns an empty string for a name with no cached hash, and that empty value makes every
     * comparison fail. Only the agent_DOWNLOAD name gets a rebuild attempt on a miss.
     */
    public String getExactFileChecksum(String fileName) {
        String checksum = "";
        if (agentChecksums.containsKey(fileName)) {
            checksum = (String) agentChecksums.get(fileName);
        } else if (fileName.equals(AgentConstants.agent_DOWNLOAD)) {
            AgentLogger.printLog(3, "AgentMSIHandler :: Checksum not found in cache for file " + fileName + " ,hence going to regenerate the file again.");
            boolean zipUpdated;
            // No rebuild when isZipUpdated is already true, so a missing entry for a zip marked
            // current returns an empty string instead of rebuilding again and again.
            if (!AgentUpgradeHandler.isZipUpdated) {
                zipUpdated = createAgentDownloadFile();
                // The hash is read only after a successful rebuild, because createAgentDldZip
                // stores it through updateChecksumForFile.
                if (zipUpdated && agentChecksums.containsKey(fileName)) {
                    checksum = (String) agentChecksums.get(fileName);
                }
            }
        }
        return checksum;
    }

    private static boolean checksumMatches(String actual, String expected) {
        // An empty expected value never matches, even when the actual hash is also empty, as it is
        // for a missing or non-whitelisted file.
        return !expected.isEmpty() && expected.equals(actual);
    }

    public void setAgentFileChecksum(String fileName, String checksum) {
        // ConcurrentHashMap rejects nulls, so a null name or checksum throws here.
        agentChecksums.put(fileName, checksum);
    }

    public void removeAgentFileChecksum(String fileName) {
        agentChecksums.remove(fileName);
    }
    /* end of checksum Operations */

    public static String getIntegrityErrFormatforCode(int errCode) {
        // Maps result codes to response strings: 1 gives success, 3 gives file-not-found, and any
        // other code, such as 2, gives the generic failure.
        String response = "INTEGRITY_FAILED";
        if (errCode == 1) {
            response = "INTEGRITY_SUCCESS";
        }
        if (errCode == 3) {
            response = "INTEGRITY_FAILED_FILENOTFOUND";
        }
        return response;
    }

    public int checkFileIntegrityHash(String fileName, String filePath) {
        // Passing null makes the expected value come from the cache.
        return checkFileIntegrityHash(fileName, filePath, null);
    }

    // Returns 1 on success, 2 on integrity failure and 3 when the file is missing
    public int checkFileIntegrityHash(String fileName, String filePath, String checkSumToCompare) {
        // The file path keeps the name as given, even when the cache key below gets an "arm_"
        // prefix.
        String filePathWName = filePath + File.separator + fileName;
        File integrityFile = new File(filePathWName);
        // A path outside the whitelist is reported as an integrity failure (2), not as missing
        // (3), and it is checked before existence.
        if (!AgentUtil.getInstance().validateWhitelistedPath(integrityFile)) {
            AgentLogger.printLog(1, "[checkFileIntegrityHash] :: File Operation failed, since filepath is invalid/out of scope. path : " + filePathWName);
            return 2;
        }
        if (!integrityFile.exists()) {
            return 3;
        }
        try {

            // Builds the ARM cache key: a directory ending in "arm" and file X are looked up as
            // "arm_X", matching the keys seeded in populateAgentChecksumFromDB.
            if (filePath.endsWith("arm")) {
                fileName = "arm_" + fileName;
            }
            if(checkSumToCompare == null){
                checkSumToCompare = getExactFileChecksum(fileName);
            }
            String currentFileChecksum = getFileChecksum(filePathWName);
            // An empty expected value, from a missing cache entry, counts as a failure rather than
            // a match.
            if (checkSumToCompare.isEmpty() || !checkSumToCompare.equals(currentFileChecksum)) {
                return 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        }
        return 1;
    }

    public String getFileIntegrityforUnix() {

        // Four file groups, each checked against its own directory, in order: the ARM installer,
        // the installers, the ARM upgrader and then the upgraders. The first result other than 1
        // ends the scan and is turned into its response string.
        String[] installerARMArr = new String[]{"OpManagerFullStackAgent_x64Linux.install"};
        String[] installerArr = new String[]{"OpManagerFullStackAgent_x86Linux.install", "OpManagerFullStackAgent_x64Linux.install", "OpManagerFullStackAgent_CrossPlatform.install", "OpManagerFullStackAgent_LinuxIns.sh"};

        String[] upgraderARMArr = new String[]{"OpManager_Linux_64bit_Upgrade.tar.gz"};
        String[] upgraderArr = new String[]{"OpManager_Linux_32bit_Upgrade.tar.gz", "OpManager_Linux_64bit_Upgrade.tar.gz", "OpManager_Hybrid_Upgrade.tar.gz"};

        for (String file : installerARMArr) {
            int integrityResult = AgentIntegrityHandler.checkFileIntegrity(file, AgentConstants.AGENT_UNIX_INSTALLER_ARM_PATH);
            if (integrityResult != 1) {
                return getIntegrityErrFormatforCode(integrityResult);
            }
        }

        for (String file : installerArr) {
            int integrityResult = AgentIntegrityHandler.checkFileIntegrity(file, AgentConstants.AGENT_UNIX_INSTALLER_PATH);
            if (integrityResult != 1) {
                return getIntegrityErrFormatforCode(integrityResult);
            }
        }

        for (String file : upgraderARMArr) {
            int integrityResult = AgentIntegrityHandler.checkFileIntegrity(file, AgentConstants.AGENT_UNIX_UPGRADER_ARM_PATH);
            if (integrityResult != 1) {
                return getIntegrityErrFormatforCode(integrityResult);
            }
        }

        for (String file : upgraderArr) {
            int integrityResult = AgentIntegrityHandler.checkFileIntegrity(file, AgentConstants.AGENT_UNIX_UPGRADER_PATH);
            if (integrityResult != 1) {
                return getIntegrityErrFormatforCode(integrityResult);
            }
        }

        // Reached only when every file in all four groups returned 1.
        return getIntegrityErrFormatforCode(1);
    }

    public String getFileIntegrityforWindows() {
        // Checks the current zip under AGENT_DLD_DIR against the cached agent_DOWNLOAD hash. A
        // missing cache entry can trigger a zip rebuild through getExactFileChecksum.
        return getIntegrityErrFormatforCode(checkFileIntegrityHash(AgentConstants.agent_DOWNLOAD, AgentConstants.AGENT_DLD_DIR));
    }
}
