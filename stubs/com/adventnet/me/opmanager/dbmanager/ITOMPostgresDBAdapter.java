// Stand-in for the server's PostgreSQL adapter: the PostgreSQL version the server runs on (15) and its checks.
package com.adventnet.me.opmanager.dbmanager;

import java.io.File;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class ITOMPostgresDBAdapter {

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
}
