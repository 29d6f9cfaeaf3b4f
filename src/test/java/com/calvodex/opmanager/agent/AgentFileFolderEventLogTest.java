/*
 * Exercises file, folder and event-log monitors of a registered agent through the servlet test
 * server of AgentServletsTest, which is started before and stopped after the class. Each test
 * inserts monitor rows for the agent's device. queryconf then queues a DOWNLOAD_QUERYCONF, polls
 * as the agent and parses the queryconf.txt written under the agent's conf folder. upload posts an
 * encrypted data zip to the FileCollector servlet and waits on AgentDataProcessor's static
 * processed and failed counters before the stored rows are checked. reading builds one document of
 * a data zip.
 */
package com.calvodex.opmanager.agent;

import static com.calvodex.opmanager.agent.AgentJobsTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.PureUtils;
import com.calvodex.itom.webserver.TestServer;
import com.calvodex.opmanager.agent.utils.AgentUtil;

/**
 * File, folder and event-log monitors of a Windows agent's device: sent in its queryconf on the agent's poll, and
 * the readings and events of its data zip stored or raised.
 */
public class AgentFileFolderEventLogTest
{
    @BeforeAll
    public static void start() throws Exception
    {
        AgentServletsTest.start();
    }

    @AfterAll
    public static void stop()
    {
        AgentServletsTest.stop();
    }

    /** A registered agent mapped to a device monitored by it; the device's MOID. */
    static long agentDevice(String agentKey) throws Exception
    {
        // The device is named "ffe-<agentKey>.test". Setting AGENTTYPE to MON-AGENT marks it as
        // monitored by the agent.
        long moid = Long.parseLong(AgentServletsTest.addDevice(agentKey, "ffe-" + agentKey + ".test"));
        value("UPDATE OpManagerObject SET AGENTTYPE = 'MON-AGENT' WHERE NAME = ?", "ffe-" + agentKey + ".test");
        return moid;
    }

    /** The entries of the queryconf.txt that the agent's poll builds for its queued DOWNLOAD_QUERYCONF, by their Name. */
    static Map<String, JSONObject> queryconf(String agentKey) throws Exception
    {
        assertTrue(AgentUtil.sendDownLoadRequestForAgentKey(agentKey));
        // This post is the agent's MONITORING poll, which writes queryconf.txt for the queued
        // download.
        AgentServletsTest.post("AgentRequestServlet", "agentKey=" + agentKey + "&operation=MONITORING", "");
        Map<String, JSONObject> entries = new HashMap<>();
        // The file is read as UTF-16LE. Each element of WorkFlows holds a recordSetName array of
        // entries.
        JSONArray workflows = new JSONObject(Files.readString(new File(PureUtils.rootDir, "agent/conf/" + agentKey + "/queryconf.txt").toPath(),
                StandardCharsets.UTF_16LE)).getJSONArray("WorkFlows");
        for (int i = 0; i < workflows.length(); i++)
        {
            JSONArray records = workflows.getJSONObject(i).getJSONArray("recordSetName");
            for (int j = 0; j < records.length(); j++)
            {
                // put returns null only for a new Name, so a duplicate Name fails the assertion,
                // with the records in its message.
                assertTrue(entries.put(records.getJSONObject(j).getString("Name"), records.getJSONObject(j)) == null, records.toString());
            }
        }
        return entries;
    }

    /** Uploads the documents (name, JSON) in a data zip and waits until each is processed; the count of those that failed. */
    static int upload(String agentKey, Map<String, String> documents) throws Exception
    {
        File dir = Files.createTempDirectory("agentdc").toFile();
        File zip = new File(dir, "DC_" + agentKey + "_" + System.nanoTime() + ".zip");
        ZipParameters parameters = new ZipParameters();
        // Each entry is encrypted with ZIP_STANDARD under the agent's AGENTPASSWORD from
        // AgentObject.
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        try (ZipFile zipFile = new ZipFile(zip, value("SELECT AGENTPASSWORD FROM AgentObject WHERE AGENTKEY = ?", Long.parseLong(agentKey)).toCharArray()))
        {
            for (Map.Entry<String, String> document : documents.entrySet())
            {
                File txt = new File(dir, document.getKey());
                // Documents are written as UTF-16LE, each as its own zip entry. try-with-resources
                // closes the zip before its bytes are read.
                Files.write(txt.toPath(), document.getValue().getBytes(StandardCharsets.UTF_16LE));
                zipFile.addFile(txt, parameters);
            }
        }
        // The counters are sampled before the post, so only this upload's documents are counted.
        int processed = AgentDataProcessor.processedFileCount_txt;
        int failed = AgentDataProcessor.processingFailedCount_txt;
        AgentServletsTest.Reply reply = AgentServletsTest.post("FileCollector", "AGENTKEY=" + agentKey + "&FILENAME=" + zip.getName(), null,
                Files.readAllBytes(zip.toPath()), AgentServletsTest.session(agentKey));
        assertEquals(200, reply.status());
        // Makes up to five awaits and stops once processed plus failed reaches the sample plus the
        // document count. For example, 7 processed, 1 failed and 2 documents waits for a total of
        // 10.
        for (int i = 0; i < 5 && !TestServer.await(() -> AgentDataProcessor.processedFileCount_txt + AgentDataProcessor.processingFailedCount_txt
                >= processed + failed + documents.size()); i++)
        {
            // each await waits up to two seconds
        }
        // Exact equality, so a count that overshoots, such as a file from another upload, also
        // fails.
        assertEquals(processed + failed + documents.size(), AgentDataProcessor.processedFileCount_txt + AgentDataProcessor.processingFailedCount_txt);
        // The failures of this upload alone, measured from the sample.
        return AgentDataProcessor.processingFailedCount_txt - failed;
    }

