/*
 * Covers mail recipients, agent matching by serial number, discovery of an agent onto a device the
 * server already has, and conversion of a device to agent monitoring followed by a remap. The
 * tests run against the servlet server that AgentServletsTest starts. The helpers insert agents
 * and devices directly, or register agents through the RegisterAgent servlet. Switches normally
 * read from configuration are set on static fields or on NmsUtil's parameters, and reset in
 * finally blocks so a failing test leaves them off.
 */
package com.calvodex.opmanager.agent;

import static com.calvodex.opmanager.agent.AgentJobsTest.value;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.nms.eventdb.SendEmail;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.opmanager.agent.utils.AgentSecurityUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

/**
 * Mail to the administrators, an agent matched to its device by the serial number the device keeps in a custom
 * field, an agent discovered on the device the server has for it, and a device converted to agent monitoring, then
 * remapped.
 */
public class AgentAdminsSerialConversionTest
{
    @BeforeAll
    public static void start() throws Exception
    {
        // The servlet server is started before the admin user and database setup, and stopped once
        // after all tests.
        AgentServletsTest.start();
        AgentAdminTest.home();
    }

    @AfterAll
    public static void stop()
    {
        AgentServletsTest.stop();
    }

    /** A Windows agent of the server's version with session "sid-<key>"; its key. */
    static String agent(String host, int type) throws Exception
    {
        // The key is known only after the insert, so session and unique ID are filled in by a
        // second statement; for key 42 they become "sid-42" and "42".
        String key = value("INSERT INTO AgentObject (HOSTNAME, FULLNAME, OS, STATUS, TYPE, ISMASTERAGENT, AGENT_VERSION, AGENTPASSWORD)"
                + " VALUES (?, ?, 'Windows Server 2019', 5, ?, false, '12.8.537', 'pw') RETURNING AGENTKEY", host, host + ".test", type);
        value("UPDATE AgentObject SET AGENTSESSIONID = ?, AGENTUNIQUEID = ? WHERE AGENTKEY = ?", "sid-" + key, key, Long.parseLong(key));
        // as the server's start caches the agents' sessions
        AgentConstants.agentKeyVsSessionId.put(key, "sid-" + key);
        return key;
    }

    /** A managed Windows device with its address, DNS name and custom fields, mapped to the agent if one is given; its MOID. */
    static String device(String name, String agentKey, String ip, String serial) throws Exception
    {
        // The device gets ManagedObject, OpManagerObject, TopoObject, Node and custom field rows,
        // all under the same name.
        String moid = value("INSERT INTO ManagedObject (NAME, DISPLAYNAME, STATE, STATUS, MANAGED) VALUES (?, ?, 1, 1, true) RETURNING MOID", name, name);
        value("INSERT INTO OpManagerObject (NAME, CATEGORY, TYPE, AGENTTYPE) VALUES (?, 'Server', 'Windows', 'WMI')", name);
        value("INSERT INTO TopoObject (NAME, IPADDRESS, DNSNAME) VALUES (?, ?, ?)", name, ip, name);
        value("INSERT INTO Node (NAME, DNSNAME, ISNODE) VALUES (?, ?, true)", name, name);
        // The serial goes into UDF1 and may be null when the device keeps none.
        value("INSERT INTO CustomFieldsForDevices (DEVICENAME, UDF1) VALUES (?, ?)", name, serial);
        if (agentKey != null)
        {
            // With an agent given, both MOID and DEFAULTMAPPINGID point at the new device.
            value("INSERT INTO AgentVsMOMappings (AGENTID, MOID, DEFAULTMAPPINGID) VALUES (?, ?, ?)", Long.parseLong(agentKey), Long.parseLong(moid), Long.parseLong(moid));
        }
        return moid;
    }

    /** A new Windows agent registered from the address, with the serial number if one is given; its key once discovered. */
    static String registered(long uid, String dns, String ip, String serial) throws Exception
    {
        // The registration query from AgentServletsTest.register has its fixed address replaced by
        // the given one, so each call can register from its own address.
        String query = AgentServletsTest.register("OPMAGENT", null, "12.8.537", String.valueOf(uid), dns).replace("192.0.2.61", ip);
        // serialNo is appended only when a serial is given; the new agent's key comes back in the
        // agentKey reply header.
        String agentKey = AgentServletsTest.post("RegisterAgent", query + (serial != null ? "&serialNo=" + serial : ""), AgentServletsTest.communicationKey()).header("agentKey");
        // The discovery requests for the new key are run before the key is returned.
        AgentDiscoveryHandlerTest.requests(agentKey);
        return agentKey;
    }

