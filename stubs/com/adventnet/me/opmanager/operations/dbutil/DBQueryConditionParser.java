// Stand-in for the surrounding monitoring server (DBQueryConditionParser): SQL conditions.
package com.adventnet.me.opmanager.operations.dbutil;

public enum DBQueryConditionParser {
    ILIKE;

    public String getConditionQuery(String column, String value) {
        return column + " ILIKE " + value;
    }
}
