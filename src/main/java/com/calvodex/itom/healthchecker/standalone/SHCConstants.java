/*
 * Holds health-check settings read once from JVM system properties when the class is first loaded,
 * so later property changes are not seen; unset string properties fall back to an empty string and
 * unset flags to false.
 */
package com.calvodex.itom.healthchecker.standalone;

import java.io.File;

public class SHCConstants
{
	// Server base path
    public static final String SERVER_HOME = System.getProperty("server.home");

    // Log files
    public static final String SHC_LOG_FOLDER_PATH = SERVER_HOME + File.separator + "logs" + File.separator + "ServerHealthCheck";

    /**
     * An empty value means the property was not set, so callers cannot tell unset from
     * deliberately empty.
     */
    public static final String SHC_PATCH = System.getProperty("standalone.healthcheck.patch", "");
    public static final String SHC_REPORT = System.getProperty("standalone.healthcheck.report", "");

    public static final String SHC_ANALYZER_NAME = System.getProperty("server.health.check.analyzer.name", "");

    // SHC Failure file name
    public static final String SHC_FAILURE_FILE_NAME = System.getProperty("server.health.check.failure.file.name", "");

    // SHC Restart file name
    public static final String SHC_RESTART_FILE_NAME = System.getProperty("server.health.check.restart.file.name", "");

    public static final String DEFAULT_STATUS_UPDATE_MSG = System.getProperty("server.health.check.status.exchange.message", "");

    /**
     * Boolean.getBoolean is true only when the property exists and equals "true", ignoring case.
     */
    public static final boolean IS_SERVER_RUNNING = Boolean.getBoolean("is.server.live.for.health.check");

    public static final boolean IS_SERVER_HEALTH_CHECK = Boolean.getBoolean("is.standalone.healthcheck");

    /**
     * Live mode needs both flags; standalone alone with the server not running gives false.
     */
    public static final boolean IS_LIVE_SHC = IS_SERVER_HEALTH_CHECK && IS_SERVER_RUNNING;
    
    public static final boolean IS_UPGRADE_SHC = Boolean.getBoolean("is.upgrade.health.check");

    public static final int SHC_TYPE_ID = 0;

    /**
     * Unlike the other file names, this one has a non-empty default.
     */
    public static final String SHC_RESTART_WITH_RETRY_FILE_NAME = System.getProperty("server.health.check.restart.with.retry.file.name", "serverhealthcheckrestartwithretry.err");
}