    @Test
    public void accessProtectionMailsEveryAdministratorAndTheNamedAddress() throws Exception
    {
        // The AGENT_UNINSTALL row is reset to a known state: disabled, empty key and mail sent to
        // all administrators plus one named address.
        value("DELETE FROM MonAgentSecurityDetails WHERE MODULE = 'AGENT_UNINSTALL'");
        value("INSERT INTO MonAgentSecurityDetails (MODULE, KEY, IS_ENABLED, MAILTOSEND) VALUES ('AGENT_UNINSTALL', '', false, 'ALL_ADMINS,ops@example.com')");
        int mails = SendEmail.OUTBOX.size();
        AtomicBoolean done = new AtomicBoolean();
        try
        {
            AgentSecurityUtil.updateAgentAccessProtection("pw-" + System.nanoTime(), true, done);
        }
        finally
        {
            // Protection is turned off and the recipients set back to SUPER_ADMIN even if enabling
            // throws, so later tests see the usual row.
            AgentSecurityUtil.updateAgentAccessProtection(null, false, done);
            value("UPDATE MonAgentSecurityDetails SET MAILTOSEND = 'SUPER_ADMIN' WHERE MODULE = 'AGENT_UNINSTALL'");
        }
        assertEquals(mails + 1, SendEmail.OUTBOX.size());
        String[] to = SendEmail.OUTBOX.get(mails).toAddresses();
        // Recipients are sorted because their order is not fixed; the test checks only the set.
        Arrays.sort(to);
        assertArrayEquals(new String[] {"admin@localhost", "ops@example.com"}, to);
    }

    @Test
    public void floodMailWithNoDiagnosticAddressGoesToTheSuperAdministrator() throws Exception
    {
        String name = "flood-" + System.nanoTime();
        // A status 3 agent with its device, no serial.
        device(name, agent(name, 3), "192.0.2.80", null);
        File conf = new File(PureUtils.rootDir, "conf");
        // A mail server configuration with a sender address is written for the notifier and
        // deleted in finally.
        Files.write(new File(conf, "mail_server.conf").toPath(), "fromemailid=opm@test.example\n".getBytes(StandardCharsets.UTF_8));
        File received = new File(PureUtils.rootDir, "agent/data/received");
        received.mkdirs();
        // One more than twice the sum of the filtered agent count and 10; with a count of 4 that
        // is 2 * (4 + 10) + 1 = 29 files.
        File[] zips = new File[2 * (AgentUtil.getFilteredAgentsCount(3, 1, 7) + 10) + 1];
        // a mail another run handed over does not hold this one back for a day, nor this one the next run's
        Field[] counters = {AgentFileCountNotifier.class.getDeclaredField("lastMailSentTime"), AgentFileCountNotifier.class.getDeclaredField("fileFloodedCount")};
        Object[] before = new Object[counters.length];
        for (int i = 0; i < counters.length; i++)
        {
            counters[i].setAccessible(true);
            before[i] = counters[i].get(null);
            // The casts keep the conditional from promoting both branches to long; otherwise the
            // int counter would get a Long, which Field.set refuses.
            counters[i].set(null, counters[i].getType() == long.class ? (Object) 0L : (Object) 0);
        }
        // The alert is switched on only for this test and off again in finally.
        AgentConstants.isAgentFileCountMailAlert = true;
        int mails = SendEmail.OUTBOX.size();
        try
        {
            for (int i = 0; i < zips.length; i++)
            {
                zips[i] = new File(received, "flood-" + i + ".zip");
                zips[i].createNewFile();
            }
            // Three checks in a row; the assertion below expects exactly one mail across all of
            // them.
            for (int run = 0; run < 3; run++)
            {
                AgentFileCountNotifier.checkAndNotifyAgentFilesFlood();
            }
        }
        finally
        {
            AgentConstants.isAgentFileCountMailAlert = false;
            for (int i = 0; i < counters.length; i++)
            {
                // The saved counter values are restored so this run does not change what later
                // runs see.
                counters[i].set(null, before[i]);
            }
            new File(conf, "mail_server.conf").delete();
            for (File zip : zips)
            {
                // Entries stay null if file creation threw partway, so only files that were
                // created are deleted.
                if (zip != null)
                {
                    zip.delete();
                }
            }
        }
        assertEquals(mails + 1, SendEmail.OUTBOX.size());
        // The single mail goes only to the super administrator's address.
        assertArrayEquals(new String[] {"admin@localhost"}, SendEmail.OUTBOX.get(mails).toAddresses());
    }

