// Stand-in for the server's PostgreSQL adapter: the PostgreSQL version the server runs on (15) and its checks,
// and its data-type compatibility table.
package com.adventnet.me.opmanager.dbmanager;

import java.io.File;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import com.adventnet.db.adapter.DBAdapter;

public class ITOMPostgresDBAdapter implements DBAdapter {

    private static final String EXPECTED_PG_VERSION = "15";

    public static String getExpectedPGVersion() {
        return EXPECTED_PG_VERSION;
    }

    public static String getPGPatchVersion() {
        return EXPECTED_PG_VERSION;
    }

    public static boolean isCompatiblePGVersion(DatabaseMetaData dbm) throws SQLException {
        return dbm.getDatabaseMajorVersion() >= Integer.parseInt(EXPECTED_PG_VERSION);
    }

    public static File getRemotePGMigrationPropsFile() {
        return new File(System.getProperty("server.home"), "conf" + File.separator + "remote_pgmigration.properties");
    }

    @Override
    public Map<String, HashSet<String>> getConvertibleDataTypes() {
        Map<String, HashSet<String>> convertible = new HashMap<>();
        convertible.put("TINYINT", new HashSet<>(Arrays.asList("INTEGER", "BIGINT", "DOUBLE", "CHAR")));
        convertible.put("INTEGER", new HashSet<>(Arrays.asList("BIGINT", "DOUBLE", "CHAR")));
        convertible.put("BIGINT", new HashSet<>(Arrays.asList("DOUBLE", "CHAR")));
        convertible.put("FLOAT", new HashSet<>(Arrays.asList("DOUBLE", "CHAR")));
        convertible.put("DOUBLE", new HashSet<>(Arrays.asList("CHAR")));
        convertible.put("BOOLEAN", new HashSet<>(Arrays.asList("CHAR")));
        convertible.put("CHAR", new HashSet<>(Arrays.asList("NCHAR")));
        return convertible;
    }
}
