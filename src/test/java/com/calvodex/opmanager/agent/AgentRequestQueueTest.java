/*
 * Checks the agent request queue across two server lifetimes using one agent row. While the first
 * TestServer runs, a service discovery and a queryconf download are queued. The discovery is
 * handed out on a MONITORING poll, and its answer is parsed into AgentRequestHandler.resultMap.
 * After that server stops, the queued download must still be in the database. A second server must
 * read it back, hand it out, serve its bundle and drop it once the agent reports success.
 * addAgent, post and request are also used by the other agent tests to create agents, poll and
 * build requests.
 */
package com.calvodex.opmanager.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.itom.webserver.TestServer;

/**
 * The request queue through the server start: a queued request is handed out on a MONITORING poll,
 * the agent's reply lands in the result map, and what is still queued at stop comes back at the next start.
 */
public class AgentRequestQueueTest
{
    static long addAgent() throws Exception
    {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("INSERT INTO AgentObject (HOSTNAME, OS, STATUS, AGENTSESSIONID, AGENTPASSWORD, AGENT_VERSION) VALUES ('queue-test', 'Windows 10', 5, 'sid', 'pw', '9.1.3.1') RETURNING AGENTKEY"))
        {
            rs.next();
            return rs.getLong(1);
        }
    }

    /**
     * Posts the body as UTF-16LE to AgentRequestServlet on the given port and decodes the reply
     * the same way. A reply status of 400 or more makes getInputStream throw, failing the caller.
     */
    static String post(int port, String query, String body) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/servlet/AgentRequestServlet?" + query).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The parameters go in the query string: a form body would be read as parameters.
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(body.getBytes(StandardCharsets.UTF_16LE));
        }
        byte[] reply = connection.getInputStream().readAllBytes();
        connection.disconnect();
        return new String(reply, StandardCharsets.UTF_16LE);
    }

    /**
     * Sets only agentKey and REQUEST_TYPE; callers add the fields each request type needs.
     */
    static Properties request(long agentKey, String type)
    {
        Properties request = new Properties();
        request.setProperty("agentKey", String.valueOf(agentKey));
        request.setProperty("REQUEST_TYPE", type);
        return request;
    }

    @Test
    public void requestIsHandedOutAnsweredAndKeptOverARestart() throws Exception
    {
        TestServer server = new TestServer();
        long agentKey = addAgent();
        String queryconfId;
        try
        {
            Properties discover = request(agentKey, "DISCOVER_SERVICES");
            discover.setProperty("WMIQUERY", "select * from Win32_Service");
            discover.setProperty("MONITOR_NAME", "List_WindowsServices");
            // sendRequest returns the id of the new queued request, which the poll and the answer
            // below refer to.
            String id = AgentRequestHandler.getInstance().sendRequest(discover);
            Properties queryconf = request(agentKey, "DOWNLOAD_QUERYCONF");
            // The URL is given with backslashes; the stored DOWNLOAD_URL checked after the stop
            // uses forward slashes.
            queryconf.setProperty("DOWNLOAD_URL", "agent\\conf\\queryconf.zip");
            queryconfId = AgentRequestHandler.getInstance().sendRequest(queryconf);
            // DOWNLOAD_QUERYCONF allows no duplicate while one is queued
            assertEquals("AGENT_REQUEST_DUPLICATED", AgentRequestHandler.getInstance().sendRequest(queryconf));

            String jobs = post(server.port, "agentKey=" + agentKey + "&operation=MONITORING", "{}");
            // The id may be serialised as a JSON string or as a number, so both forms are
            // accepted.
            assertTrue(jobs.contains("\"AGENT_REQUEST_ID\":\"" + id + "\"") || jobs.contains("\"AGENT_REQUEST_ID\":" + id), jobs);
            assertTrue(jobs.contains("DISCOVER_SERVICES"), jobs);

            // The answer carries the request id, with the services listed under the monitor name
            // List_WindowsServices.
            post(server.port, "agentKey=" + agentKey + "&action=DISCOVER_SERVICES&requestId=" + id,
                    "{\"AGENT_REQUEST_ID\":\"" + id + "\",\"List_WindowsServices\":[{\"Name\":\"Spooler\",\"DisplayName\":\"Print Spooler\",\"Started\":\"True\",\"StartMode\":\"Auto\",\"ProcessId\":\"42\"}]}");
            Map services = (Map) AgentRequestHandler.resultMap.get(id);
            // Each service is keyed as DisplayName::Name, and its Started value is kept as the
            // property status.
            Properties spooler = (Properties) services.get("Print Spooler::Spooler");
            assertEquals("True", spooler.getProperty("status"));
        }
        finally
        {
            // The download is still queued when the server stops; the query below shows that it
            // was kept in the database.
            server.stop();
        }
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT DOWNLOAD_URL FROM QUERYCONFREQUESTDETAILS q JOIN AGENTREQUESTDETAILS a ON a.AGENT_REQUEST_ID = q.AGENT_REQUEST_ID WHERE a.AGENT_KEY = ?"))
        {
            ps.setLong(1, agentKey);
            try (ResultSet rs = ps.executeQuery())
            {
                assertTrue(rs.next());
                assertEquals("agent/conf/queryconf.zip", rs.getString(1));
            }
        }
        // The mapped device is added between the two starts, while no server runs.
        String moid = AgentJobsTest.value("INSERT INTO ManagedObject (NAME, DISPLAYNAME, STATE, STATUS, MANAGED) VALUES (?, ?, 1, 1, true) RETURNING MOID", "queue-" + agentKey, "queue-" + agentKey);
        AgentJobsTest.value("INSERT INTO AgentVsMOMappings (AGENTID, MOID, DEFAULTMAPPINGID) VALUES (?, ?, -1)", agentKey, Long.parseLong(moid));
        // A new server reads the queue back from the database when it starts.
        server = new TestServer();
        try
        {
            // The pending download is found again by its type and agent key, under the id it had
            // before the restart.
            Map ids = AgentRequestHandler.getInstance().getRequestIdforAgentReqTypes(new String[] {"DOWNLOAD_QUERYCONF"}, String.valueOf(agentKey));
            assertTrue(ids.toString().contains(queryconfId), ids.toString());
            // the request read back is handed out on the agent's first poll after the start, then answered
            String jobs = post(server.port, "agentKey=" + agentKey + "&operation=MONITORING", "{}");
            assertTrue(jobs.contains("DOWNLOAD_QUERYCONF") && jobs.contains(queryconfId), jobs);
            // the agent fetches the bundle made for the request (in the folder of its MOID, here the agent key) from /agent/conf
            String bundle = "/agent/conf/" + agentKey + "/queryconf.zip";
            try (InputStream in = new URL("http://127.0.0.1:" + server.port + bundle).openStream())
            {
                // The bytes served over HTTP must equal the file under the server root.
                assertArrayEquals(Files.readAllBytes(Paths.get(PureUtils.rootDir, bundle)), in.readAllBytes());
            }
            // A success report for DOWNLOAD_QUERYCONF removes the request, so the next lookup
            // finds no id.
            post(server.port, "agentKey=" + agentKey + "&action=DOWNLOAD_QUERYCONF&status=success&moId=" + agentKey, "{}");
            ids = AgentRequestHandler.getInstance().getRequestIdforAgentReqTypes(new String[] {"DOWNLOAD_QUERYCONF"}, String.valueOf(agentKey));
            assertTrue(ids.isEmpty(), ids.toString());

            // managing the device again sends its configuration anew: a DOWNLOAD_QUERYCONF for the next poll
            Properties manage = request(agentKey, "MANAGE_DEVICE");
            manage.setProperty("DOWNLOAD_URL", "agent\\conf\\queryconf.zip");
            // The MANAGE_DEVICE request is handed out as a DOWNLOAD_QUERYCONF under the
            // MANAGE_DEVICE request's own id.
            String manageId = AgentRequestHandler.getInstance().sendRequest(manage);
            jobs = post(server.port, "agentKey=" + agentKey + "&operation=MONITORING", "{}");
            assertTrue(jobs.contains("DOWNLOAD_QUERYCONF") && jobs.contains(manageId), jobs);
        }
        finally
        {
            server.stop();
        }
    }
}
