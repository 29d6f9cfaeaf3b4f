package com.calvodex.itom.upgrade.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.itom.upgrade.standalone.RegionalUpgradeManagerUtil;
import com.calvodex.itom.webserver.TestServer;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The upgrade manager inside the running central server, against the real database. */
class UpgradeManagerJobsTest {

    private static final long PROBE_ID = 917001L;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        NmsUtil.isCentral = true;
        server = new TestServer();
        sql("DELETE FROM ProbeDetails WHERE PROBEID = " + PROBE_ID,
            "INSERT INTO ProbeDetails (PROBEID, PROBENAME, AUTHKEY, STATUS) VALUES (" + PROBE_ID + ", 'probe-a', 'key-a', 'UP')",
            "DELETE FROM EEUpgradeDetails WHERE PROBEID = " + PROBE_ID,
            "INSERT INTO EEUpgradeDetails VALUES (" + PROBE_ID + ", 'PRIMARY', 500, '', '-', 'probe-a', 'PRIMARY', 'host-a', 'http://host-a:8060', '', '130000', '13.0', 'postgres', '2026-01-01 00:00:00', 'NOT INSTALLED', 'NOT INSTALLED', true, false, null, '', '')");
    }

    @AfterAll
    static void stop() throws Exception {
        sql("DELETE FROM EEUpgradeDetails WHERE PROBEID = " + PROBE_ID, "DELETE FROM ProbeDetails WHERE PROBEID = " + PROBE_ID);
        server.stop();
        NmsUtil.isCentral = false;
    }

    private static void sql(String... statements) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        }
    }

    private static Properties row(long id) {
        for (Properties p : UpgradeManagerUtil.getInstance().getCurrentUMDetails()) {
            if (String.valueOf(id).equals(String.valueOf(p.get("PROBEID")))) {
                return p;
            }
        }
        return null;
    }

    @Test
    void statusIsWrittenReadBackAndExported() throws Exception {
        UpgradeManagerUtil.getInstance().updateUMDetails(PROBE_ID, "PRIMARY", 1300, "", "");
        assertEquals("1300", String.valueOf(row(PROBE_ID).get("STATUS")));
        List<String> master = UpgradeManagerUtil.getInstance().getMasterStatus();
        assertEquals(List.of("any_probe_upload_started"), master);
        new File(NmsUtil.AIM_ROOT, "temp").mkdirs();
        String pdf = UpgradeManagerUtil.getInstance().exportUMDetailsAsPDF();
        assertTrue(new String(Files.readAllBytes(new File(pdf).toPath())).startsWith("%PDF"), pdf);
    }

    private HttpURLConnection post(Properties headers, byte[] body) throws Exception {
        Properties init = new Properties();
        init.put("centralHost", "127.0.0.1");
        init.put("centralPort", server.port);
        init.put("centralProtocol", "http");
        init.put("probeName", headers.getProperty("probeName", "probe-a"));
        init.put("probeID", String.valueOf(PROBE_ID));
        init.put("authKey", headers.getProperty("authKey", "key-a"));
        RegionalUpgradeManagerUtil.getInstance().init(init);
        HttpURLConnection connection = RegionalUpgradeManagerUtil.getInstance().getConnection("/servlet/UpgradeManagerServlet", headers);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return connection;
    }

    private PPMObject frame(PPMObject request) throws Exception {
        Properties headers = new Properties();
        headers.setProperty("requestType", "1");
        byte[] body = PPMObject.serializeObject(request);
        java.io.ByteArrayOutputStream framed = new java.io.ByteArrayOutputStream();
        new java.io.DataOutputStream(framed).writeInt(body.length);
        framed.write(body);
        HttpURLConnection connection = post(headers, framed.toByteArray());
        assertEquals(200, connection.getResponseCode());
        return PPMObject.deSerializeObject(connection.getInputStream());
    }

    @Test
    void probeFetchesServicePackInFrames() throws Exception {
        byte[] pack = new byte[120000];
        for (int i = 0; i < pack.length; i++) {
            pack[i] = (byte) i;
        }
        File um = new File(com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants.UM_DIR);
        um.mkdirs();
        Files.write(new File(um, "test.ppm").toPath(), pack);
        PPMObject open = new PPMObject();
        open.setId(100);
        assertEquals(200, frame(open).getId());
        PPMObject details = new PPMObject();
        details.setId(600);
        Properties p = new Properties();
        p.setProperty("frameSize", "51200");
        p.setProperty("fileToDowload", "test.ppm");
        details.setBytes(p);
        PPMObject answer = frame(details);
        Properties fileDetails = (Properties) answer.getObject();
        assertEquals(700, answer.getId());
        assertEquals("3", fileDetails.getProperty("numOfFrames"));
        java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            PPMObject next = new PPMObject();
            next.setId(800);
            next.setFilePosition(received.size());
            PPMObject data = frame(next);
            assertEquals(900, data.getId());
            received.write(data.getData());
        }
        assertTrue(java.util.Arrays.equals(pack, received.toByteArray()));
        PPMObject close = new PPMObject();
        close.setId(1000);
        assertEquals(400, frame(close).getId());
        Files.delete(new File(um, "test.ppm").toPath());
    }
}
