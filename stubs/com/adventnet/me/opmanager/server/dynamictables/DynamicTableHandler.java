// Stand-in for the surrounding monitoring server (DynamicTableHandler): plain, one partition per table,
// the table itself as server/conf/schema.sql creates it; no swapping.
package com.adventnet.me.opmanager.server.dynamictables;

public class DynamicTableHandler {

    private static final DynamicTableHandler INSTANCE = new DynamicTableHandler();

    public static DynamicTableHandler getInstance() {
        return INSTANCE;
    }

    public void register(TableParams params) {
        params.currentTable = params.tableName;
    }
}
