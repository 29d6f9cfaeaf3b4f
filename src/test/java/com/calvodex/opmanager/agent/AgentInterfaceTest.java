/*
 * Drives interface monitoring end to end through the server that AgentServletsTest starts; this
 * class reuses that class's start and stop, so both share one server and port. The test registers
 * an agent under a fresh address and answers its queued INTERFACE_DISCOVERY request through
 * AgentRequestServlet. It then checks the result map, the PolledData rows and the queryconf
 * written on the next MONITORING poll. A second discovery with the same answer must add no rows.
 * Finally, an encrypted data zip posted to FileCollector must store the counters of each known
 * interface at the zip's collect time. The post, register and session helpers come from
 * AgentServletsTest, and value comes from AgentJobsTest.
 */
package com.calvodex.opmanager.agent;

import static com.calvodex.opmanager.agent.AgentJobsTest.value;
import static com.calvodex.opmanager.agent.AgentServletsTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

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

/**
 * Interface monitoring through a Windows agent, through the running server: the discovery request, the agent's
 * answer, the queryconf and a data zip.
 */
public class AgentInterfaceTest
{
    @BeforeAll
    public static void start() throws Exception
    {
        // Starts the shared server and sets server.home. post relies on the static server field of
        // AgentServletsTest, so this must run before any test here.
        AgentServletsTest.start();
    }

    @AfterAll
    public static void stop()
    {
        AgentServletsTest.stop();
    }

    /** The id of the agent's queued interface discovery, handed out on its poll. */
    private static String pollDiscovery(String agentKey) throws Exception
    {
        // Polls as the agent with the MONITORING operation and an empty session string. The queued
        // jobs come back as UTF-16LE JSON under RequestList, decoded by Reply.text.
        JSONArray jobs = new JSONObject(post("AgentRequestServlet", "agentKey=" + agentKey + "&operation=MONITORING", "").text()).getJSONArray("RequestList");
        for (int i = 0; i < jobs.length(); i++)
        {
            // Only the discovery job matters here; any other queued requests in the list are
            // skipped.
            if ("INTERFACE_DISCOVERY".equals(jobs.getJSONObject(i).getString("REQUEST_TYPE")))
            {
                assertEquals("InterfaceDiscovery", jobs.getJSONObject(i).getString("MONITOR_NAME"));
                return jobs.getJSONObject(i).getString("AGENT_REQUEST_ID");
            }
        }
        // If the list holds no discovery job, the test fails and shows the whole list.
        throw new AssertionError(jobs.toString());
    }

