/*
 * Holds the shared constants of the upgrade manager: integer codes for session messages, numeric
 * upgrade status codes, string PPM status keys, failover role names and commands, and file
 * locations under the installation root. The static block runs once when the class loads. It works
 * out rootDir from the server.home or user.dir property, sets isWindows, and then builds every
 * path constant from those two values. Because the paths are final and built at that moment, a
 * later change to rootDir or isWindows does not move any of them.
 */
package com.calvodex.itom.upgrade.standalone;

import java.io.File;

public class UpgradeManagerConstants {
    /**
     * Left false unless the static block finds "Windows" in os.name; WIN_SYS_ROOT and CMD_EXE read
     * it during that same block.
     */
    public static boolean isWindows;
    /**
     * These session message codes share several values with the status codes further down (500,
     * 600, 700, 800, 1000, 1200), so a bare number only makes sense when you know which set it
     * comes from.
     */
    public static final int HANDSHAKE = 100;
    public static final int CONNECTED = 200;
    public static final int START_SESSION = 300;
    public static final int CLOSE_SESSION = 400;
    public static final int SEND_FILE_REQUEST = 500;
    public static final int SEND_PPM = 600;
    public static final int SENDING_PPM_DETAILS = 700;
    public static final int SEND_NEXT = 800;
    public static final int UPLOAD_NEXT = 900;
    public static final int CLOSE = 1000;
    public static final int UPGRADE_RETRY_REQ = 1100;
    public static final int UPGRADE_RETRY_RESPONSE = 1200;
    public static final int MAX_DOWNLOAD_RETRY_COUNT = 2;
    /**
     * These request kinds are strings, not ints, so they compare with equals against text such as
     * "1" and never against the int codes.
     */
    public static final String PPM_DOWNLOAD_REQUEST = "1";
    public static final String STATUS_DATA_TRANSFER = "2";
    public static final String RETRY_UPGRADE_REQUEST = "3";
    public static final int SELF_CONTEXT_ID = -1;
    /**
     * Status codes in ascending order; 600 to 850 are named for failures, 1000 to 2400 for
     * download and health-check stages, and 3050 and up for final upgrade outcomes, including the
     * 3100 to 3120 failures.
     */
    public static final int DEFAULT = 500;
    public static final int PPM_DOWNLOAD_FAILED = 600;
    public static final int PARTIALLY_COMPLETED = 650;
    public static final int HEALTH_CHECK_FAILURE = 700;
    public static final int HEALTH_CHECK_TIMED_OUT = 750;
    public static final int HEALTH_CHECK_RESTART_WITH_RETRY = 775;
    public static final int HEALTH_CHECK_RESTART_REQUIRED = 800;
    public static final int COMMUNICATION_LOST = 850;
    public static final int YET_TO_SEND_DOWNLOAD_REQUEST = 1000;
    public static final int DOWNLOAD_IN_PROGRESS = 1200;
    public static final int PPM_FILE_YET_TO_BE_PLACED = 1300;
    public static final int REQUEST_RECEIVED = 1500;
    public static final int DOWNLOAD_REQUEST_SEND = 1600;
    public static final int PPM_FILE_PLACED = 1700;
    public static final int DOWNLOAD_COMPLETED = 1800;
    public static final int HEALTH_CHECK_IN_PROGRESS = 2000;
    public static final int HEALTH_CHECK_RESTARTING = 2400;
    public static final int HEALTH_CHECK_SUCCESS = 3050;
    public static final int UPGRADE_FAILED = 3100;
    public static final int UPGRADE_FAILED_WITH_REMARKS = 3110;
    public static final int APM_UPGRADE_FAILED = 3120;
    public static final int SAME_VERSION = 3300;
    public static final int UPGRADE_WILL_BE_STARTED = 3400;
    public static final int APM_UPGRADE_ABOUT_TO_START = 3410;
    public static final int UPGRADE_IN_PROGRESS = 3500;
    public static final int APM_UPGRADE_IN_PROGRESS = 3510;
    public static final int DOWNLOAD_COMPLETE_CENTRAL_UPGRADED = 3600;
    public static final int UPGRADE_SUCCESS = 3700;
    public static final int UPGRADE_SUCCESS_WITH_REMARKS = 3800;
    public static final int HA_RESYNC_IN_PROGRESS = 3900;
    public static final String PDM_TABLE_NAME = "EEUpgradeDetails";
    public static final String FAILED_LOG_ZIP = "_failed.zip";
    /**
     * A class name held as text, so renaming or moving that class is not caught at compile time.
     */
    public static final String PPM_OBJECT_CLASS = "com.calvodex.itom.upgrade.handlers.PPMObject";
    public static final String LOGGER_NAME = "itom.upgrade.manager";
    public static final String PPM_DOWNLOAD_SERVLET = "/servlet/UpgradeManagerServlet";
    public static final String UM_DIR;
    public static final String PPM_PROPERTIES;
    /**
     * Allows letters, digits, whitespace, underscore, backslash, dot, hyphen, parentheses and
     * colon, then a lowercase .ppm ending; with a whole-string match, C:\Upd\pack_1.2 (x).ppm
     * passes, while a/b.ppm or pack.PPM fail.
     */
    public static final String PPM_REGEX = "([a-zA-Z0-9\\s_\\\\.\\-\\(\\):])+(\\.ppm)$";
    public static final String CALVODEX_KEYSTORE = "calvodex.keystore";
    public static final String UM_INSTANCE_CONFIG = "um_instance.config";
    public static final String LOGS_DIR;
    public static final String UM_LOGS_DIR;
    public static final String JAVA_HOME;
    public static final String UPD_LOGGER;
    public static final String UPD_STATUS_LOG;
    public static final String APM_UPD_STATUS_LOG;
    public static final String BIN_DIR;
    public static final String UPGRADE_HTML;
    public static final String WIN_UPGRADE_BAT;
    public static final String LIN_UPGRADE_SH;
    public static final String FIPS_CLASS_PATH;
    public static final String UM_PPM_PROPS;
    /**
     * Both delimiters have a space on each side, so any split must use the exact padded text; a
     * split on "::" alone would leave stray spaces on both parts.
     */
    public static final String DESCRIPTION_DELIMITER = " :: ";
    public static final String PERCENTAGE_DELIMITER = " ## ";
    /**
     * The leading space lets a number take the unit directly, e.g. 512 + " KB/s" gives "512 KB/s".
     */
    public static final String DOWNLOAD_SPEED_KILOBYTES_PER_SECOND = " KB/s";
    public static final String DOWNLOAD_SPEED_MEGABYTES_PER_SECOND = " MB/s";
    public static final String OPM_CONF;
    public static final String DEFAULT_BRAND_PROPS;
    public static final String FOS_TOOLS_PATH;
    public static final String UM_UPGRADE_SUCCESS;
    public static final String UM_UPGRADE_FAILED;
    public static final String SECONDARY_START_STOP_TEMP_FILE;
    public static final String PRIMARY_START_STOP_TEMP_FILE;
    public static final String PRIMARY_UPGRADE_INTERRUPTED_TEMP_FILE;
    public static final String INSDET_PATH;
    public static final String ABOUT_PROPS;
    public static final String UPGRADE_FAILURE_REMARKS_FILE;
    public static final String PROBE_UMLOG_DIR;
    public static final int MAX_PROBE_UMLOG_FOLDERS = 10;
    public static final String WIN_SYS_ROOT;
    public static final String CMD_EXE;
    public static final String IS_OPM_WITH_APM_UPGRADE = "OPM_WITH_APM_UPGRADE";
    /**
     * After the static block this always ends in "/" or "/../"; the path constants have already
     * copied it, so reassigning it later leaves them unchanged.
     */
    public static String rootDir;
    

