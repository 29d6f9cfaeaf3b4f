/*
 * Runs one webhook call and records how it went. run builds the request from the template JSON and
 * sends it synchronously on the shared HttpClient. It then picks a status from the answer and
 * updates the ADSWebhookAudit row matching auditId. The send and the audit update sit in separate
 * try blocks, so a failed send still writes its failed status and end time.
 */
package com.calvodex.ads.fw.webhook;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.util.CommonUtil;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One webhook run: sends the template's request (its URL with PARAMS as the query, METHOD,
 * HEADERS, MESSAGE_BODY of type MESSAGE_TYPE), then records the outcome in its ADSWebhookAudit row.
 */
public class WebhookExecuteAction implements Runnable {
    protected static final Logger LOGGER = Logger.getLogger("ADSLogger");
    /**
     * One client serves every run. Its 10-second limit covers only connecting; each request gets
     * its own 30-second limit in buildRequest.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private final JSONObject template;
    private final Long auditId;

    public WebhookExecuteAction(JSONObject template, Long auditId) {
        this.template = template;
        this.auditId = auditId;
    }

    @Override
    public void run() {
        // These defaults stand unless the answer is 2xx. That covers any exception, including a
        // malformed URL thrown by URI.create inside buildRequest, since buildRequest is called
        // within the try.
        int status = 3;
        String statusMsg = "ads.incident_workflow.exec_status.failed";
        try {
            HttpResponse<String> response = CLIENT.send(buildRequest(), HttpResponse.BodyHandlers.ofString());
            LOGGER.log(Level.INFO, "Webhook of audit " + auditId + " answered " + response.statusCode());
            // Integer division by 100 picks the class of the code: 204 gives 2 and counts as
            // success, while 302 gives 3 and 404 gives 4, and both stay failed.
            if (response.statusCode() / 100 == 2) {
                status = 2;
                statusMsg = "ads.incident_workflow.exec_status.success";
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        try {
            UpdateQuery query = new UpdateQueryImpl("ADSWebhookAudit");
            query.setUpdateColumn("END_TIME", System.currentTimeMillis());
            query.setUpdateColumn("STATUS", status);
            query.setUpdateColumn("STATUS_MSG", statusMsg);
            // Restricts the update to the row whose AUDIT_ID is this run's id.
            query.setCriteria(new Criteria(Column.getColumn("ADSWebhookAudit", "AUDIT_ID"), auditId, 0));
            CommonUtil.getPersistence().update(query);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
    }

    private HttpRequest buildRequest() {
        StringBuilder url = new StringBuilder(template.getString("URL"));
        JSONArray params = template.optJSONArray("PARAMS");
        for (int i = 0; params != null && i < params.length(); i++) {
            JSONObject param = params.getJSONObject(i);
            url.append(i == 0 && url.indexOf("?") < 0 ? '?' : '&')
                    .append(URLEncoder.encode(param.optString("NAME"), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(param.optString("VALUE"), StandardCharsets.UTF_8));
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.toString())).timeout(Duration.ofSeconds(30));
        String body = template.optString("MESSAGE_BODY");
        // Content-Type comes from MESSAGE_TYPE only when there is also a body for it to describe.
        if (!template.optString("MESSAGE_TYPE").isEmpty() && !body.isEmpty()) {
            request.header("Content-Type", template.getString("MESSAGE_TYPE"));
        }
        // The template headers are applied after Content-Type with setHeader, so a template header
        // named Content-Type replaces the one set above.
        JSONArray headers = template.optJSONArray("HEADERS");
        for (int i = 0; headers != null && i < headers.length(); i++) {
            JSONObject header = headers.getJSONObject(i);
            request.setHeader(header.optString("NAME"), header.optString("VALUE"));
        }
        // A missing METHOD defaults to POST, and upper-casing turns "put" into PUT. An empty
        // MESSAGE_BODY is sent as noBody.
        String method = template.optString("METHOD", "POST").toUpperCase();
        return request.method(method, body.isEmpty() ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
    }
}
