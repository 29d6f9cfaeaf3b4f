package com.calvodex.opmanager.agent.utils;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentDataProcessor;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.site24x7.plus.client.util.S247Util;
import com.zoho.toolkit.commons.archive.Entry;
import com.zoho.toolkit.commons.archive.Zip;
import com.zoho.toolkit.commons.archive.ZipArchiver;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AgentDetailsUtil {

    private static ZipArchiver archiver;

    private static int dataProcessingThreadCount = 0; // Default for txt data files
    private static int dataProcessingThreadCountHuge = 0; // For txt huge data files

    private static Map agentVsThreadNameMappingTxt = null;
    private static Map dumperThreadCacheTxt = null;

    private static Map agentVsThreadNameMappingZip = null;

    private static Map agentVsThreadNameMappingTxtHuge = null;
    private static Map dumperThreadCacheTxtHuge = null;

    private static Map agentVsThreadNameMappingZipHuge = null;
    private static Map dumperThreadCacheZipHuge = null;

    private static boolean exitThdAfterCompletion_txtHuge = false;
    private static boolean exitThdAfterCompletion_zipHuge = false;

    public FileProcessResult processZipData(String fileName, boolean isBulkData) {

        String fileToUnzip = null;
        File fileToUnzipFile = null;
        ZipFile zipfile = null;
        boolean unencryptedZipFile = false;
        boolean fileProcessed = false;

        boolean isMEInfraAgent = false;
        String agentKeyInZip = null;

        try {
            // Moves the incoming zip into the extraction directory and works on the moved copy. A
            // null result only comes from an exception in moveFiles, and then nothing is
            // processed.
            fileToUnzip = moveFiles(fileName);

            if (fileToUnzip != null) {
                fileToUnzipFile = new File(fileToUnzip);
                String[] splitList = fileToUnzip.split("_");
                // The agent key is the second-to-last "_" token of the canonical path. For
                // example, "..._Agentpp_123_Upload_x.zip" gives "Upload", so the key falls back
                // one more token to "123". A path with no "_" throws here, and the outer catch
                // deletes the file.
                agentKeyInZip = splitList[splitList.length - 2];
                if ("Upload".equals(agentKeyInZip)) {
                    agentKeyInZip = splitList[splitList.length - 3];
                    isMEInfraAgent = true;
                } else if (fileName.contains("Pluginspp_" + agentKeyInZip) || fileName.contains("Plugins_" + agentKeyInZip)) {
                    isMEInfraAgent = true;
                }
                // A password is required even when the zip turns out to be unencrypted. Without
                // one, the moved zip is not deleted on this path.
                String AgentZipPassword = AgentUtil.getAgentPassword(agentKeyInZip);
                if (AgentZipPassword == null || AgentZipPassword.equals("")) {
                    AgentLogger.printErr(1, "[Data collection]:: File Operation Skipped, since zip key is not generated for this agent :: " + agentKeyInZip);
                    return new FileProcessResult(fileProcessed, agentKeyInZip);
                }
                String filePath = PureUtils.rootDir + "agent" + File.separator + "data" + File.separator + "extracted";
                String canonicalDestinationFilepath = new File(filePath).getCanonicalPath();

                Path fileToUnzipPath = fileToUnzipFile.toPath();

                Vector<String> archiveContents = new Vector();
                ArrayList<Entry> archiveContentsList = null;

                if (archiver == null) {
                    archiver = Zip.archiverBaseDir(new File(FileConstants.ARCHIVER_DIR).toPath());
                }
                if (isMEInfraAgent) {
                    // For the infra agent, only "Agentpp_<key>_Upload_" and "Pluginspp_<key>"
                    // archives that really are encrypted go the password route. Every other name
                    // takes the basic ZipFile route.
                    unencryptedZipFile = (!fileName.contains("Agentpp_" + agentKeyInZip + "_Upload_") && !fileName.contains("Pluginspp_" + agentKeyInZip)) || !archiver.isEncrypted(fileToUnzipPath);
                } else {
                    unencryptedZipFile = !archiver.isEncrypted(fileToUnzipPath);
                }
                AgentLogger.printLog(1, "[Data collection]:: File unzip : " + fileToUnzipPath + " isMEInfraAgent : " + isMEInfraAgent + " unencryptedZipFile : " + unencryptedZipFile);

                if (unencryptedZipFile) {
                    String agentVersion = (String) AgentConstants.agentKeyVsVersion.get(agentKeyInZip);
                    // Other agents may send an unencrypted zip only when their version is known
                    // and below 9186. A non-numeric version makes parseLong throw, and the outer
                    // catch deletes the zip.
                    if (!isMEInfraAgent && (agentVersion == null || Long.parseLong(agentVersion) >= 9186L)) {
                        AgentLogger.printLog(1, "[Data collection]:: Basic zipfile data process is not allowed for this agent " + agentKeyInZip + " AgentVersion::" + agentVersion);
                        fileToUnzipFile.delete();
                        return new FileProcessResult(fileProcessed, agentKeyInZip);
                    }
                    // In the basic route, .txt entries are only listed here. Each one is extracted
                    // later, inside the loop.
                    zipfile = new ZipFile(fileToUnzip);
                    for (Enumeration e = zipfile.entries(); e.hasMoreElements();) {
                        ZipEntry entry = (ZipEntry) e.nextElement();
                        String zipElement = entry.getName();
                        if (zipElement.endsWith(".txt")) {
                            archiveContents.addElement(zipElement);
                        }
                    }
                } else {
                    // The password is checked before any entry is listed, and a wrong password
                    // deletes the zip.
                    if (archiver.isPasswordCorrect(fileToUnzipPath, AgentZipPassword.toCharArray())) {
                        archiveContentsList = (ArrayList) archiver.getArchiveEntries(fileToUnzipPath);
                        for (int arc = 0; arc < archiveContentsList.size(); arc++) {
                            // Inside an encrypted archive, only entries that are themselves
                            // encrypted are extracted. Plain entries are logged and dropped.
                            if (archiveContentsList.get(arc).isEncrypted()) {
                                String zipElement = archiveContentsList.get(arc).entryName();
                                if (zipElement.endsWith(".txt")) {
                                    String canonicalEntryPath = new File(filePath + File.separator + zipElement).getCanonicalPath();
                                    // Reject entries that resolve outside the extraction directory
                                    if (!canonicalEntryPath.startsWith(canonicalDestinationFilepath + File.separator)) {
                                        AgentLogger.printErr(1, "[Data collection]:: Zip entry path traversal detected: " + zipElement
                                                + " resolved to " + canonicalEntryPath + " which is outside " + canonicalDestinationFilepath);
                                        // A single escaping entry rejects the whole archive before
                                        // anything is extracted.
                                        return new FileProcessResult(fileProcessed, agentKeyInZip);
                                    }
                                    archiveContents.addElement(zipElement);
                                }
                            } else {
                                AgentLogger.printLog(1, "[Data collection]:: The provided file " + archiveContentsList.get(arc).entryName() + " under the zip " + fileName + " is not encrypted and hence skipping file Process!!!");
                            }
                        }
                        // Encrypted archives extract all accepted .txt entries in one call, before
                        // any of them is queued.
                        unzipWithPassword(fileToUnzipPath, filePath, archiveContents, AgentZipPassword, archiver);
                    } else {
                        AgentLogger.printLog(1, "[Data collection]:: The provided Zip Key is invalid for the file " + fileName + " and hence skipping file Process!!!");
                        fileToUnzipFile.delete();
                        return new FileProcessResult(fileProcessed, agentKeyInZip);
                    }
                }

                if (isMEInfraAgent) {
                    // Infra-agent files are queued in order of the DC time parsed from each entry
                    // name, oldest first. Other agents keep archive order.
                    Collections.sort(archiveContents, Comparator.comparing(fName -> S247Util.getDcTimeFromFCFileName(fName).longValue()));
                }
                for (int i = 0; i < archiveContents.size(); i++) {
                    String fileToLoad = (String) archiveContents.get(i);
                    File txtFile = new File(filePath + File.separator + fileToLoad);
                    String canonicalDestinationFile = txtFile.getCanonicalPath();
                    // Each target must resolve inside the extraction directory and also under the
                    // "server.home" directory. A failure here aborts the remaining entries, while
                    // entries already queued stay queued.
                    if (!canonicalDestinationFile.startsWith(canonicalDestinationFilepath + File.separator)
                            || !canonicalDestinationFile.startsWith(new File(System.getProperty("server.home")).getCanonicalPath())) {
                        throw new Exception("Zip Entry name is outside of the target directory: " + fileToLoad);
                    }
                    try {
                        if (unencryptedZipFile) {
                            // Only the basic route extracts per entry. Encrypted entries are
                            // already on disk from unzipWithPassword.
                            unzip(zipfile, new ZipEntry(fileToLoad), canonicalDestinationFilepath);
                        }
                        // An entry is queued only if a file actually exists for it after
                        // extraction.
                        if (txtFile.exists()) {
                            AgentLogger.printLog(4, "[Data collection]:: Adding dc txt file in Queue. AgentKey : " + agentKeyInZip + " FileName : " + canonicalDestinationFile + " isBulkData : " + isBulkData);
                            addTxtFilesInThreadQueue(canonicalDestinationFile, isBulkData, agentKeyInZip);
                        }
                    } catch (Exception ex) {
                        // A failure on one entry removes only that entry's extracted file, and the
                        // loop moves on to the next entry.
                        if (txtFile.exists()) {
                            txtFile.delete();
                        }
                        ex.printStackTrace();
                    }
                }
                if (unencryptedZipFile && (zipfile != null)) {
                    zipfile.close();
                }
                // Marked processed even if individual entries failed in the inner catch.
                fileProcessed = true;
                fileToUnzipFile.delete();
            }

        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (unencryptedZipFile && (zipfile != null)) {
                    zipfile.close();
                }
            } catch (Exception zf) {
                zf.printStackTrace();
            }
            if (fileToUnzipFile != null && fileToUnzipFile.exists()) {
                fileToUnzipFile.delete();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                if (unencryptedZipFile && (zipfile != null)) {
                    zipfile.close();
                }
            } catch (Exception zf) {
                zf.printStackTrace();
            }
            if (fileToUnzipFile != null && fileToUnzipFile.exists()) {
                fileToUnzipFile.delete();
            }
        }
        return new FileProcessResult(fileProcessed, agentKeyInZip);
    }
    
    /**
     * Outcome of one file. agentKey is null when the key could not be read from the name.
     */
    private static class FileProcessResult {

        public final boolean success;
        public final String agentKey;
        
        public FileProcessResult(boolean success,String agentKey)  {
            this.success = success;
            this.agentKey = agentKey;
             
        }
    }

    public void addTxtFilesInThreadQueue(String canonicalfileName) {
        addTxtFilesInThreadQueue(canonicalfileName, false,null);
    }

    /**
     * The key is always re-derived from the file name, so a caller's value is overwritten for
     * ".txt" files. The file goes to the worker thread already mapped to its agent, so one agent's
     * files are handled in order by a single thread.
     */
    public void addTxtFilesInThreadQueue(String canonicalfileName, boolean isBulkData,String agentKey) {
        try {
            // Counted for every call, including files rejected below.
            AgentDataProcessor.filesInQueue_txt++;
            if (canonicalfileName.endsWith(".txt")) {
                // Default key is the second-to-last "_" token. For "..._Plugin_x_123.txt" it is
                // the last token without ".txt", giving "123". For "..._123_EVENTLOGDC_5.txt" it
                // is the third-to-last, giving "123". For "millis" names it is the fourth-to-last.
                String[] splitList = canonicalfileName.split("_");
                 agentKey = splitList[splitList.length - 2];
                if (canonicalfileName.contains("Plugin_")) {
                    agentKey = splitList[splitList.length - 1].replace(".txt", "");
                } else if ("EVENTLOGDC".equals(agentKey) || "FILEMTR".equals(agentKey) || "FOLDERMTR".equals(agentKey)) {
                    agentKey = splitList[splitList.length - 3];
                } else if ("millis".equals(agentKey)) {
                    agentKey = splitList[splitList.length - 4];
                }
                // A non-numeric key is counted as failed, but its file is not deleted.
                if (agentKey != null && APIUtil.getInstance().isNumber(agentKey)) {
                    if (AgentUtil.isAgentDeviceInCache(agentKey)) {
                        AgentLogger.printLog(4, "[addTxtFilesInThreadQueue]:: Going to Add dc txt file to the data processing thread. AgentKey - " + agentKey + " File - " + canonicalfileName);
                        // Bulk files use the huge pool only while it is enabled, and otherwise
                        // share the normal pool.
                        if (isBulkData && AgentDataProcessor.isHugeDataProcessorEnabled) {
                            String threadName = (String) agentVsThreadNameMappingTxtHuge.get(agentKey);
                            FileDumperThreadTxtHuge thread = null;
                            // A new thread is started only for an unmapped agent while the pool is
                            // below its limit.
                            if (threadName == null && dumperThreadCacheTxtHuge.size() < dataProcessingThreadCountHuge) {
                                thread = new FileDumperThreadTxtHuge("OPMAgent_FileDumperThreadTxtHuge_" + getFDThreadIdTxtHuge());
                                thread.addToFilesList(canonicalfileName);
                                agentVsThreadNameMappingTxtHuge.put(agentKey, thread.getName());
                                dumperThreadCacheTxtHuge.put(thread.getName(), thread);
                                thread.start();
                            } else {
                                if (threadName == null) {
                                    // With the pool full, the generated name must be one already
                                    // in the thread cache. Otherwise get returns null,
                                    // addToFilesList throws, and the catch below counts a failure.
                                    threadName = "OPMAgent_FileDumperThreadTxtHuge_" + getFDThreadIdTxtHuge();
                                    agentVsThreadNameMappingTxtHuge.put(agentKey, threadName);
                                }
                                thread = (FileDumperThreadTxtHuge) dumperThreadCacheTxtHuge.get(threadName);
                                thread.addToFilesList(canonicalfileName);
                                // Wakes the worker, which waits on this same lock when its queue
                                // is empty.
                                synchronized (thread.waitForFilesToAdd) {
                                    thread.waitForFilesToAdd.notifyAll();
                                }
                            }
                        } else {
                            String threadName = (String) agentVsThreadNameMappingTxt.get(agentKey);
                            FileDumperThreadTxt thread = null;
                            if (threadName == null && dumperThreadCacheTxt.size() < dataProcessingThreadCount) {
                                thread = new FileDumperThreadTxt("OPMAgent_FileDumperThreadTxt_" + getFDThreadIdTxt());
                                thread.addToFilesList(canonicalfileName);
                                agentVsThreadNameMappingTxt.put(agentKey, thread.getName());
                                dumperThreadCacheTxt.put(thread.getName(), thread);
                                thread.start();
                            } else {
                                if (threadName == null) {
                                    threadName = "OPMAgent_FileDumperThreadTxt_" + getFDThreadIdTxt();
                                    agentVsThreadNameMappingTxt.put(agentKey, threadName);
                                }
                                thread = (FileDumperThreadTxt) dumperThreadCacheTxt.get(threadName);
                                thread.addToFilesList(canonicalfileName);
                                synchronized (thread.waitForFilesToAdd) {
                                    thread.waitForFilesToAdd.notifyAll();
                                }
                            }
                            // The per-agent count is kept only for the normal pool.
                            // FileDumperThreadTxt decrements it after processing.
                            AgentDataProcessor.incrementAgentTxtFilesInQueue(agentKey);
                        }
                    } else {
                        AgentDataProcessor.processingFailedCount_txt++;
                        AgentLogger.printLog(1, "[addTxtFilesInThreadQueue]:: Agent with agentkey " + agentKey + " is not present in cache and hence skipping file Process!!!");
                        // Files for agents not in the device cache are deleted.
                        new File(canonicalfileName).delete();
                    }
                } else {
                    AgentDataProcessor.processingFailedCount_txt++;
                    AgentLogger.printLog(1, "[addTxtFilesInThreadQueue]:: Invalid Agent. AgentKey - " + agentKey + " File - " + canonicalfileName + " and hence skipping file Process!!!");
                }

            } else {
                AgentDataProcessor.processingFailedCount_txt++;
                AgentLogger.printLog(1, "[addTxtFilesInThreadQueue]:: unknown file found " + canonicalfileName + " and hence skipping file Process!!!");
            }
        } catch (Exception zp) {
            AgentDataProcessor.processingFailedCount_txt++;
            AgentLogger.printErr(1, "[addTxtFilesInThreadQueue]:: Exception occured while adding txt files to data processing thread queue for file " + canonicalfileName, zp);
        }
    }

    public void clearFileDumperThdsTxtHuge() {
        // Huge threads return once their queue drains. Clearing the maps makes the next bulk file
        // start fresh threads.
        exitThdAfterCompletion_txtHuge = true;
        AgentLogger.printErr(1, " Thread VS agentKeys in txt files processor HugeDump -> " + changeValuesToKeysInHashMap(agentVsThreadNameMappingTxtHuge));
        agentVsThreadNameMappingTxtHuge.clear();
        dumperThreadCacheTxtHuge.clear();
    }

    public void clearFileDumperThdsZipHuge() {
        exitThdAfterCompletion_zipHuge = true;
        AgentLogger.printErr(1, " Thread VS agentKeys in zip files processor HugeDump -> " + changeValuesToKeysInHashMap(agentVsThreadNameMappingZipHuge));
        agentVsThreadNameMappingZipHuge.clear();
        dumperThreadCacheZipHuge.clear();
    }

    /**
     * Inverts agentKey to thread-name into thread-name to set of agents, for logging. For example,
     * {a=T1, b=T1} becomes {T1=[a, b]}.
     */
    private HashMap changeValuesToKeysInHashMap(Map map) {
        HashMap hashMap = new HashMap();
        Set keys = map.keySet();
        Iterator itr = keys.iterator(); //Key - AgentKey, Values - Thread Name
        while (itr.hasNext()) {
            Object agentKey = itr.next();
            String value = (String) map.get(agentKey);
            HashSet agentKeys = hashMap.containsKey(value) ? (HashSet) hashMap.get(value) : new HashSet();
            agentKeys.add(agentKey);
            hashMap.put(value, agentKeys);
        }
        return hashMap;
    }

    public void printAgentVsThreadMap() {
        AgentLogger.printErr(1, "================================================ Thread Name Vs Agents ============================================\n");
        AgentLogger.printErr(1, " Thread VS agentKeys for txt files processor -> " + changeValuesToKeysInHashMap(agentVsThreadNameMappingTxt));
        AgentLogger.printErr(1, "============================================================================================");
        AgentLogger.printErr(1, " Thread VS agentKeys in zip files processor -> " + changeValuesToKeysInHashMap(agentVsThreadNameMappingZip));
        AgentLogger.printErr(1, "============================================================================================");
    }

    /**
     * Returns the canonical path of the destination in the extraction directory. The result of
     * renameTo is not checked.
     */
    private String moveFiles(String fileName) {
        String retFile = null;
        try {
            File inputFile = new File(fileName);
            String outputDirName = PureUtils.rootDir + "agent" + File.separator + "data" + File.separator + "extracted";
            String outputFileName = outputDirName + File.separator + inputFile.getName();
            File outputDir = new File(outputDirName);
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            File outputFile = new File(outputFileName);
            inputFile.renameTo(outputFile);
            retFile = outputFile.getCanonicalPath();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return retFile;
    }

    /**
     * Per-thread worker for txt files. Only this thread polls its queue, so a poll after a
     * non-empty check returns a value.
     */
    static class FileDumperThreadTxt extends Thread {

        private ConcurrentLinkedQueue filesList = new ConcurrentLinkedQueue();
        public Object waitForFilesToAdd = new Object();

        public FileDumperThreadTxt(String threadName) {
            super(threadName);
        }

        public void addToFilesList(String fileName) {
            filesList.add(fileName);
        }

        public void run() {
            while (true) {
                try {
                    while (true) {
                        // When the queue is empty the thread waits for a notify from
                        // addTxtFilesInThreadQueue. The outer loop resumes after any Exception, so
                        // the thread keeps running.
                        if (!filesList.isEmpty()) {
                            String processedAgentKey = null;
                            File file = new File((String) filesList.poll());
                            if (file.exists()) {
                              	 FileProcessResult result = AgentDetailsUtil.getInstance().processData(file);
                                 processedAgentKey = result.agentKey;
                                 if (result.success) {
                                     AgentDataProcessor.processedFileCount_txt++;
                                 } else {
                                     AgentDataProcessor.processingFailedCount_txt++;
                                 }
                                 // The txt file is deleted after processing whether it succeeded
                                 // or not.
                                 file.delete();
                            } else {
                                AgentDataProcessor.processingFailedCount_txt++;
                            }
                            if (processedAgentKey != null) {
                                // Balances the increment made when the file was queued.
                                AgentDataProcessor.decrementAgentTxtFilesInQueue(processedAgentKey);
                            }
                        } else {
                            try {
                                synchronized (waitForFilesToAdd) {
                                    waitForFilesToAdd.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same as FileDumperThreadTxt but without per-agent counts. It exits when the queue is empty
     * and clearFileDumperThdsTxtHuge has set the exit flag.
     */
    static class FileDumperThreadTxtHuge extends Thread {

        private ConcurrentLinkedQueue filesList = new ConcurrentLinkedQueue();
        public Object waitForFilesToAdd = new Object();

        public FileDumperThreadTxtHuge(String threadName) {
            super(threadName);
        }

        public void addToFilesList(String fileName) {
            filesList.add(fileName);
        }

        public void run() {
            while (true) {
                try {
                    while (true) {
                        if (!filesList.isEmpty()) {
                            String fileName = (String) filesList.poll();
                            File file = new File(fileName);
                            if (file.exists()) {
                                FileProcessResult result = AgentDetailsUtil.getInstance().processData(file);
                                if (result.success) {
                                    AgentDataProcessor.processedFileCount_txt++;
                                } else {
                                    AgentDataProcessor.processingFailedCount_txt++;
                                }
                                file.delete();
                            } else {
                                AgentDataProcessor.processingFailedCount_txt++;
                            }
                        } else if (exitThdAfterCompletion_txtHuge) {
                            // Queue drained after a clear request: stop this thread
                            return;
                        } else {
                            try {
                                synchronized (waitForFilesToAdd) {
                                    waitForFilesToAdd.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Worker for zip files. processZipData deletes the zip itself, and bulk handling is never
     * requested from here.
     */
    static class FileDumperThreadZip extends Thread {

        private ConcurrentLinkedQueue filesList = new ConcurrentLinkedQueue();
        public Object waitForFilesToAdd = new Object();

        public FileDumperThreadZip(String threadName) {
            super(threadName);
        }

        public void addToFilesList(String fileName) {
            AgentLogger.printLog(4, "[addZipFilesInThreadQueue]:: DC ZipFile Added to processing thread filelist. File - " + fileName);
            filesList.add(fileName);
        }

        public void run() {
            while (true) {
                try {
                    while (true) {
                        if (!filesList.isEmpty()) {
                            String fileName = (String) filesList.poll();
                            // processZipData queues the extracted txt files to the txt workers.
                            FileProcessResult result = AgentDetailsUtil.getInstance().processZipData(fileName, false);
                            if (result.success) {
                                AgentDataProcessor.processedFileCount_zip++;
                            } else {
                                AgentDataProcessor.processingFailedCount_zip++;
                            }
                            if (result.agentKey != null) {
                                AgentDataProcessor.decrementAgentZipFilesInQueue(result.agentKey);
                            }
                        } else {
                            try {
                                synchronized (waitForFilesToAdd) {
                                    waitForFilesToAdd.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

}
