// Stand-in for the server's PostgreSQL adapter: the PostgreSQL versions of the running server and of the home's
// binaries (pgsql/bin), the check against the major version the server runs on (15), and its data-type
// compatibility table.
package com.adventnet.me.opmanager.dbmanager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.persistence.PersistenceInitializer;

public class ITOMPostgresDBAdapter implements DBAdapter {

    private static final String EXPECTED_PG_VERSION = "15";

    /**
     * The running server's version: server_version of the database of conf/database_params.conf, such as "15.18".
     */
    public static String getExpectedPGVersion() {
        try {
            Properties db = PersistenceInitializer.getDBProps(Paths.get(System.getProperty("server.home"), "conf", "database_params.conf").toString());
            try (Connection connection = DriverManager.getConnection(db.getProperty("url"), db.getProperty("username"), db.getProperty("password"));
                 Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("SHOW server_version")) {
                rs.next();
                return rs.getString(1).split(" ")[0];
            }
        } catch (Exception e) {
            throw new IllegalStateException("server_version of the running server not read", e);
        }
    }

    /**
     * The version of the home's binaries, as "pgsql/bin/psql --version" prints it ("psql (PostgreSQL) 15.18 ...").
     */
    public static String getPGPatchVersion() {
        try {
            Process process = new ProcessBuilder(Paths.get(System.getProperty("server.home"), "pgsql", "bin", "psql").toString(), "--version").start();
            return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim().split(" ")[2];
        } catch (Exception e) {
            throw new IllegalStateException("version of pgsql/bin/psql not read", e);
        }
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
