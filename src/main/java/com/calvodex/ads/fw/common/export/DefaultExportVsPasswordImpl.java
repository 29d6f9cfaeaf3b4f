/*
 * Reads and writes one password per export in the ADSExportVsPassword table, using the persistence
 * object from DBHandler. getPassword filters rows by EXPORT_ID and returns that row's
 * EXPORT_PASSWORD, or null when no row matches. setPassword builds a new row holding both columns
 * and passes it to persistence.update.
 */
package com.calvodex.ads.fw.common.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.export.adapter.ExportVsPasswordAdapter;

/**
 * ExportVsPasswordAdapter implementation to persist the password in database.
 */
public class DefaultExportVsPasswordImpl implements ExportVsPasswordAdapter {

    @Override
    public String getPassword(long exportId) throws Exception {
        Persistence persistence = DBHandler.getPersistenceObject();
        Criteria cri=new Criteria(Column.getColumn("ADSExportVsPassword","EXPORT_ID"), exportId, 0);
        DataObject dataObject=persistence.get("ADSExportVsPassword",cri);
        // An empty result means no password was stored for this export, so the method falls
        // through to null.
        if (!dataObject.isEmpty())
        {
            Row row=dataObject.getRow("ADSExportVsPassword");
            return (String) row.get("EXPORT_PASSWORD");
        }
        return null;
    }

    @Override
    public void setPassword(long exportId, String password) throws Exception {
        Persistence persistence = DBHandler.getPersistenceObject();
        // The row is built from scratch rather than read first, so update receives only the
        // EXPORT_ID and EXPORT_PASSWORD values.
        DataObject dataObject = new WritableDataObject();
        Row row = new Row("ADSExportVsPassword");
        row.set("EXPORT_ID", exportId);
        row.set("EXPORT_PASSWORD", password);
        dataObject.addRow(row);
        persistence.update(dataObject);
    }

}
