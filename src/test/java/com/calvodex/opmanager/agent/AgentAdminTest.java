/*
 * Drives agent administration on the UI and API side (deletion, mapping, broadcast requests,
 * upgrade, global settings, uninstall protection and interface data) against the database that
 * AgentJobsTest.home prepares. The agent and device helpers insert rows through the shared value
 * query helper and return the keys the database generates. selected turns agent keys into the
 * request that UI calls read the chosen agents from. Names carry System.nanoTime so rows from
 * other tests or earlier runs never match.
 */
package com.calvodex.opmanager.agent;

import static com.calvodex.opmanager.agent.AgentJobsTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.calvodex.itom.webserver.TestServer;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentGlobalSettingsUtil;
import com.calvodex.opmanager.agent.utils.AgentInterfaceUtil;
import com.calvodex.opmanager.agent.utils.AgentSecurityUtil;
import com.adventnet.nms.eventdb.SendEmail;
import com.calvodex.opmanager.agent.utils.AgentUtil;

/**
 * The administration calls of the server's UI and API on agents.
 */
public class AgentAdminTest
{
    @BeforeAll
    public static void home() throws Exception
    {
        // The database and server home must be ready before the user is put in place, since every
        // helper below queries that database.
        AgentJobsTest.home();
        Properties user = new Properties();
        user.put("isUserAuthorized", Boolean.TRUE);
        user.setProperty("USERNAME", "admin");
        user.setProperty("USERID", "1");
        user.setProperty("clientAddress", "127.0.0.1");
        // An authorized admin user is set in APIThreadLocal on the thread running the setup, for
        // calls that look up the current user.
        APIThreadLocal.set(user);
    }

    static String agent(String name, int status) throws Exception
    {
        // The same name serves as host name, full name and unique ID; RETURNING hands back the
        // generated AGENTKEY, which is the helper's result.
        return value("INSERT INTO AgentObject (HOSTNAME, FULLNAME, OS, STATUS, TYPE, ISMASTERAGENT, AGENT_VERSION, AGENTUNIQUEID, AGENTSESSIONID)"
                + " VALUES (?, ?, 'Windows 10', ?, 1, 'NO', '9.1.3.1', ?, 'sid') RETURNING AGENTKEY", name, name, status, name);
    }

    static String device(String name, String agentKey) throws Exception
    {
        // The new device's MOID comes from RETURNING and is the helper's result.
        String moid = value("INSERT INTO ManagedObject (NAME, DISPLAYNAME, STATE, STATUS, MANAGED) VALUES (?, ?, 1, 1, true) RETURNING MOID", name, name);
        value("INSERT INTO OpManagerObject (NAME, CATEGORY, TYPE, AGENTTYPE) VALUES (?, 'Server', 'Windows', 'WMI')", name);
        // The mapping starts with MOID -1 rather than the new device, so a test that needs the
        // agent on its device updates the row afterwards.
        value("INSERT INTO AgentVsMOMappings (AGENTID, MOID, DEFAULTMAPPINGID) VALUES (?, -1, -1)", Long.parseLong(agentKey));
        return moid;
    }

    static HttpServletRequest selected(String... agentKeys)
    {
        // For keys "12" and "13" the parameter reads ["12","13"].
        String json = new org.json.JSONArray(agentKeys).toString();
        // The proxy answers only getParameter("selectedDevices") and returns null for every other
        // call. The name is checked before args[0] so calls without arguments, whose args array is
        // null, never index it.
        return (HttpServletRequest) Proxy.newProxyInstance(AgentAdminTest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
                (proxy, method, args) -> "getParameter".equals(method.getName()) && "selectedDevices".equals(args[0]) ? json : null);
    }

    static boolean queued(String agentKey, String type) throws Exception
    {
        // Asks for pending request IDs of a single type; the type shows up as a key only while
        // such a request is queued for the agent.
        return AgentRequestHandler.getInstance().getRequestIdforAgentReqTypes(new String[] {type}, agentKey).containsKey(type);
    }

