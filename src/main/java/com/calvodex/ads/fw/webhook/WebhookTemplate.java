package com.calvodex.ads.fw.webhook;

import com.adventnet.persistence.Row;

import org.json.JSONObject;

/**
 * The fields of a webhook template that its ADSWebhookTemplates row holds.
 */
public class WebhookTemplate {

    private static final String[] COLUMNS = {"NAME", "DESCRIPTION", "URL", "USER_ID", "STATUS", "CREATED_ON", "LAST_MODIFIED", "METHOD", "MESSAGE_TYPE", "MESSAGE_BODY"}; // No I18N

    private final JSONObject details;

    public WebhookTemplate(JSONObject details) {
        this.details = details;
    }

    /**
     * Copies the fields that the details hold into the row; a field they lack keeps its value.
     */
    public void setRow(Row row) {
        for (String column : COLUMNS) {
            if (details.has(column)) {
                row.set(column, details.isNull(column) ? null : details.get(column));
            }
        }
    }
}
