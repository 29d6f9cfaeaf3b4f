/*
 * Finalises a PostgreSQL migration as a post-install step of a patch update. install first reads
 * the patch and persistence settings and prepares the update manager's database access. For base
 * builds below 129000 it then records regional probe rows, a migration properties file and a PPM
 * details file. Next it branches on the configured database: MSSQL is left alone, an external
 * PostgreSQL server (StartDBServer false) gets a version check, and the bundled server's
 * major-version path rewrites the old init script, records skip tables per listener and snapshots
 * meta tables. install always tries to stop the database in its finally block, while revert only
 * updates the progress status.
 */
package com.calvodex.itom.postgres.migrate;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.opmanager.dbmanager.ITOMPostgresDBAdapter;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.calvodex.itom.postgres.migrate.listener.PGMigrateListener;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Status processor for PG migration
 */
public class PGMigrateStatusProcessor implements PrePostProcessInterface {

    private static final Logger LOGGER = Logger.getLogger(PGMigrateStatusProcessor.class.getName());

    /**
     * Static, so the value from the latest initializeProps call is shared by every instance;
     * install compares it with 129000, and storePPMDetails writes it as basebuildnumber.
     */
    private static int baseBuildNumber;

    /**
     * Static build number of the running update, stored as ppmbuildnumber in storePPMDetails.
     */
    private static int currentBuildNumber;

    /**
     * Taken from UpdateManagerUtil.getServerDir() and null until initializeProps runs;
     * storeMigrationProps, storePPMDetails and copyInitPGSQLScript build their paths from it, so
     * they must only run after initialization.
     */
    private static File serverHome = null;

    /**
     * From the patchversion install property; written back into the migration properties file.
     */
    private String patchVersion;

    /**
     * Defaults to BE when the context property is absent; used for the previous-build lookup and
     * stored in both properties files.
     */
    private String context;

    /**
     * Sent as the status line with every progress update; revert replaces it before its single
     * status call, so revert's progress shows the reverting text.
     */
    private String statusMessage = "Performing PG Migrate Status";

    /**
     * DBName from persistence-configurations.xml; install compares it case-insensitively with
     * mssql and postgres to choose the database branch.
     */
    private String dbName;

    /**
     * Boolean.parseBoolean yields false for a missing value or any text other than true in any
     * case, so postgres with a missing StartDBServer entry takes the remote branch.
     */
    private boolean startDBServer;

    /**
     * Boolean.valueOf of the mode property, so only the text true in any case selects dialogs and
     * the GUI progress windows; anything else, including absence, routes output to the console.
     */
    private boolean isPPMInvokedUsingGUI;

    /**
     * Read in install from the JVM system property allowDBChangesForPGMigrate, not from the
     * install properties; it gates the regional status rewrite.
     */
    private boolean allowDBChanges;

    /**
     * Fills all instance and static fields from the install properties and
     * persistence-configurations.xml, so install calls it before any other work. Any exception
     * from the lookups or the parser propagates to install's catch, which makes the return value
     * 9.
     */
    private void initializeProps(Properties props) throws Exception {
        this.patchVersion = props.getProperty("patchversion");
        this.context = props.getProperty("context", "BE");
        // The previous build is looked up by context and patch version; the result decides whether
        // install runs the major-migration block.
        baseBuildNumber = PostInvocationUtil.getInstance().getPreviousBuildNumber(this.context, patchVersion);
        currentBuildNumber = PostInvocationUtil.getInstance().getCurrentBuildNumber();
        serverHome = new File(UpdateManagerUtil.getServerDir());
        // Resolves to <serverHome>/conf/Persistence/persistence-configurations.xml.
        Path confFilePath = Paths.get(serverHome.getPath(), "conf", "Persistence", "persistence-configurations.xml");
        ConfigurationParser cp = new ConfigurationParser(confFilePath.toString());
        dbName = cp.getConfigurationValue("DBName");
        startDBServer = Boolean.parseBoolean(cp.getConfigurationValue("StartDBServer"));
        this.isPPMInvokedUsingGUI = Boolean.valueOf(props.getProperty("mode"));

        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.initializeProps() :: baseBuildNumber :: {0}, currentBuildNumber :: {1}, serverHome :: {2}, dbName :: {3}, startDBServer :: {4}, isPPMInvokedUsingGUI :: {5}", new Object[] {baseBuildNumber, currentBuildNumber, serverHome.getAbsolutePath(), dbName, startDBServer, isPPMInvokedUsingGUI});
    }

