/*
 * Runs the agent inventory scanner over four devices built in the test database and checks the CSV
 * reports it writes under agent/scanReport in the product root. device inserts one device across
 * the inventory tables with an agent mapped to it. answer acts in place of the agents: it stores a
 * prepared inventory in AgentDataScanner.realDataCache and completes each pending
 * REDISCOVER_DEVICE request. inventory builds the Properties of such an answer. The devices are
 * removed in finally before the report files are read, so the reports reflect only the scan
 * itself.
 */
package com.calvodex.opmanager.agent;

import static com.calvodex.opmanager.agent.AgentJobsTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.PureUtils;

/**
 * The inventory scan: each agent device is asked to rediscover itself and the stored inventory is compared with
 * the agent's answer in agent/scanReport/.
 */
public class AgentDataScannerTest
{
    @BeforeAll
    public static void home() throws Exception
    {
        AgentJobsTest.home();
    }

    /** A device monitored by its agent, with its stored address, DNS name and serials; returns the agent key. */
    static String device(String name, String ip, String serial, String customSerial, boolean node) throws Exception
    {
        // Stores the address in TopoObject, the DNS name (the device name) and the node flag in
        // Node, the serial in OpManagerObject, and the custom serial in UDF1. Either serial may be
        // null.
        String moid = value("INSERT INTO ManagedObject (NAME, DISPLAYNAME, STATE, STATUS, MANAGED) VALUES (?, ?, 1, 1, true) RETURNING MOID", name, name);
        value("INSERT INTO OpManagerObject (NAME, CATEGORY, TYPE, AGENTTYPE, SERIALNUMBER) VALUES (?, 'Server', 'Windows', 'MON-AGENT', ?)", name, serial);
        value("INSERT INTO TopoObject (NAME, IPADDRESS) VALUES (?, ?)", name, ip);
        value("INSERT INTO Node (NAME, DNSNAME, ISNODE) VALUES (?, ?, ?)", name, name, node);
        value("INSERT INTO CustomFieldsForDevices (DEVICENAME, UDF1) VALUES (?, ?)", name, customSerial);
        // The agent gets status 5 and type 3, and its hostname is the device name, which remove
        // relies on.
        String key = value("INSERT INTO AgentObject (HOSTNAME, OS, STATUS, TYPE) VALUES (?, 'Windows 10', 5, 3) RETURNING AGENTKEY", name);
        value("INSERT INTO AgentVsMOMappings (AGENTID, MOID, DEFAULTMAPPINGID) VALUES (?, ?, ?)", Long.parseLong(key), Long.parseLong(moid), Long.parseLong(moid));
        return key;
    }

    static void remove(String name) throws Exception
    {
        // AgentObject rows are matched by HOSTNAME, which device sets to the device name.
        value("DELETE FROM AgentObject WHERE HOSTNAME = ?", name);
        for (String table : new String[] {"OpManagerObject", "TopoObject", "Node", "ManagedObject"})
        {
            // Table names come from the fixed array above; only the device name is a bound
            // parameter.
            value("DELETE FROM " + table + " WHERE NAME = ?", name);
        }
        value("DELETE FROM CustomFieldsForDevices WHERE DEVICENAME = ?", name);
    }

    /** Plays the agents: answers each rediscovery request with the inventory held for its agent key. */
    static Thread answer(Map<String, Properties> inventories)
    {
        Thread agent = new Thread(() -> {
            try
            {
                while (!Thread.currentThread().isInterrupted())
                {
                    for (Map.Entry<String, Properties> e : inventories.entrySet())
                    {
                        // The result maps each request type that has pending requests for this
                        // agent key to a list of request ids.
                        Map ids = AgentRequestHandler.getInstance().getRequestIdforAgentReqTypes(new String[] {"REDISCOVER_DEVICE"}, e.getKey());
                        if (ids.containsKey("REDISCOVER_DEVICE"))
                        {
                            // The inventory is cached before the request is completed, so it is
                            // already in place when the request is marked answered.
                            AgentDataScanner.realDataCache.put(e.getKey(), e.getValue());
                            // Only the first pending id is answered in each pass; any others are
                            // answered on later passes, 100 ms apart.
                            AgentRequestHandler.getInstance().setAndDeleteAgentRequest((String) ((List) ids.get("REDISCOVER_DEVICE")).get(0), "REDISCOVER_DEVICE");
                        }
                    }
                    Thread.sleep(100);
                }
            }
            catch (Exception e)
            {
                // stopped
            }
        });
        agent.start();
        return agent;
    }

    static Properties inventory(String ip, String dns, String serial)
    {
        Properties props = new Properties();
        props.setProperty("IpAddress", ip);
        props.setProperty("ipAddressList", ip);
        props.setProperty("monagentID", dns);
        // The DNS name gets a trailing dot, as in a fully qualified name, while monagentID keeps
        // the bare name.
        props.setProperty("monagentDNS", dns + ".");
        props.setProperty("serialNo", serial);
        return props;
    }

    @Test
    public void scanReportsTheDevicesWhoseInventoryDiffersFromTheAgents() throws Exception
    {
        String tag = "scan-" + System.nanoTime();
        String same = tag + "-same", moved = tag + "-moved", other = tag + "-other", flat = tag + "-flat";
        // matches, with the serial in the custom field alone (S12)
        String sameKey = device(same, "10.9.0.1", null, "SER-1", true);
        // the agent now reports the address of another node and of a non-node object (S6)
        String movedKey = device(moved, "10.9.0.2", "SER-2", null, true);
        device(other, "10.9.0.3", "SER-3", null, true);
        device(flat, "10.9.0.3", "SER-4", null, false);
        value("UPDATE AgentObject SET STATUS = 4 WHERE HOSTNAME IN (?, ?)", other, flat);
        Thread agent = answer(Map.of(sameKey, inventory("10.9.0.1", same, "SER-1"), movedKey, inventory("10.9.0.3", moved, "SER-2")));
        try
        {
            AgentDataScanner.getInstance().initiateScanner();
        }
        finally
        {
            agent.interrupt();
            for (String name : new String[] {same, moved, other, flat})
            {
                remove(name);
            }
        }
        // The reports are read after the devices are deleted, so they must hold the results of the
        // scan.
        File reports = new File(PureUtils.rootDir, "agent/scanReport");
        String inventoryReport = Files.readString(new File(reports, "AGENT_INVENTORYCHECK_REPORT.csv").toPath());
        assertTrue(inventoryReport.startsWith("MONAME,MOID,IPADDRESSOPM"));
        // The same device must not start any line. The moved device must appear as a row, and
        // other must appear later in a row, after a comma. flat, not a node, must not appear.
        assertFalse(inventoryReport.contains(same + ","), inventoryReport);
        assertTrue(inventoryReport.contains(moved + ","), inventoryReport);
        assertTrue(inventoryReport.contains("," + other + ","), inventoryReport);
        assertFalse(inventoryReport.contains("," + flat + ","), inventoryReport);
        // The default-MOID report must have exactly one line. Each device's DEFAULTMAPPINGID was
        // set to its own MOID.
        assertEquals(1, Files.readAllLines(new File(reports, "AGENT_DEFAULTMOIDCHECK_REPORT.csv").toPath()).size());
    }
}