    @Test
    public void agentWhoseDeviceKeepsItsSerialInACustomFieldRegistersFromAnotherAddressWithItsKey() throws Exception
    {
        String name = "serial-" + System.nanoTime();
        String agentKey = agent(name, 3);
        String serial = "SN-" + System.nanoTime();
        // The device keeps the serial in UDF1 and is mapped to the agent.
        device(name, agentKey, "192.0.2.81", serial);
        // renamed and readdressed: only the serial number still matches
        String query = "monagentKey=" + agentKey + "&agentVersion=12.8.537&agentUniqueID=" + agentKey + "&monagentDNS=" + name + "-new.test&monagentID="
                + name + "-new&IpAddress=192.0.2.82&serialNo=" + serial + "&osName=Windows%20Server%202019&isMasterAgent=NO&timeStamp=" + System.currentTimeMillis() / 1000;
        // as ENABLE_VM_CLONED_AGENT_DETECTION=true in nms_params.conf sets it
        AgentConstants.isVMClonedAgentDetectionEnabled = true;
        AgentServletsTest.Reply reply;
        try
        {
            // The agent re-registers with its own session key, "sid-<key>".
            reply = AgentServletsTest.post("RegisterAgent", query, "sid-" + agentKey);
        }
        finally
        {
            AgentConstants.isVMClonedAgentDetectionEnabled = false;
        }
        // Success with the same key means the serial number identified the agent despite its new
        // name and address.
        assertEquals("success", reply.header("status"));
        assertEquals(agentKey, reply.header("agentKey"));
        // No second agent row may exist under the new host name.
        assertEquals("0", value("SELECT COUNT(*) FROM AgentObject WHERE HOSTNAME = ? AND AGENTKEY <> ?", name + "-new", Long.parseLong(agentKey)));
    }

    @Test
    public void agentNamingADeviceTheServerHasIsDiscoveredOnItWithItsAddress() throws Exception
    {
        // uid stays below 1e9; its bits 16 to 23 and 8 to 15 pick the subnet, so uid 123456789
        // gives "10.91.205.", keeping runs on separate addresses.
        long uid = System.nanoTime() % 1000000000L;
        String net = "10." + (uid >> 16 & 255) + "." + (uid >> 8 & 255) + ".";
        // a Unix agent whose host was renamed answers its rediscovery with its new name and address
        String unix = "ren-" + uid;
        String unixKey = agent(unix, 3);
        value("UPDATE AgentObject SET OS = 'Linux' WHERE AGENTKEY = ?", Long.parseLong(unixKey));
        String unixMoid = device(unix, unixKey, net + "1", null);
        // A rediscovery request is queued, so the agent's next status poll is answered with the
        // inventory fetch.
        AgentRequestHandler.getInstance().sendRequest(AgentRequestQueueTest.request(Long.parseLong(unixKey), "REDISCOVER_DEVICE"));
        String plus = "agentkey=" + unixKey + "&sessionkey=sid-" + unixKey;
        // The StatusUpdate body, decoded as UTF-8, lists the actions the agent is asked to take.
        String actions = new String(AgentServletsTest.post("/plus/StatusUpdate", plus, null, new byte[0], null).body(), StandardCharsets.UTF_8);
        assertTrue(actions.contains("FETCH_SERVER_INVENTORY"), actions);
        String inventory = "{\"hostName\":\"" + unix + "-new\",\"domainName\":\"-\",\"primaryIp\":\"" + net + "2\"}";
        // The inventory reports the host's new name and address net + 2.
        AgentServletsTest.post("/plus/InventoryReceiver", plus, null, inventory.getBytes(StandardCharsets.UTF_8), null);
        AgentDiscoveryHandlerTest.requests(unixKey);
        // The agent keeps its device, the device's address becomes the new one, and no device is
        // created under the new name.
        assertEquals(unixMoid, value("SELECT MOID FROM AgentVsMOMappings WHERE AGENTID = ?", Long.parseLong(unixKey)));
        assertEquals(net + "2", value("SELECT IPADDRESS FROM TopoObject WHERE NAME = ?", unix));
        assertEquals("0", value("SELECT COUNT(*) FROM ManagedObject WHERE NAME = ?", unix + "-new"));

        // a Windows agent reinstalled under a new DNS name, its serial number in its device's UDF1
        registered(uid, "old-" + uid + ".test", net + "3", null);
        // UDF1 is set on the device named after the old DNS name, the device the first
        // registration is expected to have created.
        value("UPDATE CustomFieldsForDevices SET UDF1 = ? WHERE DEVICENAME = ?", "SN-" + uid, "old-" + uid + ".test");
        String reinstalled = registered(uid + 1, "new-" + uid + ".test", net + "3", "SN-" + uid);
        // The reinstalled agent must land on the old device, found through the serial in UDF1.
        assertEquals(value("SELECT MOID FROM ManagedObject WHERE NAME = ?", "old-" + uid + ".test"), value("SELECT MOID FROM AgentVsMOMappings WHERE AGENTID = ?", Long.parseLong(reinstalled)));

        // with auto-mapping on, a new agent whose serial number an agentless device holds
        String agentless = device("al-" + uid, null, net + "4", "SN-" + uid + "-b");
        // as AGENT_AUTO_MAPPING_ALLOWED=true in nms_params.conf sets it
        AgentDiscoveryHandler.isAgentAutoMappingEnabled = true;
        String mapped;
        try
        {
            // The agentless device holds this serial; auto-mapping is on only for this
            // registration and off again in finally.
            mapped = registered(uid + 2, "fresh-" + uid + ".test", net + "4", "SN-" + uid + "-b");
        }
        finally
        {
            AgentDiscoveryHandler.isAgentAutoMappingEnabled = false;
        }
        // The new agent is expected on the agentless device.
        assertEquals(agentless, value("SELECT MOID FROM AgentVsMOMappings WHERE AGENTID = ?", Long.parseLong(mapped)));
    }

