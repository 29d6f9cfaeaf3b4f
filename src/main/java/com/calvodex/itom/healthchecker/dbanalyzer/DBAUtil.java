/*
 * Static helpers for a database analyzer. Most helpers work on a DBAParams object that the caller
 * passes in, which holds caches, connection settings and the lists that each step fills in. The
 * helpers start and stop the persistence layer, and the isDBInitializedInDBA system property
 * tracks that state between calls. They build the set of tables to scan by following foreign keys
 * up and down from the configured tables, and they answer membership checks against schema config
 * files, unique-key lists and dynamic tables. Other helpers report progress to whichever installer
 * or health-check UI is active, write anomaly reports, and zip a cleanup folder with a random
 * password that is stored in UpgradeBackupDetails before the source files are deleted. The rest
 * write a restart properties file and parse the text form of maps and lists back into objects;
 * lazy loaders cache on DBAParams, so getDBParamsProps must run before getConnection.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.calvodex.itom.healthchecker.standalone.SHCConstants;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import com.zoho.toolkit.commons.archive.BaseDirInclusion;
import com.zoho.toolkit.commons.archive.SevenZip;
import com.zoho.toolkit.commons.archive.SevenZipArchiver;
import com.zoho.toolkit.commons.archive.SevenZipCompress;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jdbc.BackupDBUtil;

import org.apache.commons.io.FileUtils;

public class DBAUtil {
    
    /**
     * Every helper logs to the shared "dbanalyzer" logger, so the analyzer's output stays in one
     * log stream.
     */
    private static Logger logger = Logger.getLogger("dbanalyzer");    
    /**
     * Cache of parsed data dictionaries keyed by module name; getDataDictionaryForTable returns an
     * entry from here before it parses any XML.
     */
    private static Map<String, DataDictionary> moduleVsDDMap = new HashMap<>();
    /**
     * Cached value of the isSmartUpgrade environment variable. It stays null while the variable is
     * unset, so in that case the lookup repeats on every call.
     */
    private static String isSmartUpgrade = null;
   
    /**
     * 
     * @return flag indicating the server is running or not
     * Method to check if server is running
     */
    protected static boolean isServerRunning() {
        logger.log(Level.CONFIG, "Going to check server running status");
        String portNumber = null;
        // Starts as true so that every early return (no port file, no port, read error) reports
        // the server as running. Only a failed socket connect turns it false, so a false result
        // means nothing answered on the configured port.
        boolean isServerRunning = true;
        try {
            Properties portProps = new Properties();
            File portFile = new File(FileConstants.PORT_PROPERTIES);
            // With no port file the port cannot be probed, so the method reports running rather
            // than guessing that the server is stopped.
            if (!portFile.exists()) {
                logger.log(Level.SEVERE, "{0} file does not exists. Returning.", portFile.getAbsolutePath());
                return isServerRunning;
            }
            try (FileInputStream portStream = new FileInputStream(portFile)) {
                portProps.load(portStream);
            }
            // WEBSERVER_PORT is the only key read from the port file; when it is absent the method
            // again falls back to reporting running.
            portNumber = portProps.getProperty("WEBSERVER_PORT");
            if (portNumber == null) {
                logger.log(Level.SEVERE, "Returning isServerRunning check since the port is null");
                return isServerRunning;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while trying to get port number ", e);
            return isServerRunning;
        }
        logger.log(Level.INFO, "Going to check if service is running in portNumber :: {0}", portNumber);
        // A successful connect to localhost on that port means something is listening, which
        // counts as running. A refused connect, or a port value that new Integer cannot parse,
        // lands in the catch below and yields false.
        try (Socket socket = new Socket("localhost", new Integer(portNumber))) {
            logger.log(Level.SEVERE, "Service is running");
            return isServerRunning;
        } catch (Exception e) {
            logger.log(Level.INFO, "Service is not running. Proceeding with DBAnalyzer");
            isServerRunning = false;
            return isServerRunning;
        }
    }
    
    /**
     * 
     * @return Boolean indicating starting of DBServer and Initialization of Mickey is successful or not 
     */
    protected static boolean startDB() {
        // The system property makes the started state visible to every caller in the process, so a
        // second startDB call returns true without initializing again.
        boolean isDBInitialized = isDBInitialized();
        logger.log(Level.INFO, "isDBInitialized :: {0}", isDBInitialized);
        if (isDBInitialized) {
            logger.log(Level.INFO, "Returning without starting DB as the it is started already");
            return true;
        }
        boolean dbServerStarted = false;
        try {
            logger.log(Level.CONFIG, "Going to start DB server");
            // This property is set before initialize and is cleared again on failure here or by
            // stopDB, so it is only present while the analyzer owns the DB.
            System.setProperty("skipOpmPreProcessor", "true");
            String confPath = DBAConstants.SERVER_HOME + File.separator + "conf";
            PersistenceInitializer.initialize(confPath);
            // Marks that initialize succeeded, so the catch block can tell a failed start apart
            // from a failure while loading modules.
            dbServerStarted = true;

            // Reads every Module row sorted ascending by MODULEORDER, so loadModule runs for the
            // modules in that order, one call per row.
            SelectQueryImpl sq = new SelectQueryImpl(new Table("Module"));
            sq.addSelectColumn(new Column("Module", "*"));
            sq.addSortColumn(new SortColumn(Column.getColumn("Module", "MODULEORDER"), true));
            DataObject dataObj = DataAccess.get(sq);

            Iterator iterator = dataObj.getRows("Module");
            Row row = null;
            while (iterator.hasNext()) {
                row = (Row) iterator.next();
                PersistenceInitializer.loadModule(row.get("MODULENAME").toString());
            }
            // The started flag is set only after every module has loaded; a failure partway
            // through goes to the catch block instead.
            System.setProperty("isDBInitializedInDBA", "true");
            logger.log(Level.INFO, "Started DB and initialized Mickey successfully");
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while trying to start DB ", e);
            System.clearProperty("skipOpmPreProcessor");
            // If the DB server came up but module loading failed, the flag is set here so that the
            // stopDB check passes and the server is shut down. If initialize itself threw, the
            // flag stays unset and stopDB does nothing.
            if (dbServerStarted) {
                System.setProperty("isDBInitializedInDBA", "true");
            }
            DBAUtil.stopDB();
            return false;
        }
    }
    
    /**
     * 
     * @return boolean specifying DB is started and Mickey Initialized or not 
     */
    private static boolean isDBInitialized() {
        // Boolean.getBoolean is true only when the property exists and equals "true" ignoring
        // case; an unset property reads as false.
        return Boolean.getBoolean("isDBInitializedInDBA");
    }
    
    /**
     * Method which stops the DB Server
     */
    protected static void stopDB() {
        boolean isDBInitialized = isDBInitialized();
        logger.log(Level.INFO, "isDBInitialized :: {0}", isDBInitialized);
        // Stops only a DB that startDB marked as started. If PersistenceInitializer.stopDB throws,
        // both properties stay set and the flag still reads true.
        if (isDBInitialized) {
            try {
                logger.log(Level.CONFIG, "Going to stop the DB Server");
                PersistenceInitializer.stopDB();
                System.clearProperty("skipOpmPreProcessor");
                System.clearProperty("isDBInitializedInDBA");
                logger.log(Level.INFO, "Stopped DB successfully");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while trying to stop DB ", e);
            }
        }
    }
    
    /**
     * Method to check if the table exists in OPM DatabaseScheme. 
     * @param tableName
     * @return 
     */
    protected static boolean isOpmDBSchemaTable(String tableName, DBAParams dbaParams) {
        // Loaded lazily and cached on dbaParams. If loading throws, the field stays null and the
        // next call tries again.
        if(dbaParams.opmDbSchemaTables == null) {
            try {
                dbaParams.opmDbSchemaTables = dbaParams.dbSchemaReader.getSchemaTables(FileConstants.DATABASE_SCHEMA_CONF);
                logger.log(Level.INFO, "opmDbSchemaTables :: {0}", dbaParams.opmDbSchemaTables);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while trying to fetch opmDbSchemaTables ", e);
            }
        }
        // The table name is lowercased before lookup, so a match needs the cached list to hold the
        // name in lower case. A null or empty list always gives false.
        return dbaParams.opmDbSchemaTables != null && !dbaParams.opmDbSchemaTables.isEmpty() && dbaParams.opmDbSchemaTables.contains(tableName.toLowerCase());
    } 
    
    /**
     * Method to check if the table exists in FWA DatabaseScheme. 
     * @param tableName 
     */
    protected static boolean isFWADBSchemaTable(String tableName, DBAParams dbaParams) {
        if(dbaParams.fwaDbSchemaTables == null) {
            try {
                // The schema file is chosen by dbaParams.dbTypeDirectory, so each database type
                // reads its own DatabaseSchema.conf under conf/FirewallAnalyzer.
                String fwaDBSchemaConfPath = DBAConstants.SERVER_HOME + File.separator + "conf" + File.separator + "FirewallAnalyzer" + File.separator + dbaParams.dbTypeDirectory + File.separator + "DatabaseSchema.conf";
                logger.log(Level.INFO, "isPgSQLDB :: {0}, fwaDBSchemaConfPath :: {1}", new Object[]{dbaParams.isPgSQLDB, fwaDBSchemaConfPath});
                dbaParams.fwaDbSchemaTables = dbaParams.dbSchemaReader.getSchemaTables(fwaDBSchemaConfPath);    
                logger.log(Level.INFO, "fwaDbSchemaTables :: {0}", dbaParams.fwaDbSchemaTables);
                // FWA AS Node - Adding the AS schema conf tables as well
                logger.log(Level.INFO, "isFWADistributed :: {0}, getProductContext :: {1}", new Object[]{FrameworkUtil.isFWADistributed, FrameworkUtil.getProductContext()});
                // When FrameworkUtil.isFWADistributed is set and the product context is 1, the
                // tables of DatabaseSchema_as.conf are appended to the same cached list, so one
                // lookup covers both files.
                if (FrameworkUtil.isFWADistributed && FrameworkUtil.getProductContext() == 1) {
                    String fwaDBSchemaAsConfPath = DBAConstants.SERVER_HOME + File.separator + "conf" + File.separator + "FirewallAnalyzer" + File.separator + dbaParams.dbTypeDirectory + File.separator + "DatabaseSchema_as.conf";
                    List<String> fwaDBSchemaAsConfTables = dbaParams.dbSchemaReader.getSchemaTables(fwaDBSchemaAsConfPath);
                    logger.log(Level.INFO, "fwaDBSchemaAsConfTables :: {0}", fwaDBSchemaAsConfTables);
                    if(fwaDBSchemaAsConfTables != null) {
                        dbaParams.fwaDbSchemaTables.addAll(fwaDBSchemaAsConfTables);
                    }
                    logger.log(Level.INFO, "After add fwaDBSchemaAsConfTables :: final list of fwaDbSchemaTables :: {0}", dbaParams.fwaDbSchemaTables);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while trying to fetch fwaDbSchemaTables ", e);
            }
        }
        // Same rule as isOpmDBSchemaTable: a lowercase lookup, and false when the list could not
        // be loaded or is empty.
        return dbaParams.fwaDbSchemaTables != null && !dbaParams.fwaDbSchemaTables.isEmpty() && dbaParams.fwaDbSchemaTables.contains(tableName.toLowerCase());
    } 
    
    /**
     * Method to construct a list of unique keys which has nullable column
     * Only single column unique keys whose column is nullable are added
     * @param dbaParams
     */
    protected static void setNullableUniqueKeys(DBAParams dbaParams) {
        // Walks every table definition from the data dictionary and checks each of its unique keys
        // in turn.
        for(String table : dbaParams.tableDefinitionFromDD.keySet()) {
            List<UniqueKeyDefinition> uniqueKeys = dbaParams.tableDefinitionFromDD.get(table).getUniqueKeys();
            if(uniqueKeys != null) {
                for(UniqueKeyDefinition ukDef : uniqueKeys) {
                    boolean addUk = false;
                    for(String columnName : ukDef.getColumns()) {
                        ColumnDefinition cd = dbaParams.tableDefinitionFromDD.get(table).getColumnDefinitionByName(columnName);
                        // A key qualifies only when it has exactly one column and that column is
                        // nullable. For a key on (EMAIL) with EMAIL nullable, addUk becomes true;
                        // for a key on (A, B), the size check fails on the first column and the
                        // loop breaks with false.
                        if(cd.isNullable() && ukDef.getColumns().size() == 1) {
                            addUk = true;
                        } else {
                            addUk = false;
                            break;
                        }
                    }
                    if(addUk) {
                        // Names are stored lowercased, which matches the lowercase form used by
                        // the other name lookups on dbaParams.
                        dbaParams.nullableUniqueKeys.add(ukDef.getName().toLowerCase());
                    }
                }
            }
        }
        logger.log(Level.INFO, "Unique Keys with nullable columns :: {0}", dbaParams.nullableUniqueKeys);
    }

    protected static void setNullableUniqueKeys(String constraintName, DBAParams dbaParams) {
        logger.log(Level.INFO, "setNullableUniqueKeys(constraintName) adding newly generated UK name [" + constraintName + "] to nullableUniqueKeys");
        // Adds the given constraint name lowercased without checking its columns, so a name
        // created elsewhere is treated like the keys found by the scan above.
        dbaParams.nullableUniqueKeys.add(constraintName.toLowerCase());
        logger.log(Level.INFO, "setNullableUniqueKeys(constraintName) :: nullableUniqueKeys :: " + dbaParams.nullableUniqueKeys);
    }
    
    protected static Properties loadProperties(String fileName) throws Exception {
        Properties loadedProps = new Properties();
        File propsFile = new File(fileName);
        // A missing file returns null rather than throwing; only a failure while reading an
        // existing file raises an exception, which names the file.
        if (!propsFile.exists()) {
            return null;
        }
        try(FileInputStream fis = new FileInputStream(propsFile)) {
            loadedProps.load(fis);
            return loadedProps;
        } catch (Exception e) {
            throw new Exception("Exception occurred while fetching details from " + fileName + " ", e);
        }
    }
    
    protected static boolean existsInList(List<String> items, String searchItem) {
        // Case-insensitive linear search; an empty list returns false.
        for(String item: items) {
            if (item.equalsIgnoreCase(searchItem)) {
                return true;
            }
        }
        return false;
    }
    
    protected static boolean isUkAlteredAlready (String ukName, boolean isTD, DBAParams dbaParams) {
        boolean alteredAlready = false;
        // isTD selects the list for the table definition side, and otherwise the list for the live
        // database side; both lookups ignore case.
        if(isTD) {
            alteredAlready = DBAUtil.existsInList(dbaParams.alteredUkConstraintInTD, ukName);
            logger.log(Level.INFO, "[TD] :: ukName :: " + ukName + " alteredAlready :: " + alteredAlready);
        } else {
            alteredAlready = DBAUtil.existsInList(dbaParams.alteredUkConstraintInDB, ukName);
            logger.log(Level.INFO, "[DB] :: ukName :: " + ukName + " alteredAlready :: " + alteredAlready);
        }
        return alteredAlready;
    }
    
    protected static void setAlteredUkConstraint(String ukName, boolean isTD, DBAParams dbaParams) {
        if(isTD) {
            // Duplicates are skipped with a case-sensitive contains, while isUkAlteredAlready
            // matches case-insensitively.
            if(!dbaParams.alteredUkConstraintInTD.contains(ukName)) {
                dbaParams.alteredUkConstraintInTD.add(ukName);
            }
            logger.log(Level.INFO, "alteredUkConstraintInTD :: " + dbaParams.alteredUkConstraintInTD);
        } else {
            if(!dbaParams.alteredUkConstraintInDB.contains(ukName)) {
                dbaParams.alteredUkConstraintInDB.add(ukName);
            }
            logger.log(Level.INFO, "alteredUkConstraintInDB :: " + dbaParams.alteredUkConstraintInDB);
        }
    }
    
    protected static boolean isNamedUK(String tableName, String ukName, boolean isTD, DBAParams dbaParams) {
        // The table name must match a key of tableVsNamedUniqueKeys exactly; otherwise the method
        // falls through to false.
        if(dbaParams.tableVsNamedUniqueKeys.containsKey(tableName)) {
            Map<String, List<String>> namedUniqueKeysVsCols = dbaParams.tableVsNamedUniqueKeys.get(tableName);
            Set<String> keySet = namedUniqueKeysVsCols.keySet();
            // On the table definition side the key name must match exactly. On the database side
            // it is compared ignoring case, since a database may report names in a different case.
            if(isTD) {
                if(keySet.contains(ukName)) {
                    logger.log(Level.INFO, "isTD ["+isTD+"], ukName :: "+ ukName +" isNamedUK : true");
                    return true;
                }
            } else {
                for(String uk : keySet) {
                    if (uk.equalsIgnoreCase(ukName)) {
                        logger.log(Level.INFO, "isTD ["+isTD+"], ukName :: " + ukName + " isNamedUK : true");
                        return true;
                    }
                }
            }
        }
        logger.log(Level.INFO, "isTD ["+isTD+"], ukName :: " + ukName + " isNamedUK : false");
        return false;
    }
    
    public static void showDBAnalyzerProgress(DBAConstants.DBAType dbaType, String currentStatus, int percent) {
        // Nothing is shown while isRestartAction is set, and only the PPM analyzer type reports
        // progress.
        if(!Boolean.getBoolean("isRestartAction")) {
            if (dbaType == DBAConstants.DBAType.PPM) {
                String processMsg = "Validating database health. This may take some time.";
                // A null status is replaced by a default, so every UI receives a non-null status
                // line.
                currentStatus = currentStatus == null ? "Analyzing database health" : currentStatus;
                // The first match wins: the "mode" property sends progress to the install UI, then
                // the server health check progress, then console output for smart upgrade, and
                // otherwise the update manager.
                if (Boolean.getBoolean("mode")) {
                    UpdateManagerUtil.updateInstallUIProgress(percent, currentStatus, processMsg);
                } else if (SHCConstants.IS_SERVER_HEALTH_CHECK) {
                    UpgradeSHCCommonUtil.getInstance().updateProgress(percent, currentStatus, processMsg);
                } else {
                    logger.log(Level.INFO, "Checking whether the current upgrade is from smart upgrade [ {0} ]", DBAUtil.isSmartUpgrade());
                    if (DBAUtil.isSmartUpgrade()) {
                        // With a null status at 40 percent this prints "Validating database
                        // health. This may take some time.  Analyzing database health  40%
                        // Completed", with two spaces between the parts.
                        String message = processMsg.trim() + "  " + currentStatus.trim() + "  " + percent + "% Completed";
                        logger.log(Level.INFO, "Printing the progress message [ {0} ]", message);
                        ConsoleOut.println(message);
                    } else {
                        UpdateManagerUtil.updateProgress(percent, currentStatus, processMsg);
                    }
                }
            }
        }
    }
    
    protected static void removeOldLogs(DBAParams dbaParams) {
        logger.log(Level.INFO, "Going to remove old logs under logs/{0} & conf/{1}", new Object[]{"ServerHealthCheck", "ServerHealthCheck"});
        // The same retention rule applies both to the log folder and to conf/ServerHealthCheck.
        String[] srcPath = {DBAConstants.LOG_FOLDER_PATH, DBAConstants.SERVER_HOME + File.separator + "conf"+File.separator+"ServerHealthCheck"};
        for (int i = 0; i < srcPath.length; i++) {
            File srcDir = new File(srcPath[i]);
            if (srcDir.isDirectory()) {
                // Only subdirectories are counted and deleted; plain files in these folders are
                // left alone.
                File[] fileList = srcDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.isDirectory();
                    }
                });
                // File sorts by path name, so the reverse order puts the highest names first, and
                // those are the ones kept.
                Arrays.sort(fileList, Collections.reverseOrder());
                // The deletion index starts at getLogFolderCount() - 1. With a count of 3 and five
                // folders sorted descending, indices 2, 3 and 4 are deleted, so two folders
                // remain.
                int length = dbaParams.analyzerConfig.getLogFolderCount() - 1;
                logger.log(Level.INFO, "length of folder to be maintained :: {0}, srcDir :: {1}, current length :: {2}", new Object[]{length, srcDir.getAbsolutePath(), fileList.length});
                for (; length < fileList.length; length++) {
                    try {
                        File folToDelete = fileList[length];
                        // A failed delete is logged and the loop goes on to the next folder.
                        FileUtils.deleteDirectory(folToDelete);
                        logger.log(Level.INFO, "folToDelete :: {0}", folToDelete.getAbsolutePath());
                    } catch (IOException e) {
                        logger.log(Level.SEVERE, "Exception occurred while deleting the folder ", e);
                    }
                }
            }
        }
    }
    
    protected static void moveAndCopyLogs(String analyzerName) {
        // In the standalone server health check the logs stay where they are, and nothing is moved
        // or copied.
        if (SHCConstants.IS_SERVER_HEALTH_CHECK) {
            logger.log(Level.INFO, "Skipping the move and copy logs for standalone server health check");
            return;
        }
        File srcDir = new File(DBAConstants.LOG_FOLDER_PATH);
        if (srcDir.isDirectory()) {
            File destDir = new File(DBAConstants.LOG_FOLDER_PATH + File.separator + analyzerName);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            logger.log(Level.INFO, "Going to move the log file into folder {0}", destDir.getAbsoluteFile());
            // Only plain files directly under the log folder are moved; subfolders, including
            // earlier analyzer folders, stay where they are.
            File[] fileList = srcDir.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isFile()) {
                    try {
                        // REPLACE_EXISTING lets a rerun with the same analyzerName overwrite files
                        // from the previous run, and a failure on one file does not stop the rest.
                        Files.move(Paths.get(fileList[i].getPath()), Paths.get(DBAConstants.LOG_FOLDER_PATH + File.separator + analyzerName + File.separator + fileList[i].getName()), StandardCopyOption.REPLACE_EXISTING);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occurred while trying to move the dbanalyzer logs file ", e);
                    }
                }
            }
            logger.log(Level.INFO, "dbanalyzer report exists in [ {0} ]", destDir.toPath());
            logger.log(Level.INFO, "Going to copy the log folder into conf directory");
            try {
                // The whole analyzer folder is then copied under conf/ServerHealthCheck, which is
                // also one of the locations pruned by removeOldLogs.
                FileUtils.copyDirectory(destDir, new File(DBAConstants.SERVER_HOME + File.separator + "conf"+File.separator+"ServerHealthCheck" + File.separator + analyzerName));
                if (!SHCConstants.IS_SERVER_HEALTH_CHECK) {
                    logger.log(Level.CONFIG, "Diff report is available at {0}{1}{2}", new Object[]{destDir, File.separator, System.getProperty("dbanalyzer.diff.report")});
                }
                // The diff report name is cleared after it has been logged, so a later run does
                // not report a stale file.
                System.clearProperty("dbanalyzer.diff.report");
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Exception occurred while trying to copy the dbanalyzer logs file ", e);
            }
        }
    }
    
    /**
     * Method to get the tables including dependent tables based on complete dd scan
     */
    private static void loadDDCompleteTablesToScan(DBAParams dbaParams) {
        // With no configured tables nothing is built and dbaParams.ddCompleteTablesToScan stays
        // null.
        if(dbaParams.analyzerConfig.getDDTablesToScan() != null) {
            List<String> ddCompleteTablesToScan = new ArrayList<>();
            try {
                ddCompleteTablesToScan.addAll(dbaParams.analyzerConfig.getDDTablesToScan());
                logger.log(Level.INFO, "ddCompleteTablesToScan :: {0}", ddCompleteTablesToScan);

                // The configured tables are grouped by their module, so each module's data
                // dictionary is parsed only once in the child pass.
                Map<String, List<String>> tableModuleMap = new HashMap<>();
                Set<String> tableSet = new LinkedHashSet<>();
                Set<String> allTableSet = new LinkedHashSet<>();

                for (String tableName : ddCompleteTablesToScan) {
                    String moduleName = MetaDataUtil.getModuleNameOfTable(tableName);
                    List<String> moduleTableList = new ArrayList<>();
                    if (tableModuleMap.containsKey(moduleName)) {
                        moduleTableList = tableModuleMap.get(moduleName);
                    }
                    moduleTableList.add(tableName);
                    tableModuleMap.put(moduleName, moduleTableList);
                }
                logger.log(Level.INFO, "tableModuleMap :: {0}", tableModuleMap);

                List<String> allParentTables = new ArrayList<>();
                List<String> allChildTables = new ArrayList<>();

                for (String moduleName : tableModuleMap.keySet()) {
                    if (moduleName != null) {
                        // dd-files.xml is used when present, and data-dictionary.xml otherwise;
                        // the same choice is made in the parent pass and in
                        // getDataDictionaryForTable.
                        File ddFiles = new File(DBAConstants.SERVER_HOME + File.separator + "conf" + File.separator + moduleName + File.separator + "dd-files.xml");
                        File dataDictionary = new File(DBAConstants.SERVER_HOME + File.separator + "conf" + File.separator + moduleName + File.separator + "data-dictionary.xml");
                        DataDictionary dd = null;
                        if(ddFiles.exists()) {
                            dd = DataDictionaryParser.getDataDictionary(ddFiles.toURL());
                        } else if(dataDictionary.exists()) {
                            dd = DataDictionaryParser.getDataDictionary(dataDictionary.toURL());
                        }
                        logger.log(Level.INFO, "DD Loaded for (child fetching) moduleName :: {0}", moduleName);
                        List<String> moduleTables = tableModuleMap.get(moduleName);
                        // For each configured table that other tables refer to, every descendant
                        // table is collected through the referring foreign keys.
                        for (String moduleTable : moduleTables) {
                            TableDefinition td = dd.getTableDefinitionByName(moduleTable);
                            if (td != null && MetaDataUtil.getReferringForeignKeyDefinitions(td.getTableName()) != null) {
                                logger.log(Level.INFO, "Going to fetch child table for moduleTable :: {0}", moduleTable);
                                List<String> childTables = getAllChildTables(MetaDataUtil.getReferringForeignKeyDefinitions(td.getTableName()));
                                allChildTables.addAll(childTables);
                            }
                        }
                    }
                }

                // The parent pass visits every module, because the child tables found above can
                // belong to modules that no configured table belongs to.
                for (Object moduleNameObj : MetaDataUtil.getAllModuleNames()) {
                    String moduleName = moduleNameObj.toString();
                    if (moduleName != null) {
                        File ddFiles = new File(DBAConstants.SERVER_HOME + File.separator + "conf" + File.separator + moduleName + File.separator + "dd-files.xml");
                        File dataDictionary = new File(DBAConstants.SERVER_HOME + File.separator + "conf" + File.separator + moduleName + File.separator + "data-dictionary.xml");
                        DataDictionary dd = null;
                        if(ddFiles.exists()) {
                            dd = DataDictionaryParser.getDataDictionary(ddFiles.toURL());
                        } else if(dataDictionary.exists()) {
                            dd = DataDictionaryParser.getDataDictionary(dataDictionary.toURL());
                        }
                        logger.log(Level.INFO, "DD Loaded for (parent fetching) moduleName :: {0}", moduleName);
                        // The candidates for this module are all child tables plus this module's
                        // configured tables; the filter below keeps only those that belong to the
                        // module.
                        Set<String> moduleTables = new LinkedHashSet<>();
                        moduleTables.addAll(allChildTables);
                        if(tableModuleMap.get(moduleName) != null) {
                            moduleTables.addAll(tableModuleMap.get(moduleName));
                        }
                        for (String moduleTable : moduleTables) {
                            // The module check ensures that td is looked up in the data dictionary
                            // parsed for this module.
                            if (MetaDataUtil.getModuleNameOfTable(moduleTable).equals(moduleName)) {
                                TableDefinition td = dd.getTableDefinitionByName(moduleTable);
                                if(td != null) {
                                    List<ForeignKeyDefinition> fkDefs = new ArrayList<>();
                                    fkDefs = td.getForeignKeyList();
                                    if (fkDefs != null && fkDefs.size() > 0) {
                                        logger.log(Level.INFO, "Going to fetch parent table for moduleTable :: {0}", moduleTable);
                                        List<String> parentTables = getAllParentTables(fkDefs);
                                        allParentTables.addAll(parentTables);
                                    }
                                }
                            }
                        }
                    }
                }
                // The ordered set keeps parents first and then children, and removes repeats among
                // them.
                tableSet.addAll(allParentTables);
                tableSet.addAll(allChildTables);
                logger.log(Level.INFO, "parent table of modified tables :: {0}", allParentTables);
                logger.log(Level.INFO, "child table of modified tables :: {0}", allChildTables);

                // Lowercased for the same case-insensitive comparisons used by the other table
                // lookups.
                for (String tableName : tableSet) {
                    allTableSet.add(tableName.toLowerCase());
                }

                dbaParams.ddCompleteTablesToScan = new ArrayList<>();
                // The configured tables come first in lower case, followed by the related tables.
                // A configured table that is also a parent or child can therefore appear twice.
                dbaParams.ddCompleteTablesToScan = ddCompleteTablesToScan.stream().map(String::toLowerCase).collect(Collectors.toList());
                dbaParams.ddCompleteTablesToScan.addAll(allTableSet);
                logger.log(Level.INFO, "ddCompleteTablesToScan with parent tables :: {0}", dbaParams.ddCompleteTablesToScan);
            } catch (Exception e) {
                // After a failure before the assignment above, the field stays null, so
                // populateDDCompleteTables tries the whole load again on its next call.
                logger.log(Level.SEVERE, "Exception occurred while trying to loadDDCompleteTablesToScan ", e);
            }
        }
    }
    
    protected static List<String> getAllChildTables(List<ForeignKeyDefinition> fkDefs) {
        List<String> childTables = new ArrayList<>();
        try {
            // Self-referencing keys are removed from the list that was passed in, not from a copy.
            // This keeps a table that refers to itself from recursing into itself forever.
            List<ForeignKeyDefinition> selfRefFKList = validateSelfReferncingParent(fkDefs);
            if (selfRefFKList.size() > 0) {
                fkDefs.removeAll(selfRefFKList);
            }
           
            // Depth first: each slave table is added, followed by its own descendants, so a table
            // reachable by two paths is listed twice.
            for (ForeignKeyDefinition fkDef : fkDefs) {
                childTables.add(fkDef.getSlaveTableName());
                if (MetaDataUtil.getTableDefinitionByName(fkDef.getSlaveTableName()) != null
                        && MetaDataUtil.getReferringForeignKeyDefinitions(fkDef.getSlaveTableName()) != null) {
                    List<String> allChildTables = getAllChildTables(MetaDataUtil.getReferringForeignKeyDefinitions(fkDef.getSlaveTableName()));
                    childTables.addAll(allChildTables);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while trying to getAllChildTables ", e);
        }
        logger.log(Level.INFO, "childTables :: {0}", childTables);
        return childTables;
    }
    
    private static List<String> getAllParentTables(List<ForeignKeyDefinition> fkDefs) {
        List<String> parentTables = new ArrayList<>();
        try {
            // Same self-reference removal as in getAllChildTables, applied to the list the caller
            // passed in.
            List<ForeignKeyDefinition> selfRefFKList = validateSelfReferncingParent(fkDefs);
            if (selfRefFKList.size() > 0) {
                fkDefs.removeAll(selfRefFKList);
            }
            for (ForeignKeyDefinition fkDef : fkDefs) {
                parentTables.add(fkDef.getMasterTableName());
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(fkDef.getMasterTableName());
                // Recurses through the foreign keys of each master table, so grandparents and
                // higher are included, depth first.
                if (td != null && td.getForeignKeyList().size() > 0) {
                    List<String> allParentTables = getAllParentTables(MetaDataUtil.getTableDefinitionByName(fkDef.getMasterTableName()).getForeignKeyList());
                    parentTables.addAll(allParentTables);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while trying to getAllParentTables ", e);
        }
        logger.log(Level.INFO, "parentTables :: {0}", parentTables);
        return parentTables;
    }
    
    private static List<ForeignKeyDefinition> validateSelfReferncingParent(List<ForeignKeyDefinition> fkDefs) {
        List<ForeignKeyDefinition> selfRefFKList = new ArrayList<>();
        for (ForeignKeyDefinition fkDef : fkDefs) {
            // A key counts as self-referencing when its master and slave table names are equal,
            // compared with case.
            if (fkDef.getMasterTableName().equals(fkDef.getSlaveTableName())) {
                logger.log(Level.INFO, "Self Referencing FK :: {0}", fkDef.getName());
                selfRefFKList.add(fkDef);
            }
        }
        return selfRefFKList;
    }
    
    protected static void populateDDCompleteTables(DBAParams dbaParams) {
        // The scan list is built at most once per DBAParams; later calls reuse it unless the
        // earlier build left it null.
        if(dbaParams.ddCompleteTablesToScan == null) {
            DBAUtil.loadDDCompleteTablesToScan(dbaParams);
        }
    }
    
    protected static String getDBSpecificColumnName(String columnName, boolean isPgSQL) {
        // PostgreSQL names are quoted only for the listed reserved words or when they contain a
        // space. For example, "Order" becomes "\"Order\"" and "Name" stays Name.
        if (isPgSQL) {
            if (columnName.equalsIgnoreCase("USER") || columnName.equalsIgnoreCase("ORDER") || columnName.equalsIgnoreCase("GROUP") || columnName.equalsIgnoreCase("CREATE") || columnName.equalsIgnoreCase("FROM") || columnName.equalsIgnoreCase("TO") || columnName.contains(" ")) {
                return "\"" + columnName + "\"";
            }
        }
        else {
            // Every other database gets bracket quoting for every name, so "Name" becomes
            // "[Name]".
            return "[" + columnName + "]";
        }
        return columnName;
    }

    protected static List<String> getDBSpecificColumnName(List<String> columnNameList, boolean isPgSQL) {
        // Quotes each name with the single-name rules; the order of the input list is kept.
        List<String> dbSpecificColumnNameList = new ArrayList<>();
        for(String columnName : columnNameList) {
            dbSpecificColumnNameList.add(getDBSpecificColumnName(columnName, isPgSQL));
        }
        return dbSpecificColumnNameList;
    }
    
    protected static DataDictionary getDataDictionaryForTable(String tableName, boolean isPPM) {
        DataDictionary dd = null;
        try {
            String moduleName = MetaDataUtil.getModuleNameOfTable(tableName);
            logger.log(Level.INFO, "moduleName ::  {0}", moduleName);
            // A cached dictionary for the module is returned without reading any file.
            if(moduleVsDDMap.containsKey(moduleName)) {
                dd = moduleVsDDMap.get(moduleName);
            } else {
                String confDir = PureUtils.rootDir + File.separator + "conf";
                // Outside PPM the dictionary comes from the running installation's conf folder. In
                // PPM it comes from the patch's PreInstall tree, or from the SHC patch folder when
                // SHCConstants.IS_SERVER_HEALTH_CHECK is set.
                if(isPPM) {
                    confDir = System.getProperty("server.dir") + File.separator + "Patch" + File.separator
                            + System.getProperty("patchversion") + File.separator + System.getProperty("context") + File.separator
                            + "PreInstall" + File.separator + "conf" + File.separator + "itomhealthchecker" + File.separator + "conf";

                    if (SHCConstants.IS_SERVER_HEALTH_CHECK) {
                        confDir = SHCConstants.SHC_PATCH + File.separator + "conf" + File.separator + "itomhealthchecker" + File.separator
                                                + "conf";
                    }
                }
                logger.log(Level.INFO, "confDir ::  {0}", confDir);
                File ddFiles = new File(confDir + File.separator + moduleName + File.separator + "dd-files.xml");
                File dataDictionary = new File(confDir + File.separator + moduleName + File.separator + "data-dictionary.xml");

                // When neither dd-files.xml nor data-dictionary.xml exists, or parsing throws, the
                // method returns null.
                if (ddFiles.exists()) {
                    dd = DataDictionaryParser.getDataDictionary(ddFiles.toURL());
                } else if (dataDictionary.exists()) {
                    /* For modules not having dd-files.xml */
                    dd = DataDictionaryParser.getDataDictionary(dataDictionary.toURL());
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while retrieving DataDictionary", ex);
        }
        return dd;
    }
    
    protected static boolean isCentralHasEssToEEMigratedProbe(DBAParams dbaParams) {
        // -1 marks the count as not yet queried; any other value is the cached count from an
        // earlier call.
        if (dbaParams.essToEEMigratedProbeCount != -1) {
            logger.log(Level.INFO, "isCentralHasEssToEEMigratedProbe From cache dbaParams.essToEEMigratedProbeCount :: {0}", dbaParams.essToEEMigratedProbeCount);
            return dbaParams.essToEEMigratedProbeCount > 0;
        }
        ResultSet rs = null;
        PreparedStatement stmt = null;
        // Counts BatchStartID rows with StartID above 1, but only while CentralDetails has no
        // non-null NOCServerProtocol value. COUNT of a column skips nulls, so a single non-null
        // entry makes the count 0.
        String query = "SELECT COUNT(StartID) from BatchStartID where (SELECT COUNT(NOCServerProtocol) from CentralDetails) = 0 and StartID > 1;";
        try {
            stmt = dbaParams.connection.prepareStatement(query);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // The count is cached only after a successful query; an exception or an empty
                // result returns false and leaves it at -1, so the next call queries again.
                dbaParams.essToEEMigratedProbeCount = rs.getInt(1);
                logger.log(Level.INFO, "isCentralHasEssToEEMigratedProbe dbaParams.essToEEMigratedProbeCount :: {0}", dbaParams.essToEEMigratedProbeCount);
                return dbaParams.essToEEMigratedProbeCount > 0;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while checking isCentralHasEssToEEMigratedProbe ", ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing ResultSet ", ex);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing Statement ", ex);
            }
        }
        return false;
    }
    
    protected static boolean isDynamicTable(String tableName, DBAParams dbaParams) {
        // Case-insensitive match against the keys of dynamicTablesMap; the map values are not
        // read.
        for (String dynamicTableName : dbaParams.dynamicTablesMap.keySet()) {
            if (dynamicTableName.equalsIgnoreCase(tableName)) {               
                logger.log(Level.INFO, "Table [{0}] is a dynamic table",tableName);
                return true;
            }
        }
        return false;
    }
    
    protected static Properties getDBParamsProps(DBAParams dbaParams) throws Exception {
        // Read once and cached on dbaParams; getConnection reads the same cached object.
        if (dbaParams.dbParamsProps == null) {
            try {
                logger.log(Level.INFO, "Reading databaseParams.conf file from : " + FileConstants.DBPARAMS_CONF);
                dbaParams.dbParamsProps = BackupDBUtil.getInstance().getDBProps(FileConstants.DBPARAMS_CONF);
                // A null or empty result counts as a failure and is thrown, then wrapped by the
                // catch below with the cause attached.
                if (dbaParams.dbParamsProps == null || dbaParams.dbParamsProps.isEmpty()) {
                    throw new Exception("Error Occurred while fetching details from DatabaseParams.conf ");
                }
                logger.log(Level.INFO, "DB Server :: {0}", dbaParams.dbParamsProps.getProperty("dbServerName"));
            } catch (Exception ex) {
                throw new Exception("Error Occurred while fetching details from DatabaseParams.conf ", ex);
            }
        }
        return dbaParams.dbParamsProps;
    }
    
    protected static Connection getConnection(DBAParams dbaParams) throws Exception {
        Connection conn = null;
        try {            
            // Needs dbaParams.dbParamsProps to be loaded already, so getDBParamsProps has to be
            // called first. The driver, url, user name and password all come from that file.
            Class.forName(dbaParams.dbParamsProps.getProperty("driverName"));        
            conn = DriverManager.getConnection(dbaParams.dbParamsProps.getProperty("url"), dbaParams.dbParamsProps.getProperty("userName"), dbaParams.dbParamsProps.getProperty("password"));    
            return conn; 
        } catch(Exception ex) {
            throw new Exception("Exception occured while trying to get connection from server ", ex);
        }
    }

    protected static void writeAnamoliesToFiles(String fileName, String anomalyType, Map<String, Map<String, Integer>> anomalyCountMap) {
        // An empty map writes no file at all, not even an empty one.
        if (!anomalyCountMap.isEmpty()) {
            BufferedWriter bufferedWriter = null;
            // The file path is the directory and the file name joined with no separator, so the
            // property value must end with one; when it is unset or empty, nothing is written.
            String backupDir = System.getProperty("DBAnalyzer_Cleanup_Dir", "");
            if (!backupDir.isEmpty()) {
                logger.log(Level.INFO, "Proceeding to write {0} in file {1}. anomalyCountMap :: {2}", new Object[]{anomalyType, fileName, anomalyCountMap});
                String filePath = backupDir + fileName + ".txt";
                String anomalyContent = "";

                for (Map.Entry<String, Map<String, Integer>> entry : anomalyCountMap.entrySet()) {
                    Map<String, Integer> anomalyColumnvsCountMap = entry.getValue();
                    // For table T1 with {c1=3, c2=1} the line reads "Orphaned :: TableName -  T1
                    // :: Column Name - c1, Deleted Row Count - 3 |  :: Column Name - c2, Deleted
                    // Row Count - 1", where the trailing " | " is cut just below.
                    anomalyContent = anomalyContent + anomalyType + " :: TableName -  " + entry.getKey();
                    for (Map.Entry<String, Integer> anomalyColumnvsCount : anomalyColumnvsCountMap.entrySet()) {
                        anomalyContent += " :: Column Name - " + anomalyColumnvsCount.getKey() + ", Deleted Row Count - " + String.valueOf(anomalyColumnvsCount.getValue()) + " | ";
                    }
                    // Drops the last three characters (the final " | ") and ends the table's line
                    // with a newline.
                    anomalyContent = anomalyContent.substring(0, anomalyContent.length() - 3) + "\n";
                }
                // Drops the newline after the last table, so the file has no trailing line break.
                anomalyContent = anomalyContent.substring(0, anomalyContent.length() - 1);
                try {
                    File anomalyFile = new File(filePath);
                    // createNewFile leaves an existing file in place, and FileWriter then
                    // overwrites its content.
                    anomalyFile.createNewFile();
                    bufferedWriter = new BufferedWriter(new FileWriter(anomalyFile));
                    bufferedWriter.write(anomalyContent);
                    logger.log(Level.INFO, "{0} written in file.", anomalyType);
                    bufferedWriter.flush();
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while writing diff to file ", ex);
                } finally {
                    try {
                        if (bufferedWriter != null) {
                            bufferedWriter.close();
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception while closing writer ", ex);
                    }
                }
            } else {
                logger.log(Level.SEVERE, "DBAnalyzer_Cleanup_Dir property not found (or) empty :: {0}.", System.getProperty("DBAnalyzer_Cleanup_Dir"));
            }
        } else {
            logger.log(Level.INFO, "{0} collection used is empty.", anomalyType);
        }
    }

    protected static void zipDBAnalyzerCleanup(DBAParams dbaParams) {
        try {
            // Works on the same cleanup folder that writeAnamoliesToFiles writes into; with the
            // property unset or empty, nothing is zipped or deleted.
            String baseDirPath = System.getProperty("DBAnalyzer_Cleanup_Dir", "");
            logger.log(Level.INFO, "Base directory :: {0}", baseDirPath);
            if (!baseDirPath.isEmpty()) {
                File baseDir = new File(baseDirPath);
                ITOMSecurityUtil securityUtil = ITOMSecurityUtil.getInstance();
                // A new random password for each archive; the only copy kept is the one stored by
                // storeBackupDetails.
                String zipPassword = securityUtil.getBase64RandomKey();
                SevenZipArchiver sevenZArchiver = null;
                SevenZipCompress sevenZCompressBuilder = null;
                SevenZipCompress.Builder sevenZipBuilder = null;
                String archiverDir = FileConstants.ARCHIVER_DIR;
                File zipFile = new File(baseDirPath + File.separator + "DBAnalyzer_Cleanup.zip");
                List<String> includeFileList = new ArrayList<>();
                List<String> excludeFileList = new ArrayList<>();
                // These three audit files are left out of the archive and are also kept by the
                // delete step below.
                excludeFileList.add("duplicate_audit.txt");
                excludeFileList.add("orphaned_audit.txt");
                excludeFileList.add("null_rows_audit.txt");
                // Collects absolute paths of every file under the base folder, at any depth, minus
                // the excluded names; this happens before the archive itself is written.
                listFilesFromDir(baseDir, includeFileList, excludeFileList);
                logger.log(Level.INFO, "archiverDir :: {0}, zipFile :: {1}, includeFileList :: {2}", new Object[]{archiverDir, zipFile, includeFileList});
                // The archiver tool is loaded from FileConstants.ARCHIVER_DIR, and the archive is
                // written to DBAnalyzer_Cleanup.zip inside the base folder.
                sevenZArchiver = SevenZip.archiverBaseDir(new File(archiverDir).toPath());

                sevenZipBuilder = SevenZip.compressBuilder().archiveFile(zipFile.toPath())
						.baseDirectory(baseDir.toPath()).entriesToInclude(includeFileList).validateExtension(false);

                // Password protection is set, and BaseDirInclusion.ENTIRE is passed to the builder
                // for the base directory.
                sevenZipBuilder = sevenZipBuilder.password(zipPassword.toCharArray()).baseDirInclusion(BaseDirInclusion.ENTIRE);
                sevenZCompressBuilder = sevenZipBuilder.build();
                sevenZArchiver.compress(sevenZCompressBuilder);

                // Files are deleted only after the password has been saved. If storing fails the
                // originals are kept, since the archive could not be opened without the password.
                if (storeBackupDetails(zipPassword, baseDir, excludeFileList)) {
                    deleteFilesFromDirectory(baseDir.getAbsolutePath(), excludeFileList, dbaParams);
                }
            } else {
                logger.log(Level.INFO, "Base directory does not exists.");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while zipping file ", ex);
        }
    }

    protected static void listFilesFromDir(File directory, List fileList, List excludeFileList) {
        // listFiles returns null for a path that is not a readable directory; in that case nothing
        // is added.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    String fileName = file.getName();
                    logger.log(Level.INFO, "fileName :: {0}", file.getAbsolutePath());
                    // Exclusion matches the bare file name, so an excluded name is skipped in
                    // every subfolder too.
                    if (!excludeFileList.contains(fileName)) {
                        fileList.add(file.getAbsolutePath());
                    } else {
                        logger.log(Level.INFO, "Excluding file {0} in zipping.", file.getAbsolutePath());
                    }
                } else if (file.isDirectory()) {
                    listFilesFromDir(file, fileList, excludeFileList);
                }
            }
        }
    }
    
    protected static boolean storeBackupDetails(String zipPassword, File baseDir, List excludeFileList) throws Exception {
        try {
            Timestamp currentTimeStamp = new Timestamp(System.currentTimeMillis());
            /*  Forming UpgradeBackupDetails table response  */
            Row backupTableRow = new Row("UpgradeBackupDetails");
            // The row records only the password and the current time; the ID is read back after
            // the add.
            backupTableRow.set("BACKUP_PASSWORD", zipPassword);
            backupTableRow.set("LAST_UPDATED", currentTimeStamp);
            DataObject dObj = DataAccess.constructDataObject();
            dObj.addRow(backupTableRow);
            DataAccess.add(dObj);
            // A failure while building or adding the row is logged and returns false, which keeps
            // the cleanup files in place.
            logger.log(Level.INFO, "storeBackupDetails() :: Cleanup details stored in DB under ID {0} successfully.", backupTableRow.get("ID").toString());
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "storeBackupDetails() :: Exception occured while storing cleanup details in DB. ", ex);
            return false;
        }
    }

    protected static void deleteFilesFromDirectory(String filePath, List excludeList, DBAParams dbaParams) {
        logger.log(Level.INFO, "filePath :: {0}, excludeList :: {1}", new Object[]{filePath, excludeList});
        /* Vaidating if the path contains .. */
        if (filePath.contains("..")) {
            logger.log(Level.SEVERE, "Path contains .. hence skipping the path :: {0}", filePath);
            return;
        }
        /* Path should always start with server home */
        if (dbaParams.isWindows) {
            // On Windows, forward slashes are turned into backslashes so the prefix check below
            // compares paths in the same form.
            filePath = filePath.replaceAll("/", "\\\\");
        }
        // Only paths under the process working directory plus a separator are deleted; anything
        // else is logged and skipped.
        String serverHome = System.getProperty("user.dir") + File.separator;
        logger.log(Level.INFO, "serverHome :: {0}", serverHome);
        if (!filePath.startsWith(serverHome)) {
            logger.log(Level.SEVERE, "Path is outside home directory. Hence skipping the path :: {0}", filePath);
            return;
        }

        File delDirec = new File(filePath);
        if (delDirec.exists()) {
            String[] listOfFiles = delDirec.list();
            if (listOfFiles != null) {
                int length = listOfFiles.length;
                for (int i = 0; i < length; i++) {
                    String innerFilePath = filePath + File.separator + listOfFiles[i];
                    File innerFile = new File(innerFilePath);
                    // Subfolders are emptied first by recursion, so the delete that follows can
                    // remove the subfolder once it is empty.
                    if (innerFile.isDirectory()) {
                        deleteFilesFromDirectory(innerFilePath, excludeList, dbaParams);
                    }
                    // Excluded names and the archive DBAnalyzer_Cleanup.zip are never deleted. A
                    // file that cannot be deleted now is scheduled for deletion when the JVM
                    // exits.
                    if (!excludeList.contains(innerFile.getName()) && !"DBAnalyzer_Cleanup.zip".equalsIgnoreCase(innerFile.getName())) {
                        if (innerFile.delete()) {
                            logger.log(Level.INFO, "File {0} has been deleted.", innerFilePath);
                        } else {
                            logger.log(Level.INFO, "File {0} NOT deleted. Trying to delete on exit.", innerFilePath);
                            innerFile.deleteOnExit();
                        }
                    } else {
                        logger.log(Level.INFO, "File {0} excluded from delete.", innerFilePath);
                    }
                }
            }
            //Delete the directory if excludeid files not present
            if (excludeList.isEmpty()) {
                delDirec.delete();
                logger.log(Level.INFO, "Directory {0} has been deleted....", filePath);
            }
        }
    }
    
    protected static boolean getConsent() {
        try {
            String choice = "";
            String popUpMessage = "We strongly recommend backing up your configurations before executing the script.\n"
                    + "To perform the backup operation, go to <PRODUCT_HOME>/bin/backup and run BackupDB.sh/bat.\n\n"
                    + "WARNING: Failure to backup configurations can result in permanent loss of data.\n\n"
                    + "Enter 1 if you have taken the backup and wish to proceed.\n"
                    + "Enter any other value if you wish to abort and take the backup.\n\n";

            // The server role from the interfaces list selects the prompt text; one fixed role
            // class name gets the wording that also mentions the probes.
            Properties prp = NmsUtil.loadInterfacesList();
            String serverRoleImpl = prp.getProperty("serverRole");
            logger.log(Level.INFO, "serverRoleImpl :: {0}", serverRoleImpl);
            
            if ("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral".equals(serverRoleImpl)) {
                popUpMessage = "We strongly recommend backing up your configurations for central and all the probes before executing the script.\n"
                        + "To perform the backup operation, go to <PRODUCT_HOME>/bin/backup and run BackupDB.sh/bat.\n\n"
                        + "WARNING: Failure to backup configurations can result in permanent loss of data.\n\n"
                        + "Enter 1 if you have taken the backup and wish to proceed.\n"
                        + "Enter any other value if you wish to abort and take the backup.\n\n";
            }
            
            popUpMessage += "Please enter your choice : ";
            
            com.adventnet.mfw.ConsoleOut.println("\n\n**************************************************************************************");
            com.adventnet.mfw.ConsoleOut.print(popUpMessage);
            // Reads one line from standard input. Only "1", after trimming, counts as consent; any
            // other input or an exception gives false.
            Scanner scanner = new Scanner(System.in);
            choice = scanner.nextLine();
            logger.log(Level.INFO, "Backup confirmation option from user :: {0}", choice);

            if ("1".equals(choice.trim())) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting user consent :: ", ex);
        }
        return false;
    }
    
    protected static void initializeActionFailureMessage() {
        // The builder is a static field on DBAParams, so this reset clears failure messages for
        // every DBAParams object at once.
        DBAParams.actionFailureMessage = new StringBuilder();
    }
    
    protected static void checkAndConstructAuditObject(String tableName, boolean doConstruct, DBAParams dbaParams) {
        logger.log(Level.INFO, "Audit object construct properties :: tableName [{0}] :: doConstruct [{1}]", new Object[] { tableName, doConstruct });
        // An audit object is built only when the caller asks for it, the analyzer runs as
        // SCHEDULER and the audit frequency limit is not zero.
        if (doConstruct && dbaParams.analyzerConfig.getDBAType() == DBAConstants.DBAType.SCHEDULER && dbaParams.analyzerConfig.getAuditFrequencyLimit() != 0) {
            dbaParams.dbaAuditUtil.constructAuditObject(tableName);
        }
    }
    
    /* Read About.properties and get the Base Build Number */
    protected static String getBaseBuildNumber() {
        // "-1" is returned when About.properties is missing or cannot be read. If the file has no
        // BUILD_NUMBER key, the method returns null instead.
        String baseBuildNumber = "-1";
        String aboutFilePath = DBAConstants.SERVER_HOME + File.separator + "html" + File.separator + "About.properties";
        File aboutFile = new File(aboutFilePath);
        logger.log(Level.INFO, "Going to get the base build number from file :: {0} :: isFileExisits :: {1}", new Object[] {aboutFile.getAbsolutePath(), aboutFile.exists()});
        if(aboutFile.exists()) {
            try (InputStream inputStream = new FileInputStream(aboutFile)) {
                Properties properties = new Properties();
                properties.load(inputStream);
                baseBuildNumber = properties.getProperty("BUILD_NUMBER");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while parsing the About.properties for obtaining base build number ", e);
            }
        }
        return baseBuildNumber;
    }
    
    protected static void checkAndCreateRestartProps(DBAParams dbaParams) {
        File restartPropFile = new File(FileConstants.RESTART_DBAACTION_PROPS);
        logger.log(Level.INFO, "Going to check restart properties file if exists :: {0}", restartPropFile.exists());
        // An existing restart file is deleted. If the delete fails, its lines are commented out
        // instead.
        if (restartPropFile.exists()) {
            try {
                if(restartPropFile.delete()) {
                    logger.log(Level.INFO, "The restart properties file has been deleted successfully :: {0}", restartPropFile.exists());
                } else {
                    logger.log(Level.INFO, "Going to check and comment the existing restart properties");
                    checkAndCommentExistingPropEntries(FileConstants.RESTART_DBAACTION_PROPS);
                }
            } catch (Exception ex) {
                // If commenting fails, one more delete is tried and the method returns without
                // writing new entries.
                logger.log(Level.INFO, "Exception while trying to comment restart properties. Going to delete the file. Delete status :: {0}", restartPropFile.delete());
                return;
            }
        }
        // The file is created only if it is now absent; a false result from createNewFile also
        // ends the method without writing.
        if(!restartPropFile.exists()) {
            try {
                logger.log(Level.INFO, "About to create restartPropFile.");
                boolean creationStatus = restartPropFile.createNewFile();
                logger.log(Level.INFO, "creationStatus :: {0}",creationStatus);
                if(!creationStatus) {
                    return;
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while creating restartPropFile ",e);
                return;
            }
        }
        try {
            // Four entries are written: the base build number, a flag saying a restart action is
            // needed, the time in "dd-MMM-yyyy HH-mm-ss" form, and whether this is a live server
            // health check.
            List<String> lines = Arrays.asList("BASE_BUILD_NUMBER" + "=" + DBAUtil.getBaseBuildNumber(),
                                                "RESTART_ACTION_NEEDED" + "=" + "true",
                                                    "DATE_TIME" + "=" + new SimpleDateFormat("dd-MMM-yyyy HH-mm-ss").format(new Date()),
                                                        "IS_SHC_RESTART" + "=" + String.valueOf(SHCConstants.IS_LIVE_SHC));
            logger.log(Level.INFO, "Content to be written in restart properties :: {0}", lines);
            // Files.write with no options creates or truncates the file, so the file then holds
            // exactly these four lines.
            Files.write(restartPropFile.toPath(), lines);
            logger.log(Level.INFO, "Restart properties updated.");
            // The restart flag on dbaParams is set only after the file was written; any failure up
            // to here leaves it unchanged.
            dbaParams.isRestartRequired = true;

            // Only a live server health check copies its config files, and the jar when the build
            // number allows it, to the restart folder.
            if (SHCConstants.IS_LIVE_SHC) {
                copyFilesForRestart();
            }

            // Records the code "DBA_10000" as the restart reason with the health-check utility.
            UpgradeSHCCommonUtil.getInstance().setRestartForError("DBA_10000");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while trying to update restart properties ", ex);
        }
    }
    
    protected static Map<String, Object> convertStringToStringObjectMap(String remarks) {
        Map<String, Object> result = new LinkedHashMap<>();
        logger.log(Level.INFO, "DBAUtil.convertStringToStringObjectMap() :: remarks :: {0}", remarks);
        try {
            // Clean leading and trailing curly braces
            remarks = remarks.trim();
            // One layer of outer braces is stripped, so both "{a=1}" and "a=1" parse the same way.
            if (remarks.startsWith("{") && remarks.endsWith("}")) {
                remarks = remarks.substring(1, remarks.length() - 1);
            }
            // Split into key-value pairs
            int braceDepth = 0, parenDepth = 0;
            StringBuilder current = new StringBuilder();
            List<String> parts = new ArrayList<>();
            // Commas split entries only at depth zero, so commas inside nested braces or
            // parentheses stay within their entry.
            for (char c : remarks.toCharArray()) {
                if (c == '{') braceDepth++;
                if (c == '}') braceDepth--;
                if (c == '(') parenDepth++;
                if (c == ')') parenDepth--;          
                // For "{a=1, b={c=2, d=(x,y)}, e={}}" the parts are "a=1", "b={c=2, d=(x,y)}" and
                // "e={}".
                if (c == ',' && braceDepth == 0 && parenDepth == 0) {
                    parts.add(current.toString().trim());
                    current.setLength(0);
                } else {
                    current.append(c);
                }
            }
            if (current.length() > 0) parts.add(current.toString().trim());
            for (String part : parts) {
                String[] keyValue = part.split("=", 2);
                // An entry without "=" is skipped. Splitting with a limit of 2 keeps any later "="
                // inside the value.
                if (keyValue.length != 2) continue;
                // Stray braces at either end of the key are stripped, in case the outer braces
                // were not removed as a pair.
                String key = keyValue[0].trim().replaceAll("^[{}]+|[{}]+$", "");
                String value = keyValue[1].trim();
                // A braced value that holds "=" is parsed recursively into a map; in the example,
                // b becomes {c=2, d=(x,y)} and e stays the plain string "{}".
                if (value.startsWith("{") && value.endsWith("}")) {
                    String inner = value.substring(1, value.length() - 1).trim();
                    if (inner.contains("=")) {
                        result.put(key, convertStringToStringObjectMap(value)); // nested object
                    } else {
                        result.put(key, value);
                    }
                } else {
                    result.put(key, value); // plain string
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "DBAUtil.convertStringToStringObjectMap() :: Exception while trying to convertStringToStringObjectMap ", ex);
        }
        logger.log(Level.INFO, "DBAUtil.convertStringToStringObjectMap() :: result :: {0}", result);
        return result;
    }
    
    protected static List<Properties> convertStringToListOfProperties(String remarks) {
        List<Properties> result = new ArrayList<>();
        try{
            // The first and last characters are always dropped, so the input must be wrapped, as
            // in "[{a=1, b=2}, {c=3}]".
            remarks = remarks.substring(1, remarks.length() - 1);
            // Splitting on "}, {" gives "{a=1, b=2" and "c=3}"; the leftover braces are stripped
            // from keys and values below.
            String[] propertySets = remarks.split("\\}, \\{");
            for (String propertySet : propertySets) {
                Properties properties = new Properties();
                String[] keyValuePairs = propertySet.split(", ");
                for (String keyValuePair : keyValuePairs) {
                    // A pair without "=" makes parts[1] fail, and the catch then returns an empty
                    // list for the whole input.
                    String[] parts = keyValuePair.split("=");
                    String key = parts[0].replaceAll("\\{", "").replaceAll("\\}", "");
                    String value = parts[1].replaceAll("\\{", "").replaceAll("\\}", "");
                    properties.setProperty(key, value);
                }
                result.add(properties);
            }
            return result;
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception while trying to convertStringToStringObjectMap ", ex);
        }
        return new ArrayList<>();
    }
    
    /**
     * Parses text shaped like "{key=[v1, v2, v3, v4], key2=[...]}". The values of IndexNameMisMatch
     * are joined in consecutive pairs with a comma, so "{IndexNameMisMatch=[a, 1, b, 2]}" gives
     * ["a,1", "b,2"]; other keys keep their values. Keys must be word characters, and values
     * cannot contain "]". Any failure, such as an odd pair count, resets the whole result to an
     * empty map. Because the result is a HashMap, the key order of
     * the input is not kept.
     */
    protected static Map<String, List<String>> parseMapFromString(String stringText) {
        logger.log(Level.INFO, "Parsing the map object from string :: {0}", stringText);
        Map<String, List<String>> map = new HashMap<>();

        try {
            // The first and last characters are dropped without checking that they are braces.
            String content = stringText.substring(1, stringText.length() - 1);
            Pattern pattern = Pattern.compile("(\\w+)\\s*=\\s*\\[([^]]*)\\]");
            Matcher matcher = pattern.matcher(content);
            while (matcher.find()) {
                String key = matcher.group(1).trim();
                String valuesString = matcher.group(2).trim();
                // Empty items are filtered out, so "{IndexColumnMisMatch=[]}" gives that key an
                // empty list rather than [""].
                List<String> values = Arrays.stream(valuesString.split("\\s*,\\s*"))
                        .filter(s -> !s.isEmpty())
                        .collect(Collectors.toList());
                List<String> concatString = values;
                // Only name mismatches hold "source, destination" pairs, joined by two; the column
                // mismatches hold single index names.
                if ("IndexNameMisMatch".equals(key)) {
                    concatString = new ArrayList<>();
                    // Steps two values at a time; an odd count throws on the missing partner and
                    // empties the whole map, as the doc comment above states.
                    for (int index = 0; index < values.size(); index += 2) {
                        concatString.add(values.get(index) + "," + values.get(index + 1));
                    }
                }
                map.put(key, concatString);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to parseMapFromString ", e);
            map = new HashMap<>();
        }
        
        logger.log(Level.INFO, "The parsed map object from string :: {0}", map);
        return map;
    }
    
    protected static Properties isInstanceOfProperties(String remarks) {
        Properties properties = new Properties();
        try {
            // Splits on ", " at the top level, so the items of a list value also show up as
            // separate pairs; pieces without "=" are skipped.
            String[] pairs = remarks.split(", ");
            for (String pair : pairs) {
                String[] keyValue = pair.split("=");
                if (keyValue.length > 1) {
                    String key = keyValue[0].trim();
                    String valueString = keyValue[1].trim();
                    Object value;
                    if (valueString.startsWith("[")) {
                        // List items are taken from just after "key=[" up to the first "]" in the
                        // whole input. For "a=[x, y], b=z" this gives a=[x, y] and b=z.
                        String[] elements = remarks.substring(remarks.indexOf(key) + key.length() + 2, remarks.indexOf("]")).split(", ");
                        ArrayList arrayList = new ArrayList();
                        for (String element : elements) {
                            arrayList.add(element);
                        }
                        value = arrayList;
                    } else {
                        value = valueString;
                    }
                    properties.put(key, value);
                }
            }
            return properties;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while trying to verify if a string is instance of property ", ex);
        }
        return new Properties();
    }
    
    protected static Map convertStringToMapOfMap(String remarks) {
        Map<String, Map<String, String>> resultMap = new HashMap<>();
        try{
            
            // For "{a={x=1}, b={y=2}}", stripping the outer characters and splitting on "}," gives
            // "a={x=1" and " b={y=2}".
            String[] remarksMap = remarks.substring(1, remarks.length() - 1).split("},");
            for(String mapContent : remarksMap) {
                logger.log(Level.INFO, "mapContent :: " + mapContent);
                // Each entry but the last ends where "}," was split off; the last one's closing
                // braces are dropped with the value's below, so nothing is cut here.
                String[] outerMap = mapContent.trim().split("=\\{");
                String outerKey = outerMap[0].trim();
                // Only the first "=" pair inside each inner map is used, so each outer key holds a
                // one-entry map.
                String[] innerArray = outerMap[1].trim().split("=");
                Map<String, String> innerMap = new HashMap<>();
                // Closing braces are removed from the inner value; the example yields {a={x=1},
                // b={y=2}}.
                innerMap.put(innerArray[0], innerArray[1].replaceAll("}", ""));
                resultMap.put(outerKey, innerMap);
            }
            
            return resultMap;
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception while trying to convertStringToMapOfMap ", ex);
        }
        return new HashMap<>();
    }
    
    private static void copyFilesForRestart() {
        try {
            List<String> filePathList = new ArrayList<>();
            // The two task config files are always in the copy list; the jar is added only when
            // the build number check below passes.
            filePathList.add(SHCConstants.SHC_PATCH + File.separator + "conf" + File.separator + "dbataskconfig.xml");
            filePathList.add(SHCConstants.SHC_PATCH + File.separator + "conf" + File.separator + "dbatask.properties");

            try {
                // When the base build number is "-1" the jar is not copied, and when it is null or
                // not numeric, parseLong throws and the jar is also left out.
                if (Long.parseLong(getBaseBuildNumber()) >= 129117L) {
                    filePathList.add(SHCConstants.SHC_PATCH + File.separator + "lib" + File.separator + "ITOMHealthChecker.jar");
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while validating the base build number for SHC jar extraction :: ", e);
            }
            
            logger.log(Level.INFO, "Files to copy for restart  :: {0}", filePathList);
            // The restart folder is created if missing; the result of mkdirs is only logged.
            if (!new File(DBAConstants.SHC_RESTART_FOLDER_PATH).exists()) {
                logger.log(Level.INFO, "SHC_RESTART_FOLDER_PATH folder does not exists. Going to create folder. Creation satus :: {0}", new File(DBAConstants.SHC_RESTART_FOLDER_PATH).mkdirs());
            }
            for (String filePath : filePathList) {
                File baseFile = new File(filePath);
                // A missing source file is logged and skipped, so the remaining files are still
                // copied; existing copies are replaced.
                if (baseFile.exists()) {
                    Path destFilePath = Paths.get(DBAConstants.SHC_RESTART_FOLDER_PATH + File.separator + baseFile.getName());
                    Files.copy(baseFile.toPath(), destFilePath, StandardCopyOption.REPLACE_EXISTING);
                    logger.log(Level.INFO, "File {0} copied to {1}.",new Object[] {filePath, destFilePath.toString()});
                } else {
                    logger.log(Level.SEVERE, "File {0} does not exists.", filePath);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while trying to copyFilesForRestart ", ex);
        }
    }
    
    private static void checkAndCommentExistingPropEntries(String propertyFilePath) throws Exception {
        logger.log(Level.INFO, "propertyFilePath :: {0}", propertyFilePath);
        String content = "";
        // The whole file is read into memory before it is rewritten, because the writer below
        // truncates the same path.
        try (BufferedReader reader = new BufferedReader(new FileReader(propertyFilePath));) {
            String line = "";
            while ((line = reader.readLine()) != null) {
                // A line not starting with "#" after trimming gets a "#" prefix, so "A=1" becomes
                // "#A=1"; existing comments are kept as they are.
                if (!line.trim().startsWith("#")) {
                    content = content + "#" + line + "\n";
                } else {
                    content = content + line + "\n";
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading in checkAndCommentExistingPropEntries ", e);
            throw e;
        }
        logger.log(Level.INFO, "Content to be written :: {0}", content);
        // A read or write failure is logged and rethrown, so checkAndCreateRestartProps falls back
        // to deleting the file.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(propertyFilePath));) {
            writer.write(content);
            logger.log(Level.INFO, "Contents of property file commented successfully.");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while writing in checkAndCommentExistingPropEntries() ", e);
            throw e;
        }
    }
    
    private static boolean isSmartUpgrade() {
        if (isSmartUpgrade == null) {
            isSmartUpgrade = System.getenv("isSmartUpgrade");
        }
        // Only the exact, case-sensitive value "true" counts as a smart upgrade.
        return isSmartUpgrade != null && "true".equals(isSmartUpgrade);
    }

    /**
     * Method to get the current schema.
     * @param con
     * @return the current schema name based on the connection object
     */
    public static String getCurrentSchema(Connection con) {
        String schemaName = null;
    	// SCHEMA_NAME() is asked over the given connection, and try-with-resources closes both the
    	// statement and the result set.
    	try(PreparedStatement preparedStatement = con.prepareStatement("SELECT SCHEMA_NAME()");
            ResultSet rs = preparedStatement.executeQuery()) {
            if (rs.next()) {
                schemaName = rs.getString(1);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "DatabaseReader.getCurrentSchema() :: Exception while getting schema name :: ", e);
        }
        // The method returns null when the query fails or returns no row.
        logger.log(Level.INFO, "DatabaseReader.getCurrentSchema :: Current schema name :: {0}", schemaName);
        return schemaName;
    }    
}