    @Test
    public void agentIsDeletedByItsKeyAndByItsDevicesId() throws Exception
    {
        String keyName = "del-key-" + System.nanoTime();
        String byKey = agent(keyName, 3);
        device(keyName, byKey);
        // First case: deletion through the UI call, with the agent chosen by its key.
        Map reply = AgentUtil.getInstance().deleteAgentDetails(selected(byKey));
        assertFalse(reply.containsKey("error"), reply.toString());
        // Deletion is polled for up to two seconds instead of asserted at once, since the device
        // check can lag the reply.
        assertTrue(TestServer.await(() -> !AgentUtil.isAgentDevice(byKey)));

        // only the device's MOID given
        String name = "del-dev-" + System.nanoTime();
        String byDevice = agent(name, 3);
        String moid = device(name, byDevice);
        // The mapping must point at the device before deleting by MOID, because otherwise the
        // agent is never linked to that MOID.
        value("UPDATE AgentVsMOMappings SET MOID = ? WHERE AGENTID = ?", Long.parseLong(moid), Long.parseLong(byDevice));
        // A null agent key leaves only the MOID to find the agent by.
        AgentDetailsUtil.handleAgentDeletion(null, moid);
        assertFalse(AgentUtil.isAgentDevice(byDevice));
    }

    @Test
    public void monitoringAgentIsDeletedWithItsDevice() throws Exception
    {
        String name = "del-mon-" + System.nanoTime();
        String agentKey = agent(name, 5);
        // mapped as discovery maps a monitoring agent to its device
        AgentUtil.postAgentDiscUpdater(agentKey, Long.parseLong(device(name, agentKey)), false);
        Map reply = AgentUtil.getInstance().deleteAgentDetails(selected(agentKey));
        assertFalse(reply.containsKey("error"), reply.toString());
        assertTrue(TestServer.await(() -> {
            try
            {
                // A failing query counts as not yet deleted, so await keeps polling rather than
                // the lambda throwing.
                return value("SELECT MOID FROM ManagedObject WHERE NAME = ?", name) == null;
            }
            catch (Exception e)
            {
                return false;
            }
        }));
        // After deletion the mapping row is expected to remain, its MOID set to -5.
        assertEquals("-5", value("SELECT MOID FROM AgentVsMOMappings WHERE AGENTID = ?", Long.parseLong(agentKey)));
    }

    @Test
    public void agentIsMappedToADeviceAndTheChangeIsBroadcastToEveryAgent() throws Exception
    {
        String name = "map-" + System.nanoTime();
        String agentKey = agent(name, 5);
        String moid = device(name, agentKey);
        // The mapping must now hold the device's MOID; the result map is printed if it does not.
        Map result = AgentUtil.getInstance().updateAgentDetails(agentKey, Long.parseLong(moid), "false", 2, false);
        assertEquals(moid, value("SELECT MOID FROM AgentVsMOMappings WHERE AGENTID = ?", Long.parseLong(agentKey)), result.toString());
        // Either request type is accepted as proof that the mapping reached the agent's queue.
        assertTrue(queued(agentKey, "DOWNLOAD_QUERYCONF") || queued(agentKey, "MAPPING_DEVICE"), result.toString());

        // A second agent, not involved in the mapping, shows that the broadcast reaches every
        // agent.
        String other = agent("map-other-" + System.nanoTime(), 5);
        Properties request = new Properties();
        request.setProperty("REQUEST_TYPE", "SERVER_CONFIG_UPDATE");
        AgentUtil.sendRequestToAllAgents(request);
        assertTrue(queued(agentKey, "SERVER_CONFIG_UPDATE"));
        assertTrue(queued(other, "SERVER_CONFIG_UPDATE"));
    }

    @Test
    public void manualUpgradeQueuesTheAgentAndItsDetailsAreListed() throws Exception
    {
        String agentKey = agent("upg-" + System.nanoTime(), 5);
        // The UI upgrade call marks the selected agent for mandatory upgrade.
        AgentUtil.getInstance().triggerAgentUpgrade(selected(agentKey));
        assertTrue(AgentUpgradeHandler.getInstance().isMandatoryUpgradeAgent(agentKey));
        // getAgentDetails reports the host name, which starts with the "upg" prefix of the
        // inserted name.
        assertEquals("upg", AgentDetailsUtil.getAgentDetails(agentKey).getProperty("hostName").substring(0, 3));
    }