    /**
     * Method to handle migration based on different conditions. And also handles the post installation code
     * @param args install properties
     * @return result of table migration task
     */
    @Override
    public int install(Properties args) {
        // Start and completion markers go to a CSV through OpmPostInvocationUtil; the completion
        // marker follows the finally block, so it is written after both success and a caught
        // failure.
        OpmPostInvocationUtil.writeToCSV("PGMigrateStatusProcessor.install() :: Started.");

        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: Entered");

        // Becomes 1 when the main body finishes and 9 when either catch block runs. A failure
        // while stopping the database therefore overrides an earlier 1.
        int returnVal = 0;

        try {
            // Every progress call in this class passes false for changeProgressBarStatus, so only
            // the message changes and the bar keeps its percentage.
            showStatus(true, false, "Preparing...");

            // Must run first, because each later step reads the build numbers, dbName,
            // startDBServer or serverHome that it sets.
            initializeProps(args);

            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: Initializing properties");

            showStatus(true, false, "Initializing Database");

            // init and then initializeForInstall are called before any DataAccess or RelationalAPI
            // use further down, which is why all database work follows them.
            UpdateManagerUtil.init(args);
            
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: Initializing mickey");

            UpdateManagerUtil.initializeForInstall(args);

            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: Initializing mickey completed");

            // Boolean.getBoolean reads a JVM system property and is true only when that property
            // equals true, ignoring case.
            allowDBChanges = Boolean.getBoolean ("allowDBChangesForPGMigrate");

            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: allowDBChanges :: {0}", allowDBChanges);

            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: serverRoleForPGMigrate :: {0}", System.getProperty ("serverRoleForPGMigrate"));

            // For example, a base build of 127000 enters this block, while a base build of 129000
            // or higher goes straight to the database-specific changes.
            if (baseBuildNumber < 129000) {

                showStatus(true, false, "Auditing PG Migrate details");

                // Insert probe details in PostgresMigrationRegionalStatus table for Central Server Case
                if (allowDBChanges && Integer.parseInt (System.getProperty ("serverRoleForPGMigrate")) == 1) {
                    LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: Going to insert probe details in PostgresMigrationRegionalStatus for Central Server Case");

                    // The full delete runs before the INSERT...SELECT, so afterwards the table
                    // holds exactly the rows that select produces. The role test relies on &&
                    // short-circuiting, so serverRoleForPGMigrate is parsed only when
                    // allowDBChanges is true.
                    cleanupExistingPGMigrateRegionalStatus();

                    updatePostgresMigrationRegionalStatus();
                }

                //storing progress properties
                storeMigrationProps();

                //storing ME Track details
                storePPMDetails();

            } else {
                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: Current is not major migration, hence not going to process major changes");
            }

            showStatus(true, false, "Performing DB specific changes");
            
            // Branch order matters: mssql is tested first, then postgres with StartDBServer false;
            // any other name, or postgres with StartDBServer true, falls through to the bundled
            // branch.
            if (dbName.equalsIgnoreCase("mssql")) {
                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: MSSQL database, hence skipping other DB type changes");
            } else if (dbName.equalsIgnoreCase("postgres") && startDBServer == false) {
                // Remote PG Migrate
                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: Remote PG changes starts");

                // An incompatible version is only reported to the user and not thrown, so install
                // still goes on to mark completion.
                doRemotePGChanges();

                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: Remote PG changes ends");
            } else {
                // Bundled PostgreSQL Migrate
                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: Bundled PG changes starts");

                // Does nothing unless the pg.migrate.major system property is true.
                doBundledPGChanges(args);

                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: Bundled PG changes ends");
            }

            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: Going to update server status as migration completed");

            // Status 7 is written only when no prior step threw to this level. Helper methods that
            // log and swallow their own exceptions do not prevent it.
            UpdateManagerUtil.updateStatus(7); // Completed the migration and moving to stable mode

            returnVal = 1;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PGMigrateStatusProcessor.install() :: Exception occurred while trying to install ", e);
            // Any failure before updateStatus skips that call, so the server status stays as it
            // was.
            returnVal = 9;
        } finally {
            try {
                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: Going to stop DB");

                showStatus(true, false, "Stopping Database");

                // Runs in finally, so the database is stopped after both success and failure, and
                // the stopping message is shown either way.
                PersistenceInitializer.stopDB();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "PGMigrateStatusProcessor.install() :: Exception occurred while trying to stop DB ", e);
                returnVal = 9;
            }
        }

        OpmPostInvocationUtil.writeToCSV("PGMigrateStatusProcessor.install() :: Completed.");

        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: returnVal :: {0}", returnVal);