    static String reading(String agentKey, long time, long monitorId, String attributes, String type)
    {
        // Built by concatenation: time and monitor id go in as JSON strings, and attributes goes
        // in as raw JSON under the type key.
        return "{\"AGENTKEY\":\"" + agentKey + "\",\"DATACOLLECTTIME\":\"" + time + "\",\"MONITORID\":\"" + monitorId + "\",\"" + type + "\":" + attributes + "}";
    }

    @Test
    public void fileMonitorsGoToTheQueryconfAndTheirReadingsAreStored() throws Exception
    {
        String agentKey = AgentServletsTest.newAgent("filemon.test");
        long moid = agentDevice(agentKey);
        // Ids derived from the agent key keep each agent's monitors apart. For example, key 42
        // gives 421 for plain, 422 for regex and 423 for the folder test.
        long plain = Long.parseLong(agentKey) * 10 + 1;
        long regex = plain + 1;
        // The second path holds the ${FileNamePattern} placeholder; the assertions below expect it
        // to be filled from the regex row's pattern.
        value("INSERT INTO filemonitors VALUES (?, 'AppLog', 'C:\\logs\\app.log', 5), (?, 'DailyLog', 'C:\\logs\\app_${FileNamePattern}.log', 10)", plain, regex);
        value("INSERT INTO FILEMONITORADDNLPROPS (FILEMONITORID, ISREGEX, FILENAMEREGEXPATTERN, FILENAMEREGEXCONDITION) VALUES (?, true, '\\d{8}', 'latest')", regex);
        value("INSERT INTO FILECONTAINSASSOCIATION VALUES (?, ?)", regex, regex);
        value("INSERT INTO FILECONTAINSVALUES VALUES (?, 'ERROR', '$MONITOR', 2, false, false, 2)", regex);
        value("INSERT INTO filemonitorsvsmoid VALUES (?, ?), (?, ?)", plain, moid, regex, moid);

        Map<String, JSONObject> queryconf = queryconf(agentKey);
        JSONObject entry = queryconf.get("FILEMONITOR");
        // Arguments, interval and id are joined with '|' so that one assertion covers all three.
        assertEquals("\"C:\\logs\\app.log\" 2|5|" + plain, entry.getString("ARGUMENTS") + "|" + entry.getInt("interval") + "|" + entry.getString("MONITOR_ID"));
        JSONObject regexEntry = queryconf.get("FILEMONITORREGEX");
        assertEquals(String.valueOf(regex), regexEntry.getString("MONITOR_ID"));
        assertEquals("C:\\logs\\|app_\\d{8}.log|latest|ERROR", regexEntry.getString("filePath") + "|" + regexEntry.getString("regexPattern") + "|"
                + regexEntry.getString("fileNameRegexCondition") + "|" + regexEntry.getString("searchString"));
        // the regex monitor is no plain log-file monitor
        assertFalse(queryconf.containsKey("File Monitoring"), queryconf.toString());

        long time = System.currentTimeMillis();
        // The second reading targets plain + 5, which has no monitor row. Exactly one document is
        // expected to fail, and nothing is stored for that id.
        int failed = upload(agentKey, Map.of("DC_" + agentKey + "_FILEMTR_1.txt", reading(agentKey, time, plain, "{\"FileExists\":\"true\",\"FileSize\":\"2048\"}", "FILEMONITOR"),
                "DC_" + agentKey + "_FILEMTR_2.txt", reading(agentKey, time, plain + 5, "{\"FileExists\":\"true\"}", "FILEMONITOR")));
        assertEquals(1, failed);
        assertEquals("2048", value("SELECT VAL FROM FileFolderMonitorData WHERE MONITORID = ? AND TTIME = ? AND NAME = 'FileSize'", plain, time));
        assertEquals("0", value("SELECT COUNT(*) FROM FileFolderMonitorData WHERE MONITORID = ?", plain + 5));
    }

