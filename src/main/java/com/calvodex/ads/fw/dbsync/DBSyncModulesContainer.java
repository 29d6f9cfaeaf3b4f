package com.calvodex.ads.fw.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The sync modules of ADSDBSyncModules; UNIQUE_COLUMNS holds the comma-separated columns that
 * identify a row of the module.
 */
public class DBSyncModulesContainer {

    private static Logger out = Logger.getLogger("ADSDBSyncLogger");

    /**
     * The unique columns of the module; empty for an unknown module or when the read fails.
     */
    public static List<String> getUniqueModuleColumnsForModule(String moduleName) {
        List<String> columns = new ArrayList<>();
        try {
            Criteria criteria = new Criteria(Column.getColumn(TableNameConstants.ADSDBSYNCMODULES.TABLE, TableNameConstants.ADSDBSYNCMODULES.MODULE_NAME), moduleName, 0);
            Row row = CommonUtil.getPersistence().get(TableNameConstants.ADSDBSYNCMODULES.TABLE, criteria).getRow(TableNameConstants.ADSDBSYNCMODULES.TABLE);
            if (row != null && row.get("UNIQUE_COLUMNS") != null) {
                for (String column : ((String) row.get("UNIQUE_COLUMNS")).split(",")) {
                    columns.add(column.trim());
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception occurred while getting unique columns of module " + moduleName, e);
        }
        return columns;
    }
}
