/*
 * Keeps, for each technician user, a comma-separated list of chosen audit columns in
 * ADSTechnicianAuditUserVsFields and turns it into JSON for the client. getFields combines
 * getAvailableFields, taken from the adapter or a service property, with getSelectedFields.
 * getSelectedFields creates the user's row through initFields the first time it is read. setFields
 * rewrites the stored list and removes the cached structure of ADSTechnicianAuditTable. The
 * adapter is looked up through ObjectFactory under TECHNICIAN_AUDIT_IMPL_CLASS on each call.
 */
package com.calvodex.ads.fw.common.technicianaudit.fields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ads.fw.common.technicianaudit.adapter.TechnicianAuditAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TechnicianAuditFieldHandler {
    
    /**
     * Defaults for the service properties read below; the adapter's own lists take precedence when
     * it supplies them.
     */
    public static final String ALL_FIELDS = "username,time,module,operation,action,status,oldvalue,newvalue,message";
    public static final String DEFAULT_SELECTED_FIELDS = "username,time,module,operation,action,status";
    
    private static final Logger LOGGER = Logger.getLogger("TechnicianAuditFieldHandler");
    
    /**
     * Starts from the property value and prefers the adapter's list when it is non-null; an
     * adapter failure is only logged at INFO and the property value kept. The row is added to the
     * caller's DataObject before persisting, so getSelectedFields can read it from there without
     * querying again.
     */
    private static void initFields(Long userId, DataObject dO) throws DataAccessException{
        String auditFields = ObjectFactory.getServiceProperty("ads.technician_audit.default_fields",
                    TechnicianAuditFieldHandler.DEFAULT_SELECTED_FIELDS);
        try {
            TechnicianAuditAdapter adapter = (TechnicianAuditAdapter) ObjectFactory.getInstance().getImpl("TECHNICIAN_AUDIT_IMPL_CLASS");
            String fields = adapter.getDefaultSelectedFields();
            if (fields != null) {
                auditFields = fields;
            }
        } catch(Exception e) {
            LOGGER.log(Level.INFO, "Exception while getting the technician audit adapter", e);
        }
        Row row = new Row("ADSTechnicianAuditUserVsFields");
        row.set("USER_ID", userId);
        row.set("SELECTED_FIELDS", auditFields);
        dO.addRow(row);
        DBHandler.getPersistenceObject().update(dO);
    }

    public static JSONObject getFields(Long userId)throws Exception{
        JSONObject fields = new JSONObject();
        JSONArray availableFields = new JSONArray();
        JSONArray selectedFields = new JSONArray();
        TechnicianAuditAdapter apdapter = (TechnicianAuditAdapter) ObjectFactory.getInstance().getImpl("TECHNICIAN_AUDIT_IMPL_CLASS");
        String[] availableFieldsArr = getAvailableFields();
        String[] selectedFieldsArr = getSelectedFields(userId);
        List<String> availableFieldsList = Arrays.asList(availableFieldsArr);
        List<String> selectedFieldsList = Arrays.asList(selectedFieldsArr);
        //key_to_value mapping for i18n
        ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();
        for(int i=0;i<availableFieldsArr.length;i++){
            JSONObject field = new JSONObject();
            String fieldName = availableFieldsArr[i];
            // The id is the position in the available list, which the selected loop below reuses.
            field.put("id", i);
            field.put("field", fieldName);
            field.put("title", resourceBundle.handleGetObject(fieldName.toUpperCase()).toString());
            // True exactly when the user has selected this field.
            field.put("isFixable",selectedFieldsList.contains(fieldName));
            // The adapter may return a different object, and that is what gets stored.
            field = apdapter.modifyFieldStructure(field);
            availableFields.put(field);
        }
        for(int i=0;i<selectedFieldsArr.length;i++){
            JSONObject field = new JSONObject();
            String fieldName = selectedFieldsArr[i];
            // A selected name missing from the available list gets -1; with available
            // username,time,module and selected time,message the ids are 1 and -1.
            field.put("id", availableFieldsList.indexOf(fieldName));
            field.put("field", fieldName);
            field.put("title", resourceBundle.handleGetObject(fieldName.toUpperCase()).toString());
            // Always true here, since every name comes from the selected list.
            field.put("isFixable",selectedFieldsList.contains(fieldName));
            field = apdapter.modifyFieldStructure(field);
            selectedFields.put(field);
        }
        fields.put("AVAILABLE_FIELDS", availableFields);
        fields.put("SELECTED_FIELDS", selectedFields);
        return fields;
    }
    
    public static void setFields(Long userId, JSONArray fields) throws DataAccessException, JSONException, BaseStatusCode{
        if(fields!=null){
            // Joins the field names with commas and no trailing comma, so entries a, b, c give
            // a,b,c. An empty array stores an empty string, which getSelectedFields later splits
            // into one empty name; a null array changes nothing.
            StringBuilder selectedFields = new StringBuilder();
            int length = fields.length();
            for(int i = 0; i< length-1 ; i++ ) {
                String fieldName = fields.getJSONObject(i).getString("field");
                selectedFields.append(fieldName).append(",");
            }
            if (length > 0) {
                String fieldName = fields.getJSONObject(length - 1).getString("field");
                selectedFields.append(fieldName);
            }
            UpdateQuery updateQuery = new UpdateQueryImpl("ADSTechnicianAuditUserVsFields");
            updateQuery.setCriteria(new Criteria(Column.getColumn("ADSTechnicianAuditUserVsFields", "USER_ID"), userId, 0));
            updateQuery.setUpdateColumn("SELECTED_FIELDS", selectedFields.toString());
            DBHandler.getPersistenceObject().update(updateQuery);
            ClientTableStructureHandler.removeTableStructureFromCache("ADSTechnicianAuditTable");
        }
    }
    
    public static String[] getAvailableFields() throws Exception {
        TechnicianAuditAdapter apdapter = (TechnicianAuditAdapter) ObjectFactory.getInstance().getImpl("TECHNICIAN_AUDIT_IMPL_CLASS");
        // A non-empty adapter list wins; an empty one falls back to the property, split on commas.
        String[] availableFields = apdapter.getDefaultAvailableFields();
        if(availableFields.length!=0){
            return availableFields;
        }
        return ObjectFactory.getServiceProperty("ads.technician_audit.all_fields", TechnicianAuditFieldHandler.ALL_FIELDS).split(",");
    }
    
    public static String[] getSelectedFields(Long userId) throws DataAccessException{
        DataObject dO = getUserVsFieldsDO(userId);
        if(dO.isEmpty()){
            initFields(userId,dO);
        }
        Row row = dO.getRow("ADSTechnicianAuditUserVsFields");
        // Splits without trimming, so a stored value like time, module yields the name " module"
        // with its leading space.
        return ((String) row.get("SELECTED_FIELDS")).split(",");
    }
    
    private static DataObject getUserVsFieldsDO(Long userId) throws DataAccessException{
        Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianAuditUserVsFields", "USER_ID"), userId, 0);
        return DBHandler.getPersistenceObject().get("ADSTechnicianAuditUserVsFields", criteria);
    }

}
