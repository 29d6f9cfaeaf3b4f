// Stand-in for the surrounding monitoring server (TableParams): a table written in partitions; the
// handler names the partition that is current.
package com.adventnet.me.opmanager.server.dynamictables;

public class TableParams {

    public final String tableName;
    public long upperBound;
    public int swapTime;
    public String currentTable;

    public TableParams(String tableName) {
        this.tableName = tableName;
    }
}
