/*
 * Tests the life cycle of a webhook template: save, read, update, copy, run and delete, with each
 * run sent to a local HTTP receiver that a fresh test instance starts on a free port. template()
 * builds details that point at the receiver's /ok or /broken path, and save() stores them and
 * returns the new ID. A run is checked in two ways: through the requests the receiver noted in the
 * queue, and through the audit row that audit() polls for. Teardown stops the receiver and clears
 * the user credential, so neither carries over into the next test.
 */
package com.calvodex.ads.fw.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class WebhookUtilTest {

    private HttpServer receiver;
    /**
     * Holds at most ten noted requests; the first call to poll removes the oldest one.
     */
    private final BlockingQueue<String> received = new ArrayBlockingQueue<>(10);

    /** A receiver on 127.0.0.1: /ok answers 200, /broken 500; each request is noted as "METHOD uri header body". */
    @BeforeEach
    public void startReceiver() throws Exception {
        // Port 0 lets the system pick a free port, and template() reads that port back, so
        // parallel runs don't collide.
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " " + body);
            // Any path other than /ok answers 500; length -1 sends the response with no body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, -1);
            exchange.close();
        });
        receiver.start();
    }

    @AfterEach
    public void stopReceiver() {
        receiver.stop(0);
        // Clears the credential that the copy step sets, so later tests don't run as user 9.
        AuthUtil.setUserCredential(null);
    }

    private JSONObject template(String path) {
        return new JSONObject().put("NAME", "Open ticket").put("URL", "http://127.0.0.1:" + receiver.getAddress().getPort() + path)
                .put("USER_ID", 3L).put("METHOD", "POST").put("MESSAGE_TYPE", "application/json").put("MESSAGE_BODY", "{\"alarm\":\"down\"}")
                .put("PARAMS", new JSONArray().put(new JSONObject().put("NAME", "source").put("VALUE", "itom server")))
                .put("HEADERS", new JSONArray().put(new JSONObject().put("NAME", "X-Token").put("VALUE", "t1")));
    }

    private static long save(JSONObject details) {
        JSONObject result = new JSONObject();
        WebhookUtil.saveWebhookTemplate(details, result);
        // getJSONObject throws when the save put no webhookDetails into the result, so a failed
        // save stops the test here.
        return result.getJSONObject("webhookDetails").getLong("ID");
    }

    /** The audit row of the template's last run, as "STATUS STATUS_MSG", once the run has ended. */
    private static String audit(long webhookId) throws Exception {
        // The run ends asynchronously after startWebhookExecution returns, so the query is retried
        // every 50 ms for up to 5 seconds; only finished rows count, newest first.
        long deadline = System.currentTimeMillis() + 5000;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement query = connection.prepareStatement("SELECT status, status_msg FROM adswebhookaudit"
                     + " WHERE webhook_id = ? AND end_time IS NOT NULL ORDER BY audit_id DESC")) {
            query.setLong(1, webhookId);
            while (System.currentTimeMillis() < deadline) {
                try (ResultSet rs = query.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1) + " " + rs.getString(2);
                    }
                }
                Thread.sleep(50);
            }
        }
        // A readable value, so the caller's assertEquals shows that no run finished instead of
        // hanging.
        return "no end";
    }

    @Test
    public void saveUpdateCopyAndRunATemplate() throws Exception {
        long id = save(template("/ok"));
        JSONObject details = WebhookUtil.getWebHookDetails(id);
        assertEquals("Open ticket", details.get("NAME"));
        assertEquals("itom server", details.getJSONArray("PARAMS").getJSONObject(0).get("VALUE"));

        // PARAMS is replaced as a whole; the update must drop the old "source" param, as the
        // length check of 1 below shows.
        details.put("NAME", "Open incident").put("PARAMS", new JSONArray().put(new JSONObject().put("NAME", "severity").put("VALUE", "1")));
        assertTrue(WebhookUtil.updateWebhookTemplate(details));
        details = WebhookUtil.getWebHookDetails(id);
        assertEquals("Open incident", details.get("NAME"));
        assertEquals(1, details.getJSONArray("PARAMS").length());
        assertEquals("severity", details.getJSONArray("PARAMS").getJSONObject(0).get("NAME"));
        // HEADERS stayed in the details untouched, so the update keeps them.
        assertEquals("t1", details.getJSONArray("HEADERS").getJSONObject(0).get("VALUE"));

        // With user 9 logged in, the copy takes its owner from the current user rather than the
        // template's USER_ID of 3.
        AuthUtil.setUserCredential(new Credential(9L, 9L));
        JSONObject copy = WebhookUtil.getWebHookDetails(WebhookUtil.copyWebhookTemplate(id));
        assertEquals(9L, ((Number) copy.get("USER_ID")).longValue());
        assertEquals("Open incident", copy.get("NAME"));

        assertTrue(WebhookUtil.startWebhookExecution(details));
        // The param goes into the query string, the header into X-Token and the body as is:
        // "POST", "/ok?severity=1", "t1", "{"alarm":"down"}".
        assertEquals("POST /ok?severity=1 t1 {\"alarm\":\"down\"}", received.poll(5, TimeUnit.SECONDS));
        assertEquals("2 ads.incident_workflow.exec_status.success", audit(id));

        assertTrue(WebhookUtil.deleteWebhookTemplate(id));
        // Once deleted, the lookup gives back details without NAME instead of throwing.
        assertFalse(WebhookUtil.getWebHookDetails(id).has("NAME"));
    }

    @Test
    public void aRunThatTheReceiverRefusesIsAuditedAsFailed() throws Exception {
        long id = save(template("/broken"));
        assertTrue(WebhookUtil.startWebhookExecution(WebhookUtil.getWebHookDetails(id)));
        // The receiver's 500 is recorded as status 3 with the failed message key.
        assertEquals("3 ads.incident_workflow.exec_status.failed", audit(id));
    }

    @Test
    public void aTemplateWithoutParamsIsNotSaved() {
        JSONObject details = template("/ok");
        details.remove("PARAMS");
        JSONObject result = new JSONObject();
        WebhookUtil.saveWebhookTemplate(details, result);
        // Without PARAMS the save reports its error under eSTATUS and leaves out webhookDetails.
        assertEquals("ads.incident_workflow.error_occured", result.get("eSTATUS"));
        assertFalse(result.has("webhookDetails"));
    }
}