    @Test
    public void discoveredInterfacesGoToTheQueryconfAndTheirCountersAreStored() throws Exception
    {
        // A clock value below 10^9 keeps the unique id, host name and address of this agent apart
        // from those of earlier runs against the same database.
        long uid = System.nanoTime() % 1000000000L;
        String dns = "intf-" + uid + ".test";
        // Builds a 10.x.y.z address from the low 24 bits of uid; for example, uid 66051 (0x010203)
        // gives 10.1.2.3. A new address is needed because a known address is not discovered again.
        String ip = "10." + (uid >> 16 & 255) + "." + (uid >> 8 & 255) + "." + (uid & 255);
        // Registers with the communication key and swaps the fixed address that register writes
        // for the new one. The agentKey header of the reply holds the new agent's key.
        String agentKey = post("RegisterAgent", AgentServletsTest.register("OPMAGENT", null, "12.8.537", String.valueOf(uid), dns).replace("192.0.2.61", ip),
                AgentServletsTest.communicationKey()).header("agentKey");
        // Registration alone queues the interface discovery for the new agent.
        assertTrue(AgentDiscoveryHandlerTest.requests(agentKey).contains("INTERFACE_DISCOVERY"));
        // The agent's answer lists two interfaces: index 3 with both speeds, and index 5 with
        // none. Both must be kept.
        String answer = "{\"AGENTKEY\":\"" + agentKey + "\",\"MONITOR_NAME\":\"InterfaceDiscovery\",\"INTERFACE\":[{\"ifIndex\":3,\"ifDescr\":\"Ethernet0\","
                + "\"ifSpeedIn\":\"1000000000\",\"ifSpeedOut\":\"1000000000\"},{\"ifIndex\":5,\"ifDescr\":\"vEthernet\"}]}";
        // Each interface is named after the device's DNS name plus -IF- and its ifIndex. The
        // handler must leave exactly this map in resultMap under the request id.
        Map<Long, String> interfaces = Map.of(3L, dns + "-IF-3", 5L, dns + "-IF-5");
        String id = pollDiscovery(agentKey);
        // Sends the answer as a raw UTF-16LE body, with no session header, for the request id that
        // the poll handed out.
        post("AgentRequestServlet", "agentKey=" + agentKey + "&action=INTERFACE_DISCOVERY&requestId=" + id, null, answer.getBytes(StandardCharsets.UTF_16LE), null);
        assertEquals(interfaces, AgentRequestHandler.resultMap.get(id));
        // One active IntfStats polled data row per interface, at a 300-second period, gives the
        // expected count of 2.
        assertEquals("2", value("SELECT COUNT(*) FROM PolledData WHERE NAME = 'IntfStats' AND ACTIVE = 'true' AND PERIOD = 300 AND AGENT = ?", dns));

        // the device's queryconf lists both, to be monitored and status polled
        post("AgentRequestServlet", "agentKey=" + agentKey + "&operation=MONITORING", "");
        // The poll rewrites queryconf.txt under agent/conf/<agentKey>. The file is UTF-16LE JSON,
        // and each of its WorkFlows carries a record set.
        JSONArray workflows = new JSONObject(Files.readString(new File(PureUtils.rootDir, "agent/conf/" + agentKey + "/queryconf.txt").toPath(), StandardCharsets.UTF_16LE)).getJSONArray("WorkFlows");
        Map<String, Object> recordSets = new HashMap<>();
        for (int i = 0; i < workflows.length(); i++)
        {
            // Only the first record set of each workflow is read. It is keyed by its Name, and its
            // INTERFACE value is null for workflows that have none.
            JSONObject recordSet = workflows.getJSONObject(i).getJSONArray("recordSetName").getJSONObject(0);
            recordSets.put(recordSet.optString("Name"), recordSet.opt("INTERFACE"));
        }
        // INTERFACE_MONITORING maps each ifIndex, as a string, to the interface name, while
        // INTERFACE_AVAILABILITY lists the bare indexes.
        assertEquals(Map.of("3", dns + "-IF-3", "5", dns + "-IF-5"), ((JSONArray) recordSets.get("INTERFACE_MONITORING")).getJSONObject(0).toMap());
        assertEquals(List.of(3, 5), ((JSONArray) recordSets.get("INTERFACE_AVAILABILITY")).toList());

        // discovered again, the known interfaces are not added twice
        Properties again = AgentRequestQueueTest.request(Long.parseLong(agentKey), "INTERFACE_DISCOVERY");
        // This second discovery is queued straight through AgentRequestHandler rather than by
        // registering again, and it carries SERVICE_NAME.
        again.setProperty("SERVICE_NAME", "InterfaceDiscovery");
        AgentRequestHandler.getInstance().sendRequest(again);
        id = pollDiscovery(agentKey);
        post("AgentRequestServlet", "agentKey=" + agentKey + "&action=INTERFACE_DISCOVERY&requestId=" + id, null, answer.getBytes(StandardCharsets.UTF_16LE), null);
        assertEquals(interfaces, AgentRequestHandler.resultMap.get(id));
        // The count omits the ACTIVE and PERIOD filters, so a result of 2 shows that no duplicate
        // row was made in any state.
        assertEquals("2", value("SELECT COUNT(*) FROM PolledData WHERE NAME = 'IntfStats' AND AGENT = ?", dns));

        // a data zip: each interface's counters stored at its time; a row of an unknown interface stores nothing
        long time = System.currentTimeMillis() - 60000;
        // Row template fields, in order: MO name, ifIndex, OPERSTATUS, counter, in octets, out
        // octets, and an optional suffix of extra fields. Every row starts with a comma, and
        // substring(1) drops the first one.
        String row = ",{\"MOName\":\"%s\",\"ifIndex\":%d,\"ADMINSTATUS\":1,\"OPERSTATUS\":%d,\"deltaTime\":\"300\",\"counter\":%d,\"InOctets\":\"%s\",\"OutOctets\":\"%s\"%s}";
        // The first row names IF-9, which discovery never added, under ifIndex 5. It must store
        // nothing, so the values for index 5 come only from the third row. The IF-3 row also
        // reports an out speed of 100000000.
        String data = "{\"AGENTKEY\":\"" + agentKey + "\",\"DATACOLLECTTIME\":\"" + time + "\",\"INTERFACE\":[" + (String.format(row, dns + "-IF-9", 5, 1, 0, "999", "999", "")
                + String.format(row, dns + "-IF-3", 3, 1, 1, "123456", "654321", ",\"ifSpeedIn\":\"1000000000\",\"ifSpeedOut\":\"100000000\"")
                + String.format(row, dns + "-IF-5", 5, 2, 0, "42", "43", "")).substring(1) + "]}";
        // The data file is named DC_<agentKey>_1 and zipped with ZIP standard encryption under the
        // agent's AGENTPASSWORD from AgentObject.
        File dir = Files.createTempDirectory("agentintf").toFile();
        File txt = new File(dir, "DC_" + agentKey + "_1.txt");
        Files.write(txt.toPath(), data.getBytes(StandardCharsets.UTF_16LE));
        File zip = new File(dir, "DC_" + agentKey + "_1.zip");
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        try (ZipFile zipFile = new ZipFile(zip, value("SELECT AGENTPASSWORD FROM AgentObject WHERE AGENTKEY = ?", Long.parseLong(agentKey)).toCharArray()))
        {
            zipFile.addFile(txt, parameters);
        }
        // The zip bytes go as the raw body, and the agent's stored session goes in the AGENTCOMKEY
        // header.
        post("FileCollector", "AGENTKEY=" + agentKey + "&FILENAME=" + zip.getName(), null, Files.readAllBytes(zip.toPath()), AgentServletsTest.session(agentKey));
        String stored = "SELECT string_agg(p.OID || ' ' || c.INSTANCE || '=' || c.VAL, ', ' ORDER BY p.OID, c.INSTANCE) FROM CollectedData c JOIN PolledData p ON p.POLLID = c.POLLID"
                + " WHERE p.NAME = 'IntfStats' AND p.AGENT = ? AND c.TTIME = ?";
        // deltaTime is sent as 300 and expected as 300000. string_agg ordered by OID and then
        // INSTANCE gives this fixed order, and the 999 values of IF-9 must be absent.
        String expected = "3 ADMINSTATUS=1, 3 InOctets=123456, 3 OPERSTATUS=1, 3 OutOctets=654321, 3 deltaTime=300000, "
                + "5 ADMINSTATUS=1, 5 InOctets=42, 5 OPERSTATUS=2, 5 OutOctets=43, 5 deltaTime=300000";
        // The values are stored after the reply, so the query is retried through TestServer.await.
        // A failing query counts as not yet stored, and the last value read becomes the failure
        // message.
        assertTrue(TestServer.await(() -> {
            try
            {
                return expected.equals(value(stored, dns, time));
            }
            catch (Exception e)
            {
                return false;
            }
        }), value(stored, dns, time));
        // The reported ifSpeedOut replaces the discovered 1000000000 for IF-3, and HCTRAFFIC is
        // set to true.
        assertEquals("true 100000000", value("SELECT HCTRAFFIC || ' ' || IFSPEEDOUT FROM SNMPINTERFACE WHERE NAME = ?", dns + "-IF-3"));
    }
}
