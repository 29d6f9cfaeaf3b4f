/*
 * Shared constants for the analyzer: file and folder paths under the server root, property keys,
 * log-line prefixes, limits, audit codes, and three enums with reverse lookup. The paths are
 * computed once, when the class initializes, from PureUtils.rootDir. Each enum fills a static map
 * from its code to its constant during class initialization. A duplicate code throws a
 * RuntimeException, so the enum fails to load rather than resolve a code ambiguously.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBAConstants
{

    /**
     * SERVER_HOME location
     */
    protected static final String SERVER_HOME = PureUtils.rootDir;

    /**
     * Stand Alone logger name
     */
    public static final String LOGGER_NAME = "dbanalyzer";

    /**
     * DBAnalyzer log folder name
     */
    public static final String LOG_FOLDER_NAME = "ServerHealthCheck";

    /**
     * Built with the platform separator. For example, a root of /opt/app gives
     * /opt/app/logs/ServerHealthCheck on Unix.
     */
    public static final String LOG_FOLDER_PATH = SERVER_HOME + File.separator + "logs" + File.separator + LOG_FOLDER_NAME;

    /**
     * DBAnalyzer log file name prefix
     */
    protected static final String LOG_FILE_NAME_PREFIX = "DBAnalyzer_";

    /**
     * DBAnalyzer report file name prefix.
     */
    protected static final String LOG_REPORT_FILE_NAME_PREFIX = "DBAnalyzer_Report_";
    /**
     * DBAnalyzer log folder name prefix
     */
    protected static final String LOG_FOLDER_NAME_PREFIX = "DBAnalyzer_";

    /**
     * Task config file name
     */
    public static final String TASKCONFIG_FILE_NAME = "dbataskconfig.xml";

    /**
     * Folder under the root's Patch directory. The SHCRESTART paths below point into it.
     */
    public static final String SHC_RESTART_FOLDER_PATH = SERVER_HOME + File.separator + "Patch" + File.separator + "DBA_SHC_Restart";

    /**
     * Task config file path
     */
    public static final String TASKCONFIG_FILE_PATH = SERVER_HOME + File.separator + "conf" + File.separator + TASKCONFIG_FILE_NAME;

    /**
     * Same file name as TASKCONFIG_FILE_PATH, but located in the restart folder instead of conf.
     */
    public static final String TASKCONFIG_SHCRESTART_FILE_PATH = SHC_RESTART_FOLDER_PATH + File.separator + TASKCONFIG_FILE_NAME;

    /**
     * Task properties file name
     */
    public static final String TASKPROPS_FILE_NAME = "dbatask.properties";

    /**
     * Task properties file path
     */
    public static final String TASKPROPS_FILE_PATH = SERVER_HOME + File.separator + "conf" + File.separator + TASKPROPS_FILE_NAME;

    /**
     * Same file name as TASKPROPS_FILE_PATH, but located in the restart folder instead of conf.
     */
    public static final String TASKPROPS_SHCRESTART_FILE_PATH = SHC_RESTART_FOLDER_PATH + File.separator + TASKPROPS_FILE_NAME;

    /**
     * ITOMHealthChecker Jar Name
     */
    public static final String HEALTH_CHECK_JAR = "ITOMHealthChecker.jar";

    /**
     * Property for DBAType name.
     */
    public static final String PROPS_TYPE_KEY = "DBAType";

    /**
     * Property for DBA task config file path
     */
    public static final String PROPS_TASKCONFIG_PATH_KEY = "DBATaskConfigFile";

    /**
     * Property for scanning DD tables.
     */
    public static final String PROPS_SCAN_DD_TABLES = "scan.dd.tables";

    /**
     * Property for removing DD tables.
     */
    public static final String PROPS_SKIP_DD_TABLES = "skip.dd.tables";

    /**
     * Property for adding up DD tables to default list.
     */
    public static final String PROPS_ADDNL_DD_TABLES = "additional.dd.tables";

    /**
     * Property for scanning schemaTables.
     */
    public static final String PROPS_SCAN_SCHEMA_TABLES = "scan.schema.tables";

    /**
     * Property for removing schemaTables.
     */
    public static final String PROPS_SKIP_SCHEMA_TABLES = "skip.schema.tables";

    /**
     * Property for adding up schemaTables to default list.
     */
    public static final String PROPS_ADDNL_SCHEMA_TABLES = "additional.schema.tables";

    /**
     * Property key names; each constant's value is the literal key string that is looked up.
     */
    public static final String PROPS_PPM_DD_DIFF = "DBADataDicPPMDiff";

    public static final String PROPS_DD_NEW_CHANGE_DETAILS = "DDNewChangeDetails";

    public static final String PROPS_DD_TABLE_NEW_TD_DETAILS = "DDTableNewTDDetails";

    public static final String PROPS_DD_NOT_NULL_MODIFIED_COLUMN = "DDNotNullModifiedCol";

    public static final String PROPS_DD_UK_ADDED_COLUMN = "DDUKAddedCol";

    public static final String PROPS_DD_MAX_SIZE_REDUCED_COLUMN = "DDMaxSizeReducedCol";

    public static final String PROPS_DD_DATA_TYPE_MODIFIED_COLUMN = "DDDTModifiedCol";

    public static final String PROPS_DD_PK_CONSTRAINT_MODIFIED_COLUMN = "DDPKConsModifiedCol";

    public static final String PROPS_DD_UK_CONSTRAINT_MODIFIED_COLUMN = "DDUKConsModifiedCol";

    public static final String PROPS_DD_NOT_NULL_ADDED_COLUMN = "DDNotNullAddedCol";

    /**
     * DB action prefix
     */
    public static final String DB_ACTION = " [DB_ACTION] ";

    /**
     * DB error prefix
     */
    public static final String DB_ERROR = " [DB_ERROR] ";

    /**
     * DB scan prefix
     */
    public static final String DB_SCAN = " [DB_SCAN] ";

    public static final String DB_RESTART = " [DBA_STARTUP_UI] ";

    /**
     * Maximum number of times corruption handling is attempted.
     */
    public static final int MAX_CORRUPTION_HANDLE_COUNT = 3;

    /**
     * Prefix used to skip an action.
     */
    public static final String ACTION_SKIP = "ACTION_SKIP_";


    /**
     * Prefix used to whitelist DD changes.
     */
    public static final String ACTION_WHITELIST = "ACTION_WHITELIST_";


    /**
     * DBA error code
     */
    public static final String DBA_ERRORCODE = "DBA_10000";

    /**
     * User-facing message text, kept as a single sentence.
     */
    public static final String NO_REVERT_MESSAGE = "Kindly resume the service to continue monitoring using the current build in the meantime.";

    public static final int HEALTH_CHECK_CLEANUP_LIMIT = 10;

    public static final int HEALTH_CHECK_CLEANUP_FREQUENCY = 500000;

    public static final int HEALTH_CHECK_CLEANUP_TIME_PERIOD = 365;

    /**
     * AUDIT_SUCCESS and AUDIT_WARNING share the value 0, so comparing a code by value cannot tell
     * them apart. Only failure (1) and not-required (2) have distinct values.
     */
    public static final int AUDIT_SUCCESS = 0;

    public static final int AUDIT_WARNING = 0;

    public static final int AUDIT_FAILURE = 1;

    public static final int AUDIT_ACTION_NOTREQUIRED = 2;


    /**
     * Make sure to not give same dba type ID for two different enums.
     */
    public enum DBAType {
        /**
         * The IDs 1 through 5 are unique, so the reverse lookup resolves each of them. For
         * example, getDBAType(3) returns STANDALONE.
         */
        SCHEDULER(1),PPM(2),STANDALONE(3),BACKUP(4),DBMIGRATION(5);

        private int dbaTypeID;
        /**
         * Enum constants are created before static fields, so this map exists by the time the
         * static block runs over values().
         */
        private static Map<Integer, DBAType> lookup = new HashMap<Integer, DBAType>();
        static {
            for (DBAType dbaType: DBAType.values()){
                int dbaTypeID = dbaType.getDBATypeID();
                // A duplicate ID is logged and thrown inside the static initializer. Java then
                // wraps it in ExceptionInInitializerError on the first use of DBAType.
                if(lookup.containsKey(dbaTypeID)){
                    Logger.getLogger(DBAConstants.LOGGER_NAME).log(Level.SEVERE, "Same 'dbaTypeID' cannot be configured for multiple 'DBAType'");
                    throw new RuntimeException("Same 'dbaTypeID' cannot be configured for multiple 'DBAType'");
                }
                lookup.put(dbaTypeID, dbaType);
            }
        }

        DBAType(int dbaTypeID) {
            this.dbaTypeID = dbaTypeID;
        }

        public int getDBATypeID() {
            return dbaTypeID;
        }

        public static DBAType getDBAType(int dbaTypeID){
            // The int is autoboxed to an Integer key. An ID with no constant returns null.
            return lookup.get(dbaTypeID) ;
        }
    }

    protected enum GranularBlock {
        /**
         * Each type string is unique, as the static block requires. Lookups must use these
         * strings, not the constant names; for example, getgranularBlock("ADDEDTABLE") returns
         * ADDED_TABLE, while "ADDED_TABLE" returns null.
         */
        ADDED("ADDED"),ADDED_TABLE("ADDEDTABLE"), ADDED_COLUMN("ADDEDCOLUMN"), ADDED_FK("ADDEDFK"),ADDED_UK("ADDEDUK"), ADDED_IDX("ADDEDIDX")
        ,MODIFIED("MODIFIED"), MODIFIED_COLUMN("MODIFIEDCOLUMN"),MODIFIED_PK("MODIFIEDPK"), MODIFIED_FK("MODIFIEDFK"), MODIFIED_UK("MODIFIEDUK"),MODIFIED_IDX("MODIFIEDIDX")
        , DROPPED("DROPPED"), DROPPED_COLUMN("DROPPEDCOLUMN"), DROPPED_FK("DROPPEDFK"), DROPPED_UK("DROPPEDUK"),DROPPED_IDX("DROPPEDIDX");

        /**
         * The "" initializer is always overwritten by the constructor.
         */
        private String type = "";
        private static Map<String, GranularBlock> lookup = new HashMap<>();
        static {
            for (GranularBlock granularBlock: GranularBlock.values()){
                String type = granularBlock.getType();
                if(lookup.containsKey(type)){
                    Logger.getLogger(DBAConstants.LOGGER_NAME).log(Level.SEVERE, "Same 'type' cannot be configured for multiple 'Operation' type");
                    throw new RuntimeException("Same 'type' cannot be configured for multiple 'Operation' type");
                }
                lookup.put(type, granularBlock);
            }
        }


        GranularBlock(String type) {
            this.type = type;
        }

        protected String getType() {
            return type;
        }

        /**
         * Exact, case-sensitive HashMap match. An unknown or differently cased string returns
         * null.
         */
        protected static GranularBlock getgranularBlock(String type) {
            return lookup.get(type);
        }
    }

    protected enum PgSQLCorruption {
        /**
         * The codes include a message fragment and single letters. The static block requires that
         * all four be distinct.
         */
        PGSQL_CORRUPTION_1("No such file or directory"),ORGINAL_TABLE("r"), TOAST_TABLE("t"), INDEX("i");

        private String type = "";
        private static Map<String, PgSQLCorruption> lookup = new HashMap<>();
        static {
            for (PgSQLCorruption pgSQLCorruption: PgSQLCorruption.values()){
                String type = pgSQLCorruption.getType();
                if(lookup.containsKey(type)){
                    Logger.getLogger(DBAConstants.LOGGER_NAME).log(Level.SEVERE, "Same 'type' cannot be configured for multiple 'Operation' type");
                    throw new RuntimeException("Same 'type' cannot be configured for multiple 'Operation' type");
                }
                lookup.put(type, pgSQLCorruption);
            }
        }


        PgSQLCorruption(String type) {
            this.type = type;
        }

        protected String getType() {
            return type;
        }

        /**
         * Exact string match. Any string that is not one of the four codes returns null.
         */
        protected static PgSQLCorruption getPgSQLCorruptionType(String type) {
            return lookup.get(type);
        }
    }
}