    /**
     * String state keys for a PPM. Some names repeat outer int constants (DEFAULT,
     * HEALTH_CHECK_IN_PROGRESS, UPGRADE_IN_PROGRESS, APM_UPGRADE_IN_PROGRESS), so inside the outer
     * class a plain DEFAULT means the int 500, and only PPMStatus.DEFAULT is this string.
     */
    public static class PPMStatus {
        public static final String DEFAULT = "default";
        public static final String UPLOAD_IN_PROGRESS = "self_upload_inprogress";
        public static final String HEALTH_CHECK_IN_PROGRESS = "self_health_check_inprogress";
        public static final String INTEGRITY_FAILED = "ppm_integrity_failed";
        public static final String SELF_UPLOAD_FAILED = "self_upload_failed";
        public static final String SELF_UPLOAD_COMPLETED = "self_upload_completed";
        public static final String AWAITING_SERVICE_SELECTION = "awaiting_service_selection";
        public static final String PROBE_UPLOAD_STARTED = "any_probe_upload_started";
        public static final String PROBE_UPLOAD_FAILED = "any_probe_upload_failed";
        public static final String SHC_TIMEOUT = "shc_timeout";
        public static final String PROBE_UPLOAD_COMPLETED = "all_probe_upload_complete";
        public static final String UPGRADE_IN_PROGRESS = "self_upgrade_inprogress";
        public static final String UPGRADE_COMPLETED = "self_upgrade_complete";
        public static final String PROBE_UPGRADE_IN_PROGRESS = "any_probe_upgrade_inprogress";
        public static final String PROBE_UPGRADE_FAILED = "any_probe_upgrade_failed";
        public static final String ALL_PROBE_UPGRADE_COMPLETED = "all_probe_upgrade_complete";
        public static final String PROBE_UPGRADE_IN_PROGRESS_CENTRAL_EXCLUDED = "any_probe_upgrade_inprogress_central_excluded";
        public static final String PROBE_UPGRADE_COMPLETED_CENTRAL_EXCLUDED = "all_probe_upgrade_complete_central_excluded";
        public static final String ANY_PROBE_DOWN = "any_probe_down";
        public static final String FILE_RESYNC_FAILED = "file_resync_failed";
        public static final String SELF_FOS_UPGRADE_IN_PROGRESS = "self_fos_upgrade_in_progress";
        public static final String APM_UPGRADE_IN_PROGRESS = "apm_upgrade_in_progress";
    }

