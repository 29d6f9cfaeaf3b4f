/*
 * Declares the hooks a technician audit implementation supplies: indexing an audit entry from a
 * request, building export data from search parameters, pre- and post-audit handling,
 * field-structure rewriting, default selected and available field lists, and loading extra
 * configuration.
 */
package com.calvodex.ads.fw.common.technicianaudit.adapter;

import com.calvodex.ads.fw.common.export.itext.ExportDataList;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface TechnicianAuditAdapter {
    
    public void indexAuditLog(HttpServletRequest request, JSONObject auditJSON);
    
    public ExportDataList getExportDataList(JSONObject searchParams) throws Exception;
    
    public boolean handlePreAudit();
    
    public void handlePostAudit();
    
    public JSONObject modifyFieldStructure(JSONObject field);
    
    public String getDefaultSelectedFields();
    
    public String[] getDefaultAvailableFields();

    public void loadAdditionalConfig(JSONObject auditJSON);
    
}
