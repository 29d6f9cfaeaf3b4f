package com.calvodex.ads.fw.common.table.structure;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache of the column layouts of the client tables, by table id.
 */
public class ClientTableStructureHandler {

    private static final Map<String, Object> TABLE_STRUCTURES = new ConcurrentHashMap<>();

    public static void removeTableStructureFromCache(String tableId) {
        TABLE_STRUCTURES.remove(tableId);
    }
}