    @Test
    public void settingsAreSavedTheUninstallPasswordSetAndTheInterfaceHelpersAnswer() throws Exception
    {
        AgentGlobalSettingsUtil settings = AgentGlobalSettingsUtil.getInstance();
        // The value is saved, then reloaded and read back, so the assertion covers the stored
        // copy, not only memory; the default 0 would show up only if the key were absent.
        assertTrue(settings.setValue("AgentTrackerCacheLimit", "2000", true));
        settings.reloadSettings();
        assertEquals(2000, settings.getIntValue("AgentTrackerCacheLimit", 0));
        // The limit is set back to 1000 once the round trip is checked.
        settings.setValue("AgentTrackerCacheLimit", "1000", true);

        AtomicBoolean done = new AtomicBoolean();
        // The outbox size is taken first so the later assertions count only mail sent by this
        // test.
        int mails = SendEmail.OUTBOX.size();
        String password = "s3cret-" + System.nanoTime();
        // Enabling with a password sets done and makes the stored status read as enabled.
        AgentSecurityUtil.updateAgentAccessProtection(password, true, done);
        assertTrue(done.get());
        assertTrue(AgentSecurityUtil.loadAgentAccessProtectionStatus());
        AgentSecurityUtil.updateAgentAccessProtection(null, false, done);
        assertFalse(AgentSecurityUtil.loadAgentAccessProtectionStatus());
        // enabling it again with no password is refused: no password is left to protect the uninstall with
        AtomicBoolean again = new AtomicBoolean();
        // With protection off and no password given, enabling must leave its flag false and keep
        // the global flag off.
        AgentSecurityUtil.updateAgentAccessProtection(null, true, again);
        assertFalse(again.get());
        assertFalse(AgentConstants.isAgentAccessProtectionEnabled);
        // the uninstall password was mailed to the super administrator (checked once protection is off again)
        assertEquals(mails + 1, SendEmail.OUTBOX.size());
        // The first mail after the baseline must contain the password set above.
        assertEquals("admin@localhost", SendEmail.OUTBOX.get(mails).toAddresses()[0]);
        assertTrue(SendEmail.OUTBOX.get(mails).message().contains(password));

        String name = "intf-" + System.nanoTime();
        String agentKey = agent(name, 5);
        // The mapping is pointed at the device so the interface data can be tied to the device's
        // name.
        value("UPDATE AgentVsMOMappings SET MOID = ? WHERE AGENTID = ?", Long.parseLong(device(name, agentKey)), Long.parseLong(agentKey));
        Map<String, Object> interfaces = new HashMap<>();
        interfaces.put("3", "1");
        Map<String, Object> availability = new HashMap<>();
        availability.put("DataCollectedTime", "1700000000000");
        // The availability map holds the collection time plus, under the agent key, a list of
        // interface maps; here interface "3" has value "1".
        availability.put(agentKey, List.of(interfaces));
        AgentInterfaceUtil.getInstance().populateIntfDataInCache(availability, agentKey);
        // The cache is keyed by device name; its entry under -1 holds the collection time parsed
        // to a long.
        assertEquals(1700000000000L, ((Map) AgentConstants.intfAvailabilityCache.get(name)).get(-1));
        assertTrue(AgentInterfaceUtil.isInterfaceDiscoveryEnabled());
    }

    @Test
    public void remoteInstallOffWindowsStopsAtThePreValidation() throws Exception
    {
        // no Windows installer files under agent/download (the server info file is built with the agent zip,
        // which another job may have done): refused before the native installer
        new java.io.File(AgentConstants.AGENT_JSON_PATH).delete();
        // 8114 is the code expected when pre-validation refuses a remote install.
        assertEquals(8114, AgentUtil.getInstance().initDeployAgent("win-host", "CORP\\admin", "pw"));
    }
}