    @Test
    public void folderMonitorGoesToTheQueryconfItsReadingIsStoredAndConversionAddsItsStatus() throws Exception
    {
        String agentKey = AgentServletsTest.newAgent("foldermon.test");
        long moid = agentDevice(agentKey);
        long folder = Long.parseLong(agentKey) * 10 + 3;
        value("INSERT INTO foldermonitors VALUES (?, 'Inbox', 'C:\\data\\in', 15, true, '*.csv', 'FileCount', '1024', '>', null, null)", folder);
        value("INSERT INTO filemonitorsvsmoid VALUES (?, ?)", folder, moid);

        JSONObject entry = queryconf(agentKey).get("FOLDERMONITOR");
        // The expected arguments: the path and each setting quoted in turn, two empty quoted
        // values, then 2.
        assertEquals("\"C:\\data\\in\" \"1\" \"*.csv\" \"FileCount\" \">\" \"1024\" \"\" \"\" 2", entry.getString("ARGUMENTS"));
        assertEquals(folder + "|15", entry.getString("MONITOR_ID") + "|" + entry.getInt("interval"));

        long time = System.currentTimeMillis();
        assertEquals(0, upload(agentKey, Map.of("DC_" + agentKey + "_FOLDERMTR_1.txt", reading(agentKey, time, folder, "{\"FileCount\":\"3\"}", "FOLDERMONITOR"))));
        assertEquals("3", value("SELECT VAL FROM FileFolderMonitorData WHERE MONITORID = ? AND TTIME = ? AND NAME = 'FileCount'", folder, time));

        // converted to agent monitoring, once or again: one FolderTimeViolate status
        assertTrue(AgentUtil.MonAgentConversionUtil(agentKey, moid, false));
        assertTrue(AgentUtil.MonAgentConversionUtil(agentKey, moid, false));
        assertEquals("1", value("SELECT COUNT(*) FROM FILEMONITORSTATUS WHERE MONITORID = ? AND CHECKTYPE = 'FolderTimeViolate'", folder));
    }

    @Test
    public void eventLogRuleGoesToTheQueryconfAndOnlyAMatchingEventRaisesAnAlarm() throws Exception
    {
        String agentKey = AgentServletsTest.newAgent("eventlog.test");
        long moid = agentDevice(agentKey);
        // Two rules on the System log, for event ids 7036 and 41, with severities 2 and 1.
        value("INSERT INTO EventLogRules (MOID, LOGFILE, EVENTID, SEVERITY) VALUES (?, 'System', 7036, 2), (?, 'System', 41, 1)", moid, moid);

        // Both ids of the System rules go into one XPath select, joined with "or".
        assertEquals("<QueryList><Query Id=\"0\" Path=\"System\"><Select Path=\"System\">*[System[(EventID=7036 or EventID=41)]]</Select></Query></QueryList>",
                queryconf(agentKey).get("EventLog_Monitor").getString("xpathQuery"));

        // Both events have id 7036, but only the first is in the System log, which the rules
        // cover.
        String events = "[{\"LogFile\":\"System\",\"EventID\":7036,\"Source\":\"Service Control Manager\",\"Message\":\"Spooler stopped.\",\"TimeGenerated\":1765962000000},"
                + "{\"LogFile\":\"Application\",\"EventID\":7036,\"Source\":\"App\",\"Message\":\"other\",\"TimeGenerated\":1765962001000}]";
        assertEquals(0, upload(agentKey, Map.of("DC_" + agentKey + "_EVENTLOGDC_1.txt", "{\"AGENTKEY\":\"" + agentKey + "\",\"EVENTLOG_DC\":" + events + "}")));
        String device = "ffe-" + agentKey + ".test";
        // Only the System event is expected to raise an Event for the device.
        assertEquals("1", value("SELECT COUNT(*) FROM Event WHERE SOURCE = ?", device));
        // The alarm entity is the device name plus _EventLog_System_7036. Severity 2 comes from
        // the rule and TTIME from TimeGenerated.
        assertEquals("2|1765962000000|Event 7036 of Service Control Manager in the System log: Spooler stopped.",
                value("SELECT SEVERITY || '|' || TTIME || '|' || TEXT FROM Event WHERE ENTITY = ?", device + "_EventLog_System_7036"));
    }
}
