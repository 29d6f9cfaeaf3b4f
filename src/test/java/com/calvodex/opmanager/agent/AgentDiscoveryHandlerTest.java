/*
 * Starts AgentDiscoveryHandler once on its own ITOMThread, feeds it agent devices through its
 * static queue, and checks what discovery produced for them. queue is the producer side: it
 * inserts an agent of type 1 with an empty mapping, offers the agent's Properties to
 * collectedDevice, sets deviceAvailableToDiscover, and wakes the handler through waitForDevices.
 * requests polls the request handler for the requests queued to an agent. The test then checks the
 * mapped managed object, the agent's type, the custom-field row and a status poll.
 */
package com.calvodex.opmanager.agent;

import static com.calvodex.opmanager.agent.AgentJobsTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.me.itom.framework.concurrent.ITOMThread;
import com.calvodex.itom.webserver.TestServer;

/**
 * Discovery follow-up of a queued agent device: discovered with its custom-field row, its agent mapped as a
 * monitoring agent (type 3), its status poll added, its monitor
 * configuration requested, and interface discovery requested of a Windows device alone.
 */
public class AgentDiscoveryHandlerTest
{
    @BeforeAll
    public static void start() throws Exception
    {
        AgentJobsTest.home();
        // The handler thread is started once for the class and is never stopped.
        new ITOMThread(AgentDiscoveryHandler.getInstance(), "AgentDiscoveryHandler").start();
    }

    static String queue(String name, String os) throws Exception
    {
        String key = value("INSERT INTO AgentObject (HOSTNAME, OS, STATUS, TYPE) VALUES (?, ?, 5, 1) RETURNING AGENTKEY", name, os);
        // The mapping row holds only the agent id; the test later expects discovery to fill in its
        // MOID.
        value("INSERT INTO AgentVsMOMappings (AGENTID) VALUES (?)", Long.parseLong(key));
        Properties agentProps = new Properties();
        // Masking the hash with 127 keeps the last octet between 0 and 127. For example, a
        // hashCode of 1000 gives 1000 & 127 = 104, so the address is 10.8.0.104.
        agentProps.setProperty("IpAddress", "10.8.0." + (key.hashCode() & 127));
        agentProps.setProperty("agentUniqueID", key);
        agentProps.setProperty("osName", os);
        agentProps.setProperty("monagentID", name);
        agentProps.setProperty("monagentDNS", name);
        AgentDiscoveryHandler.collectedDevice.offer(agentProps);
        // The flag is set before notifyAll, and notifyAll must be called while holding the
        // monitor, or it throws IllegalMonitorStateException.
        AgentDiscoveryHandler.deviceAvailableToDiscover = true;
        synchronized (AgentDiscoveryHandler.waitForDevices)
        {
            AgentDiscoveryHandler.waitForDevices.notifyAll();
        }
        return key;
    }

    static Set requests(String agentKey) throws Exception
    {
        String[] types = {"DOWNLOAD_QUERYCONF", "INTERFACE_DISCOVERY"};
        // Waits up to about five seconds, and only for DOWNLOAD_QUERYCONF. If INTERFACE_DISCOVERY
        // is queued after that, it can be missing from the returned set.
        for (int i = 0; i < 50 && !AgentRequestHandler.getInstance().getRequestIdforAgentReqTypes(types, agentKey).containsKey(types[0]); i++)
        {
            Thread.sleep(100);
        }
        return ((Map) AgentRequestHandler.getInstance().getRequestIdforAgentReqTypes(types, agentKey)).keySet();
    }

    @Test
    public void queuedDeviceIsDiscoveredPolledAndAskedForItsConfiguration() throws Exception
    {
        String windows = "disc-win-" + System.nanoTime();
        String linux = "disc-lin-" + System.nanoTime();
        String windowsKey = queue(windows, "Windows Server 2019");
        String linuxKey = queue(linux, "Ubuntu 22.04");

        // The Windows agent is expected to get both requests, the Ubuntu agent only the
        // configuration download.
        assertEquals(Set.of("DOWNLOAD_QUERYCONF", "INTERFACE_DISCOVERY"), requests(windowsKey));
        assertEquals(Set.of("DOWNLOAD_QUERYCONF"), requests(linuxKey));
        assertEquals(windows, value("SELECT m.NAME FROM ManagedObject m JOIN AgentVsMOMappings amo ON amo.MOID = m.MOID WHERE amo.AGENTID = ?", Long.parseLong(windowsKey)));
        assertEquals("3", value("SELECT TYPE FROM AgentObject WHERE AGENTKEY = ?", Long.parseLong(windowsKey)));
        assertEquals("1", value("SELECT COUNT(*) FROM CustomFieldsForDevices WHERE DEVICENAME = ?", windows));
        // TestServer.await retries the check. A query that throws counts as not yet, so waiting
        // goes on instead of failing at once.
        assertTrue(TestServer.await(() -> {
            try
            {
                return "1".equals(value("SELECT COUNT(*) FROM PolledData WHERE NAME = 'stat' AND OID = '2.2.1.16' AND AGENT = ?", windows));
            }
            catch (Exception e)
            {
                return false;
            }
        }));
    }
}
