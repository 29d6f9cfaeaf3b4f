/*
 * Runs after migration against the new database: postHandle first creates two SQL helper functions
 * through the supplied DataSource, then copies figures from the shared MigrationStatus into system
 * properties. Each function is created on its own statement, so one failing definition does not
 * stop the other, and a connection failure is logged without stopping the property step.
 */
package com.calvodex.itom.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;
import com.zoho.postgres.migrate.DBHandler;
import com.zoho.postgres.migrate.MigrationStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class NewDBHandler implements DBHandler {

    private static final Logger LOGGER = Logger.getLogger(NewDBHandler.class.getName());

    @Override
    public void postHandle(DBAdapter dbAdapter, DataSource dataSource) {
        LOGGER.log(Level.INFO, "NewDBHandler.postHandle() :: Entered");
        createPGFunctions(dataSource);
        persistMigrateDetails();
        LOGGER.log(Level.INFO, "NewDBHandler.postHandle() :: Returning");
    }

    private void createPGFunctions(DataSource dataSource) {
        LOGGER.log(Level.INFO, "NewDBHandler.createPGFunctions() :: Going to create PG functions");
        List<String> pgFunctions = new ArrayList<>();
        // timediff_sec returns the first timestamp minus the second in whole seconds; for example,
        // 10:05:30 minus 10:00:00 gives 330.
        pgFunctions.add("CREATE OR REPLACE FUNCTION timediff_sec( TIMESTAMP WITHOUT TIME ZONE, TIMESTAMP WITHOUT TIME ZONE) RETURNS BIGINT AS $$ " +
                " SELECT extract(epoch from ($1-$2))::bigint"+
                "$$ LANGUAGE SQL;");
        // ceiling_minutes truncates to the hour and adds the step times the integer quotient of
        // the minute by the step, so it rounds down: 10:47 with step 15 gives 47/15 = 3, and 10:00
        // + 45 min = 10:45.
        pgFunctions.add("CREATE OR REPLACE FUNCTION ceiling_minutes( TIMESTAMP WITHOUT TIME ZONE, integer) RETURNS TIMESTAMP WITHOUT TIME ZONE AS $$ " +
                " SELECT date_trunc('hour', $1) + (cast(($2::varchar||' min') as interval) * ( (date_part('minute',$1)::int) / cast($2 as int)))"+
                "$$ LANGUAGE SQL;");
        // One connection serves both statements and is closed after the loop.
        try (Connection conn = dataSource.getConnection()) {
            for (String pgFunction : pgFunctions) {
                LOGGER.log(Level.INFO, "NewDBHandler.createPGFunctions() :: Going to create function [ {0} ]", pgFunction);
                try (PreparedStatement stmt = conn.prepareStatement(pgFunction)) {
                    stmt.execute();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "NewDBHandler.createPGFunctions() :: Exception occurred while trying to create function ", e);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "NewDBHandler.createPGFunctions() :: Exception occurred while trying to get connection for creating function ", e);
        }
        LOGGER.log(Level.INFO, "NewDBHandler.createPGFunctions() :: Creation of PG functions completed");
    }


    private void persistMigrateDetails() {
        LOGGER.log(Level.INFO, "NewDBHandler.persistMigrateDetails() :: Persisting migration details");
        MigrationStatus migrationStatus = MigrationStatus.getStatus();
        // Values are published as JVM system properties, so they are visible only to code in the
        // same process.
        System.setProperty("metrack_oldpgversion", migrationStatus.getOldVersion().version());
        System.setProperty("metrack_newpgversion", migrationStatus.getNewVersion().version());
        System.setProperty("metrack_tablesmigrated", String.valueOf(migrationStatus.getTables().size()));
        System.setProperty("metrack_tablesskipped", String.valueOf(migrationStatus.getSkipTables().size()));
        // Elapsed milliseconds are split into whole minutes and the leftover seconds, so 125000 ms
        // gives "2 mins 5 secs".
        System.setProperty("metrack_ppmpgdumptime", TimeUnit.MILLISECONDS.toMinutes(MigrationStatus.getStatus().getEndTime()- MigrationStatus.getStatus().getStartTime()) + " mins " + (TimeUnit.MILLISECONDS.toSeconds(MigrationStatus.getStatus().getEndTime()-  MigrationStatus.getStatus().getStartTime()) % 60) + " secs");
        LOGGER.log(Level.INFO, "NewDBHandler.persistMigrateDetails() :: Persisting migration details completed");
    }

}
