/*
 * Stores webhook templates as one ADSWebhookTemplates row plus child rows in ADSWebhookParams and
 * ADSWebhookHeaders linked by WEBHOOK_ID, reads them back as JSON, copies them and queues their
 * execution. Save and update both build the child rows from the PARAMS and HEADERS arrays of the
 * input JSON, and getWebHookDetails returns that same JSON shape, which is what lets
 * copyWebhookTemplate pass its output straight into saveWebhookTemplate. startWebhookExecution
 * first records an audit row and then queues a task keyed by that audit id. The write methods
 * catch their own exceptions and report failure through a boolean or a result key, while the two
 * read-based methods throw DataAccessException.
 */
package com.calvodex.ads.fw.webhook;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebhookUtil {
    protected static final Logger LOGGER = Logger.getLogger("ADSLogger");
    
    /**
     * Changes webhookDetails in place: STATUS is forced to 0 and both timestamps are set to the
     * current time. On success resultJson gets the input object, with ID added, under
     * "webhookDetails". On any exception resultJson gets "eSTATUS" instead and nothing is thrown,
     * so callers tell the two outcomes apart by which key is present.
     */
    public static void saveWebhookTemplate(JSONObject webhookDetails, JSONObject resultJson) {
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            webhookDetails.put("STATUS", 0);
            webhookDetails.put("CREATED_ON", System.currentTimeMillis());
            webhookDetails.put("LAST_MODIFIED", System.currentTimeMillis());
            WebhookTemplate template = new WebhookTemplate(webhookDetails);
            Row row = new Row("ADSWebhookTemplates");
            template.setRow(row);
            dataObj.addRow(row);
            // Generates WEBHOOK_ID before anything is written, because every param and header row
            // built below has to carry that id.
            DataAccess.fillGeneratedValues(dataObj);
            Long webhookId = (Long) row.get("WEBHOOK_ID");
            JSONObject obj;
            // getJSONArray throws if the key is absent, so PARAMS and HEADERS must both be
            // present, though either may be empty. Rows are only written by the single add call
            // after the loops, so a failure anywhere before it persists nothing.
            JSONArray jsonArray = webhookDetails.getJSONArray("PARAMS");
            for (int i = 0; i < jsonArray.length(); i++) {
                obj = (JSONObject) jsonArray.get(i);
                row = new Row("ADSWebhookParams");
                row.set("WEBHOOK_ID", webhookId);
                // A missing NAME or VALUE is stored as a null column rather than an empty string.
                row.set("PARAM_NAME", obj.optString("NAME", null));
                row.set("PARAM_VALUE", obj.optString("VALUE", null));
                dataObj.addRow(row);
            }
            jsonArray = webhookDetails.getJSONArray("HEADERS");
            for (int i = 0; i < jsonArray.length(); i++) {
                obj = (JSONObject) jsonArray.get(i);
                row = new Row("ADSWebhookHeaders");
                row.set("WEBHOOK_ID", webhookId);
                row.set("HEADER_NAME", obj.optString("NAME", null));
                row.set("HEADER_VALUE", obj.optString("VALUE", null));
                dataObj.addRow(row);
            }
            CommonUtil.getPersistence().add(dataObj);
            webhookDetails.put("ID", webhookId);
            resultJson.put("webhookDetails", webhookDetails);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
            try {
                resultJson.put("eSTATUS", "ads.incident_workflow.error_occured");
            } catch (JSONException e) {
                LOGGER.log(Level.INFO, "", e);
            }
        }
    }
    /**
     * Needs ID in the input and returns false on any exception. Params and headers are replaced
     * wholesale rather than merged, so an empty PARAMS array removes all existing params.
     */
    public static boolean updateWebhookTemplate(JSONObject webhookDetails) {
        boolean isSuccess = true;
        try {
            webhookDetails.put("LAST_MODIFIED", System.currentTimeMillis());
            Long webhookId = webhookDetails.getLong("ID");
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSWebhookTemplates"));
            query.addSelectColumn(Column.getColumn(null, "*")); // No I18N
            // The joins load the template's current param and header rows into the same
            // DataObject, so they can be deleted there before the new ones are added.
            query.addJoin(new Join(Table.getTable("ADSWebhookTemplates"), Table.getTable("ADSWebhookParams"), new String[]{"WEBHOOK_ID"}, new String[]{"WEBHOOK_ID"}, 1));
            query.addJoin(new Join(Table.getTable("ADSWebhookTemplates"), Table.getTable("ADSWebhookHeaders"), new String[]{"WEBHOOK_ID"}, new String[]{"WEBHOOK_ID"}, 1));
            Criteria crit = new Criteria(Column.getColumn("ADSWebhookTemplates", "WEBHOOK_ID"), webhookId, 0);
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            // Old child rows are deleted before the input rows are re-added. Without this step
            // each update would leave the earlier params and headers alongside the new ones.
            dataObj.deleteRows("ADSWebhookParams", new Criteria(Column.getColumn("ADSWebhookParams", "WEBHOOK_ID"), webhookId, 0));
            dataObj.deleteRows("ADSWebhookHeaders", new Criteria(Column.getColumn("ADSWebhookHeaders", "WEBHOOK_ID"), webhookId, 0));
           
            Row row = dataObj.getRow("ADSWebhookTemplates"); 
            WebhookTemplate template = new WebhookTemplate(webhookDetails);
            template.setRow(row);
            dataObj.updateRow(row);
            JSONObject obj;
            JSONArray jsonArray = webhookDetails.getJSONArray("PARAMS");
            for (int i = 0; i < jsonArray.length(); i++) {
                obj = (JSONObject) jsonArray.get(i);
                row = new Row("ADSWebhookParams");
                row.set("WEBHOOK_ID", webhookId);
                row.set("PARAM_NAME", obj.optString("NAME", null));
                row.set("PARAM_VALUE", obj.optString("VALUE", null));
                dataObj.addRow(row);
            }
            jsonArray = webhookDetails.getJSONArray("HEADERS");
            for (int i = 0; i < jsonArray.length(); i++) {
                obj = (JSONObject) jsonArray.get(i);
                row = new Row("ADSWebhookHeaders");
                row.set("WEBHOOK_ID", webhookId);
                row.set("HEADER_NAME", obj.optString("NAME", null));
                row.set("HEADER_VALUE", obj.optString("VALUE", null));
                dataObj.addRow(row);
            }
            // The deletions, the template row update and the new child rows are all sent in this
            // one update call.
            CommonUtil.getPersistence().update(dataObj);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
            isSuccess = false;
        }
        return isSuccess;
    }
    /**
     * Removes the ADSWebhookTemplates rows that match the id and returns false on any exception.
     */
    public static boolean deleteWebhookTemplate(Long webhookId) {
        boolean isSuccess = true;
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSWebhookTemplates", new Criteria(Column.getColumn("ADSWebhookTemplates", "WEBHOOK_ID"), webhookId, 0));
            dataObj.deleteRows("ADSWebhookTemplates", new Criteria(Column.getColumn("ADSWebhookTemplates", "WEBHOOK_ID"), webhookId, 0));
            CommonUtil.getPersistence().update(dataObj);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
            isSuccess = false;
        }
        return isSuccess;
    }
    /**
     * The audit row starts with STATUS 1 and the executing message. Its AUDIT_ID is generated and
     * the row is persisted before the task is queued, so the id handed to the task and the handler
     * already exists in the table.
     */
    public static boolean startWebhookExecution(JSONObject template) {
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("ADSWebhookAudit");
            row.set("WEBHOOK_ID", template.getLong("ID"));
            row.set("START_TIME", System.currentTimeMillis());
            row.set("STATUS", 1);
            row.set("STATUS_MSG", "ads.incident_workflow.exec_status.executing");
            dataObj.addRow(row);
            DataAccess.fillGeneratedValues(dataObj);
            Long auditId = (Long) row.get("AUDIT_ID");
            CommonUtil.getPersistence().add(dataObj);
            WebhookExecuteAction task = new WebhookExecuteAction(template, auditId);
            WebhookExecutionHandler.getInstance().addTask(task, auditId);
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
            return false;
        }
    }
    /**
     * ID is taken from the argument, not from the row. If several template rows came back, the
     * last one's fields would win. Each param entry also carries PARAM_ID and each header entry
     * HEADER_ID; saveWebhookTemplate ignores these when the object is fed back into it.
     */
    public static JSONObject getWebHookDetails(Long webhookId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSWebhookTemplates"));
        query.addSelectColumn(Column.getColumn(null, "*")); // No I18N
        query.addJoin(new Join(Table.getTable("ADSWebhookTemplates"), Table.getTable("ADSWebhookParams"), new String[]{"WEBHOOK_ID"}, new String[]{"WEBHOOK_ID"}, 1));
        query.addJoin(new Join(Table.getTable("ADSWebhookTemplates"), Table.getTable("ADSWebhookHeaders"), new String[]{"WEBHOOK_ID"}, new String[]{"WEBHOOK_ID"}, 1));
        Criteria crit = new Criteria(Column.getColumn("ADSWebhookTemplates", "WEBHOOK_ID"), webhookId, 0);
        query.setCriteria(crit);
        DataObject dataObj = CommonUtil.getPersistence().get(query);
        JSONObject webhookTemplate = new JSONObject();
        Iterator webhookit = dataObj.getRows("ADSWebhookTemplates");
        Iterator webhookparamitr = dataObj.getRows("ADSWebhookParams");
        Iterator webhookheaderitr = dataObj.getRows("ADSWebhookHeaders");
        JSONArray params =new JSONArray();
        JSONArray headers =new JSONArray();
        webhookTemplate.put("ID", webhookId);
        while(webhookit.hasNext()) {
            Row r=(Row)webhookit.next();
            webhookTemplate.put("NAME",r.get("NAME"));
            webhookTemplate.put("DESCRIPTION",r.get("DESCRIPTION"));
            webhookTemplate.put("URL",r.get("URL"));
            webhookTemplate.put("USER_ID",r.get("USER_ID"));
            webhookTemplate.put("STATUS",r.get("STATUS"));
            webhookTemplate.put("CREATED_ON",r.get("CREATED_ON"));
           webhookTemplate.put("LAST_MODIFIED",r.get("LAST_MODIFIED"));
            webhookTemplate.put("METHOD",r.get("METHOD"));
                    webhookTemplate.put("MESSAGE_TYPE",r.get("MESSAGE_TYPE"));
            webhookTemplate.put("MESSAGE_BODY",r.get("MESSAGE_BODY"));
                }
        // In org.json, putting a null value removes the key, so a null PARAM_VALUE gives an entry
        // with no VALUE. optString then reads that back as null in the save loops.
        while(webhookparamitr.hasNext()) {
            Row row = (Row) webhookparamitr.next();
            JSONObject obj = new JSONObject();
            obj.put("PARAM_ID", (Long) row.get("PARAM_ID"));
            obj.put("NAME", (String) row.get("PARAM_NAME"));
            obj.put("VALUE", (String) row.get("PARAM_VALUE"));
            params.put(obj);
        }
        while(webhookheaderitr.hasNext()) {
            Row row = (Row) webhookheaderitr.next();
            JSONObject obj = new JSONObject();
            obj.put("HEADER_ID", (Long) row.get("HEADER_ID"));
            obj.put("NAME", (String) row.get("HEADER_NAME"));
            obj.put("VALUE", (String) row.get("HEADER_VALUE"));
            headers.put(obj);
            }
        webhookTemplate.put("PARAMS",params);
        webhookTemplate.put("HEADERS",headers);
        return webhookTemplate;
    }
    /**
     * Returns the new template's generated id. Because saveWebhookTemplate resets STATUS to 0 and
     * refreshes both timestamps, the copy does not inherit those fields from the source.
     */
    public static Long copyWebhookTemplate(Long webhookId) throws DataAccessException{
        JSONObject webhookTemplate = getWebHookDetails(webhookId);
        // The -1 is only a placeholder: saveWebhookTemplate overwrites ID with the generated
        // WEBHOOK_ID once the add succeeds.
        webhookTemplate.put("ID",-1L);
        // The copy is owned by the user of the current request, not by the source template's
        // owner.
        webhookTemplate.put("USER_ID" , AuthUtil.getUserCredential().getUserId());
        JSONObject resultJSON = new JSONObject();
        WebhookUtil.saveWebhookTemplate(webhookTemplate, resultJSON);
        JSONObject savedDetails = resultJSON.optJSONObject("webhookDetails");
        // saveWebhookTemplate never throws, so an absent "webhookDetails" key is the only sign
        // that it failed. The eSTATUS message key is passed on as the exception message.
        if (savedDetails == null) {
            throw new DataAccessException(resultJSON.optString("eSTATUS"), null);
        }
        return savedDetails.optLong("ID");
        }
    
}