    /**
     * Failover roles as strings plus command codes; SECONDARY_SERVER holds "STANDBY", not its own
     * name, and the command codes reuse values of the outer session codes, e.g. 100 is also
     * HANDSHAKE.
     */
    public static class FOS {
        public static final String PRIMARY_SERVER = "PRIMARY";
        public static final String SECONDARY_SERVER = "STANDBY";
        public static final String DR_PRIMARY_SERVER = "DR_PRIMARY";
        public static final String DR_SECONDARY_SERVER = "DR_STANDBY";
        public static final int START_HEALTH_CHECK = 100;
        public static final int SHC_RESTART = 200;
        public static final int RESET_SUM_STATUS = 300;
        public static final int START_UPGRADE = 400;
        public static final int START_APM_UPGRADE = 410;
        public static final int PRIMARY_UPGRADE_SUCCESS = 500;
        public static final int PRIMARY_UPGRADE_FAILED = 600;
        public static final int SECONDARY_UPGRADE_COMPLETED = 700;
        public static final int PRIMARY_STARTUP_COMPLETED = 800;
        public static final int PRIMARY_UPGRADE_INTERRUPTED = 900;
        public static final int RESYNC_HA_FILES = 1000;
    }
    
    static {
        // The started server's root is its home (server.home); the standalone runner, started without it, takes the
        // working folder. Backslashes become '/' so the "bin" suffix test below works the same on every platform;
        // a missing user.dir gives an empty root and so relative paths.
        rootDir = System.getProperty("server.home", System.getProperty("user.dir", ""));
        // File.separatorChar is '\' on Windows and '/' elsewhere, so C:\Prod\bin becomes
        // C:/Prod/bin, while Unix paths are left as they are.
        rootDir = rootDir.replace(File.separatorChar, '/');
        // When started from the bin folder, the installation root is one level up
        if (rootDir.endsWith("/bin") || rootDir.equals("bin")) {
            // For example, C:/Prod/bin becomes C:/Prod/bin/../, so later joins reach the
            // installation folder.
            rootDir += "/../";
        } else {
            // Any other root only gains a trailing slash, e.g. /opt/app becomes /opt/app/.
            rootDir += "/";
        }
        // The match is case-sensitive on "Windows", and it has to run before WIN_SYS_ROOT and
        // CMD_EXE are built.
        if(System.getProperty("os.name").indexOf("Windows") != -1){
            isWindows = true;
        }
        // rootDir already ends with '/', so adding File.separator doubles or mixes separators,
        // e.g. /opt/app//UpgradeManager on Linux and C:/Prod/bin/../\UpgradeManager on Windows.
        UM_DIR = rootDir + File.separator + "UpgradeManager";
        PPM_PROPERTIES = UM_DIR + File.separator + "ppm.properties";
        LOGS_DIR = rootDir + File.separator + "logs";
        UM_LOGS_DIR = LOGS_DIR + File.separator + "UpgradeManager";
        // Points at the bundled java launcher itself under jre/bin, not at a directory.
        JAVA_HOME = rootDir + File.separator + "jre" +  File.separator +"bin" +  File.separator + "java";
        UPD_LOGGER = UM_LOGS_DIR + File.separator + "UpgradeManager.txt";
        UPD_STATUS_LOG = UM_LOGS_DIR + File.separator + "upgrade_status.txt";
        APM_UPD_STATUS_LOG = UM_LOGS_DIR + File.separator + "apm_upgrade_status.txt";
        BIN_DIR = rootDir + File.separator + "bin";
        UPGRADE_HTML = rootDir + File.separator + "apiclient" + File.separator + "fluidicv2" +  File.separator + "updPage.html";
        WIN_UPGRADE_BAT = BIN_DIR + File.separator + "UpgradeManagerService.bat";
        LIN_UPGRADE_SH = BIN_DIR + File.separator + "UpgradeManagerService.sh";
        // Ends in the classpath wildcard, which the java launcher expands to every JAR in lib/fips
        // when this string is given as a -cp entry.
        FIPS_CLASS_PATH = rootDir +  File.separator+ "lib" + File.separator + "fips" + File.separator + "*";
        UM_PPM_PROPS = rootDir + File.separator + "conf" + File.separator + "UpgradeManager_PPM_Details.properties";
        OPM_CONF = rootDir + File.separator + "conf" + File.separator + "OpManager";
        DEFAULT_BRAND_PROPS = OPM_CONF + File.separator + "DefaultBrandProps.properties";
        FOS_TOOLS_PATH = rootDir + File.separator + "tools" + File.separator + "fos" + File.separator + "bin";
        UM_UPGRADE_SUCCESS = UM_DIR + File.separator + "upgrade_success.txt";
        UM_UPGRADE_FAILED = UM_DIR + File.separator + "upgrade_failed.txt";
        SECONDARY_START_STOP_TEMP_FILE = rootDir + File.separator + "secondary_upgrade_manager_temp.txt"; 
        PRIMARY_START_STOP_TEMP_FILE = rootDir + File.separator + "primary_upgrade_manager_temp.txt";
        PRIMARY_UPGRADE_INTERRUPTED_TEMP_FILE = rootDir + File.separator + "primary_upgrade_manager_interrupt_temp.txt";
        INSDET_PATH = rootDir + File.separator + "Patch" + File.separator + "insdet.tmp";
        ABOUT_PROPS = rootDir + File.separator + "html" + File.separator + "About.properties";
        UPGRADE_FAILURE_REMARKS_FILE = rootDir + File.separator + "Patch" + File.separator + "UpgradeFailureRemarks.err";
        // Unlike the other directory constants, this one ends with a separator, so a folder name
        // can be appended directly.
        PROBE_UMLOG_DIR = UM_LOGS_DIR + File.separator + "UMProbeLogs" + File.separator;
        // Built from the SystemRoot environment variable, e.g. C:\Windows gives
        // C:\Windows\System32\ and then C:\Windows\System32\cmd.exe; if the variable is unset,
        // concatenation produces the text null\System32\, and on other systems both constants are
        // empty strings.
        WIN_SYS_ROOT = isWindows ? System.getenv("SystemRoot") + File.separator + "System32" + File.separator : "";
        CMD_EXE = isWindows ? WIN_SYS_ROOT + "cmd.exe" : "";
    }
}