        return returnVal;
    }

    /**
     * Inserts the regional server probe details into PostgresMigrationRegionalStatus table
     */
    private void updatePostgresMigrationRegionalStatus() {
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.updatePostgresMigrationRegionalStatus() :: Entered to update PostgresMigrationRegionalStatus");

        // Declared outside the try-with-resources so that finally closes it by hand; the resource
        // block closes only the connection.
        PreparedStatement stmt = null;

        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            // Adds one row per pairing of a RegionalServerInfo entry with a ManagedObject of TYPE
            // 'Region' that has the same NAME, taking MOID and NAME as probe id and name. A server
            // with no matching object adds nothing.
            String query = "INSERT INTO PostgresMigrationRegionalStatus(PROBEID, PROBENAME) (SELECT MO.MOID, MO.NAME FROM RegionalServerInfo RSI INNER JOIN ManagedObject MO ON RSI.NAME=MO.NAME AND MO.TYPE='Region')";
            stmt = connection.prepareStatement(query);
            // The affected count is only logged; an SQLException is logged and swallowed, so
            // install continues either way.
            int rows = stmt.executeUpdate();

            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.updatePostgresMigrationRegionalStatus() :: PostgresMigrationRegionalStatus affected rows :: {0}", rows);
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "PGMigrateStatusProcessor.updatePostgresMigrationRegionalStatus() :: Exception occurred while trying to update PostgresMigrationRegionalStatus ", e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while Closing statement ", e);
            }
        }
    }


    /**
     * Handles Remote PostgreSQL version changes
     */
    private void doRemotePGChanges() {
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doRemotePGChanges() :: Clearing isRemotePgSQL status to get the actually expected PG version");

        // Cleared while the compatibility check runs and restored in finally; clearProperty
        // returns the earlier value, or null if the property was unset.
        String oldStatus = System.clearProperty("isRemotePgSQL");

        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            DatabaseMetaData dbm = connection.getMetaData();

            // The adapter is given the connection metadata, and dbm also supplies the actual
            // version text for the warning.
            boolean isCompatiblePGVersion = ITOMPostgresDBAdapter.isCompatiblePGVersion(dbm);

            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doRemotePGChanges() :: expectedPGVersion :: {0}", isCompatiblePGVersion);

            // An incompatible server produces only a warning, shown as a dialog or printed to the
            // console depending on mode.
            if (!isCompatiblePGVersion) {
                String errorMessage = "Please migrate the Remote PostgreSQL version from version "
                        + dbm.getDatabaseProductVersion() + " to version "
                        + ITOMPostgresDBAdapter.getExpectedPGVersion() + " or above, before starting the product.";
                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doRemotePGChanges() :: errorMessage :: {0}", errorMessage);
                messageDisplayer(errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "PGMigrateStatusProcessor.doRemotePGChanges() :: Exception occurred while trying to check Remote PostgreSQL compatibility ", e);
        } finally {
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doRemotePGChanges() :: Restoring isRemotePgSQL status with previous value {0} or default value as true", oldStatus);

            // Puts back the earlier value, or true if there was none, so the property is always
            // set when this method ends.
            System.setProperty("isRemotePgSQL", ((oldStatus != null) ? oldStatus : "true"));
        }

        // The deleteFile call sits inside the log arguments, so the remote migration props file is
        // deleted whether or not the check succeeded, and the logged status is the result of that
        // delete.
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doRemotePGChanges() :: Going to delete {0} on exist, status :: {1}", new Object[] {ITOMPostgresDBAdapter.getRemotePGMigrationPropsFile().getAbsolutePath(), FileUtils.deleteFile(ITOMPostgresDBAdapter.getRemotePGMigrationPropsFile())});        
    }

    /**
     * Handles bundled PostgreSQL migration changes
     * @param props props object of install to get the value of context for the current migrating version
     */
    private void doBundledPGChanges(Properties props) {
        // Returns before doing anything unless the JVM system property pg.migrate.major is true,
        // so a non-major bundled migration changes nothing here.
        if (!Boolean.getBoolean("pg.migrate.major")) {
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doBundledPGChanges() :: Returning as the current bundled PG migration is not to major PG version");
            return;
        }

        // Errors inside this call are logged there and do not stop the rest of the method.
        copyInitPGSQLScript(props);

        boolean isAPMInstalled = CommonUtil.isAppManagerInstalled();

        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doBundledPGChanges() :: isAPMInstalled :: {0}", isAPMInstalled);

        if (isAPMInstalled) {
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doBundledPGChanges() :: Going to update APM migration status");
            // Passes status 2 and a null second argument to PGMigrateUtil only when the app
            // manager component is installed.
            PGMigrateUtil.getInstance().updateAPMPGMigrateStatusInDB(2, null);
        }

        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doBundledPGChanges() :: dump.db :: {0}", Boolean.getBoolean("dump.db"));
                
        // When the data was moved by a full dump (dump.db true), no skip tables or meta-table
        // snapshots are recorded; the table-by-table path records both.
        if (Boolean.getBoolean("dump.db")) {
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doBundledPGChanges() :: Not going to perform PG Migration Listener changes as DB to DB dump processed");
        } else {
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doBundledPGChanges() :: Going to perform PG Migration Listener changes as table to table migration done");
            // Fetch the list of tables to be skipped and also move the meta tables
            try (Connection connection = RelationalAPI.getInstance().getConnection();
                 Statement stmt = connection.createStatement()) {

                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doBundledPGChanges() :: Going to persist skip tables in database");

                showStatus(true, false, "Auditing Historical Tables");

                // Uses DataAccess rather than the connection opened above and clears
                // PostgresMigrationStatus first, so the table ends up holding only this run's skip
                // list.
                cleanupExistingSkipTablesInDB();

                // Receives both the open connection and the shared Statement; that Statement runs
                // the meta-table copy queries for every listener.
                persistSkipTablesInDB(connection, stmt);

                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doBundledPGChanges() :: Skip tables list added in database successfully");
            } catch (SQLException e) {
                LOGGER.log(Level.SEVERE, "PGMigrateStatusProcessor.doBundledPGChanges() :: Exception occurred while trying to add skip tables list ", e);
            }

            // The message is only logged and is never shown to the user.
            String infoMessage = "Database migration successful. PostgreSQL archive data migration will be completed in the background after the product starts.";

            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doBundledPGChanges() :: infoMessage :: {0}", infoMessage);
        }
    }

    /**
     * Get the table details from the respective migration listener for the module and adds the skip tables in the database
     * @param connection connection
     * @param stmt statement
     */
    private void persistSkipTablesInDB(Connection connection, Statement stmt) {
        // For each registered listener, in this order: read its map from meta table to tables to
        // skip, persist those rows, copy each of its meta tables into a _129000 table, then let it
        // remove meta entries. Because of this order, the copy holds the meta table contents from
        // before removeMetaTableEntries runs.
        List<PGMigrateListener> pgMigrateListenerList = PGMigrateUtil.getInstance().getPGMigrateListenerList();

        for (PGMigrateListener listener : pgMigrateListenerList) {
            String moduleName = listener.getModuleName();

            Map<String, List> tableDetails = listener.getTableDetails(connection);

            // The keys become the meta-table list given to the row writer, which looks each key
            // back up in the same map.
            String[] metaTables = tableDetails.keySet().toArray(new String[]{});

            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.persistSkipTablesInDB() :: Going to skip the tables [ {0} ] for module [ {1} ]", new Object[] {tableDetails, moduleName});

            // Persist skip tables in database
            persistSkipTablesInDB(tableDetails, metaTables, moduleName);

            // Move the meta tables contents if required
            for (String table : listener.getMetaTableName()) {
                // For a meta table named T the statements are: drop T_127000 and T_129000 if
                // present, create T_129000 with T's columns, defaults, constraints and indexes
                // using PostgreSQL's CREATE TABLE LIKE, then copy every row of T into it.
                String[] metaTableMigrationQueries = {
                    "DROP TABLE IF EXISTS " + table + "_127000", "DROP TABLE IF EXISTS " + table + "_129000",
                    "CREATE TABLE " + table + "_129000 (like " + table + " INCLUDING DEFAULTS INCLUDING CONSTRAINTS INCLUDING INDEXES)",
                    "INSERT INTO " + table + "_129000 SELECT * FROM " + table};

                for (String qry : metaTableMigrationQueries) {
                    LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.persistSkipTablesInDB() :: Going to execute query :: {0}", qry);

                    try {
                        // Each statement is tried on its own. A failure is logged and the next
                        // statement is still attempted, so after a failed CREATE the INSERT still
                        // runs.
                        stmt.execute(qry);
                    } catch (SQLException e) {
                        LOGGER.log(Level.SEVERE, "PGMigrateStatusProcessor.persistSkipTablesInDB() :: Exception occurred while trying to execute query ", e);   
                    }
                }
            }

            // Removes the unwanted entries from the meta table
            listener.removeMetaTableEntries(connection);
        }
    }

    /**
     * Adds the skip tables in the database
     * @param tableDetails table details of the concerned module
     * @param metaTables meta tables of the concerned module
     * @param moduleName name of the module
     */
    private void persistSkipTablesInDB(Map<String, List> tableDetails, String[] metaTables, String moduleName) {
        try {
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.persistSkipTablesInDB() :: Going to persist skip tables list in database");

            // All rows for the module are collected in one DataObject and added with a single
            // DataAccess.add call. A DataAccessException is therefore logged once for the whole
            // module, and the caller moves on to the next listener.
            DataObject obj = DataAccess.constructDataObject();

            for (String key : metaTables) {
                List tableList = tableDetails.get(key);

                // Each list element is cast to String and becomes one PostgresMigrationStatus row
                // with the module and meta table; for example, key T with list [a, b] for module M
                // yields rows (a, M, T) and (b, M, T). An empty list adds no rows.
                for (Object object : tableList) {
                    Row r = new Row("PostgresMigrationStatus");
                    r.set("TABLENAME", (String) object);
                    r.set("MODULENAME", moduleName);
                    r.set("METATABLE", key);
                    obj.addRow(r);
                }
            }

            DataAccess.add(obj);

            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.persistSkipTablesInDB() :: Persisting skip tables list in database done successfully.");
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "PGMigrateStatusProcessor.persistSkipTablesInDB() :: Exception occurred while trying to persist skip tables list in database ", e);
        }
    }

    /**
     * Stores the migration properties in <SERVERHOME>/conf/pgmigrate_129.properties
     */
    private void storeMigrationProps() {
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.storeMigrationProps() :: Going to store migration properties");

        // Preparing the PG Migrate props details to be stored in pgmigrate_129.properties
        File pgMigratePropsFile = Paths.get(serverHome.getPath(), "conf", "pgmigrate_129.properties").toFile();

        // Loading exiting props of internal migration and already configured props
        Properties pgMigrateProps = PGMigrateUtil.getInstance().loadFile(pgMigratePropsFile);

        // The backup directory comes from the 12.9.mig.bkp.dir system property; storePPMDetails
        // and copyInitPGSQLScript build paths under Patch from the same property.
        pgMigrateProps.setProperty("12.9.mig.bkp.dir", System.getProperty("12.9.mig.bkp.dir"));

        pgMigrateProps.setProperty("patchversion", patchVersion);

        pgMigrateProps.setProperty("context", context);

        // dump.db and ignore.chcp are stored as the text true or false, read from the system
        // properties of the same names.
        pgMigrateProps.setProperty("dump.db", String.valueOf(Boolean.getBoolean("dump.db")));

        pgMigrateProps.setProperty("ignore.chcp", String.valueOf(Boolean.getBoolean("ignore.chcp")));

        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.storeMigrationProps() :: pgMigrateProps :: {0}", pgMigrateProps);

        // The header text is the fixed title followed by the commented default lines from
        // getDefaultPropsValues.
        PGMigrateUtil.getInstance().storeProps(pgMigrateProps, pgMigratePropsFile, "12.9 PG Migrate status"+getDefaultPropsValues());
    }

    /**
     * Stores the default props values for migration
     * @return doc string with default configuration
     */
    private String getDefaultPropsValues() {
        // Every line starts with # and the lines are separated by CRLF, so in the header each one
        // reads as a commented-out default rather than a live key.
        String defaultCommentedPropsStr = "\r\n" + "#threadpool.count=8\r\n" + "#initial.delay=600\r\n" + "#schedule.delay=0\r\n" + "#pbretrycount=10\r\n" + "#oldpg.port.check.count=20";

        return defaultCommentedPropsStr;
    }

    /**
     * Storing PPM Details for ME Track
     */
    private void storePPMDetails() {
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.storePPMDetails() :: Going to store PPM data / details for ME Track");

        // Preparing the PPM details to be stored in ppmdetails_129.properties
        File ppmDetails = Paths.get(serverHome.getPath(), "Patch", System.getProperty("12.9.mig.bkp.dir"), "ppmdetails_129.properties").toFile();

        Properties ppmProps = new Properties();

        ppmProps.setProperty("basebuildnumber", String.valueOf(baseBuildNumber));

        ppmProps.setProperty("ppmbuildnumber", String.valueOf(currentBuildNumber));

        ppmProps.setProperty("mode", String.valueOf(isPPMInvokedUsingGUI));

        ppmProps.setProperty("context", context);

        ppmProps.setProperty("dbname", dbName);

        ppmProps.setProperty("startdbserver", String.valueOf(startDBServer));

        // set DB Analyzer time, old PostgreSQL datafolder size and PPM total time
        ppmProps.setProperty("dbanalyzertotaltime", System.getProperty("metrack_dbanalyzertotaltime", "N/A"));

        // Timing and size values come from metrack_ system properties and fall back to N/A when
        // those are absent.
        ppmProps.setProperty("oldpgdatafolsize", System.getProperty("metrack_oldpgdatafolsize", "N/A"));
        
        // Elapsed time since metrack_ppmstarttime; when that property is missing, the default is
        // the current time and the difference comes out near zero.
        long diffTime = System.currentTimeMillis() - Long.parseLong(System.getProperty("metrack_ppmstarttime", String.valueOf(System.currentTimeMillis())));

        // Minutes are whole minutes and seconds are the remainder; for example, 125000 ms gives 2
        // min and 125 % 60 = 5 sec, so "2 min 5 sec".
        String diffTimeStr = TimeUnit.MILLISECONDS.toMinutes(diffTime) + " min " + TimeUnit.MILLISECONDS.toSeconds(diffTime) % 60 + " sec";

        ppmProps.setProperty("ppmtotaltime", diffTimeStr);

        // The major-version details are added only when pg.migrate.major is true; the dump flag is
        // recorded here under the name dbtodbdump.
        if (Boolean.getBoolean("pg.migrate.major")) {
            ppmProps.setProperty("dbtodbdump", String.valueOf(Boolean.getBoolean("dump.db")));

            ppmProps.setProperty("oldpgversion", System.getProperty("metrack_oldpgversion", "N/A"));
            ppmProps.setProperty("newpgversion", System.getProperty("metrack_newpgversion", "N/A"));
            ppmProps.setProperty("tablesmigrated", System.getProperty("metrack_tablesmigrated", "N/A"));
            ppmProps.setProperty("tablesskipped", System.getProperty("metrack_tablesskipped", "N/A"));
            ppmProps.setProperty("ppmpgdumptime", System.getProperty("metrack_ppmpgdumptime", "N/A"));
        }

        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.storePPMDetails() :: ppmProps :: {0}", ppmProps);

        // Written through the same PGMigrateUtil helper as the migration props, with a fixed
        // header.
        PGMigrateUtil.getInstance().storeProps(ppmProps, ppmDetails, "12.9 PPM details");
    }

    /**
     * In GUI mode it shows a modal dialog with no parent window, which blocks until dismissed, and
     * the last argument is the JOptionPane message type; otherwise it prints one console line.
     */
    private void messageDisplayer(String warningMssge, String title , int jOptionPane) {
        if(isPPMInvokedUsingGUI) {
            JOptionPane.showMessageDialog(null, warningMssge, title, jOptionPane);
           } else {
                ConsoleOut.println(warningMssge);
           }
       }

    /**
     * Shows the progress status of PPM
     * @param isInstall install true
     * @param changeProgressBarStatus true / false to increase the progress with percentage
     * @param msg message to be shown in the progress show window
     */
    private void showStatus(boolean isInstall, boolean changeProgressBarStatus, String msg) {
        // Adds one percentage point only when changeProgressBarStatus is true; since every caller
        // passes false, a bar at 40 stays at 40.
        int newProgressBarStatus = getCurrentCompletedPercentage()+(changeProgressBarStatus ? 1 : 0);

        // statusMessage is sent as the status, so the text set by revert applies to its update.
        showProgressMessage(isInstall, newProgressBarStatus, msg, statusMessage);
    }

    /**
     * Shows the progress status for migration
     * @param isInstall install true / false
     * @param percent percentage that needs to be increased in the progress bar
     * @param message message to be shown in the progress show window
     * @param status status
     */
    private void showProgressMessage(boolean isInstall, int percent , String message, String status) {
        // GUI mode picks the install or the revert progress window by isInstall; console mode uses
        // the same updateProgress call for both.
        if(isPPMInvokedUsingGUI) {
            if(isInstall) {
                // The update-tools UpdateManagerUtil is written out in full because the imported
                // UpdateManagerUtil is the persistence class with the same simple name.
                com.adventnet.tools.update.UpdateManagerUtil.updateInstallUIProgress(percent, message, status);
            } else {
                com.adventnet.tools.update.UpdateManagerUtil.updateRevertUIProgress(percent, message, status);
            }
        } else {
            com.adventnet.tools.update.UpdateManagerUtil.updateProgress(percent, message, status);
        }
    }

    /**
     * Retrieves the completed percentage status of migration
     * @return current progress in percentage
     */
    private int getCurrentCompletedPercentage() {
        // Reads from the update-tools class, not from the imported persistence class.
        return com.adventnet.tools.update.UpdateManagerUtil.getCurrentCompletedPercentage();
    }

    /**
     * Copies the initPgsql script for bundled migration
     * @param props props object of install to get the home, patch version and context for the current migrating version
     */
    private void copyInitPGSQLScript(Properties props) {
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.copyInitPGSQLScript() :: Going to copy initPgsql script for historical migration");

        // Windows uses the .bat variant of the script and other systems the .sh one.
        String scriptExt = OSCheckUtil.isWindows() ? "bat" : "sh";
        // Existing DB script
        File sourceScriptFile = new File(
            serverHome.getPath() + File.separator + "bin" + File.separator + "initPgsql." + scriptExt);
        // New location of PostgreSQL script 
        File destScriptFile = new File(serverHome.getPath() + File.separator + "Patch" + File.separator + System.getProperty("12.9.mig.bkp.dir") + File.separator + "bin" + File.separator + "initPgsql." + scriptExt);

        // The source is <serverHome>/bin/initPgsql.<ext>, and the copy goes to
        // <serverHome>/Patch/<12.9.mig.bkp.dir>/bin/. FileWriter does not create missing
        // directories, so that directory must already exist; otherwise the exception is logged and
        // the timezone copy below still runs.
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.copyInitPGSQLScript() :: sourceScriptFile :: {0}", sourceScriptFile.getAbsolutePath());

        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.copyInitPGSQLScript() :: destScriptFile :: {0}", destScriptFile.getAbsolutePath());

        // Navigates the updated content inside initPgsql to the new location
        try (BufferedReader br = new BufferedReader(new FileReader(sourceScriptFile));
               BufferedWriter bw = new BufferedWriter(new FileWriter(destScriptFile));) {
               if (sourceScriptFile.exists()) {
                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.copyInitPGSQLScript() :: Going to make changes");

                String ln;

                // Copies the file line by line. Any line containing setcommonenv in any case is
                // dropped, and in every other line each DB_HOME becomes DB_HOME_OLD; for example,
                // DB_HOME/bin turns into DB_HOME_OLD/bin.
                while ((ln = br.readLine()) != null) {
                    if (ln.toLowerCase().contains("setcommonenv")) {
                        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.copyInitPGSQLScript() :: skipped writing setcommonenv line.");
                        continue;
                    } else {
                        bw.write(ln.replaceAll("DB_HOME", "DB_HOME_OLD"));
                    }

                    // newLine writes the platform line separator, whatever line ending the source
                    // used.
                    bw.newLine();
                }

                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.copyInitPGSQLScript() :: successfully updated the new file path {0}", destScriptFile.getAbsolutePath());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PGMigrateStatusProcessor.copyInitPGSQLScript() :: Exception occurred while trying to copy initPgsql script ", e);
        }

        // Copies gettimezone binary from installed pgsql bin to old pgsql bin for current migration
        String timezoneFile = OSCheckUtil.isWindows() ? "gettimezone.exe" : "gettimezone";

        File sourceTimezoneFile = new File(
            serverHome.getPath() + File.separator + "tools" + File.separator + "postgres" + File.separator + "bin" + File.separator + timezoneFile);

        // Built from the install properties home, patchversion and context rather than from
        // serverHome: <home>/Patch/<patchversion>/<context>/PostInstall/pg_migrate/pgsql_old/bin/.
        File destTimezoneFile = new File(
            props.getProperty("home") + File.separator + "Patch" + File.separator + props.getProperty("patchversion") + File.separator + props.getProperty("context") + File.separator + "PostInstall" + File.separator + "pg_migrate" + File.separator + "pgsql_old" + File.separator + "bin" + File.separator
                + timezoneFile);

        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.copyInitPGSQLScript() :: sourceTimezoneFile :: {0}", sourceTimezoneFile.getAbsolutePath());

        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.copyInitPGSQLScript() :: destTimezoneFile :: {0}", destTimezoneFile.getAbsolutePath());

        try {
            if (sourceTimezoneFile.exists()) {
                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.copyInitPGSQLScript() :: Copying files from {0} to {1}", new Object[] {sourceTimezoneFile.getAbsolutePath(), destTimezoneFile.getAbsolutePath()});
                // REPLACE_EXISTING overwrites a binary already at the destination. A missing
                // source is only logged, and no exception leaves this method.
                Files.copy(sourceTimezoneFile.toPath(), destTimezoneFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                LOGGER.log(Level.SEVERE, "PGMigrateStatusProcessor.copyInitPGSQLScript() :: {0} does not exists", sourceTimezoneFile.getAbsolutePath());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PGMigrateStatusProcessor.copyInitPGSQLScript() :: Exception occurred while trying to copy gettimezone binary ", e);
        }
    }

    /**
     * Removes the PostgresMigrationStatus entries from the DB
     */
    private void cleanupExistingSkipTablesInDB() {
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.cleanupExistingSkipTablesInDB() :: Entered to cleanup PostgresMigrationStatus");

        try {
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.cleanupExistingSkipTablesInDB() :: Going to fetch existing PostgresMigrationStatus details");

            DataObject dObj = null;

            try {
                // The fetched rows are only logged, as a record of what is about to be deleted; if
                // the fetch fails, that is logged and the delete still runs.
                dObj = DataAccess.get("PostgresMigrationStatus", (Criteria) null);
                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.cleanupExistingSkipTablesInDB() :: dObj :: {0}", dObj);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "PGMigrateStatusProcessor.cleanupExistingSkipTablesInDB() :: Exception occurred while fetching the table status from PostgresMigrationStatus table ", e);
            }

            // No criteria is added to the delete query, so it targets the whole table; errors are
            // logged and swallowed by the outer catch.
            DataAccess.delete(new DeleteQueryImpl("PostgresMigrationStatus"));

            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.cleanupExistingSkipTablesInDB() :: PostgresMigrationStatus cleanup completed successfully");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PGMigrateStatusProcessor.cleanupExistingSkipTablesInDB() :: Exception occurred while trying to cleanup PostgresMigrationStatus ", e);
        }
    }

    /**
     * Logs and removes the existing PostgresMigrationRegionalStatus entries from the DB
     */
    private void cleanupExistingPGMigrateRegionalStatus() {
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.cleanupExistingPGMigrateRegionalStatus() :: Entered to cleanup PostgresMigrationRegionalStatus");

        String selectQuery = "SELECT * FROM PostgresMigrationRegionalStatus";

        String deleteQuery = "DELETE FROM PostgresMigrationRegionalStatus";

        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement selectStmt = connection.prepareStatement(selectQuery);
                 ResultSet rs = selectStmt.executeQuery()) {

                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.cleanupExistingPGMigrateRegionalStatus() :: Going to fetch existing PostgresMigrationRegionalStatus details");

                // Each existing row is logged with its probe id, name and three product columns
                // before deletion, so the log records what gets removed.
                while (rs.next()) {
                    LOGGER.log(Level.INFO, "PROBEID={0}, PROBENAME={1}, FIREWALLANALYZER={2}, NETFLOW={3}, OPMANAGER={4}", new Object[] {rs.getLong("PROBEID"), rs.getString("PROBENAME"), rs.getInt("FIREWALLANALYZER"), rs.getInt("NETFLOW"), rs.getInt("OPMANAGER")});
                }

                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.cleanupExistingPGMigrateRegionalStatus() :: Existing PostgresMigrationRegionalStatus rows fetched successfully");
            } catch (Exception e) {
                // A failed read is caught here on its own, so the delete below still runs on the
                // same connection.
                LOGGER.log(Level.SEVERE, "PGMigrateStatusProcessor.cleanupExistingPGMigrateRegionalStatus() :: Exception occurred while trying to fetch existing PostgresMigrationRegionalStatus details ", e);
            }

            try (PreparedStatement deleteStmt = connection.prepareStatement(deleteQuery)) {
                // The DELETE has no WHERE clause, so it empties the table; a failure here is
                // handled by the outer catch and is not rethrown.
                int rows = deleteStmt.executeUpdate();

                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.cleanupExistingPGMigrateRegionalStatus() :: PostgresMigrationRegionalStatus cleanup rows :: {0}", rows);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PGMigrateStatusProcessor.cleanupExistingPGMigrateRegionalStatus() :: Exception occurred while trying to cleanup PostgresMigrationRegionalStatus ", e);
        }
    }

    /**
     * Changes no data or files: it swaps the status text, pushes one revert progress update,
     * writes the CSV markers and always returns 1.
     */
    @Override
    public int revert(Properties args) {
        OpmPostInvocationUtil.writeToCSV("PGMigrateStatusProcessor.revert() :: Started.");

        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.revert() :: Entered into revert");

        statusMessage = "Reverting PG Migrate Status";

        showStatus(false, false, "Reverting...");

        OpmPostInvocationUtil.writeToCSV("PGMigrateStatusProcessor.revert() :: Completed.");

        return 1;
    }

    /**
     * Returns the same fixed text whatever went wrong; the details exist only in the log.
     */
    @Override
    public String getErrorMsg() {
        return "Error Occurred...";
    }

    /**
     * Together with isFilesToBeBackedUp returning false, this declares no files for the updater to
     * modify or back up for this step.
     */
    @Override
    public Object[] getFilesToModify() {
        return null;
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return false;
    }
}