    @Test
    public void deviceIsConvertedToAgentMonitoringOverHttpsAndARemapRemovesItsFileMonitorAlarms() throws Exception
    {
        String name = "conv-" + System.nanoTime();
        String agentKey = agent(name, 1);
        String moid = device(name, agentKey, "192.0.2.83", null);
        // The mapping is cleared to -1 first, so conversion starts from an unmapped agent.
        value("UPDATE AgentVsMOMappings SET MOID = -1 WHERE AGENTID = ?", Long.parseLong(agentKey));
        // PARAMETERS is read by reflection so the protocol can be set for this call and removed in
        // finally.
        Field field = NmsUtil.class.getDeclaredField("PARAMETERS");
        field.setAccessible(true);
        Properties parameters = (Properties) field.get(null);
        // as WEBSERVER_PROTOCOL=https in nms_params.conf sets it
        parameters.setProperty("WEBSERVER_PROTOCOL", "https");
        Map result;
        try
        {
            // A type 1 agent mapped to its device with "true" is expected to convert it.
            result = AgentUtil.getInstance().updateAgentDetails(agentKey, Long.parseLong(moid), "true", 1, false);
        }
        finally
        {
            parameters.remove("WEBSERVER_PROTOCOL");
        }
        // Conversion sets the device's agent type to MON-AGENT, the agent's TYPE to 3 and the
        // mapping to the device.
        assertEquals(Boolean.TRUE, result.get("converted"), result.toString());
        assertEquals("MON-AGENT", value("SELECT AGENTTYPE FROM OpManagerObject WHERE NAME = ?", name));
        assertEquals("3", value("SELECT TYPE FROM AgentObject WHERE AGENTKEY = ?", Long.parseLong(agentKey)));
        assertEquals(moid, value("SELECT MOID FROM AgentVsMOMappings WHERE AGENTID = ?", Long.parseLong(agentKey)));

        // the device's file monitor has an alarm; the agent is remapped to another device
        long monitorId = Long.parseLong(moid) + 900000000L;
        // The monitor ID is the MOID plus 900000000, so MOID 1234 gives monitor 900001234, one per
        // device.
        value("INSERT INTO filemonitors (FILEMONITORID, MONITORNAME, FILEPATH, POLLINTERVAL) VALUES (?, 'AppLog', 'C:/logs/app.log', 5)", monitorId);
        value("INSERT INTO filemonitorsvsmoid (FILEFOLDERMONITORID, DEVICEID) VALUES (?, ?)", monitorId, Long.parseLong(moid));
        // The alarm's entity and code are built from the monitor ID, which is how the remap is
        // expected to find it.
        value("INSERT INTO Event (ENTITY, ALARMCODE, SEVERITY, TEXT) VALUES (?, ?, 2, 'AppLog: ERROR')", "FileMonitor_FileContains_" + monitorId, "FileMonitor_FileContains_DOWN_" + monitorId);
        String other = name + "-b";
        // The second device needs only a ManagedObject row to be a remap target.
        String otherMoid = value("INSERT INTO ManagedObject (NAME, DISPLAYNAME, STATE, STATUS, MANAGED) VALUES (?, ?, 1, 1, true) RETURNING MOID", other, other);
        result = AgentUtil.getInstance().updateAgentDetails(agentKey, Long.parseLong(otherMoid), "false", 2, false);
        assertEquals(Boolean.TRUE, result.get("converted"), result.toString());
        assertEquals(otherMoid, value("SELECT MOID FROM AgentVsMOMappings WHERE AGENTID = ?", Long.parseLong(agentKey)));
        // Remapping away from the device must remove its file monitor alarm.
        assertNull(value("SELECT EVENTID FROM Event WHERE ENTITY = ?", "FileMonitor_FileContains_" + monitorId));
    }
}
