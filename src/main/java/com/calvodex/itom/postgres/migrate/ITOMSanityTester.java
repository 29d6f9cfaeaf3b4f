/*
 * Verifies a finished migration by comparing row counts table by table between the old and new
 * PostgreSQL databases, using one JDBC connection and one statement per side for the whole run.
 * testSanity first checks that each URL contains its configured port. It then takes the migrated
 * and skipped table lists from the shared MigrationStatus, falling back to getTableNamesForSanity
 * on the old database when no migrated tables are recorded. A migrated table whose counts differ
 * is reindexed on the old side and recounted before it is marked failed, and a skipped table fails
 * if the new side holds any rows. The failed names are written back to MigrationStatus and decide
 * the boolean result.
 */
package com.calvodex.itom.postgres.migrate;

import com.zoho.postgres.migrate.DefaultSanityTester;
import com.zoho.postgres.migrate.MigrationStatus;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ITOMSanityTester extends DefaultSanityTester {

    private static final Logger LOGGER = Logger.getLogger(ITOMSanityTester.class.getName());

    @Override
    public boolean testSanity(Properties oldDBProps, Properties newDBProps) throws Exception {
        String oldURL = oldDBProps.getProperty("url");
        String oldPort = String.valueOf(oldDBProps.get("Port"));
        if (!oldURL.contains(oldPort)) {
            throw new RuntimeException("Port mismatch in URL for Old DB");
        }
        String newURL = newDBProps.getProperty("url");
        String newPort = String.valueOf(newDBProps.get("Port"));
        if (!newURL.contains("" + newPort)) {
            throw new RuntimeException("Port mismatch in URL for New DB");
        }
        // Loads the PostgreSQL driver class so DriverManager can resolve the jdbc:postgresql URLs
        // opened below.
        Class.forName("org.postgresql.Driver");
        List<String> migratedTables = MigrationStatus.getStatus().getTables();
        List<String> skipTables = MigrationStatus.getStatus().getSkipTables();
        if (migratedTables == null || migratedTables.isEmpty()) {
            migratedTables = getTableNamesForSanity(oldURL, oldDBProps.getProperty("username"), oldDBProps.getProperty("password"));
        }
        List<String> failedTableNames = new ArrayList<>();
        // An empty or absent new-database password falls back to the superuserpassword property.
        String newPassword = newDBProps.getProperty("password") != null && !newDBProps.getProperty("password").isEmpty() ? newDBProps.getProperty("password") : newDBProps.getProperty("superuserpassword");
        try (
                Connection oldConnection = DriverManager.getConnection(oldURL, oldDBProps.getProperty("username"), oldDBProps.getProperty("password"));
                Connection newConnection = DriverManager.getConnection(newURL, newDBProps.getProperty("username"), newPassword);
                Statement oldStatement = oldConnection.createStatement();
                Statement newStatement = newConnection.createStatement();
        ) {

            for (String tableName : migratedTables) {
                long oldCount = getCount(oldStatement, tableName);
                long newCount = getCount(newStatement, tableName);
                if(newCount != oldCount) {
                    // Format arguments are indexed: %1$s is the table, and %2$ and %3$ are the old
                    // and new counts, right-aligned in ten columns.
                    LOGGER.log(Level.SEVERE, String.format("[Before reindex] [O] :: %2$10s, [N] :: %3$10s, [T] :: %1$s", tableName, oldCount, newCount));
                    LOGGER.log(Level.SEVERE,"Going to reindex table {0}, in old database", tableName);
                    // Reindex the old table and count again before treating the mismatch as a failure
                    reindexTable(oldStatement, tableName);
                    oldCount = getCount(oldStatement, tableName);
                    LOGGER.log(Level.SEVERE,String.format("[After reindex] [O] :: %2$10s, [N] :: %3$10s, [T] :: %1$s", tableName, oldCount, newCount));
                    if(newCount != oldCount){
                        LOGGER.log(Level.SEVERE, String.format("[Migrated] [O] :: %2$10s, [N] :: %3$10s, [T] :: %1$s", tableName, oldCount, newCount));
                        failedTableNames.add(tableName);
                    }
                    else {
                        LOGGER.log(Level.INFO, String.format("[Migrated] [O] :: %2$10s, [N] :: %3$10s, [T] :: %1$s", tableName, oldCount, newCount));
                    }
                } else {
                    LOGGER.log(Level.INFO, String.format("[Migrated] [O] :: %2$10s, [N] :: %3$10s, [T] :: %1$s", tableName, oldCount, newCount));
                }
            }
            for (String tableName : skipTables) {
                long newCount = getCount(newStatement, tableName);
                // Skipped tables are expected to be empty on the new side, so any row there marks
                // the table failed.
                if(newCount != 0) {
                    LOGGER.log(Level.SEVERE, String.format("[Skipped] [N] :: %2$10s, [T] :: %1$s", tableName, newCount));
                    failedTableNames.add(tableName);
                } else {
                    LOGGER.log(Level.INFO, String.format("[Skipped] [N] :: %2$10s, [T] :: %1$s", tableName, newCount));
                }
            }
        }
        if(!failedTableNames.isEmpty()) {
            LOGGER.log(Level.SEVERE, "Sanity failed for tables :: {0}", failedTableNames);
        }
        // Stored even when empty, so a successful run is recorded as an empty list.
        MigrationStatus.getStatus().setSanityFailedTables(failedTableNames);
        return failedTableNames.isEmpty();
    }

    /**
     * Double quotes keep the table name's exact case as a PostgreSQL identifier; COUNT(*) always
     * yields one row, so next() is read without checking its result.
     */
    private long getCount(Statement statement, String tableName) throws SQLException {
        try(ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM \"" + tableName + "\"")) {
            resultSet.next();
            return resultSet.getLong(1);
        }
    }

    /**
     * Errors are logged and swallowed, so the caller still recounts and decides the table's
     * outcome from the counts.
     */
    private void reindexTable(Statement statement, String tableName){
        try {
            LOGGER.log(Level.INFO,"Going to reindex the table in old DB Server :: {0}", tableName);
            String reindexQuery = "REINDEX TABLE \""+ tableName + "\"";
            LOGGER.log(Level.INFO,"ReindexQuery :: {0}",reindexQuery);
            statement.execute(reindexQuery);
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while trying to reindex for the table ",e);
        }

    }
}
