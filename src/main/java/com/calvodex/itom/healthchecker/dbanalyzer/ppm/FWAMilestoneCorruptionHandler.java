/*
 * Two independent operations on the firewall analyser's tables. CheckFWAMissingTables reads the
 * table names from the product's pgsql DatabaseSchema.conf, opens its own JDBC connection from the
 * DB params conf, and checks each name against information_schema, collecting the ones absent from
 * the current schema; any error is logged and rethrown as IllegalStateException.
 * handleCorruptedTable works on the caller's connection, truncating the named table and then
 * reading one row to confirm access, and reports the outcome as a boolean rather than throwing.
 */
package com.calvodex.itom.healthchecker.dbanalyzer.ppm;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jdbc.BackupDBUtil;

/**
 * Milestone checks of the firewall analyser's tables: the tables its DatabaseSchema.conf creates
 * that the database lacks, and the repair of a report or trend table that cannot be read.
 */
public class FWAMilestoneCorruptionHandler {
    private static Logger logger = Logger.getLogger("dbanalyzer");
    /**
     * Created eagerly; it keeps no state between calls.
     */
    private static FWAMilestoneCorruptionHandler instance = new FWAMilestoneCorruptionHandler();

    public static FWAMilestoneCorruptionHandler getInstance() {
        return instance;
    }

    public List<String> CheckFWAMissingTables() {
        List<String> missingTables = new ArrayList<>();
        File schemaConf = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "FirewallAnalyzer" + File.separator + "pgsql" + File.separator + "DatabaseSchema.conf");
        // Without the schema file the result is an empty list, the same as when no table is
        // missing.
        if (!schemaConf.exists()) {
            return missingTables;
        }
        try {
            Properties dbProps = BackupDBUtil.getInstance().getDBProps(FileConstants.DBPARAMS_CONF);
            Matcher matcher = Pattern.compile("CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?\"?(\\w+)", Pattern.CASE_INSENSITIVE).matcher(new String(Files.readAllBytes(schemaConf.toPath()), "UTF-8"));
            // One connection and one prepared statement serve every name, and both are closed when
            // the loop ends or fails.
            try (Connection con = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("userName"), dbProps.getProperty("password"));
                 PreparedStatement ps = con.prepareStatement("SELECT 1 FROM information_schema.tables WHERE table_schema = current_schema() AND table_name = ?")) {
                while (matcher.find()) {
                    // The lookup uses the lower-cased name, as the catalog holds unquoted names,
                    // while the reported name keeps the file's case.
                    ps.setString(1, matcher.group(1).toLowerCase(Locale.ENGLISH));
                    try (ResultSet rs = ps.executeQuery()) {
                        if (!rs.next()) {
                            missingTables.add(matcher.group(1));
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking the firewall analyser tables", e);
            // The caller gets an exception rather than a partial list.
            throw new IllegalStateException("Firewall analyser table check could not complete", e);
        }
        logger.log(Level.INFO, "Missing firewall analyser tables :: {0}", missingTables);
        return missingTables;
    }

    /**
     * Empties the table (its rows are rebuilt from the raw data) and checks that it reads again.
     */
    public boolean handleCorruptedTable(Connection connection, String tableName) {
        try (Statement stmt = connection.createStatement()) {
            // tableName is placed into the SQL text as given, so it must already be a valid table
            // name for this connection.
            stmt.execute("TRUNCATE TABLE " + tableName);
            // If the truncate succeeds but this read fails, false is returned with the table
            // already emptied unless the caller's transaction is rolled back.
            stmt.executeQuery("SELECT 1 FROM " + tableName + " LIMIT 1").close();
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while handling the corrupted table " + tableName, e);
            return false;
        }
    }
}
