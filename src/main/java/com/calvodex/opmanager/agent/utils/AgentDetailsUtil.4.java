package com.calvodex.opmanager.agent.utils;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.itom.agent.ITOMAgentDCProcessor;
import com.calvodex.itom.agent.util.ITOMAgentUtil;
import com.calvodex.opmanager.agent.AgentDataProcessor;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.zoho.toolkit.commons.archive.Zip;
import com.zoho.toolkit.commons.archive.ZipArchiver;
import com.zoho.toolkit.commons.archive.ZipExtract;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentDetailsUtil {

    /**
     * When set, the huge-zip thread stops after its next full drain of the queue, instead of
     * waiting for more files.
     */
    private static boolean exitThdAfterCompletion_zipHuge;

    /**
     * Outcome of processing one file. agentKey is null when it could not be read before a failure.
     */
    private static class FileProcessResult {

        public final boolean success;
        public final String agentKey;

        public FileProcessResult(boolean success, String agentKey) {
            this.success = success;
            this.agentKey = agentKey;
        }
    }

    /**
     * Exclusively for processing huge zip files
     */
    static class FileDumperThreadZipHuge extends Thread {

        private ConcurrentLinkedQueue filesList = new ConcurrentLinkedQueue();
        public Object waitForFilesToAdd = new Object();

        public FileDumperThreadZipHuge(String threadName) {
            super(threadName);
        }

        public void addToFilesList(String fileName) {
            filesList.add(fileName);
            String log = "[addZipFilesInThreadQueue]:: DC ZipFile Added to Huge processing thread filelist. File - " + fileName;
            AgentLogger.printLog(4, log);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // The queue is drained fully before the exit flag is checked, so files already
                    // queued are still processed before the thread ends.
                    while (!filesList.isEmpty()) {
                        String fileName = (String) filesList.poll();
                        FileProcessResult result = AgentDetailsUtil.getInstance().processZipData(fileName, true);
                        if (result.success) {
                            AgentDataProcessor.processedFileCount_zip++;
                        } else {
                            AgentDataProcessor.processingFailedCount_zip++;
                        }
                    }
                    if ((exitThdAfterCompletion_zipHuge)) {
                        break;
                    }
                    // Producers must call notify on waitForFilesToAdd after addToFilesList to wake
                    // this thread from the wait.
                    try {
                        synchronized (waitForFilesToAdd) {
                            waitForFilesToAdd.wait();
                        }
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void unzipWithPassword(Path zipFileName, String outputDir, List<String> entriesToInclude, String password, ZipArchiver archiver) {
        try {
            ZipExtract zipExtract = Zip.extractBuilder()
                    .archiveFile(zipFileName)
                    .destination(new File(outputDir).toPath())
                    .password(password)
                    .ignoreWarningsWhileReadingFileSize(true)
                    .entriesToInclude(entriesToInclude)
                    .build();

            archiver.extract(zipExtract);
        } catch (Exception e) {
            // An extraction failure is counted as a failed zip and swallowed, so the caller gets
            // no exception.
            AgentDataProcessor.processingFailedCount_zip++;
            e.printStackTrace();
        }
    }

    private void unzip(ZipFile zf, ZipEntry entry, String outputDir) {
        BufferedInputStream zip = null;
        FileOutputStream raf = null;
        try {
            byte[] buff = null;
            // A null or blank outputDir falls back to the default extracted directory.
            if (outputDir == null || outputDir.trim().length() == 0) {
                unzip(zf, entry);
                return;
            }
            if (!entry.isDirectory()) {
                String name = entry.getName();
                // Backslashes are turned into "/" so that makeParentDirs, which splits on "/",
                // finds the directory part of Windows-style entry names.
                name = name.replace('\\', '/');

                String canonicalDestinationFilepath = new File(outputDir + File.separator + name).getCanonicalPath();
                // The canonical target path must lie below outputDir, so entries such as "../x" or
                // absolute names are rejected. Appending the separator also rejects a path equal
                // to outputDir itself.
                if (!canonicalDestinationFilepath.startsWith(outputDir + File.separator)) {
                    throw new Exception("Zip Entry is outside of the target directory: " + entry.getName());
                }
                makeParentDirs(outputDir);
                makeParentDirs(name);
                zip = new BufferedInputStream(zf.getInputStream(entry));
                byte[] buffer = new byte[1024];
                buff = getByteArr(zip, buffer);
                zip.close();
                raf = new FileOutputStream(outputDir + File.separator + name);
                raf.write(buff);
                raf.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zip != null || raf != null) {
                try {
                    zip.close();
                    raf.close();
                } catch (Exception ex) {
                    OpManagerLogger.printErr(4, "Ignore this error", ex);
                }
            }
        }
    }

    private void unzip(ZipFile zf, ZipEntry entry) {
        BufferedInputStream zip = null;
        FileOutputStream raf = null;
        String outputDir = PureUtils.rootDir + "agent" + File.separator + "data" + File.separator + "extracted";
        try {
            byte[] buff = null;
            if (!entry.isDirectory()) {
                String name = entry.getName();
                name = name.replace('\\', '/');

                String canonicalDestinationFilepath = new File(outputDir + File.separator + name).getCanonicalPath();
                // Both sides are canonicalized here, so a default directory reached through links
                // or "." segments still matches.
                if (!canonicalDestinationFilepath.startsWith(new File(outputDir).getCanonicalPath() + File.separator)) {
                    throw new Exception("Zip Entry is outside of the target directory: " + entry.getName());
                }
                makeParentDirs(name);
                zip = new BufferedInputStream(zf.getInputStream(entry));
                byte[] buffer = new byte[1024];
                buff = getByteArr(zip, buffer);
                zip.close();
                raf = new FileOutputStream(canonicalDestinationFilepath);
                raf.write(buff);
                raf.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zip != null || raf != null) {
                try {
                    zip.close();
                    raf.close();
                } catch (Exception ex) {
                    OpManagerLogger.printErr(4, "Ignore this error", ex);
                }
            }
        }
    }

    /**
     * Reads the whole entry into memory until read returns -1. Only the first len bytes of each
     * pass are written.
     */
    private static byte[] getByteArr(BufferedInputStream zis, byte[] buffer) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int len = 0;
        String str = "";
        while ((len = zis.read(buffer)) >= 0) {
            str = new String(buffer);
            baos.write(buffer, 0, len);
            buffer = new byte[1024];
        }
        return baos.toByteArray();
    }

    private void makeParentDirs(String name) {
        try {
            String outputDir = PureUtils.rootDir + "agent" + File.separator + "data" + File.separator + "extracted";
            int index = -1;
            // A name with no "/" has no parent directory, so nothing is created.
            if ((index = name.lastIndexOf("/")) != -1) {
                String dir = name.substring(0, index);
                if (!dir.equals("") && dir != null) {
                    String canonicalDestinationFilepath = new File(outputDir + File.separator + dir).getCanonicalPath();
                    if (!canonicalDestinationFilepath.startsWith(new File(outputDir).getCanonicalPath() + File.separator)) {
                        throw new Exception("Zip Entry is outside of the target directory: " + name);
                    }
                    File f = new File(canonicalDestinationFilepath);
                    if (!f.isDirectory()) {
                        f.mkdirs();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public FileProcessResult processData(File file) {
        boolean toReturn = false;
        String agentKey = null;
        BufferedReader fis = null;
        StringBuffer baos1;
        baos1 = new StringBuffer();
        try {
            fis = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-16LE"));
            String temp = null;
            while ((temp = fis.readLine()) != null) {
                // readLine drops line terminators, so the lines are joined into one continuous
                // JSON string.
                baos1.append(new String(temp.getBytes("UTF-16LE"), "UTF-16LE"));
            }
            AgentLogger.printLog(4, "[Data collection]:: Going to process dc txt file. File : " + file.getCanonicalPath());
            String fileName = file.getName();
            String[] splitList = fileName.split("_");
            if (ITOMAgentUtil.getInstance().isITOMAgentDCFile(fileName)) {
                // ITOM agent DC file names are split on "_" and the key is the fourth part from
                // the end. For example, "a_KEY_b_c_d.txt" splits into 5 parts, and index 1 gives
                // "KEY".
                agentKey = splitList[splitList.length - 4];
                ITOMAgentDCProcessor dcProcessor = new ITOMAgentDCProcessor();
                if (dcProcessor.initializeData(fileName, baos1.toString())) {
                    toReturn = dcProcessor.processData();
                }
            } else if (ITOMAgentUtil.getInstance().isITOMAgentPluginDCFile(fileName)) {
                // In plugin DC file names the last "_" part, minus ".txt", is the agent key, and
                // the fourth part from the end is the script id. For example, "p_ID_x_y_KEY.txt"
                // gives key "KEY" and script id "ID".
                agentKey = splitList[splitList.length - 1].replace(".txt", "");
                toReturn = processPluginDCData(baos1.toString(), agentKey, splitList[splitList.length - 4]);
            } else if (fileName.contains("FOLDERMTR") && baos1.toString().contains("Script execution time was exceeded on script")) {
                // Keep only the JSON part before the timeout message and close it
                String str = baos1.substring(0, baos1.indexOf("Script execution time was exceeded on script")) + "}}";
                // The appended "}}" only yields valid JSON when the cut text ends inside exactly
                // one nested object. Otherwise parsing throws, the catch below runs, and agentKey
                // stays null.
                Map folderMtrMap = jsonToMap(str);
                agentKey = (String) folderMtrMap.get("AGENTKEY");
                AgentLogger.printLog(1, "AgentDetailsUtil.processData :: Execution of Folder Monitor "+folderMtrMap.get("MONITORID")+ " got timed out. No data processed further!!");
                // A timed-out folder monitor is reported as failed even though its agent key was
                // read.
                toReturn = false;
            } else {
                Map jsonMap = jsonToMap(baos1.toString());
                agentKey = (String) jsonMap.get("AGENTKEY");
                toReturn = processJSONString(jsonMap, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    OpManagerLogger.printErr(4, "Ignore this error", e);
                }
            }
        }
        // A result is always returned. Any exception leaves success false, with whatever agentKey
        // had been read by then.
        return new FileProcessResult(toReturn, agentKey);
    }

    public boolean processPluginDCData(String jsonStr, String agentKey, String scriptId) {
        return processPluginDCData(jsonStr, agentKey, scriptId, null);
    }

    public boolean processPluginDCData(String jsonStr, String agentKey, String scriptId, Integer scriptTimeout) {
        try {
            AgentLogger.printLog(4, "[AgentDetailsUtil::processPluginDCData] - Going to Process Plugin DC JsonData for agentKey " + agentKey + " scriptId " + scriptId + " Jsondata:: " + jsonStr);
            Map dataMap = jsonToMap(jsonStr);
            Map scriptMap = new HashMap();
            scriptMap.put("AGENTKEY", agentKey);
            scriptMap.put("MONITOR_NAME", "SCRIPTMONITOR_DC");
            scriptMap.put("SCRIPTID", scriptId);
            // "data" is required. If it is absent, the call throws and the method returns false.
            scriptMap.put("OUTPUTDATA", dataMap.get("data").toString());
            // The cast only accepts a Long for "ct". Any other value type throws, and the method
            // returns false.
            Long collectedTime = (Long) dataMap.get("ct");
            if (collectedTime != null) {
                scriptMap.put("DATACOLLECTTIME", String.valueOf(collectedTime));
            }
            Integer exitCode = (Integer) dataMap.get("exit_code");
            if (exitCode == null) {
                // Without "exit_code", a true "result" maps to 0, and a false or missing one maps
                // to 4.
                exitCode = dataMap.get("result") != null && (Boolean) dataMap.get("result") ? 0 : 4;
            }
            scriptMap.put("EXIT_CODE", exitCode);
            String scriptErr = (String) dataMap.get("error");
            // "timedout" must be present. A missing value fails to unbox, and the method returns
            // false. Empty, "-" or generic timeout errors are replaced by the localized timeout
            // message.
            if ((Boolean) dataMap.get("timedout") && (scriptErr == null || "".equals(scriptErr) || "-".equals(scriptErr) || "timeout occurred".equalsIgnoreCase(scriptErr))) {
                if (scriptTimeout != null) {
                    scriptMap.put("ERRORMSG", MessageFormat.format(NmsUtil.GetString("webclient.script.timeout"), scriptTimeout));
                } else {
                    scriptMap.put("ERRORMSG", NmsUtil.GetString("webclient.script.timeout.default"));
                }
            } else {
                scriptMap.put("ERRORMSG", scriptErr);
            }
            return processJSONString(scriptMap, null);
        } catch (Exception e) {
            AgentLogger.printErr(1, "[AgentDetailsUtil::processPluginDCData] : Exception while processing plugin DC data", e);
        }
        return false;
    }

    /**
     * Parses a JSON object and converts nested objects and arrays into HashMap and ArrayList.
     * Other values are kept as the parser returns them. Invalid JSON throws.
     */
    public static Map<String, Object> jsonToMap(String str) throws Exception {
        JSONObject jsonObj = new JSONObject(str);
        Map<String, Object> map = getMap(jsonObj);
        return map;
    }

    private static Map<String, Object> getMap(JSONObject jsonObj) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator keysIter = jsonObj.keys();
        while (keysIter.hasNext()) {
            String key = (String) keysIter.next();
            Object value = jsonObj.get(key);
            if (value instanceof JSONObject) {
                value = getMap((JSONObject) value);
            } else if (value instanceof JSONArray) {
                value = getList((JSONArray) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Nested arrays and objects inside arrays are converted recursively, keeping element order.
     */
    private static List getList(JSONArray jsonArr) throws Exception {
        List list = new ArrayList();
        int len = jsonArr.length();
        for (int i = 0; i < len; i++) {
            Object value = jsonArr.get(i);
            if (value instanceof JSONArray) {
                value = getList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = getMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

}
