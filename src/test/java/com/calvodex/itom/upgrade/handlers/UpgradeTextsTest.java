/*
 * Checks that a probe's upgrade status, sent from the probe side to a central server started by
 * TestServer, is pushed to an open web page as English text. The page is faked with JDK dynamic
 * proxies: a websocket Session whose user properties hold an HttpSession that answers with the
 * user id, and whose basic remote adds each sendText payload to a list. The test seeds the probe,
 * its upgrade row and the user's language, then registers the fake page in PNSProvider's session
 * map and turns on NmsUtil.isCentral. It undoes all of this in the finally block, so a failed
 * assertion leaves no rows, page or central flag behind.
 */
package com.calvodex.itom.upgrade.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.itom.upgrade.standalone.RegionalUpgradeManagerUtil;
import com.calvodex.itom.webserver.TestServer;
import com.calvodex.opmanager.agent.AgentJobsTest;
import com.calvodex.server.pns.PNSProvider;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.servlet.http.HttpSession;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The texts of the upgrade status page, as a central server sends a probe's status to an open page. */
public class UpgradeTextsTest
{
    /**
     * Used to seed the rows, to register the probe client and as the key of the row read from the
     * pushed JSON.
     */
    private static final long PROBE_ID = 933001L;

    /**
     * Every call on the returned object, whatever the method, goes to the handler.
     */
    private static Object proxy(Class<?> type, java.lang.reflect.InvocationHandler handler)
    {
        return Proxy.newProxyInstance(UpgradeTextsTest.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /** An open page of the signed-in user: what the server pushes to it is added to pushed. */
    public static Session page(String id, String userId, List<String> pushed)
    {
        // Any getAttribute call returns the user id, whatever attribute name is asked for; every
        // other method returns null.
        Object httpSession = proxy(HttpSession.class, (p, m, a) -> "getAttribute".equals(m.getName()) ? userId : null);
        // Only sendText is recorded; its first argument is the text pushed to the page.
        Object remote = proxy(RemoteEndpoint.Basic.class, (p, m, a) ->
        {
            if ("sendText".equals(m.getName()))
            {
                pushed.add((String) a[0]);
            }
            return null;
        });
        Map<String, Object> userProperties = Map.of("httpSession", httpSession);
        // isOpen is always true, so the page counts as open; getId and toString give the page id;
        // all other methods answer null.
        return (Session) proxy(Session.class, (p, m, a) -> switch (m.getName())
        {
            case "isOpen" -> true;
            case "getBasicRemote" -> remote;
            case "getUserProperties" -> userProperties;
            case "getId", "toString" -> id;
            default -> null;
        });
    }

    /** The page of a signed-in user (English) while a probe reports its download to the central servlet. */
    @Test
    public void probeDownloadReachesTheStatusPageInEnglish() throws Exception
    {
        // The status is sent to a central only in this mode; the finally block sets it back to
        // false.
        NmsUtil.isCentral = true;
        AgentJobsTest.value("DELETE FROM ProbeDetails WHERE PROBEID = ?", PROBE_ID);
        AgentJobsTest.value("INSERT INTO ProbeDetails (PROBEID, PROBENAME, AUTHKEY, STATUS) VALUES (?, 'probe-33', 'key-33', 'UP')", PROBE_ID);
        AgentJobsTest.value("DELETE FROM EEUpgradeDetails WHERE PROBEID = ?", PROBE_ID);
        // The probe's upgrade row is seeded in PRIMARY mode, the same SERVERMODE the status below
        // carries.
        AgentJobsTest.value("INSERT INTO EEUpgradeDetails (PROBEID, SERVERMODE, STATUS, DESCRIPTION, PROBENAME, SERVERSTATUS, HOSTNAME, HOSTURL, CUSTOMERNAME)"
                + " VALUES (?, 'PRIMARY', 1600, '', 'probe-33', 'PRIMARY', 'host-33', '', '')", PROBE_ID);
        AgentJobsTest.value("DELETE FROM UserWebClientStateProps WHERE USERID = 'user-33'");
        // en_US is the language of the English text asserted at the end.
        AgentJobsTest.value("INSERT INTO UserWebClientStateProps (USERID, LANGUAGE) VALUES ('user-33', 'en_US')");
        TestServer server = new TestServer();
        List<String> pushed = new CopyOnWriteArrayList<>();
        // Registered under its own id, so anything the server pushes to open pages lands in
        // pushed.
        PNSProvider.getAllSessions().put("page-33", page("page-33", "user-33", pushed));
        try
        {
            // Points the probe side at the test server as probe-33 with the seeded id and key.
            UpgradeManagerJobsTest.probeClient(server.port, "probe-33", PROBE_ID, "key-33");
            Properties status = new Properties();
            status.setProperty("STATUS", "1200");
            status.setProperty("SERVERMODE", "PRIMARY");
            // The description holds message keys with their arguments; the assertion expects only
            // the download key with its argument 40, rendered as "Downloading the service pack
            // 40%", without the speed part.
            status.setProperty("DESCRIPTION", "webclient.upgrade.manager.probe.ppm.download.inprogress ## 40 :: webclient.upgrade.probe.ppm.download.speed = 2 MB/s");
            status.setProperty("REMARKS", "");
            RegionalUpgradeManagerUtil.getInstance().sendDataToCentral(status);

            // The push happens on its own after the send, so the test waits for the first message.
            TestServer.await(() -> !pushed.isEmpty());
            // The pushed JSON nests the rows under the view name, and each row under the probe id
            // as a string.
            JSONObject row = new JSONObject(pushed.get(0)).getJSONObject("opm_ShowEnterpriseUpgradeStatus").getJSONObject(String.valueOf(PROBE_ID));
            assertEquals("Downloading the service pack 40%", row.getString("DESCRIPTION"));
        }
        finally
        {
            // The page is removed before the server stops, so later tests' pushes do not reach
            // this list.
            PNSProvider.getAllSessions().remove("page-33");
            server.stop();
            AgentJobsTest.value("DELETE FROM EEUpgradeDetails WHERE PROBEID = ?", PROBE_ID);
            AgentJobsTest.value("DELETE FROM ProbeDetails WHERE PROBEID = ?", PROBE_ID);
            AgentJobsTest.value("DELETE FROM UserWebClientStateProps WHERE USERID = 'user-33'");
            NmsUtil.isCentral = false;
        }
    }
}
