/*
 * Moves historical table data from an old bundled PostgreSQL install under the patch folder into
 * the running server, and copies the plug-in (APM) database. scheduleFetcher reads pending
 * PostgresMigrationStatus rows, starts the old server on a free port and schedules one delayed
 * task per table; dump moves a table with pg_dump piped into psql, or COPY for cstore tables,
 * records its status and drops it from the old database. The call that empties the shared table
 * list stops the old server, archives logs and starts the probe's status report to central, which
 * handleCentralAck ends. migrateAPMPGDB coordinates with this flow through volatile flags.
 */
package com.calvodex.itom.postgres.migrate.historical;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.MetaTableCache;
import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.itom.framework.security.linuxpermission.LinuxPermissionChecks;
import com.adventnet.me.metracker.METrackerHandler;
import com.adventnet.me.opmanager.dbmanager.ITOMPostgresDBAdapter;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.mfw.Starter;
import com.adventnet.netflow.cstore.CstoreUtil;
import com.adventnet.netflow.tablemigration.MacDataMigrationHandler;
import com.adventnet.netflow.tablemigration.WLCTableMigrationHandler;
import com.adventnet.nfaee.idgenmigration.CollectorDataMigrationHandler;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.itom.postgres.migrate.PGMigrateUtil;
import com.calvodex.itom.postgres.migrate.historical.runnable.PGHistoricalMigrateRunnable;
import com.calvodex.itom.postgres.migrate.listener.PGMigrateListener;
import com.calvodex.server.pns.PNSProvider;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.METrack;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.migrate.DeleteUtil;
import com.zoho.postgres.migrate.MigrationUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.json.JSONObject;
import org.postgresql.copy.CopyIn;
import org.postgresql.copy.CopyManager;
import org.postgresql.copy.CopyOut;
import org.postgresql.core.BaseConnection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One instance is created lazily by getInstance; its constructor fills the static paths,
 * properties, logger and listener map that the instance methods read.
 */
public class PGHistoricalMigrateUtil {
	private static PGHistoricalMigrateUtil pgHistoricalMigrateUtil;
	private static Logger logger;
	private static boolean isWindows;
	
	/**
	 * Set by initialize: serverHome from the server.dir system property, pgHome as the running
	 * install's pgsql folder, pgOldHome as the pgsql_old folder left under the patch, and
	 * pgMigrateBkpDir as the backup folder under Patch that holds the old conf and bin folders.
	 */
	private static String serverHome = null;
	private static String patchDir = null;
	private static String pgHome = null;
	private static String pgOldHome = null;
	private static String pgMigrateBkpDirName = null;
	private static String pgMigrateBkpDir = null;
	
	/**
	 * Empty on Linux and a double quote on Windows once initialize runs; command tokens that carry
	 * paths are wrapped in it so cmd.exe keeps a path with spaces as one argument.
	 */
	private static String quote = "";
	
	private static File pgMigratePropsFile = null;
	/**
	 * Loaded from conf/pgmigrate_129.properties; holds tuning keys such as threadpool.count and
	 * pbRetryCount, and is written back through storeProps when the mail-alert or
	 * central-acknowledgement flags change.
	 */
	private static Properties pgMigrateProps = new Properties();
	/**
	 * The new server's settings from conf/database_params.conf, extended with the URL parts
	 * (Server, Port, DBName) that splitConnectionURL returns; psql commands and JDBC connections
	 * to the new server read it.
	 */
	private static Properties newDbParamsProps = new Properties();
	private static DBAdapter srcDbAdapter = null;
	/**
	 * The old server's settings from the backup copy of database_params.conf; once a free port is
	 * found its url and Port are rewritten to that port, and pg_dump, pg_isready and the
	 * old-server JDBC connections all read them. JDBC connections decrypt its password with
	 * CryptoUtil before use.
	 */
	private static Properties oldDbParamsProps = new Properties();
	/**
	 * Holds only db.home, pointing at pgOldHome; it is handed to the adapter's Postgres
	 * initializer before the old server is started and again before it is stopped.
	 */
	private static Properties oldPGProps = new Properties();
	// Read by the plug-in DB migration's thread while the first pass sets them.
	private static volatile boolean isOldDBStarted = false;
	private static volatile boolean isOldDBStartFailed = false;
	
	/**
	 * Scheduled pool sized in initialize and shut down at the end of scheduleFetcher;
	 * stopDBServerExternally calls shutdownNow on it.
	 */
	private ScheduledExecutorService executor;
	/**
	 * Filled by constructPGMigrationListener; its keys also decide which module columns the
	 * central status update sets, and updateTableStatus calls the matching listener after a table
	 * succeeds.
	 */
	private static Map<String, PGMigrateListener> pgMigrateListener = new HashMap<>();	//module name as key and listener's object as value 
	
	// Shared by up to eight pool threads.
	private static List<String> tablesToMigrate = Collections.synchronizedList(new ArrayList<>());			//migration status 2, 3 entries from PostgresMigrationStatus table
	/**
	 * execute truncates the new table for these names before loading, since an interrupted earlier
	 * run may have left rows there, and then drops the name from this list.
	 */
	private static List<String> tablesToMigrateInProgress = Collections.synchronizedList(new ArrayList<>());	//migration status 3 entries from PostgresMigrationStatus table
	/**
	 * Set when nothing was left to migrate or when the last table finishes; migrateAPMPGDB reads
	 * it to decide whether to start the old server itself.
	 */
	private volatile boolean isOPMMigrationCompleted = false;
	/**
	 * True while migrateAPMPGDB runs; stopDBServer(true) refuses to stop the old server while it
	 * is set.
	 */
	private boolean isAPMMigrationInProgress = false;
	/**
	 * Collects the plug-in migration's command output and error messages, newline-separated, and
	 * is stored with the plug-in migration status.
	 */
	private String apmOutStream = "";
	/**
	 * Stamped by the first dump call; generatePgMigSummary measures the total run time from it.
	 */
	private long startTime = 0;
	/**
	 * Values collected for the METrack push: core and pool counts, schedule interval, run time and
	 * table count, plus the ppmdetails properties merged in by updateMETrackData.
	 */
	private static Map<String, String> meTrackDataMap = new HashMap<>();
	/**
	 * Names of old-database foreign tables that use the cstore_fdw wrapper, filled by
	 * initializeCStoreForeignTableList; execute copies these with streaming COPY instead of
	 * pg_dump, and getDropTableQuery drops them with DROP FOREIGN TABLE. Lookups lower-case the
	 * table name first.
	 */
	private static List<String> cstoreForeignTableList = new ArrayList<>();
	/**
	 * Milliseconds spent in executeCopyCStoreTable across all tables, logged by
	 * doPostPgMigChanges.
	 */
	private long cstoreCopyTableTotalExecutionTime = 0L;
	
	// --- Periodic Central Status Sender Fields ---
	private static final String PG_MIGRATE_CENTRAL_ACK_FLAG = "pg_migrate_central_ack.flag";
	/**
	 * Period of the fixed-rate central status task; its first run has no delay, so sends go out at
	 * 0, 15, 30 minutes and so on until acknowledged.
	 */
	private static final long PG_MIGRATE_STATUS_SEND_INTERVAL_MINS = 15;
	// volatile ensures visibility across callback threads that read/write these concurrently
	private volatile ScheduledExecutorService periodicStatusSender;
	private volatile ScheduledFuture<?> periodicStatusTask;
	// AtomicBoolean provides thread-safe compare-and-set for the first ACK callback
	private final AtomicBoolean centralAckReceived = new AtomicBoolean(false);
	
	
	/**
	 * Synchronized so two threads cannot both see null and construct twice; each construction
	 * would create another thread pool and add another file handler to the shared named logger.
	 */
	public synchronized static PGHistoricalMigrateUtil getInstance() {
		if (pgHistoricalMigrateUtil == null) {
			pgHistoricalMigrateUtil = new PGHistoricalMigrateUtil();
		}
		return pgHistoricalMigrateUtil;
	}
	
	private PGHistoricalMigrateUtil() {
		initialize();
	}
	
	/**
	 * Order matters: the log folder must exist before the FileHandler opens its files, the logger
	 * must exist before loadFile logs, and pgOldHome needs the loaded patchversion and context
	 * values.
	 */
	private void initialize() {
		isWindows = OSCheckUtil.isWindows();
		serverHome = new File(System.getProperty("server.dir")).getAbsolutePath();
		File file = new File(serverHome + File.separator + "logs" + File.separator + "pghistoricalmigrate");
		if (!file.exists()) {
			file.mkdirs();
		}
		logger = getLogger("pghistoricalmigrate", serverHome + File.separator + "logs" + File.separator + "pghistoricalmigrate" + File.separator + "pghistoricalmigrate_%g.txt", true);
		// Loads the file only while the static set is empty; when the file is absent the set stays
		// empty and each getProperty call below falls back to its default, or to null where none
		// is given.
		if (pgMigrateProps.isEmpty()) {
			pgMigratePropsFile = new File(serverHome + File.separator + "conf" + File.separator + "pgmigrate_129.properties");
			if (pgMigratePropsFile.exists()) {
				pgMigrateProps = PGMigrateUtil.getInstance().loadFile(pgMigratePropsFile, logger);
			}
		}
		logger.log(Level.INFO, "--------------------------------------------------------------------------------");
		logger.log(Level.INFO, "                  PG Historical Migration Initialization Values");
        logger.log(Level.INFO, "");
		logger.log(Level.INFO, "pgMigrateProps      :: {0}", pgMigrateProps);
		patchDir = serverHome + File.separator + "Patch";
		pgHome = serverHome + File.separator + "pgsql";
		// Resolves to Patch/<patchversion>/<context>/PostInstall/pg_migrate/pgsql_old under the
		// server home; if either property is missing that path segment is the text null.
		pgOldHome = new File(patchDir + File.separator + pgMigrateProps.getProperty("patchversion") + File.separator + pgMigrateProps.getProperty("context") + File.separator + "PostInstall" + File.separator + "pg_migrate" + File.separator + "pgsql_old").getAbsolutePath();
		pgMigrateBkpDirName = pgMigrateProps.getProperty("12.9.mig.bkp.dir", "12_9_Migration_Backup");
		pgMigrateBkpDir = patchDir + File.separator + pgMigrateBkpDirName;
		logger.log(Level.INFO, "isWindows           :: {0}", isWindows);
		logger.log(Level.INFO, "serverHome          :: {0}", serverHome);
		logger.log(Level.INFO, "patchDir            :: {0}", patchDir);
		logger.log(Level.INFO, "pgHome              :: {0}", pgHome);
		logger.log(Level.INFO, "pgOldHome           :: {0}", pgOldHome);
		logger.log(Level.INFO, "pgMigrateBkpDirName :: {0}", pgMigrateBkpDirName);
		logger.log(Level.INFO, "pgMigrateBkpDir     :: {0}", pgMigrateBkpDir);
		if (isWindows) {
			quote = "\"";
		}
		
		int systemCores = Runtime.getRuntime().availableProcessors();
		logger.log(Level.INFO, "systemCores         :: {0}", systemCores);
		// Pool size defaults to half the cores, may be overridden by threadpool.count, and is then
		// clamped to 1..8: 16 cores give 8, 4 cores give 2, a single core gives 0 which is raised
		// to 1, and a configured 12 is cut to 8. A non-numeric value throws NumberFormatException
		// out of the constructor.
		int threadPool = systemCores/2;		//sixteen core available uses 8 threads
		threadPool = Integer.parseInt(pgMigrateProps.getProperty("threadpool.count", String.valueOf(threadPool)));
		if (threadPool < 1) {
			threadPool = 1;
		}
		else if (threadPool > 8) {
			threadPool = 8;
		}
		logger.log(Level.INFO, "threadPool          :: {0}", threadPool);
		meTrackDataMap.put("systemcores", String.valueOf(systemCores));
		meTrackDataMap.put("threadpool", String.valueOf(threadPool));
		executor = Executors.newScheduledThreadPool(threadPool);
		constructPGMigrationListener();
		logger.log(Level.INFO, "pgMigrateListener   :: {0}", pgMigrateListener);
		logger.log(Level.INFO, "--------------------------------------------------------------------------------");
        logger.log(Level.INFO, "");
	}
	
	/**
	 * Reads conf/pgmigratelistener-config.xml and, for each element under each top-level node,
	 * instantiates the class named by classname through its no-argument constructor and registers
	 * it under modulename; a repeated module name replaces the earlier listener. One try covers
	 * the whole parse, so the first bad class name stops registration of the rest and leaves the
	 * map partly filled.
	 */
	private void constructPGMigrationListener() {
		try {
			Document doc = XmlUtil.parseXML(Paths.get(serverHome, "conf", "pgmigratelistener-config.xml").toFile());
			NodeList children = doc.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				NodeList subchild = children.item(i).getChildNodes();
				for (int j = 0; j < subchild.getLength(); j++) {
					Node ele = subchild.item(j);
					if (ele.getNodeType() == Node.ELEMENT_NODE) {
						Element attrs = (Element) ele;
						String moduleName = attrs.getAttribute("modulename");
						String classname = attrs.getAttribute("classname");
						PGMigrateListener listener = (PGMigrateListener) Class.forName(classname).newInstance();
						listener.setModuleName(moduleName);
						pgMigrateListener.put(moduleName, listener);
					}
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "constructPGMigrationListener() :: Exception occured while trying to parse pgmigratelistener-config.xml ", e);
		}
	}
	
	/**
	 * Becomes true when the precheck fails, when no free port is found, or when starting or
	 * connecting to the old server throws; startDBServer sets it back to false after a successful
	 * start.
	 */
	public boolean isOldDBStartFailed() {
		return isOldDBStartFailed;
	}
	
	/**
	 * Returns false unconditionally.
	 */
	public static boolean isPGMigrationApplicable() {
		return false;
	}
	
	/**
	 * Drives the table migration; every exit, including the early returns, passes through the
	 * finally block that shuts the executor down.
	 */
	public void scheduleFetcher() {
		try {
			logger.log(Level.INFO, "scheduleFetcher() :: Entered");
			
			// Without a bundled server there is no old install to read, so only the central status
			// sender and the METrack push run.
			if (!isBundledPGSQL()) {
				startPeriodicStatusSender();
				updateMETrackData();
				logger.log(Level.INFO, "scheduleFetcher() :: Not bundled PgSQL. Hence returning.");
				return;
			}
			getTablesToMigrateList();
			logger.log(Level.INFO, "scheduleFetcher() :: Count of tables to be migrated :: {0}", tablesToMigrate.size());
			logger.log(Level.INFO, "scheduleFetcher() :: tablesToMigrate :: {0}", tablesToMigrate);
			// No row at status 2 or 3 means each table finished in an earlier run; the flag lets
			// migrateAPMPGDB start the old server on its own. A failed status read also leaves the
			// list empty and takes this path.
			if (tablesToMigrate.isEmpty()) {
				isOPMMigrationCompleted = true;
				startPeriodicStatusSender();
				updateMETrackData();
				logger.log(Level.INFO, "scheduleFetcher() :: Migration has been completed already. Hence returning.");
				return;
			}
			
			if (!doPreCheck()) {
				logger.log(Level.SEVERE, "scheduleFetcher() :: Due to some error/missing files, historical data will not be migrated.");
				// The old server will not be started, which ends the plug-in DB migration's wait.
				isOldDBStartFailed = true;
				return;
			}
			
			// Sets isOldDBStarted on success; its failure paths set isOldDBStartFailed themselves,
			// so nothing more is needed here.
			if (!initializePropsAndStartOldDBServer()) {
				logger.log(Level.SEVERE, "scheduleFetcher() :: Initialization of properties or starting of old DB server was not done successfully and hence historical data will not be migrated.");
				return;
			}
			
			// Delay before any table starts, defaulting to 600 seconds and never below 300: a
			// configured 120 becomes 300, while 900 is kept.
			long initialDelay = Long.parseLong(pgMigrateProps.getProperty("initial.delay", "600"));	//10 minutes
			if (initialDelay < 300) {
				initialDelay = 300;
			}
			// Negative values are raised to 0; the value is handed to each task and recorded for
			// METrack.
			long interval = Long.parseLong(pgMigrateProps.getProperty("schedule.delay", "0"));
			if (interval < 0) {
				interval = 0;
			}
			logger.log(Level.INFO, "scheduleFetcher() :: schedule time in seconds of scheduleFetcher :: initialDelay :: {0}, interval :: {1}", new Object[]{initialDelay, interval});
			logger.log(Level.INFO, "scheduleFetcher() :: Count of tables to be migrated that is already in progress :: {0}", tablesToMigrateInProgress.size());
			logger.log(Level.INFO, "scheduleFetcher() :: tablesToMigrateInProgress :: {0}", tablesToMigrateInProgress);
			meTrackDataMap.put("histmiginterval", String.valueOf(interval));
			// Must run before any task starts, because execute and getDropTableQuery consult the
			// cstore list, and it queries the old server started above.
			initializeCStoreForeignTableList();
			// Every task gets the same initial delay, so when it expires the pool runs as many
			// tables at once as it has threads and the rest wait in its queue; with 20 tables and
			// 4 threads, 4 run and 16 queue.
			for (String tableName : tablesToMigrate) {
				PGHistoricalMigrateRunnable pgHisMigRunnable = new PGHistoricalMigrateRunnable(tableName, interval);
				executor.schedule(pgHisMigRunnable, initialDelay, TimeUnit.SECONDS);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "scheduleFetcher() :: Exception occured in scheduleFetcher ", e);
		}
		finally {
			logger.log(Level.INFO, "scheduleFetcher() :: Going to shutdown the executor");
			// shutdown only refuses new submissions: under the default ScheduledThreadPoolExecutor
			// policy the one-shot tasks already scheduled above still run when their delay
			// expires.
			executor.shutdown();
			logger.log(Level.INFO, "scheduleFetcher() :: Executor shutdown is done successfully");
		}
	}
	
	/**
	 * Teardown from outside the normal flow: shutdownNow interrupts running table tasks and drops
	 * queued ones, the status sender stops, the old server is stopped without the in-progress
	 * check, and the log handlers are closed so later records no longer reach the files.
	 */
	public void stopDBServerExternally() {
		executor.shutdownNow();
		stopPeriodicStatusSender();
		stopDBServer(false);
		if (logger != null) {
			for (Handler handler : logger.getHandlers()) {
				handler.close();
			}
		}
	}
	
	/**
	 * True only when persistence-configurations.xml names postgres as DBName and StartDBServer is
	 * true; a parse error, or a missing DBName whose null comparison throws inside the try, gives
	 * false.
	 */
	private boolean isBundledPGSQL() {
		String persistencePath = serverHome + File.separator + "conf" + File.separator + "Persistence" + File.separator + "persistence-configurations.xml";
		try {
			ConfigurationParser cp = new ConfigurationParser(persistencePath);
			String dbName = cp.getConfigurationValue("DBName");
			boolean startDBServer = Boolean.valueOf(cp.getConfigurationValue("StartDBServer"));
			logger.log(Level.INFO, "isBundledPGSQL() :: dbName :: [ {0} ], startDBServer :: [ {1} ]", new Object[] {dbName, startDBServer});
			if (dbName.equalsIgnoreCase("postgres") && startDBServer) {
				return true;
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "isBundledPGSQL() :: Exception occured while trying to parse persistence-configurations.xml ", e);
		}
		return false;
	}
	
	/** Sends PG Migration Status to Central Server */
	private boolean sendPGMigrateStatustoCentral() {
		// A true return only means the update was handed to the transfer layer; the periodic
		// sender keeps calling until handleCentralAck sets the flag, and the already-acknowledged
		// case also returns true.
		logger.log(Level.INFO, "sendPGMigrateStatustoCentral() :: Server Role :: [ {0} ], pg.mig.regional.status.to.central :: [ {1} ], centralAckReceived :: [ {2} ]", new Object[]{NmsUtil.getServerRole(), pgMigrateProps.getProperty("pg.mig.regional.status.to.central", "false"), centralAckReceived.get()});
		// Skip if not probe
		if (NmsUtil.getServerRole() != 2) {
			return false;
		}
		// Skip if central acknowledgement already received (AtomicBoolean - thread safe)
		if (centralAckReceived.get()) {
			logger.log(Level.INFO, "sendPGMigrateStatustoCentral() :: Central acknowledgement already received. Skipping send.");
			return true;
		}
		logger.log(Level.INFO, "sendPGMigrateStatustoCentral() :: Going to update the postgres migration regional status for the probe in central server");
		try {
			// Reads all failed (status 1) rows once; the per-module check below filters them in
			// memory.
			SelectQuery sq = new SelectQueryImpl(new Table("PostgresMigrationStatus"));
			sq.setCriteria(new Criteria(new Column("PostgresMigrationStatus", "STATUS"), 1, QueryConstants.EQUAL));
			sq.addSelectColumn(new Column("PostgresMigrationStatus", "*"));
			DataObject dObj = DataAccess.get(sq);
			
			UpdateQuery upQ = new UpdateQueryImpl("PostgresMigrationRegionalStatus");
			// The probe's row in PostgresMigrationRegionalStatus is matched by the moID from its
			// region properties; a missing moID makes parseLong throw, and the send returns false.
			Properties p = NmsWrapperUtil.getRegionIDProps(NOCServerCommAPI.getInstance().getRegionID());
			long moid = Long.parseLong(p.getProperty("moID"));
			logger.log(Level.INFO, "sendPGMigrateStatustoCentral() :: moid :: {0}", moid);
			upQ.setCriteria(new Criteria(new Column("PostgresMigrationRegionalStatus", "PROBEID"), moid, QueryConstants.EQUAL));
			
			// Sets one column per registered module, named as the upper-cased module name, to 1 if
			// that module has any failed table and to 0 otherwise; NCM is left out. With listeners
			// OpManager, NCM and FirewallAnalyzer and one failed FirewallAnalyzer table, OPMANAGER
			// becomes 0 and FIREWALLANALYZER 1.
			for (String moduleName : pgMigrateListener.keySet()) {
				if (moduleName.equalsIgnoreCase("NCM")) {
					logger.log(Level.INFO, "sendPGMigrateStatustoCentral() :: moduleName [ {0} ] is skipped from updating status", moduleName);
					continue;
				}
				Iterator rows = dObj.getRows("PostgresMigrationStatus", new Criteria(new Column("PostgresMigrationStatus", "MODULENAME"), moduleName, QueryConstants.EQUAL));
				if (rows != null && rows.hasNext()) {		//failure case
					logger.log(Level.SEVERE, "sendPGMigrateStatustoCentral() :: moduleName [ {0} ] is updated as failure", moduleName);
					upQ.setUpdateColumn(moduleName.toUpperCase(), 1);
				}
				else {		//success case
					logger.log(Level.INFO, "sendPGMigrateStatustoCentral() :: moduleName [ {0} ] is updated as success", moduleName);
					upQ.setUpdateColumn(moduleName.toUpperCase(), 0);
				}
			}
			// The update query itself travels as the payload object.
			com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = new com.me.opmanager.extranet.remote.communication.fw.DataObject();
			dataObject.setObjectData(upQ);
			dataObject.setOperationType(0);
			boolean sendResult = ITOMEEDataTransfer.getInstance().sendData(dataObject, 358, 1);
			if (sendResult) {
				logger.log(Level.INFO, "sendPGMigrateStatustoCentral() :: Data sent to Central successfully. Awaiting acknowledgement from Central via callback.");
			}
			else {
				logger.log(Level.WARNING, "sendPGMigrateStatustoCentral() :: sendData returned false. Will retry in next periodic cycle.");
			}
			return sendResult;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "sendPGMigrateStatustoCentral() :: Exception occurred while trying to post postgres migration status to Central ", e);
			return false;
		}
	}
	
	/** Starts a periodic scheduler that retries sending PG Migration status to Central every 15 minutes until acknowledgement is confirmed. */
	private void startPeriodicStatusSender() {
		if (NmsUtil.getServerRole() != 2) {
			logger.log(Level.INFO, "startPeriodicStatusSender() :: Not a PROBE server. Skipping periodic sender.");
			return;
		}
		// Check if central acknowledgement flag file already exists
		File flagFile = getCentralAckFlagFile();
		// The flag file outlives restarts, so once central has acknowledged, later starts neither
		// send nor start the timer; the property is set to true here as well in case it was not
		// saved.
		if (flagFile.exists()) {
			centralAckReceived.set(true);
			logger.log(Level.INFO, "startPeriodicStatusSender() :: Central flag file exists at [ {0} ]. Status already confirmed. Periodic sender will NOT be started.", flagFile.getAbsolutePath());
			// Ensure properties file is also synced
			if (!Boolean.parseBoolean(pgMigrateProps.getProperty("pg.mig.regional.status.to.central"))) {
				pgMigrateProps.setProperty("pg.mig.regional.status.to.central", "true");
				PGMigrateUtil.getInstance().storeProps(pgMigrateProps, pgMigratePropsFile, "12.9 PG Migrate status", logger);
			}
			return;
		}
		if (centralAckReceived.get()) {
			logger.log(Level.INFO, "startPeriodicStatusSender() :: Central already received in-memory. Skipping.");
			return;
		}
		// Locks the same monitor as the synchronized stopPeriodicStatusSender, so a start and a
		// stop cannot interleave, and a second start while a sender is live is ignored.
		synchronized (this) {
			// Double-check if the periodic sender is already running
			if (periodicStatusSender != null && !periodicStatusSender.isShutdown()) {
				logger.log(Level.INFO, "startPeriodicStatusSender() :: Periodic status sender is already running. Skipping duplicate start.");
				return;
			}
			// A daemon thread, so a pending send never keeps the JVM from exiting.
			periodicStatusSender = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "PGMigrateStatusPeriodicSender");
				t.setDaemon(true);
				return t;
			});
			// Exceptions are caught inside the task because one escaping a scheduleAtFixedRate
			// task cancels all its later runs.
			periodicStatusTask = periodicStatusSender.scheduleAtFixedRate(() -> {
				try {
					// Re-check on every cycle - if Central responded between cycles, don't send
					if (centralAckReceived.get()) {
						logger.log(Level.INFO, "startPeriodicStatusSender() :: [Periodic] Central acknowledgement received. Skipping send. Thread will be stopped by handleCentralAck().");
						return;
					}
					logger.log(Level.INFO, "startPeriodicStatusSender() :: [Periodic] Sending PG migration status to Central. Yet to receive acknowledgement from Central.");
					boolean sent = sendPGMigrateStatustoCentral();
					logger.log(Level.INFO, "startPeriodicStatusSender() :: [Periodic] Send attempt completed. Result :: {0}", sent);
				}
				catch (Exception e) {
					// Log the error but do NOT stop the periodic sender - it will retry in the next cycle
					logger.log(Level.SEVERE, "startPeriodicStatusSender() :: [Periodic] Exception during periodic status send. Will retry in next cycle.", e);
				}
			}, 0, PG_MIGRATE_STATUS_SEND_INTERVAL_MINS, TimeUnit.MINUTES);
			logger.log(Level.INFO, "startPeriodicStatusSender() :: Periodic status sender started with interval of {0} minutes. Flag file path :: [ {1} ]", new Object[]{PG_MIGRATE_STATUS_SEND_INTERVAL_MINS, flagFile.getAbsolutePath()});
		}
	}
	
	/** Stops the periodic status sender by cancelling the scheduled task and shutting down the executor. */
	private synchronized void stopPeriodicStatusSender() {
		// cancel(false) lets a send already running finish instead of interrupting it; the
		// executor is then shut down and cleared so a later start can create a fresh one.
		if (periodicStatusTask != null) {
			periodicStatusTask.cancel(false);
			periodicStatusTask = null;
		}
		if (periodicStatusSender != null && !periodicStatusSender.isShutdown()) {
			periodicStatusSender.shutdown();
			logger.log(Level.INFO, "stopPeriodicStatusSender() :: Periodic status sender has been stopped.");
		}
		periodicStatusSender = null;
	}
	
	/**
	 * Returns the File reference for the central acknowledgement flag file, located in the migration backup directory.
	 *
	 * @return File object pointing to pg_migrate_central_ack.flag
	 */
	private File getCentralAckFlagFile() {
		// Only the file's existence is checked by startPeriodicStatusSender; its content is
		// informational.
		return new File(pgMigrateBkpDir + File.separator + PG_MIGRATE_CENTRAL_ACK_FLAG);
	}
	
	/**
	 * Creates the central acknowledgement flag file atomically at the path returned by {@link #getCentralAckFlagFile()}.
	 * 
	 * Uses a temporary file + ATOMIC_MOVE to ensure the flag file either fully exists or not at all - no partial/
	 * corrupt state. If that fails, falls back to a simple write.
	 */
	private void createCentralAckFlagFile() {
		// Content is acknowledged=<epoch millis>. If the backup folder is missing both writes fail
		// and are only logged, and the acknowledgement is then recorded only by the in-memory flag
		// and the property.
		File flagFile = getCentralAckFlagFile();
		if (flagFile.exists()) {
			logger.log(Level.INFO, "createCentralAckFlagFile() :: Flag file already exists at [ {0} ]", flagFile.getAbsolutePath());
			return;
		}
		try {
			// Write to temp file in same directory then atomic-move for safety
			File tempFile = new File(flagFile.getAbsolutePath() + ".tmp");
			Files.write(tempFile.toPath(), ("acknowledged=" + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
			// ATOMIC_MOVE requires source and target on the same file store, which is why the
			// temporary file sits beside the flag file.
			Files.move(tempFile.toPath(), flagFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
			logger.log(Level.INFO, "createCentralAckFlagFile() :: Flag file created successfully at [ {0} ]", flagFile.getAbsolutePath());
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "createCentralAckFlagFile() :: Exception while creating flag file. Attempting direct creation.", e);
			try {
				Files.write(flagFile.toPath(), ("acknowledged=" + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
				logger.log(Level.INFO, "createCentralAckFlagFile() :: Flag file created via direct write at [ {0} ]", flagFile.getAbsolutePath());
			}
			catch (Exception ex) {
				logger.log(Level.SEVERE, "createCentralAckFlagFile() :: Failed to create flag file at [ {0} ]", flagFile.getAbsolutePath());
				logger.log(Level.SEVERE, "createCentralAckFlagFile() :: Exception ", ex);
			}
		}
	}
	
	/**
	 * Called from central callback when acknowledgement is received for PG Migration status.
	 * Uses AtomicBoolean.compareAndSet() to guarantee only the first callback triggers the teardown logic.
	 */
	public void handleCentralAck() {
		// The sender is stopped before the flag file and property are written, so no further send
		// starts while the acknowledgement is being recorded.
		logger.log(Level.INFO, "handleCentralAck() :: Central acknowledgement callback received.");
		if (centralAckReceived.compareAndSet(false, true)) {
			logger.log(Level.INFO, "handleCentralAck() :: First acknowledgement. Stopping periodic sender and creating flag file.");
			stopPeriodicStatusSender();
			createCentralAckFlagFile();
			pgMigrateProps.setProperty("pg.mig.regional.status.to.central", "true");
			PGMigrateUtil.getInstance().storeProps(pgMigrateProps, pgMigratePropsFile, "12.9 PG Migrate status", logger);
			logger.log(Level.INFO, "handleCentralAck() :: Acknowledgement processing complete. Property and flag file updated.");
		}
		else {
			logger.log(Level.INFO, "handleCentralAck() :: Duplicate acknowledgement received. Already processed. No action taken.");
		}
	}
	
	/**
	 * Pushes the collected values once per ppmdetails_129.properties file: the file's properties
	 * are merged into meTrackDataMap, the map is written back into the file and sent as one
	 * PgSQL_Upgrade_Details record, and the finally block renames the file to
	 * ppmdetails_129_pushed.properties whether or not the push succeeded, so later calls find no
	 * file and skip.
	 */
	private void updateMETrackData() {
		File ppmDetails = new File(pgMigrateBkpDir + File.separator + "ppmdetails_129.properties");
		try {
			logger.log(Level.INFO, "updateMETrackData() :: Going to update details in METrackData");
			
			if (ppmDetails.exists()) {
				logger.log(Level.INFO, "updateMETrackData() :: Going to fetch PPM data for METrack from {0}", ppmDetails.getAbsolutePath());
				
				Properties ppmProps = PGMigrateUtil.getInstance().loadFile(ppmDetails, logger);
				
				for (String key : ppmProps.stringPropertyNames()) {
					meTrackDataMap.put(key, ppmProps.getProperty(key));
				}
				
				meTrackDataMap.put("iswindows", String.valueOf(isWindows));
				try {
					meTrackDataMap.put("osarchitecture", System.getProperty("os.arch", "N/A"));
				}
				catch (Exception e) {
					logger.log(Level.SEVERE, "updateMETrackData() :: Exception while detecting os architecture. ", e);
				}
				
				// Map values overwrite same-named keys, so the rewritten file also carries the
				// migration figures.
				ppmProps.putAll(meTrackDataMap);
				logger.log(Level.INFO, "updateMETrackData() :: Going to rewrite the file [ {0} ] with the new properties added", ppmDetails.getAbsolutePath());
				PGMigrateUtil.getInstance().storeProps(ppmProps, ppmDetails, "12.9 PPM details", logger);
				
				Properties meTrackDataProps = new Properties();
				meTrackDataProps.setProperty("PgSQL_Upgrade_Details", meTrackDataMap.toString());
				
				logger.log(Level.INFO, "updateMETrackData() :: Going to push data to METrack");
				ApplicationData appData = new ApplicationData();
				appData.addRecord("input_OPMUpgradeData", meTrackDataProps);
				METrack.pushMultiFormdData(appData, METrackerHandler.getProxyProps());
				logger.log(Level.INFO, "updateMETrackData() :: METrack data pushed successfully");
			}
			else {
				logger.log(Level.INFO, "updateMETrackData() :: METrack data has already been pushed");
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "updateMETrackData() :: Exception occured while trying to send data for METrack ", e);
		} finally {
			if (ppmDetails.exists()) {
				File destPpmDetails = new File(pgMigrateBkpDir + File.separator + "ppmdetails_129_pushed.properties");
				try {
					logger.log(Level.INFO, "updateMETrackData() :: Going to rename the file [ {0} ] as [ {1} ]", new Object[]{ppmDetails.getAbsolutePath(), destPpmDetails.getAbsolutePath()});
					Files.move(ppmDetails.toPath(), destPpmDetails.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				catch (Exception e) {
					logger.log(Level.SEVERE, "updateMETrackData() :: Exception occured while trying to rename the file ", e);
				}
			}
		}
	}
	
	/**
	 * Status 2 and 3 rows go into tablesToMigrate and only status 3 rows also into
	 * tablesToMigrateInProgress; a read failure is logged and leaves both lists as they were.
	 */
	private void getTablesToMigrateList() {
		List<String> tables = new ArrayList<>();
		tables.add("PostgresMigrationStatus");
		Criteria crit = new Criteria(new Column("PostgresMigrationStatus", "STATUS"), new int[]{2, 3}, QueryConstants.IN);		//3: in progress
		try {
			DataObject dObj = DataAccess.get(tables, crit);
			Iterator itr = dObj.getRows("PostgresMigrationStatus");
			while (itr.hasNext()) {
				Row r = (Row) itr.next();
				tablesToMigrate.add((String) r.get("TABLENAME"));
				if (Integer.parseInt(r.get("STATUS").toString()) == 3) {
					tablesToMigrateInProgress.add((String) r.get("TABLENAME"));
				}
			}
		}
		catch (DataAccessException e) {
			logger.log(Level.SEVERE, "getTablesToMigrateList() :: Exception occured while trying to fetch the table list from PostgresMigrationStatus table ", e);
		}
	}
	
	/**
	 * Both folders come from the patch: pgsql_old supplies the old server's binaries and data, and
	 * the backup folder supplies the old database_params.conf and the initPgsql script. The mail
	 * is sent again only while pgfolder.missing.mailalert.sent is not yet true.
	 */
	public boolean doPreCheck() {
		logger.log(Level.INFO, "doPreCheck() :: Entered into doPreCheck for historical data migration");
		
		if (!Files.exists(Paths.get(pgOldHome))) {
			logger.log(Level.SEVERE, "doPreCheck() :: pgsql_old folder is missing, hence historical data will not be migrated.");
			if (pgMigrateProps.getProperty("pgfolder.missing.mailalert.sent", "false").equals("false")) {
				logger.log(Level.SEVERE, "doPreCheck() :: Going to notify pgsql_old folder missing through mail");
				generateEmailAlert();
			}
			return false;
		}
		if (!Files.exists(Paths.get(pgMigrateBkpDir))) {
			logger.log(Level.SEVERE, "doPreCheck() :: Some folders are missing, hence historical data will not be migrated.");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Loads SendEmail by reflection and calls its eight-argument sendMail with the message first
	 * and the subject fifth, all other arguments null. The property is saved only after invoke
	 * returns normally, so a failed send is tried again at the next precheck.
	 */
	private void generateEmailAlert() {
		String message = "The pgsql_old folder under <OpManagerHome>" + File.separator + "Patch" + File.separator + pgMigrateProps.getProperty("patchversion") + File.separator + pgMigrateProps.getProperty("context") + File.separator + "PostInstall" + File.separator + "pg_migrate" + " is missing, so the Historical Database Migration has failed. Please contact our support team with the logs.";
		String sub = "Historical Database Migration failure";
		Object[] args = {message, null, null, null, sub, null, null, null};
		
		try {
			Class sendEmailClass = Class.forName("com.adventnet.nms.eventdb.SendEmail");
			if (sendEmailClass != null) {
				Method sendMailMethod = sendEmailClass.getMethod("sendMail", new Class[]{String.class, String.class, String.class, Properties.class, String.class, String[].class, String.class, String.class});
				sendMailMethod.invoke(sendEmailClass.newInstance(), args);
				
				pgMigrateProps.setProperty("pgfolder.missing.mailalert.sent", "true");
				PGMigrateUtil.getInstance().storeProps(pgMigrateProps, pgMigratePropsFile, "12.9 PG Migrate status", logger);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "generateEmailAlert() :: Error in generating the Email Alert for pgsql_old folder missing ", e);
		}
	}
	
	/**
	 * Reads both database_params.conf files and builds a DB adapter from the new server's
	 * settings, used to split URLs into parts and to reach its Postgres initializer, then searches
	 * for a free port above the new server's. With the new server on 13306 the search tries 13307
	 * first; each busy port moves one up and lowers the count, so with the default count of 20 it
	 * gives up after 21 busy ports, 13307 to 13327.
	 */
	private boolean initializePropsAndStartOldDBServer() {
		try {
			newDbParamsProps = PersistenceInitializer.getDBProps(serverHome + File.separator + "conf" + File.separator + "database_params.conf");
			
			oldDbParamsProps = PersistenceInitializer.getDBProps(pgMigrateBkpDir + File.separator + "conf" + File.separator + "database_params.conf");
			
			PersistenceInitializer.loadPersistenceConfigurations();
			String url = newDbParamsProps.getProperty("url");
			String adapterType = PersistenceInitializer.getConfigurationValue("DSAdapter");
			Properties configurationProps = PersistenceInitializer.getConfigurationProps(adapterType);
			Properties dbProps = (Properties)configurationProps.clone();
			dbProps.putAll(newDbParamsProps);
			srcDbAdapter = PersistenceInitializer.createDBAdapter(dbProps);
			srcDbAdapter.initialize(dbProps);
			newDbParamsProps.putAll(srcDbAdapter.splitConnectionURL(url));
			
			oldPGProps.setProperty("db.home", pgOldHome);
			((DefaultPostgresDBInitializer) srcDbAdapter.getDBInitializer()).initialize(oldPGProps);
			int port = (int) newDbParamsProps.get("Port");
			int newport = port + 1;
			int portCheckCount = Integer.parseInt(pgMigrateProps.getProperty("oldpg.port.check.count", "20"));
			logger.log(Level.INFO, "initializePropsAndStartOldDBServer() :: New PgSQL port number :: {0}", port);
			logger.log(Level.INFO, "initializePropsAndStartOldDBServer() :: Port check count :: {0}", portCheckCount);
			
			while(true) {
				if(Starter.isPortFree(newport)){
					logger.log(Level.INFO, "initializePropsAndStartOldDBServer() :: Available port number for starting old PgSQL :: {0}", newport);
					logger.log(Level.INFO, "initializePropsAndStartOldDBServer() :: Going to initialize Old DB server");
					// Splitting the old URL fills oldDbParamsProps with its own Server, Port and
					// DBName, and the old port text is then replaced by the free one: with old
					// Port 13306 and free port 13308, ...:13306/db becomes ...:13308/db.
					oldDbParamsProps.putAll(srcDbAdapter.splitConnectionURL(oldDbParamsProps.getProperty("url")));
					logger.log(Level.INFO, "initializePropsAndStartOldDBServer() :: Old DB server url before updating port number :: [ {0} ]", oldDbParamsProps.get("url"));
					String newURL = oldDbParamsProps.getProperty("url").replaceAll(""+oldDbParamsProps.get("Port").toString(), ""+newport); 
					logger.log(Level.INFO, "initializePropsAndStartOldDBServer() :: Old DB server url after updating port number :: [ {0} ]", newURL);
					oldDbParamsProps.put("url", newURL); 
					oldDbParamsProps.put("Port", newport);
					logger.log(Level.INFO, "initializePropsAndStartOldDBServer() :: Going to start the Old DB server in the url :: {0}", newURL);
					// startDBServer returns true or throws; a throw reaches the catch below, which
					// marks the start as failed.
					isOldDBStarted = startDBServer(pgOldHome, newport);
					break;
				}
				newport++;
				portCheckCount--;
				// Passing 65535 throws, which the catch below turns into a failed start.
				if (newport > 65535){
					throw new Exception("Port is not available for starting old postgres");
				}
				if(portCheckCount < 0) {
					isOldDBStartFailed = true;
					logger.log(Level.INFO, "initializePropsAndStartOldDBServer() :: First {0} ports were checked from {1} and none of them are free (for starting the old PostgreSQL), hence historical data will not be migrated.", new Object[]{pgMigrateProps.getProperty("oldpg.port.check.count", "20"), port + 1});
					return false;
				}
			}
		} catch (Exception e) {
			isOldDBStartFailed = true;
			logger.log(Level.SEVERE, "startOldDBServer() :: isOldDBStartFailed :: {0}", isOldDBStartFailed);
			logger.log(Level.SEVERE, "initializePropsAndStartOldDBServer() :: Exception occured while initialization of properties or starting of old DB server ", e);
			return false;
		}
		return true;
	}
	
	/**
	 * Returns at once if already started; otherwise runs the stop script on the same home to clear
	 * any server still running from it, waits 5 seconds, repairs folder permissions, runs
	 * startPgSQL with the home and port, waits for pg_isready, then opens and closes a test
	 * connection that also checks the data folder. Any failure sets isOldDBStartFailed and is
	 * rethrown wrapped.
	 */
	private boolean startDBServer(String pgHome, int port) throws Exception {
		logger.log(Level.INFO, "startDBServer() :: isOldDBStarted status in historical migration flow before trying to start DB server :: {0}", isOldDBStarted);
		if (isOldDBStarted) {
			logger.log(Level.INFO, "startDBServer() :: Old DB Server has been started already in historical migration flow, hence returning without starting the DB Server");
			return true;
		}
		
		logger.log(Level.INFO, "startDBServer() :: Going to stop DB Server before trying to start the old DB");
		logger.log(Level.INFO, "startDBServer() :: pre stopDBServer status :: {0}", stopDBServer(pgHome));
		
		try {
			logger.log(Level.INFO, "startDBServer() :: Going to wait for 5 seconds before starting the old DB server...");
			Thread.sleep(5000);			//5 seconds
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "startDBServer() :: Exception occurred while waiting for 5 seconds before starting the old DB server ", e);
		}
		
		logger.log(Level.INFO, "startDBServer() :: Going to check and set permission old pg data directory");
		checkDataDirPermission();
		
		Connection conn = null;
		try {
			logger.log(Level.INFO, "startDBServer() :: Going to start the PostgreSQL DB server of {0} in {1}", new Object[]{pgHome, port});
			
			String startPgsqlPath = serverHome + File.separator + "bin" + File.separator + "startPgSQL" + (isWindows ? ".bat" : ".sh");
			List<String> commandList = new ArrayList<>();
			if (!isWindows) {
				commandList.add("sh");
			}
			else {
				commandList.add(FileConstants.WIN_SYS_ROOT + "cmd.exe");
				commandList.add("/c");
			}
			
			commandList.add(quote + quote + startPgsqlPath + quote);
			commandList.add(quote + pgHome + quote);
			commandList.add("" + port + quote);
			
			logger.log(Level.INFO, "startDBServer() :: commandList to be executed :: {0}", commandList);
			PGHistoricalMigrateExecutor.getInstance().executeCommand(commandList, true);
			
			logger.log(Level.INFO, "startDBServer() :: Going to check isPgReady for the started db server");
			checkPgReady();
			
			logger.log(Level.INFO, "startDBServer() :: Going to check test connection for started db server");
			// The connection is only a probe: getConnection proves that the server on this port
			// serves pgsql_old's data folder, and the finally block closes it.
			conn = getConnection();
			
			isOldDBStartFailed = false;
			return true;
		}
		catch (Exception e) {
			isOldDBStartFailed = true;
			logger.log(Level.SEVERE, "startDBServer() :: isOldDBStartFailed :: {0}", isOldDBStartFailed);
			logger.log(Level.SEVERE, "startDBServer() :: Exception occured while starting the DB server :: pgHome :: [ {0} ], port :: [ {1} ]", new Object[] {pgHome, port});
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new Exception("Unable to start old PostgreSQL server for historical migration", e);
		}
		finally {
			if (conn != null) {
				try {
					conn.close();		//No I18N
				}
				catch (Exception e) {
					logger.log(Level.SEVERE, "startDBServer() :: Exception occured while trying to close connection object ", e);
				}
			}
		}
	}
	
	/**
	 * This method stops the DB server in the path specifed
	 * @param pgHome
	 * @return - true - for success, false - for failure
	 */
	private boolean stopDBServer(String pgHome) {
		// Runs bin/stopPgSQL with the given home through sh or cmd.exe; true means only that the
		// command ran without throwing, not that a server was running.
		try {
			logger.log(Level.INFO, "stopDBServer() :: Going to stop the postgres DB server of {0}", pgHome);
			
			String stopPgsqlPath = serverHome + File.separator + "bin" + File.separator + "stopPgSQL" + (isWindows ? ".bat" : ".sh");
			List<String> commandList = new ArrayList<>();
			if (!isWindows) {
				commandList.add("sh");
			}
			else {
				commandList.add(FileConstants.WIN_SYS_ROOT + "cmd.exe");
				commandList.add("/c");
			}
			commandList.add(quote + quote + stopPgsqlPath + quote);
			commandList.add(quote + pgHome + quote + quote);
			logger.log(Level.INFO, "stopDBServer() :: commandList to be executed :: {0}", commandList);
			PGHistoricalMigrateExecutor.getInstance().executeCommand(commandList, true);
			return true;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "stopDBServer() :: Exception occured while trying to stop the DB server ", e);
		}
		return false;
	}
	
	/**
	 * Either platform branch runs initPgsql at most once when it finds a folder without the
	 * expected access.
	 */
	private void checkDataDirPermission() {
		logger.log(Level.INFO, "checkDataDirPermission() :: Going to check data directory permission");
		
		if (isWindows) {
			checkDataDirPermissionForWindows();
		}
		else {
			checkDataDirPermissionForLinux();
		}
		
		logger.log(Level.INFO, "checkDataDirPermission() :: Checking data directory permission completed");
	}
	
	private void checkDataDirPermissionForWindows() {
		logger.log(Level.INFO, "checkDataDirPermissionForWindows() :: Going to check data directory permission for Windows");
        // For data and ext_conf under pgsql_old, asks icacls whether each listed SID appears in
        // the folder's ACL and examines only the first output line. A line starting with SID
        // Found, or no output at all, moves on; any other first line runs setDataDirPrivileges
        // once and returns without checking the remaining folders and SIDs.
        try {
        	String binDir  = serverHome + File.separator + "bin";
        	String pgHome = pgOldHome;
			String[] subDirList = {"data", "ext_conf"};
			
        	//---- Check whether icacls.exe is available or not in given SystemRoot.
        	String systemRoot = System.getenv("SystemRoot")+File.separator+"system32";
        	logger.log(Level.INFO, "checkDataDirPermissionForWindows() :: System Root Location :: {0}", systemRoot);
        	String icaclsEXE = systemRoot + File.separator + "icacls.exe";
        	
        	if(new File(icaclsEXE).exists()){
        		logger.log(Level.INFO, "Executable exe Availbale in :: {0}",icaclsEXE);

        		String[] sidList = {"*S-1-3-0","*S-1-5-18","*S-1-5-32-544", "NT AUTHORITY\\NetworkService", System.getenv("USERDOMAIN")+"\\"+System.getProperty("user.name") };
        		
    			for (int subdirNo = 0; subdirNo < subDirList.length; subdirNo++) {
        			String dbHome = pgHome + File.separator + subDirList[subdirNo];
        			logger.log(Level.INFO, "Subdir to be processed for permission :: {0}", dbHome);
        			
        			//---- Executing icacls.exe executable to check authenticated users privilage is available or not for data directory.
		        	for(int i=0;i<sidList.length;i++){
	        			BufferedReader in = null;
	        			try {
		        			File filepath = new File(binDir);
		        			List<String> command = new ArrayList<>();
					    	command.add(FileConstants.WIN_SYS_ROOT + "icacls.exe");
					    	command.add(dbHome);
					    	command.add("/findsid");
					    	command.add(sidList[i]);
				    		ProcessBuilder processBuilder = new ProcessBuilder(command);
				    		processBuilder.directory(filepath);						
				    		logger.log(Level.INFO, "command :: {0}",processBuilder.command());
				    		Process process = processBuilder.start();
				    		in = new BufferedReader(new InputStreamReader(process.getInputStream()));
				    		
				    		logger.log(Level.INFO, "");
				    		logger.log(Level.INFO, "****************************** Start ******************************");
				    		
				    		String outputLine=null;
				    		String isAuthenticatedUserAvailable = null;
				    		boolean flag = false;
				    		if(in!=null){
				    			while ((outputLine = in.readLine()) != null) {
				    				if (!flag) {
				    					isAuthenticatedUserAvailable = outputLine;
				    					flag = true;
				    				}
				    				Calendar cal = Calendar.getInstance();cal.getTime();
				    				SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
				    				logger.log(Level.INFO, sdf.format(cal.getTime())+" : "+outputLine);
				    				logger.log(Level.INFO, "");
				    			}
				    			logger.log(Level.INFO, "icacls.exe command executed successfully.");
				    			logger.log(Level.INFO, "****************************** End *******************************");
				    			logger.log(Level.INFO, "");
				    		} else {
				    			logger.log(Level.SEVERE, "icacls.exe command execution failed.");
				    		}
				    		
				    		logger.log(Level.INFO, "Is Authenticated Users SID Available :: {0}", isAuthenticatedUserAvailable);
				    		
				    		if((isAuthenticatedUserAvailable==null) || isAuthenticatedUserAvailable.startsWith("SID Found")){
				    			continue;
				    		}
				    		logger.log(Level.SEVERE, "Authenticated Users Privilege is Not availbale in data folder");
				    		setDataDirPrivileges();
				    		logger.log(Level.SEVERE, "checkDataDirPermissionForWindows() :: Returning without other checks as setDataDirPrivileges() done");
				    		return;		//After set privileges, no need to check the remaining cases
	        			}
	        			catch (Exception e) {
	        				logger.log(Level.SEVERE, "Exception in icacls.exe command execution ", e);
	        			}
	        			finally{
	        				try{
	        					if(in!=null){
	        						in.close();
	        					}
	        				} catch(Exception e){
	        					logger.log(Level.SEVERE, "Exception while closing stream objects ", e);
	        				}
	        			}
		        	}
				}
        	}
        	else{
        		logger.log(Level.SEVERE, "checkDataDirPermissionForWindows() :: icacls.exe file does not exist in :: {0}", icaclsEXE);
        	}
        } catch (Exception e) {
            logger.log(Level.SEVERE, "checkDataDirPermissionForWindows() :: Exception while trying to find Authenticated Users privilege for data directory ", e);
        }
    }
	
	/**
	 * Lists pgsql_old with ls -l and checks only the lines ending in data or ext_conf. A line like
	 * drwx------ ... postgres postgres ... data passes; one like drwxr-xr-x ... root root ... data
	 * fails, runs setDataDirPrivileges once and ends the scan.
	 */
	private void checkDataDirPermissionForLinux() {
		logger.log(Level.INFO, "checkDataDirPermissionForLinux() :: Going to check data directory permission for Linux");
		BufferedReader br = null;
		List<String> command = new ArrayList<>();
		try {
			command.add("ls");
			command.add("-l");
			command.add(pgOldHome);
			logger.log(Level.INFO, "checkDataDirPermissionForLinux() :: command :: {0}", command);
			ProcessBuilder processBuilder = new ProcessBuilder(command);
			Process check = processBuilder.start();
			String line;
			br = new BufferedReader(new InputStreamReader(check.getInputStream()));
			while ((line = br.readLine()) != null) {
				logger.log(Level.INFO, line);
				if (line.endsWith("data") || line.endsWith("ext_conf")) {
					if (line.startsWith("drwx") && line.contains("postgres")) {
						logger.log(Level.INFO, "checkDataDirPermissionForLinux() :: Permission for directory is already available for the user postgres");
					}
					else {
						logger.log(Level.SEVERE, "checkDataDirPermissionForLinux() :: Authenticated Users Privilege is Not availbale for folder");
						setDataDirPrivileges();
						logger.log(Level.SEVERE, "checkDataDirPermissionForLinux() :: Returning without other checks as setDataDirPrivileges() done");
						break;		//After set privileges, no need to check the remaining cases
					}
				}
			}
			check.waitFor();
			check.destroy();
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "checkDataDirPermissionForLinux() :: Exception while trying to find Authenticated Users privilege for data directory ", e);
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch (Exception e) {
					logger.log(Level.SEVERE, "checkDataDirPermission() :: Exception while closing BufferedReader objects ", e);
				}
			}
		}
	}
	
	/**
	 * Runs initPgsql from the backup folder's bin, with DB_HOME_OLD set to pgOldHome and bin as
	 * working folder; on Linux the script is made executable first, 700 when the Linux permission
	 * properties file exists and 755 otherwise.
	 */
	private void setDataDirPrivileges() {
		logger.log(Level.INFO, "setDataDirPrivileges() :: Going to set data directory privilege");
		List<String> commandList = new ArrayList<>();
		
		logger.log(Level.INFO, "setDataDirPrivileges() :: Going to set Authenticated Users Privilege for Data Folder");
		String binDir  = pgMigrateBkpDir + File.separator + "bin";
		String initPgsqlPath = binDir + File.separator + "initPgsql" + (isWindows ? ".bat" : ".sh");
		
		try {
			if (isWindows) {
				commandList.add(FileConstants.WIN_SYS_ROOT + "cmd.exe");
				commandList.add("/c");
			}
			else {
				commandList.add("sh");
				if (LinuxPermissionChecks.isLinuxPropsFileExists()) {
					changePermissionOfFile(initPgsqlPath, "700");
				} else {
					changePermissionOfFile(initPgsqlPath, "755");
				}
			}
			commandList.add(quote + initPgsqlPath + quote);
			Map<String, String> envMap = new HashMap<>();
			envMap.put("DB_HOME_OLD", pgOldHome);
			logger.log(Level.INFO, "setDataDirPrivileges() :: commandList to be executed :: {0}", commandList);
			PGHistoricalMigrateExecutor.getInstance().executeCommand(commandList, binDir, envMap, true);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "setDataDirPrivileges() :: Exception occurred while trying to set Authenticated Users privilege for data directory using initPgsql ", e);
		}
	}
	
	/**
	 * Linux only; chmod -R applies the mode to a folder and everything under it. Errors from the
	 * command are logged, not rethrown.
	 */
	private void changePermissionOfFile(String filePath, String permission) throws IOException, InterruptedException {
		if (!isWindows) {
			logger.log(Level.INFO, "changePermissionOfFile() :: Going to change the permission for the file(linux case only) :: {0}", filePath);
			List<String> commandList = new ArrayList<>();
			commandList.add("chmod");
			commandList.add("-R");
			commandList.add(permission);
			commandList.add(quote + filePath + quote);
			try {
				logger.log(Level.INFO, "changePermissionOfFile() :: commandList to be executed :: {0}", commandList);
				PGHistoricalMigrateExecutor.getInstance().executeCommand(commandList, true);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "changePermissionOfFile() :: Exception occured while trying to change the permission for the file ", e);
			}
		}
	}
	
	/**
	 * Polls pg_isready against the old server's host and port until it exits with 0, the code for
	 * accepting connections. retryCount defaults to 30 and the delay to 30 seconds, with 30 as its
	 * floor, so the default waits add up to 30 x 30 = 900 seconds, plus up to 120 seconds per
	 * probe from -t. A retryCount of 0 throws at once without probing.
	 */
	private void checkPgReady() throws Exception {
		logger.log(Level.INFO, "checkPgReady() :: Going to check isPgReady");
		int retryCount = Integer.parseInt(pgMigrateProps.getProperty("pgready.retry.count", "30"));	//cover max 15 min
		int pgReadyDelay = Integer.parseInt(pgMigrateProps.getProperty("pgready.delay", "30"));
		if (pgReadyDelay < 30) {
			pgReadyDelay = 30;
		}
		logger.log(Level.INFO, "checkPgReady() :: retryCount :: {0}, pgReadyDelay :: {1}", new Object[]{retryCount, pgReadyDelay});
		String host = "localhost";
		// The host comes from the URL, group 2 of jdbc...://host:port/db; an unmatched URL keeps
		// localhost. The port is the Port value rewritten to the free port.
		Matcher mat = Pattern.compile("(jdbc.*)://(.*):(\\d+)/(.*)").matcher(oldDbParamsProps.getProperty("url"));
		if(mat.matches()) {
			host = mat.group(2);
		}
		String port = String.valueOf(oldDbParamsProps.get("Port"));
		String username = oldDbParamsProps.getProperty("username");
		String pgReadyPath = pgOldHome + File.separator + "bin" + File.separator + "pg_isready" + (isWindows ? ".exe" : "");
		List<String> commandList = new ArrayList<>();
		commandList.add(quote + pgReadyPath + quote);
		commandList.add("--host");
		commandList.add(host);
		commandList.add("--port");
		commandList.add(port);
		commandList.add("-t");
		commandList.add(Integer.toString(120));		//wait for a maximum of 2 minutes
		commandList.add("--username");
		commandList.add(username);
		logger.log(Level.INFO, "checkPgReady() :: commandList :: {0}", commandList);
		
		int retry = 0;
		while (retry != retryCount) {
			retry++;
			int isPgReadyStatus = isPgReady(commandList);
			logger.log(Level.INFO, "checkPgReady() :: Attempt [ {0} / {1} ] :: isPgReadyStatus :: {2}", new Object[]{retry, retryCount, isPgReadyStatus});
			if (isPgReadyStatus == 0) {
				return;
			}
			logger.log(Level.INFO, "checkPgReady() :: Waiting for {0} seconds...", pgReadyDelay);
			try {
				Thread.sleep(pgReadyDelay * 1000);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "checkPgReady() :: Exception in sleep Thread ", e);
			}
		}
		throw new Exception("PostgreSQL is not ready for accepting connection. Giving up after 10 retries.");
	}
	
	/**
	 * Returns pg_isready's exit code from the first run that does not throw IOException.
	 * IOExceptions are retried after 2 seconds up to pbRetryCount runs (default 10); the last one,
	 * or any other exception, is logged and -1 is returned, which checkPgReady treats as not
	 * ready.
	 */
	private int isPgReady(List<String> commandList) {
		int exitCode = -1;
		try {
			int pbRetryCount = Integer.parseInt(pgMigrateProps.getProperty("pbRetryCount", "10"));
			Properties result = new Properties();
			for (int i = 1; i <= pbRetryCount; i++) {
				try {
					logger.log(Level.INFO, "isPgReady() :: process attempt :: " + i + " / " + pbRetryCount);
					logger.log(Level.INFO, "isPgReady() :: commandList to be executed :: {0}", commandList);
					result = PGHistoricalMigrateExecutor.getInstance().executeCommand(commandList, pgOldHome + File.separator, true);
					exitCode = (int) result.get("exitCode");
					return exitCode;
				}
				catch (IOException e) {
					if (i == pbRetryCount) {
						logger.log(Level.SEVERE, "isPgReady() :: IOException occured on final attempt. Hence going to throw exception");
						throw e;
					}
					logger.log(Level.SEVERE, "isPgReady() :: IOException occured while processing. Going to retry after 2 seconds... ", e);
					logger.log(Level.INFO, "isPgReady() :: Waiting for 2 seconds...");
					try {
						Thread.sleep(2000);
					}
					catch (InterruptedException e1) {
						logger.log(Level.SEVERE, "isPgReady() :: Exception in sleep Thread ", e1);
					}
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "isPgReady() :: Exception occured while checking pg_isready ", e);
		}
		logger.log(Level.INFO, "isPgReady() :: exitCode :: {0}", exitCode);
		return exitCode;
	}
	
	/**
	 * Tries DriverManager up to 10 times, 5 seconds apart, and rethrows the tenth failure. It then
	 * asks the server for data_directory and compares canonical paths with pgsql_old/data, so a
	 * different PostgreSQL answering on this port is rejected.
	 */
	private Connection getConnection() throws Exception {
		logger.log(Level.INFO, "getConnection() :: Going to get connection from old db server");
		Connection conn = null;
		int retryCount = 0;
	    while(true)
		{
			try
			{
				retryCount++;
			    conn = DriverManager.getConnection( oldDbParamsProps.getProperty("url"), oldDbParamsProps.getProperty("username"), CryptoUtil.decrypt( oldDbParamsProps.getProperty("password"), 2));
			    break;
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "getConnection() :: retryCount :: {0}", retryCount);
				if(retryCount == 10)
				{
					throw e;
				}
				logger.log(Level.INFO, "getConnection() :: Waiting for 5 seconds...");
				if (conn == null) {
					try {
						Thread.sleep(5*1000); 
					}
					catch (Exception e1) {
						logger.log(Level.SEVERE, "getConnection() :: exception in sleep Thread ", e1);
					}
				}
			}
		}
		String dataDir = getDBSystemProperty(conn, "data_directory");
		File connDataDirFile = new File(dataDir);
		File dataDirFile = new File(pgOldHome + File.separator + "data");
		logger.log(Level.INFO, "getConnection() :: currConDataDir :: {0}", connDataDirFile.getCanonicalPath());
		logger.log(Level.INFO, "getConnection() :: dataDirFile :: {0}", dataDirFile.getCanonicalPath());
		if (!connDataDirFile.getCanonicalPath().equals(dataDirFile.getCanonicalPath())) {
			throw new Exception("another instance of postgres is running in this port");
		}
		return conn;
	}
	
	/**
	 * Runs SHOW <property> and returns the first column of the first row, or null when no row
	 * comes back. The name is spliced into the SQL text; the caller here passes data_directory.
	 */
	private String getDBSystemProperty(Connection conn, String property) throws Exception {
		String value = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			String query = "SHOW " + property;	//No I18N
			logger.log(Level.INFO, "getDBSystemProperty() :: Query to be executed :: {0}", query);
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			if (rs.next()) {
				value = rs.getString(1);
			}
			else {
				logger.log(Level.INFO, "getDBSystemProperty() :: Could not fetch the result for the property :: {0}", property);
			}
		}
		finally {
			if (rs != null) {
				rs.close();		//No I18N
			}
			if (stmt != null) {
				stmt.close();
			}
		}
		return value;
	}
	
	/**
	 * Entry for one table. The first call stamps startTime for the summary. When the old server is
	 * not running the table is skipped and stays in tablesToMigrate. Scripts and section files go
	 * under _pghistoricalmigrate, which the wrap-up deletes. Errors are logged, not thrown.
	 */
	public void dump(String tableName) {
		try {
			if (startTime == 0) {
				startTime = System.currentTimeMillis();
			}
			logger.log(Level.INFO, "upgradeUsingDump() :: Historical data migration for the table :: {0}", tableName);
			
			if (!isOldDBStarted) {
				logger.log(Level.SEVERE, "upgradeUsingDump() :: Old DB has been stopped. Not going to proceed historical data migration for the table :: {0} currently", tableName);
				return;
			}
			File pgUpgradeDir = new File(serverHome + File.separator + "_pghistoricalmigrate");
			if (!pgUpgradeDir.exists()) {
				pgUpgradeDir.mkdirs();
			}
			handleMigration(pgUpgradeDir, tableName, false, null);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "dump() :: Exception occured while trying to dump table :: {0}", tableName);
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}
	
	/**
	 * On Linux, mode 757 lets other users, such as postgres when a dump runs through su, write
	 * files into the script folder. A single table moves only its data section, so it must already
	 * exist in the new database; the plug-in database moves pre-data, data, then post-data, so
	 * rows load before indexes and constraints are built.
	 */
	private void handleMigration(File scriptDir, String tableName, boolean isAPMPlugin, String pluginDBName) throws Exception {
		logger.log(Level.INFO, "handleMigration() :: scriptDir :: {0}, tableName :: {1}, isAPMPlugin :: {2}, pluginDBName :: {3}", new Object[]{scriptDir.getAbsolutePath(), tableName, isAPMPlugin, pluginDBName});
		changePermissionOfFile(scriptDir.getAbsolutePath(), "757");
		if (!isAPMPlugin) {
			migrateSection(scriptDir, PGMigrateSection.DATA, tableName, isAPMPlugin, pluginDBName);
		}
		else {
			migrateSection(scriptDir, PGMigrateSection.PRE_DATA, tableName, isAPMPlugin, pluginDBName);
			migrateSection(scriptDir, PGMigrateSection.DATA, tableName, isAPMPlugin, pluginDBName);
			migrateSection(scriptDir, PGMigrateSection.POST_DATA, tableName, isAPMPlugin, pluginDBName);
		}
	}
	
	/**
	 * Removes any leftover section file first and again in finally. Table data goes through
	 * execute as one pg_dump | psql pipeline. For the plug-in database the pre- and post-data
	 * sections are dumped to a file, its search_path line is rewritten, and psql replays it; its
	 * data section is piped like a table. Each failed step throws MigrationFailureException.
	 */
	private void migrateSection(File scriptDir, PGMigrateSection section, String tableName, boolean isAPMPlugin, String pluginDBName) throws Exception {
		Path dataFile = Paths.get(scriptDir.getAbsolutePath(), section + ".sql");
		if (dataFile.toFile().exists()) {
			DeleteUtil.delete(dataFile);
		}
		try {
			List<String> dumpCommand = getDumpCommand(pgOldHome, scriptDir, oldDbParamsProps, tableName, section, isAPMPlugin, pluginDBName);
			// psql gets -f only for the pre- and post-data files; for data it reads the pipe.
			List<String> restoreCommand = getRestoreCommand(pgHome, newDbParamsProps, section == PGMigrateSection.PRE_DATA || section == PGMigrateSection.POST_DATA ? dataFile : null, isAPMPlugin, pluginDBName);
			String password = oldDbParamsProps.getProperty("password");
			if (!isAPMPlugin) {
				// The pipe and the psql tokens follow the dump tokens in the same list, which
				// execute writes out as one script line.
				dumpCommand.add("|");
				dumpCommand.addAll(restoreCommand);
				if (!execute(dumpCommand, password, true, scriptDir, tableName)) {
					throw new MigrationFailureException("Migration failed for " + section);
				}
			}
			else {
				if (section == PGMigrateSection.PRE_DATA || section == PGMigrateSection.POST_DATA) {
					if (!executeForAPMPlugin(dumpCommand, password, false, scriptDir, pluginDBName)) {
						throw new MigrationFailureException("APM Dumping failed for " + section);
					}
					String extensionSchema = newDbParamsProps.getProperty("extension.schema", "public");
					handleSearchPath(dataFile, extensionSchema);
					if (!executeForAPMPlugin(restoreCommand, password, false, scriptDir, pluginDBName)) {
						throw new MigrationFailureException("APM Restoration failed for " + section);
					}
				}
				else {
					dumpCommand.add("|");
					dumpCommand.addAll(restoreCommand);
					if (!executeForAPMPlugin(dumpCommand, password, true, scriptDir, pluginDBName)) {
						throw new MigrationFailureException("APM Migration failed for " + section);
					}
				}
			}
		}
		finally {
			if (dataFile.toFile().exists()) {
				DeleteUtil.delete(dataFile);
			}
		}
	}
	
	/**
	 * Builds pg_dump arguments in this order: binary, -U user -p port -h host; for data -a (rows
	 * only), --disable-triggers when no table is named, and --section=data; -t table when given;
	 * for pre- and post-data the section, -N pg_catalog and -f <scriptDir>/<section>.sql; then -x
	 * (no privileges), -w (no password prompt) and the database name. As root on Linux the su form
	 * from getSudoCommand replaces the list.
	 */
	private List<String> getDumpCommand(String oldPGHome, File scriptDir, Properties srcDbParams, String tableName, PGMigrateSection section, boolean isAPMPlugin, String pluginDBName) {
		String hostAddress = getHostAddress((String) srcDbParams.get("Server"));
		List<String> commandList = new ArrayList<>();
		commandList.add(quote + oldPGHome + File.separator + "bin" + File.separator + (isWindows ? "pg_dump.exe" : "pg_dump") + quote);
		commandList.add("-U");
		commandList.add(srcDbParams.getProperty("username"));
		commandList.add("-p");
		commandList.add(String.valueOf(srcDbParams.get("Port")));
		commandList.add("-h");
		commandList.add(hostAddress);
		if (section == PGMigrateSection.DATA) {
			commandList.add("-a");
			if (tableName == null) {
				commandList.add("--disable-triggers");
			}
			// Enum names map to pg_dump section names: PRE_DATA becomes pre-data and DATA becomes
			// data.
			commandList.add("--section=" + section.name().replace("_", "-").toLowerCase(Locale.ENGLISH));
		}
		if (tableName != null) {
			commandList.add("-t");
			commandList.add(tableName);
		}
		if (section == PGMigrateSection.PRE_DATA || section == PGMigrateSection.POST_DATA) {						//directly dump into a file (in the case of apm plugin)
			commandList.add("--section=" + section.name().replace("_", "-").toLowerCase(Locale.ENGLISH));
			commandList.add("-N");
			commandList.add("pg_catalog");
			commandList.add("-f");
			commandList.add(quote + scriptDir + File.separator + section + ".sql" + quote);
		}
		commandList.add("-x");
		commandList.add("-w");
		if (!isAPMPlugin) {
			commandList.add(srcDbParams.getProperty("DBName"));
		}
		else {
			commandList.add(pluginDBName);
		}
		List<String> sudoCommand = getSudoCommand(commandList, scriptDir.toString(), oldPGHome, scriptDir.toString());
		if (sudoCommand != null) {
			return sudoCommand;
		}
		return commandList;
	}
	
	private String getHostAddress(String hostName) {
		if (hostName != null && hostName.equals("localhost")) {
			try {
				return InetAddress.getByName(hostName).getHostAddress();
			}
			catch (UnknownHostException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		return hostName;
	}
	
	/**
	 * On Linux as root, returns su postgres -m -c followed by one string: cd into scriptDir, a
	 * semicolon, then every token joined by spaces, for example [su, postgres, -m, -c, cd
	 * /srv/x/_pghistoricalmigrate; /srv/x/pgsql_old/bin/pg_dump -U u -p 13308 ...]. -m keeps the
	 * caller's environment. Tokens containing one of valuesToEncode are wrapped in quote.
	 * Otherwise null is returned and the caller keeps its list.
	 */
	private List<String> getSudoCommand(List<String> commandList, String scriptDir, String... valuesToEncode) {
		if (!isWindows && MigrationUtil.isCurrentUserLinuxRootUser()) {
			List<String> sudoCommand = new ArrayList<>();
			sudoCommand.add("su");
			sudoCommand.add("postgres");
			sudoCommand.add("-m");
			sudoCommand.add("-c");
			StringJoiner stringJoiner = new StringJoiner(" ");
			stringJoiner.add("cd").add(quote +scriptDir+ quote + ";");
			commandList.forEach(val -> {
				if(Arrays.stream(valuesToEncode).anyMatch(val::contains)) {
					stringJoiner.add(quote + val + quote);
				}
				else {
					stringJoiner.add(val);
				}
			});
			sudoCommand.add(stringJoiner.toString());
			return sudoCommand;
		}
		return null;
	}
	
	/**
	 * Builds psql arguments: binary, -U, -p and -h from the new server's settings, -f file when
	 * given, -w, then the database name, or the plug-in name for APM.
	 */
	private List<String> getRestoreCommand(String newPGHome, Properties destDbParams, Path file, boolean isAPMPlugin, String pluginDBName) {
		String hostAddress = getHostAddress((String) destDbParams.get("Server"));
		List<String> commandList = new ArrayList<>();
		commandList.add(quote + newPGHome + File.separator + "bin" + File.separator + (isWindows ? "psql.exe" : "psql") + quote);
		commandList.add("-U");
		commandList.add(destDbParams.getProperty("username"));
		commandList.add("-p");
		commandList.add(String.valueOf(destDbParams.get("Port")));
		commandList.add("-h");
		commandList.add(hostAddress);
		if (file != null) {
			commandList.add("-f");
			commandList.add(quote + file.toString() + quote);
		}
		commandList.add("-w");
		if (!isAPMPlugin) {
			commandList.add(destDbParams.getProperty("DBName"));
		}
		else {
			commandList.add(pluginDBName);
		}
		return commandList;
	}
	
	/**
	 * Migrates one table end to end and returns true only on the success paths below; any other
	 * outcome throws internally, is logged and returns false. Whatever happens, finally removes
	 * the table from tablesToMigrate and, for the call that empties it, runs the wrap-up.
	 */
	private boolean execute(List<String> commandList, String password, boolean writeToFile, File scriptDir, String tableName) {
		Map<String, String> envMap = new HashMap<>();
		// Adds PGPASSWORD to the child environment and, on Windows, may prefix chcp 65001 &; this
		// changes commandList before it is written out.
		setAdditionOptsForDumpCmd(envMap, commandList, password);
		String tempFilePath = null;
		try {
			// Table calls always pass writeToFile true: the | between pg_dump and psql only acts
			// as a pipe when a shell reads it from a script, not when it is passed as a process
			// argument.
			if (isWindows || writeToFile) {
				tempFilePath = writeToFile(commandList, scriptDir);
			}
			List<String> extCmdList = new ArrayList<>();
			if (tempFilePath != null) {
				logger.log(Level.INFO, "execute() :: Executing all commands in temp file");
				if (!isWindows) {
					extCmdList.add("sh");
				}
				else {
					extCmdList.add(FileConstants.WIN_SYS_ROOT + "cmd.exe");
					extCmdList.add("/c");
				}
				extCmdList.add(quote + tempFilePath + quote);
			}
			else {
				extCmdList = commandList;
			}
			// Rows left from an interrupted earlier run would duplicate the fresh load, so the
			// target is emptied first; the count logged before is for diagnosis only. A truncate
			// error is logged and the load goes ahead.
			if (tablesToMigrateInProgress.contains(tableName)) {
				logger.log(Level.INFO, "execute() :: tableName [ {0} ] is already marked as in progress. Clearing the table in progress data to dump the table freshly", tableName);
				ResultSet rs = null;
				try {
					rs = NmsUtil.relapi.query("Select count(*) from " + tableName);
					if (rs.next()) {
						logger.log(Level.INFO, "execute() :: Row count for table {0} is {1} before truncating the table which was marked as in progress", new Object[] {tableName, rs.getString(1)});
					}
					logger.log(Level.INFO, "execute() :: Going to truncate entries from table {0} which was marked as in progress before trying to dump", tableName);
					NmsUtil.relapi.execute("TRUNCATE TABLE " + tableName);		//NO I18N
				}
				catch (Exception e) {
					logger.log(Level.SEVERE, "execute() :: Exception occured while trying to truncate the table. Ignoring the exception to proceed with the migration ", e);
				}
				finally {
					if (rs != null) {
						try {
							rs.close();
						}
						catch (Exception e) {
							logger.log(Level.SEVERE, "execute() :: Exception occured while trying to close result set ", e);
						}
					}
				}
				logger.log(Level.INFO, "execute() :: Removing tableName [ {0} ] from in progress status flag with status {1}", new Object[] {tableName, tablesToMigrateInProgress.remove(tableName)});
			}
			logger.log(Level.INFO, "execute() :: Going to update in progress status for the table {0}", tableName);
			// Marks status 3 before loading, so a run cut short here is found in progress at the
			// next start and its target table is truncated again.
			updateTableStatus(tableName, 3, null, false, true);				//update that it is in in progress (3)'ed
			logger.log(Level.INFO, "execute() :: Command to be executed :: {0}", extCmdList);
			
			Properties result = null;
        	// cstore foreign tables are streamed with COPY; that path returns empty Properties, so
        	// checkForErrorDuringUpgrade finds no output and counts it clean, and failures surface
        	// as exceptions instead.
        	if (!cstoreForeignTableList.contains(tableName.toLowerCase())) {
        		result = executeScript(extCmdList, envMap, tableName, true);
			} else {
				result = executeCopyCStoreTable(tableName);
			}
			
			// errflag is true when no error text was found, so true means the load succeeded.
			boolean errflag = checkForErrorDuringUpgrade(result);
			logger.log(Level.INFO, "execute() :: Dump status for table :: {0}, status :: {1}", new Object[]{tableName, errflag});
			String outStream = result.getProperty("output");
			logger.log(Level.INFO, "execute() :: primary attempt outStream for the table :: {0} -> outStream :: {1}", new Object[]{tableName, outStream});
			
			int retry = 1;
			int pbRetryCount = Integer.parseInt(pgMigrateProps.getProperty("pbRetryCount", "10"));
			
			// Errors a fresh attempt would repeat, a duplicate key, a table missing from the old
			// database or a missing relation, cut the retries to one; other errors get
			// pbRetryCount - 1 retries, 9 by default. Each retry truncates the target before
			// loading again.
			if (!errflag && outStream != null && (outStream.toLowerCase(Locale.ENGLISH).contains("duplicate key value violates unique constraint") || outStream.toLowerCase(Locale.ENGLISH).contains("no matching tables were found") || (outStream.toLowerCase(Locale.ENGLISH).contains("relation \"") && outStream.toLowerCase(Locale.ENGLISH).contains(tableName.toLowerCase()+"\" does not exist")))) {
				pbRetryCount = 2;
			}
			while (!errflag && retry < pbRetryCount) {
				try {
					logger.log(Level.INFO, "execute() :: upgradeUsingDump :: process attempt :: " + retry + " / " + (pbRetryCount - 1));
					logger.log(Level.INFO, "execute() :: {0} has been failed during dump", tableName);
					logger.log(Level.INFO, "execute() :: Going to wait for 2 seconds to retry table {0}...",tableName);
					Thread.sleep(2000);
					logger.log(Level.INFO, "execute() :: Going to truncate entries from table {0} for retrying", tableName);
					NmsUtil.relapi.execute("TRUNCATE TABLE " + tableName);

					logger.log(Level.INFO, "execute() :: Going to retry dump for the failed table :: {0}", tableName);
					
					if (!cstoreForeignTableList.contains(tableName.toLowerCase())) {
						result = executeScript(extCmdList, envMap, tableName, true);
					} else {
						result = executeCopyCStoreTable(tableName);
					}

					errflag = checkForErrorDuringUpgrade(result);
					logger.log(Level.INFO, "execute() :: Retry dump status for table :: {0} | status :: {1}", new Object[]{tableName, errflag});
				} catch (Exception e) {
					logger.log(Level.SEVERE, "execute() :: Exception occured while trying to delete / retry for the failed table during dump ", e);
				} finally {
					retry++;
					// If a retry threw before result was replaced, outStream keeps the previous
					// attempt's output.
					outStream = result.getProperty("output");
				}
			}
			// On success the source table is dropped from the old database, and status 0 with
			// updateMetaTable true calls the module listener's handlePostMigration.
			if (errflag) {
				dropTableFromOldDB(tableName);
				updateTableStatus(tableName, 0, outStream, true, false);
				logger.log(Level.INFO, "execute() :: PostgreSQL upgrade success for the table :: {0}", tableName);
			}
			else {
				//check for table name mismatch
				boolean copyStatus = false;
				
				// A table absent from the old database has nothing to move, so it is recorded as
				// done (status 0, listener not called), and the throw only routes to the false
				// return and the finally wrap-up.
				if (outStream.toLowerCase(Locale.ENGLISH).contains("no matching tables were found")) {
					logger.log(Level.INFO, "execute() :: Table does not exist in old DB. Backup and dropping of table :: {0} is not done", tableName);
					updateTableStatus(tableName, 0, outStream, false, false);
					logger.log(Level.INFO, "execute() :: PostgreSQL upgrade failed for the table :: {0} as the table does not exist in old DB", tableName);
					logger.log(Level.INFO, "execute() :: Marked success entry for the table :: {0} as the table does not exist in old DB", tableName);
					logger.log(Level.INFO, "execute() :: Error details for the table :: {0} -> Error :: {1}", new Object[]{tableName, outStream});
					throw new RuntimeException("PostgreSQL upgrade failed for the table :: " + tableName);
				}
				
				try {
					String bkpFile = failedTableDataBkpFromOldDB(tableName);
					
					if (outStream.toLowerCase(Locale.ENGLISH).contains("invalid input syntax for") || outStream.toLowerCase(Locale.ENGLISH).contains("missing data for column")) {
						copyStatus = retryFailedTableDataFromOldDB(tableName, bkpFile);
						logger.log(Level.INFO, "execute() :: PostgreSQL copy command status :: {0}", String.valueOf(copyStatus));
					}
					
					if (outStream.toLowerCase(Locale.ENGLISH).contains("relation \"") && outStream.toLowerCase(Locale.ENGLISH).contains(tableName.toLowerCase()+"\" does not exist")) {
						logger.log(Level.INFO, "execute() :: Not going to drop the table :: {0} from old DB Server", tableName);
					}
					else {
						dropTableFromOldDB(tableName);
					}
				}
				catch (Exception e) {
					logger.log(Level.SEVERE, "execute() :: Exception while trying to backup table. Hence retry for the same is not possible ", e);
				}
				// Without a successful COPY reload the table is marked failed (status 1) with its
				// output as comment; a successful reload counts as success and calls the listener.
				if (!copyStatus) {
					updateTableStatus(tableName, 1, outStream, false, false);
					logger.log(Level.INFO, "execute() :: PostgreSQL upgrade failed for the table :: {0}", tableName);
					logger.log(Level.INFO, "execute() :: Error details for the table :: {0} -> Error :: {1}", new Object[]{tableName, outStream});
					throw new RuntimeException("PostgreSQL upgrade failed for the table :: " + tableName);
				}
				else {
					logger.log(Level.INFO, "execute() :: PostgreSQL copy command success for the table :: {0}", tableName);
					updateTableStatus(tableName, 0, outStream, true, false);
				}
			}
			return true;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "execute() :: Problem during upgrade for the table :: {0}", tableName);
			logger.log(Level.SEVERE, "execute() :: Exception during upgrade ", e);
		}
		finally {
			// Each call removes its table, whether the load succeeded or failed. The call that
			// empties the list runs the wrap-up below exactly once: removing and checking are one
			// step under the list's lock.
			boolean isLastTable;
			synchronized (tablesToMigrate) {
				isLastTable = tablesToMigrate.remove(tableName) && tablesToMigrate.isEmpty();
			}
			
			if (tempFilePath != null) {
				File extFile = Paths.get(tempFilePath).toFile();
				if (extFile.exists()) {
					logger.log(Level.INFO, "execute() :: Cleaning up temp file {0}", extFile.getAbsolutePath());
					FileUtils.deleteFile(extFile);
				}
			}
			// Runs once, on the call that emptied the list. stopDBServer(true) still returns early
			// while the plug-in migration runs, leaving the stop to that flow's finally block.
			// Logs are copied and zipped before the script folder is deleted, and the summary,
			// which pushes the METrack data, runs after the completion event.
			if (isLastTable) {
				// From here on the plug-in DB migration starts the old server itself.
				isOPMMigrationCompleted = true;
				startPeriodicStatusSender();
				stopDBServer(true);
				copyUpgradeLogs();
				backupLogs();
				zipPgsqlMigBkpDir();
				deleteDirectory(new File(serverHome + File.separator + "_pghistoricalmigrate"));
				generatePgMigCompletedEvent();
				generatePgMigSummary();
				doPostPgMigChanges();
				logger.log(Level.INFO, "");
		        logger.log(Level.INFO, "-----------------------------------------");
		        logger.log(Level.INFO, "PG Historical data migration is completed");
		        logger.log(Level.INFO, "-----------------------------------------");
		        logger.log(Level.INFO, "");
			}
		}
		return false;
	}
	
	/**
	 * PGPASSWORD supplies the password that -w stops pg_dump and psql from prompting for. On
	 * Windows the client encoding is set to UTF-8 and, unless ignore.chcp is true, three inserts
	 * at index 0 in reverse order make the list start chcp, 65001, &, so the console switches to
	 * the UTF-8 code page before the dump runs.
	 */
	private void setAdditionOptsForDumpCmd(Map<String, String> envMap, List<String> commandList, String password) {
		envMap.put("PGPASSWORD", password);
		if (isWindows) {
			envMap.put("PGCLIENTENCODING", "utf-8");
			if (!Boolean.parseBoolean(pgMigrateProps.getProperty("ignore.chcp", "false"))) {
				commandList.add(0, "&");
				commandList.add(0, "65001");
				commandList.add(0, "chcp");
			}
		}
	}
	
	private String writeToFile(List<String> commandList, File scriptDir) throws FileNotFoundException, IOException {
		String tempFileName = "temp_" + UUID.randomUUID() + (isWindows ? ".bat" : ".sh");
		File tempFile = Paths.get(scriptDir.getAbsolutePath(), tempFileName).toFile();
		if (tempFile.exists()) {
			FileUtils.deleteFile(tempFile);
		}
		logger.log(Level.INFO, "writeToFile() :: Writing commands {0} to temp file :: {1}", new Object[]{commandList, tempFile.getAbsolutePath()});
		// RandomAccessFile writes go straight to the file, so tempFile.length() already counts the
		// bytes of @echo off.
		try (RandomAccessFile f = new RandomAccessFile(tempFile.getAbsolutePath(), "rw")) {
			if (isWindows) {
				f.write("@echo off".getBytes());
			}
			if (tempFile.length() != 0) {
				f.seek(tempFile.length());
				f.write(System.getProperty("line.separator").getBytes());
			}
			for (String cmd : commandList) {
				f.write(cmd.getBytes());
				f.write(" ".getBytes());
			}
		}
		return tempFile.getAbsolutePath();
	}
	
	/**
	 * Runs the command with serverHome as working folder, retrying only on IOException, 2 seconds
	 * apart, up to pbRetryCount attempts (default 10), and rethrows the last one. The error and
	 * ignore lists are handed to the executor as well. With pbRetryCount 0 or less no attempt is
	 * made and empty Properties come back, which the error check counts as clean.
	 */
	private Properties executeScript(List<String> commandList, Map<String, String> envMap, String loggingValue, boolean logStream) throws Exception {
		Properties result = new Properties();
		try {
			int pbRetryCount = Integer.parseInt(pgMigrateProps.getProperty("pbRetryCount", "10"));
			OUTER:	for (int i = 1; i <= pbRetryCount; i++) {
				try {
					logger.log(Level.INFO, "execPgUpgradeScript() :: process attempt :: " + i + " / " + pbRetryCount + " for :: " + loggingValue);
					logger.log(Level.INFO, "execPgUpgradeScript() :: commandList to be executed :: {0}", commandList);
					result = PGHistoricalMigrateExecutor.getInstance().executeCommand(commandList, serverHome, envMap, 60000, true, getErrMsgList(), getIgnoreMsgList());
					break OUTER;
				}
				catch (IOException e) {
					if (i == pbRetryCount) {
						logger.log(Level.SEVERE, "execPgUpgradeScript() :: IOException occured on final attempt for [ {0} ]. Hence going to throw exception", loggingValue);
						throw e;
					}
					logger.log(Level.SEVERE, "execPgUpgradeScript() :: I/O error while executing command. Going to retry after 2 secs for {0} [ {1} ]", new Object[]{serverHome, loggingValue});
					logger.log(Level.SEVERE, e.getMessage(), e);
					logger.log(Level.INFO, "execPgUpgradeScript() :: {0}, Waiting for 2 seconds...", loggingValue);
					try {
						Thread.sleep(2000);
					}
					catch (InterruptedException e1) {
						logger.log(Level.SEVERE, "execPgUpgradeScript() :: Exception occured while trying to migrate :: {0}", loggingValue);
						logger.log(Level.SEVERE, e1.getMessage(), e1);
					}
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "execPgUpgradeScript() :: Exception occured while trying to migrate {0}", loggingValue);
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw e;
		}
		return result;
	}
	
	/**
	 * Matched in lower case against the whole output: any of these substrings marks the attempt
	 * failed, for example psql printing ERROR: relation ... contains error:.
	 */
	private List<String> getErrMsgList() {
		List<String> errMsgList = new ArrayList<>();
		errMsgList.add(" ignored.");
		errMsgList.add("error:");
		errMsgList.add("fatal:");
		errMsgList.add("failed: could not connect to server");
		errMsgList.add("no matching tables were found");
		return errMsgList;
	}
	
	/**
	 * An output containing owner of extension is accepted as a whole, even when it also holds an
	 * error substring.
	 */
	private List<String> getIgnoreMsgList() {
		List<String> ignoreMsgList = new ArrayList<>();
		ignoreMsgList.add("owner of extension");
		return ignoreMsgList;
	}
	
	/**
	 * Returns true when the output is clean: null output, any ignore phrase present, or no error
	 * phrase found. An error about needing to be owner of extension plpgsql is clean because of
	 * the ignore phrase; ERROR: duplicate key value violates unique constraint is not. An
	 * exception during the check gives false.
	 */
	private boolean checkForErrorDuringUpgrade(Properties result) {
		List<String> errMsgList = getErrMsgList();
		List<String> ignoreMsgList = getIgnoreMsgList();
		String line = result.getProperty("output");
		try {
			if (line != null) {
				boolean toIgnore = false;
				if (ignoreMsgList != null) {
					for (String ignoreMsg : ignoreMsgList) {
						if (line.toLowerCase(Locale.ENGLISH).contains(ignoreMsg)) {
							toIgnore = true;
						}
					}
				}
				if (errMsgList != null && !toIgnore) {
					for (String errMsg : errMsgList) {
						if (line.toLowerCase(Locale.ENGLISH).contains(errMsg)) {
							logger.log(Level.SEVERE, "checkForErrorDuringUpgrade() :: Error :::: {0}", line);
							return false;
						}
					}
				}
			}
			return true;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "checkForErrorDuringUpgrade() :: Error ", e);
		}
		return false;
	}
	
	/**
	 * pg_dump writes SELECT pg_catalog.set_config('search_path', '', false); into its scripts,
	 * emptying the search path; this rewrites it to the quoted extension schema, such as "public",
	 * so unqualified names of extension objects in the pre- and post-data files resolve on
	 * restore.
	 */
	private void handleSearchPath(Path preData, String extensionSchema) throws IOException {
		String content = new String(Files.readAllBytes(preData), StandardCharsets.UTF_8);
		content = content.replace("SELECT pg_catalog.set_config('search_path', '', false);", "SELECT pg_catalog.set_config('search_path', '\"" + extensionSchema + "\"', false);");
		Files.write(preData, content.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Replays Error_Tables_Schema/<table>.sql from the backup folder into the new database with
	 * psql, only when a probe query finds the table missing and that file exists; the password
	 * comes from DBParamsParser. Errors are logged.
	 */
	@SuppressWarnings("unused")
	private void createMissingTableSchema(String tableName) {
		if (checkTableExistInNewDB(tableName)) {
			logger.log(Level.INFO, "createMissingTableSchema() :: Table exist in new database. Hence skipping schema creation");
			return;
		}
		File bkpFile = new File(pgMigrateBkpDir + File.separator + "Error_Tables_Schema" + File.separator + tableName.toLowerCase() + ".sql");
		boolean isBackupExist = bkpFile.exists();
		logger.log(Level.INFO, "createMissingTableSchema() :: isBackupExist :: {0}", isBackupExist);
		if (!isBackupExist) {
			logger.log(Level.INFO, "createMissingTableSchema() :: Backup doesn't exist for the missing table. Hence returning");
			return;
		}
		try {
			String dumpCmd = pgHome + File.separator + "bin" + File.separator + "psql";		//No I18N
			if (isWindows) {
				dumpCmd = dumpCmd + ".exe";		//No I18N
			}
			List<String> commandList = new ArrayList<>();
			String hostAddress = getHostAddress((String) newDbParamsProps.get("Server"));
			commandList.add(quote + dumpCmd + quote);
			commandList.add("-U");		//No I18N
			commandList.add(newDbParamsProps.getProperty("username"));
			commandList.add("-p");		//No I18N
			commandList.add(String.valueOf(newDbParamsProps.get("Port")));
			commandList.add("-h");		//No I18N
			commandList.add(hostAddress);
			commandList.add("-w");		//No I18N
			commandList.add("-f");		//No I18N
			commandList.add(quote + bkpFile.getAbsolutePath() + quote);
			commandList.add(oldDbParamsProps.getProperty("DBName"));
			
			Map<String, String> envMap = new HashMap<>();
			envMap.put("PGPASSWORD", DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF)).getPassword());		//No I18N
			logger.log(Level.INFO, "createMissingTableSchema() :: commandList to be executed :: {0}", commandList);
        	PGHistoricalMigrateExecutor.getInstance().executeCommand(commandList, serverHome, envMap, 60000, true, null, null);		//No I18N
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "createMissingTableSchema() :: Exception occured while trying to create schema for the missing table ", e);
		}
	}
	
	/**
	 * Treats any exception from SELECT 1 FROM <table> LIMIT 1 as the table being missing, so other
	 * failures such as a lost connection also yield false.
	 */
	private boolean checkTableExistInNewDB(String tableName) {
		boolean isTableExistInNewDB = true;
		try {
		    String query = "Select 1 from "+tableName+" limit 1";
		    NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
		}
		catch (Exception e) {
			isTableExistInNewDB = false;
			logger.log(Level.SEVERE, "isPgReady() :: Table doesn't exist in new database. Exception trace while checking ", e);
		}
		logger.log(Level.INFO, "checkTableExistInNewDB() :: tableName :: {0}, isTableExistInNewDB :: {1}", new Object[]{tableName, isTableExistInNewDB});
		return isTableExistInNewDB;
	}
	
	/**
	 * Opens its own JDBC connection to the old server per call; errors are logged, not thrown, so
	 * a failed drop leaves the table in the old database and the migration result unchanged.
	 */
	private void dropTableFromOldDB(String tableName) throws SQLException {
		try (Connection connection = DriverManager.getConnection( oldDbParamsProps.getProperty("url"), oldDbParamsProps.getProperty("username"), CryptoUtil.decrypt( oldDbParamsProps.getProperty("password"), 2));
			Statement stmt = connection.createStatement();
		) {
			logger.log(Level.INFO, "dropTableFromOldDB() :: Going to drop the table :: {0} from old DB Server", tableName);
			String sql = getDropTableQuery(tableName);
			stmt.executeUpdate(sql);
			logger.log(Level.INFO, "dropTableFromOldDB() :: Dropping the table :: {0} is successfully", tableName);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "dropTableFromOldDB() :: Exception occured while trying to drop the table ", e);
		}
	}
	
	/**
	 * Updates the table's PostgresMigrationStatus row. With updateStatusOnly only STATUS changes;
	 * otherwise TIME is stamped and COMMENTS set, cut to 996 characters plus ... when longer than
	 * 1000, so a 1500-character output is stored as 999. With updateMetaTable the row's METATABLE
	 * and MODULENAME are read back and that module listener's handlePostMigration runs.
	 */
	private void updateTableStatus(String tableName, int status, String comments, boolean updateMetaTable, boolean updateStatusOnly) {
		try {
			if (!updateStatusOnly && comments != null && comments.length() > 1000) {
				comments = comments.substring(0, 996) + "...";
			}
			Criteria crit = new Criteria(new Column("PostgresMigrationStatus", "TABLENAME"), tableName, QueryConstants.EQUAL);
			UpdateQuery updateQuery = new UpdateQueryImpl("PostgresMigrationStatus");
			updateQuery.setCriteria(crit);
			updateQuery.setUpdateColumn("STATUS", status);
			if (!updateStatusOnly) {
				updateQuery.setUpdateColumn("TIME", System.currentTimeMillis());
				updateQuery.setUpdateColumn("COMMENTS", comments);
			}
			DataAccess.update(updateQuery);
			if (updateMetaTable) {
				SelectQuery sq = new SelectQueryImpl(new Table("PostgresMigrationStatus"));
				sq.addSelectColumn(new Column("PostgresMigrationStatus", "*"));
				sq.setCriteria(new Criteria(new Column("PostgresMigrationStatus", "TABLENAME"), tableName, QueryConstants.EQUAL));
				DataObject dataObj = DataAccess.get(sq);
				if (!dataObj.isEmpty()) {
					Row row = dataObj.getRow("PostgresMigrationStatus");
					String metaTable = (String) row.get("METATABLE");
					String module = (String) row.get("MODULENAME");
					pgMigrateListener.get(module).handlePostMigration(tableName, metaTable);
				}
			}
		}
		catch (DataAccessException e) {
			logger.log(Level.SEVERE, "updateTableStatus() :: Exception occured while updating the table status from PostgresMigrationStatus table ", e);
		}
	}
	
	/**
	 * Saves the old table with COPY (SELECT * FROM table) TO STDOUT in PostgreSQL's text format,
	 * UTF-8, into Failed_Tables_Backup/<table>.sql, overwriting a file of that name, and returns
	 * its path; errors are rethrown, so execute skips both the reload and the drop.
	 */
	private String failedTableDataBkpFromOldDB(String tableName) throws Exception {
		String bkpPath = pgMigrateBkpDir + File.separator + "Failed_Tables_Backup";
		File bkpDir = new File(bkpPath);
		if (!bkpDir.exists()) {
			bkpDir.mkdirs();
		}
		bkpPath = bkpPath + File.separator + tableName + ".sql";
		try (Connection connection = DriverManager.getConnection( oldDbParamsProps.getProperty("url"), oldDbParamsProps.getProperty("username"), CryptoUtil.decrypt( oldDbParamsProps.getProperty("password"), 2));
			OutputStreamWriter osWriter = new OutputStreamWriter(new FileOutputStream(new File(bkpPath)), StandardCharsets.UTF_8)
		){
			logger.log(Level.SEVERE, "failedTableDataBkpFromOldDB() :: Going to take backup for the table :: {0} from old DB Server", tableName);
			String sql = "COPY (Select * from " + tableName + ") TO STDOUT";		//No I18N
			CopyManager cm = new CopyManager((BaseConnection)connection);
			logger.log(Level.SEVERE, "failedTableDataBkpFromOldDB() :: Backup for the table [ {0} ] from old DB Server is going to be copied using query [ {1} ]", new Object[]{tableName, sql});
			logger.log(Level.SEVERE, "failedTableDataBkpFromOldDB() :: [ {0} ] table with [ {1} ] rows is taken as backup into following path [ {2} ] from old DB Server is successfully", new Object[]{tableName, cm.copyOut(sql, osWriter), bkpPath});
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "failedTableDataBkpFromOldDB() :: Exception occured while trying to backup the table from old db server ", e);
			throw e;
		}
		return bkpPath;
	}
	
	/**
	 * Truncates the new table through NmsUtil.relapi, then COPY FROM STDIN streams the backup file
	 * over a separate JDBC connection to the new server. True only when the file exists and the
	 * copy completes; the backup is deleted only then, so a failed reload keeps it.
	 */
	private boolean retryFailedTableDataFromOldDB(String tableName, String bkpPath) throws SQLException {
		logger.log(Level.INFO, "retryFailedTableDataFromOldDB() :: Going to restore backup from the table :: {0} from old DB Server", tableName);
		boolean toRet = true;
		File bkpFile = new File(bkpPath);
		if (bkpFile != null && bkpFile.exists() && !bkpFile.isDirectory()) {
			try (Connection connection = DriverManager.getConnection(newDbParamsProps.getProperty("url"), newDbParamsProps.getProperty("username"), newDbParamsProps.getProperty("password"));
				InputStreamReader isReader = new InputStreamReader(new FileInputStream(bkpFile), StandardCharsets.UTF_8)
			) {
				logger.log(Level.INFO, "retryFailedTableDataFromOldDB() :: Going to truncate entries from table {0} of new DB Server for retrying using copy command", tableName);
				NmsUtil.relapi.execute("TRUNCATE TABLE " + tableName);		//NO I18N
				String sql = "COPY " + tableName + " FROM STDIN";		//No I18N
				CopyManager cm = new CopyManager((BaseConnection)connection);
				logger.log(Level.INFO, "retryFailedTableDataFromOldDB() :: Restored Backup for the table [ {0} ] from old DB Server with row count [ {1} ] using query [ {2} ]", new Object[]{tableName, cm.copyIn(sql, isReader), sql});
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "retryFailedTableDataFromOldDB() :: Exception occured while trying to restore backup of the table from old db server ", e);
				toRet = false;
			}
			if (toRet) {
				logger.log(Level.INFO, "retryFailedTableDataFromOldDB() :: Deleting backup file path [ {0} ] with status [ {1} ]", new Object[] {bkpFile.getAbsolutePath(), bkpFile.delete()});
			}
		}
		else {
			logger.log(Level.SEVERE, "retryFailedTableDataFromOldDB() :: Invalid backup file :: {0}", bkpPath);
			toRet = false;
		}
		return toRet;
	}
	
	/**
	 * Stops the old server only if this process started it. An internal call
	 * (checkParallelExecution true) returns early while tables remain or the plug-in migration
	 * runs, so whichever of the two flows finishes last performs the stop. The adapter's
	 * initializer is pointed at pgOldHome again, and the stopscript system property is true for
	 * the duration, then restored or cleared if it was unset.
	 */
	private void stopDBServer(boolean checkParallelExecution) {
		if (isOldDBStarted) {
			logger.log(Level.INFO, "stopDBServer() :: checkParallelExecution :: {0}",checkParallelExecution);
			
			if (checkParallelExecution) {
				boolean isOPMMigrationInProgress = !tablesToMigrate.isEmpty();
				logger.log(Level.INFO, "stopDBServer() :: isOPMMigrationInProgress :: {0}", isOPMMigrationInProgress);
				logger.log(Level.INFO, "stopDBServer() :: isAPMMigrationInProgress :: {0}", isAPMMigrationInProgress);
				if (isOPMMigrationInProgress || isAPMMigrationInProgress) {
					logger.log(Level.WARNING, "stopDBServer() :: Returning without stop old DB server as one or more migration is in progress for internal call");
					return;
				}
			}
			
			logger.log(Level.INFO, "stopDBServer() :: Going to stop old postgres");
			((DefaultPostgresDBInitializer) srcDbAdapter.getDBInitializer()).initialize(oldPGProps);
			String baseValue = System.getProperty("stopscript");
			System.setProperty("stopscript", "true");
			// isOldDBStarted is cleared only if the stop script ran without throwing.
			if (stopDBServer(pgOldHome)) {
				isOldDBStarted = false;
			}
			logger.log(Level.INFO, "stopDBServer() :: Restoring / clearing stopscript baseValue :: {0} accordingly", baseValue);
			if (baseValue != null) {
				System.setProperty("stopscript", baseValue);
			}
			else {
				System.clearProperty("stopscript");
			}
		}
	}
	
	/**
	 * Copies the old and new pg_log folders into logs/pghistoricalmigrate as pg_log_old and
	 * pg_log_new; a missing folder is skipped.
	 */
	private void copyUpgradeLogs() {
		File logsBackupFolder = Paths.get(serverHome, "logs", "pghistoricalmigrate").toFile();
		try {
			File oldPgLogs = Paths.get(pgOldHome, "data", "pg_log").toFile();
			if (oldPgLogs.exists()) {
				copyDirectory(oldPgLogs, new File(logsBackupFolder, "pg_log_old"));		//No I18N
			}
			File newPgLogs = Paths.get(pgHome, "data", "pg_log").toFile();
			if (newPgLogs.exists()) {
				copyDirectory(newPgLogs, new File(logsBackupFolder, "pg_log_new"));		//No I18N
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "copyUpgradeLogs() :: Exception occured while copying upgrade logs ", e);
		}
	}
	
	/**
	 * Recurses through folders, creating each target folder, and hands each file to copyFile.
	 */
	private void copyDirectory(File src, File dest) throws IOException {
		if (src.isDirectory()) {
			if (!dest.exists()) {
				dest.mkdir();
				logger.log(Level.INFO, "copyDirectory() :: Copied {0} To {1}", new Object[]{src.getAbsolutePath(), dest.getAbsolutePath()});
			}
			String files[] = src.list();
			for (String file : files) {
				File srcFile = new File(src, file);
				File destFile = new File(dest, file);
				copyDirectory(srcFile, destFile);
			}
		}
		else {
			copyFile(src, dest);
		}
	}
	
	/**
	 * Copies in 2048-byte chunks, creating the target's parent folders first and overwriting an
	 * existing target.
	 */
	private void copyFile(File sourceFile, File destinationFile) throws IOException {
		logger.log(Level.INFO, "copyFile() :: Entered into copyFile :: sourceFile :: [{0}], destinationFile :: [{1}]", new Object[]{sourceFile, destinationFile});
		int BUFFER_LENGTH = 2048;
		destinationFile.getParentFile().mkdirs();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(sourceFile);
			out = new FileOutputStream(destinationFile);
			byte[] data = new byte[BUFFER_LENGTH];
			int count = -1;
			while ((count = in.read(data, 0, BUFFER_LENGTH)) != -1){
				out.write(data, 0, count);
			}
			out.flush();
		}
		finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}
	
	/**
	 * Copies diagnostics into a new pghistoricalmigrate_yyyyMMddHHmmss folder in the backup
	 * folder: the migration properties file, every pghistoricalmigrate log, and from logs and
	 * logs/pghistoricalmigrate in name order up to five stderr files of at most 15728640 bytes
	 * each, plus updatemgrlog files capped at five .txt, ten .txt.1 and ten .txt.2. The caps count
	 * across both folders. .lck handler lock files are skipped and copy errors are ignored per
	 * file.
	 */
	private void backupLogs() {
		logger.log(Level.INFO, "backupLogs() :: Going to copy pgdumplog into {0} folder", pgMigrateBkpDir);
		File patchLogDir = new File(pgMigrateBkpDir + File.separator + "pghistoricalmigrate_" + new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime()));
		if (!patchLogDir.exists()) {
			logger.log(Level.INFO, "backupLogs() :: Going to create backup directory for pghistoricalmigrate log :: {0}", patchLogDir.getAbsolutePath());
			patchLogDir.mkdirs();
		}
		
		if (pgMigratePropsFile.exists()) {
			try {
				logger.log(Level.INFO, "backupLogs() :: Going to backup {0} file", pgMigratePropsFile.getAbsolutePath());
				copyFile(pgMigratePropsFile, new File(patchLogDir.getPath() + File.separator + pgMigratePropsFile.getName()));
			}
			catch (IOException e) {
				logger.log(Level.SEVERE, "backupLogs() :: Exception occurred while trying to backup pgMigratePropsFile ", e);
			}
		}
		int stderrCount = 0, updMrgPreInvCount = 0, updMrgPreJREInvCount = 0, updMrgPostJREInvCount = 0;
		List<String> logsFolderPathList = new ArrayList<>();
		logsFolderPathList.add(serverHome + File.separator + "logs");
		logsFolderPathList.add(serverHome + File.separator + "logs" + File.separator + "pghistoricalmigrate");
		for (String logsFolderPath : logsFolderPathList) {
			File[] logFiles = new File(logsFolderPath).listFiles();
			Arrays.sort(logFiles);
			for (File file : logFiles) {
				try {
					if(!file.isDirectory()) {
						if(!file.getName().endsWith(".lck")) {
							if(file.getName().startsWith("pghistoricalmigrate")) {
								copyFile(file, new File(patchLogDir.getPath() + File.separator + file.getName()));
							}
							else if(file.getName().startsWith("stderr") && (file.length() <= 15728640 && stderrCount < 5)) {
								stderrCount++;
								copyFile(file, new File(patchLogDir.getPath() + File.separator + file.getName()));
							}
							else if(file.getName().startsWith("updatemgrlog")){
								if(file.getName().endsWith(".txt") && updMrgPreInvCount <5) {
									updMrgPreInvCount ++;
									copyFile(file, new File(patchLogDir.getPath() + File.separator + file.getName()));
								}
								else if(file.getName().endsWith(".txt.1") && updMrgPreJREInvCount <10) {
									updMrgPreJREInvCount++;
									copyFile(file, new File(patchLogDir.getPath() + File.separator + file.getName()));
								}
								else if(file.getName().endsWith(".txt.2") && updMrgPostJREInvCount <10) {
									updMrgPostJREInvCount++;
									copyFile(file, new File(patchLogDir.getPath() + File.separator + file.getName()));
								}
							}
						}
					}
				}
				catch (Exception e) {	}
			}
		}
	}
	
	/**
	 * Zips the backup folder into logs/pghistoricalmigrate/<backup folder name>.zip, replacing an
	 * older zip. Entries in skipZipList are compared by absolute path and left out together with
	 * everything under them, which keeps the customer configuration, database settings and the
	 * tools/postgres folder out of the archive.
	 */
	private void zipPgsqlMigBkpDir() {
		File zipFile = new File(serverHome + File.separator + "logs" + File.separator + "pghistoricalmigrate" + File.separator + pgMigrateBkpDirName + ".zip");
		if (zipFile.exists()) {
			logger.log(Level.INFO, "zipPgsqlMigBkpDir() :: Going to delete {0} since it exist. Delete status {1}", new Object[]{zipFile.getAbsolutePath(), zipFile.delete()});
		}
		
		List<String> skipZipList = new ArrayList<>();
		skipZipList.add(pgMigrateBkpDir + File.separator + "conf" + File.separator + "customer-config.xml");			/* Skip confidential data */
		skipZipList.add(pgMigrateBkpDir + File.separator + "conf" + File.separator + "database_params.conf");
		skipZipList.add(pgMigrateBkpDir + File.separator + "conf" + File.separator + "database_params.conf.bkp");
		skipZipList.add(pgMigrateBkpDir + File.separator + "tools" + File.separator + "postgres");
		logger.log(Level.INFO, "zipPgsqlMigBkpDir() :: Going to create zip of logs and other backup files");
		try (FileOutputStream fos = new FileOutputStream(zipFile.getAbsolutePath());ZipOutputStream zos = new ZipOutputStream(fos);) {
			File dir = new File(pgMigrateBkpDir);
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				recursiveAdd(files[i], zos, skipZipList);
			}
			logger.log(Level.INFO, "zipPgsqlMigBkpDir() :: Zip file created at {0} as {1}", new Object[]{pgMigrateBkpDir, zipFile.getAbsolutePath()});
		}
		catch (IOException e) {
			logger.log(Level.SEVERE, "zipPgsqlMigBkpDir() :: Exception occured while trying to zip logs ", e);
		}
	}
	
	/**
	 * Entry names start at the backup folder name found in the parent path, so
	 * Patch/12_9_Migration_Backup/conf/x.conf is stored as 12_9_Migration_Backup/conf/x.conf;
	 * folders get a trailing slash and backslashes become forward slashes, as zip entry names
	 * require.
	 */
	private void recursiveAdd(File file, ZipOutputStream zos, List<String> skipZipList) throws IOException {
		if (!file.exists() || skipZipList.contains(file.getAbsolutePath())) {
			logger.log(Level.INFO, "recursiveAdd() :: Skipping [ {0} ] in zipping as file is marked for skipping or file does not exist", file.getAbsolutePath());
			return;
		}
		
		FileInputStream fis = null;
		try {
			if (file.isDirectory()) {
				int startIndex = file.getParent().indexOf(pgMigrateBkpDirName);
				String destFile = file.getParent().substring(startIndex) + File.separator + file.getName() + File.separator;
				if (File.separatorChar != '/') {
					destFile = destFile.replace('\\', '/');
				}
				zos.putNextEntry(new ZipEntry(destFile));
				for (File f : file.listFiles()) {
					recursiveAdd(f, zos, skipZipList);
				}
				zos.closeEntry();
			}
			else {
				byte buffer[] = new byte[1024];
				fis = new FileInputStream(file);
				int startIndex = file.getParent().indexOf(pgMigrateBkpDirName);
				String destFile = file.getParent().substring(startIndex) + File.separator + file.getName();
				if (File.separatorChar != '/') {
					destFile = destFile.replace('\\', '/');
				}
				zos.putNextEntry(new ZipEntry(destFile));
				int length;
				while ((length = fis.read(buffer)) > 0) {
					zos.write(buffer, 0, length);
				}
				zos.closeEntry();
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (fis != null) {
				fis.close();
			}
		}
	}
	
	/**
	 * Deletes depth first and stops at the first child that fails, returning false; a path that
	 * still cannot be deleted is registered with deleteOnExit. A missing path returns false.
	 */
	private boolean deleteDirectory(File dirPath) {
		if (!dirPath.exists()) {
			return false;
		}
		if (dirPath.isDirectory()) {
			File[] children = dirPath.listFiles();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDirectory(children[i]);
				if (!success) {
					return false;
				}
			}
		}
		boolean status = dirPath.delete();
		if (!status) {
			dirPath.deleteOnExit();
		}
		return status;
	}
	
	/**
	 * Failure means any status-1 row for the OpManager or FirewallAnalyzer modules. Users get the
	 * failed or the completed message, the latter with the expected PostgreSQL version filled in,
	 * and an information-severity event with the same text is added.
	 */
	private void generatePgMigCompletedEvent() {
		try {
			boolean isFailed = isMigrationFailed(new String[] {"OpManager", "FirewallAnalyzer"});
			if (isFailed) {
				generateNotification(NmsUtil.GetString("webclient.notify.pgsqlmigrationstats.failed"), true, true);
			}
			else {
				generateNotification(MessageFormat.format(NmsUtil.GetString("webclient.notify.pgsqlmigrationstats.completed"), ITOMPostgresDBAdapter.getExpectedPGVersion()), true, false);
			}
			Event eventObj = new Event();
			eventObj.setSource("System");
			eventObj.setDisplayName("System");
			eventObj.setCategory("PG Migration");
			eventObj.setUserProperty("generateEventAlone", "true");
			eventObj.setInfoSeverity();
			eventObj.setEntity("pgMigration_info");
			eventObj.setText(isFailed ? NmsUtil.GetString("webclient.notify.pgsqlmigrationstats.failed") : MessageFormat.format(NmsUtil.GetString("webclient.notify.pgsqlmigrationstats.completed"), ITOMPostgresDBAdapter.getExpectedPGVersion()));
			eventObj.setAlarmCode("PostgreSQL_Archive_Data_Migration_Status");
			eventObj.setEventType("SelfMonitoring Alarm");
			eventObj.setTime(System.currentTimeMillis());
			EventMgr.emgr.addEvent(eventObj);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "generatePgMigCompletedEvent() :: Exception occurred while generating PG Mig Completed Event ", e);
		}
	}
	
	/**
	 * Sends to push sessions whose HTTP session carries a userId: with isAuthorized, only users
	 * that UserUtil reports as authorized; without it, every such user. The JSON key selects the
	 * error or the normal message display.
	 */
	private void generateNotification(String message, boolean isAuthorized, boolean isErrorMessage) {
		try {
			logger.log(Level.INFO, "generateNotification() :: Going to generate pg migration completed notification for the users :: message :: {0}, isAuthorized :: {1}, isErrorMessage :: {2}", new Object[]{message, isAuthorized, isErrorMessage});
			Properties props = new Properties();
			props.setProperty("message", message);
			JSONObject dataObj = APIUtil.getInstance().propertiesToJSONObject(props);
			JSONObject notifObj = new JSONObject();
			if (isErrorMessage) {
				notifObj.put("showWebSocketErrorMessage", dataObj);
			}
			else {
				notifObj.put("showWebSocketMessage", dataObj);
			}
			for (Session session : PNSProvider.getAllSessions().values()) {
				HttpSession httpSession = (HttpSession) session.getUserProperties().get("httpSession");
				String sessionUserId = (String) httpSession.getAttribute("userId");
				if (sessionUserId != null && isAuthorized && UserUtil.getInstance().isUserAuthorized(Long.parseLong(sessionUserId))) {
					PNSProvider.sendToSession(session, notifObj.toString());
				}
				else if (sessionUserId != null && !isAuthorized) {
					PNSProvider.sendToSession(session, notifObj.toString());
				}
			}
			logger.log(Level.INFO, "generateNotification() :: Generation pg migration completed notification for the users :: isAuthorized {0} is successful", isAuthorized);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "generateNotification() :: Exception occurred while generating notification ", e);
		}
	}
	
	/**
	 * Counts tables per outcome from the grouped map, whose keys look like OpManager_Success; the
	 * part after the underscore picks the counter. Elapsed time since the first dump is shown as
	 * minutes and remaining seconds, so 125000 ms gives 2 min 5 sec, and is stored for METrack
	 * with the total table count before updateMETrackData pushes them.
	 */
	private void generatePgMigSummary() {
		int success = 0;
		int failure = 0;
		int notMigrated = 0;
		List<String> moduleSummaryList = new ArrayList<>();
		Map<String, List<String>> tableStatusMap = getEachTableStatus();
		for (Map.Entry<String, List<String>> entry : tableStatusMap.entrySet()) {
			String[] module = entry.getKey().split("_");
			if (module[1].equals("Success")) {
				success = success + entry.getValue().size();
			}
			else if (module[1].equals("Failure")) {
				failure = failure + entry.getValue().size();
				logger.log(Level.INFO, "Failed tables for the module :: {0}, tables :: {1}", new Object[]{module[0], entry.getValue()});
			}
			else if (module[1].equals("NotMigrated")) {
				notMigrated = notMigrated + entry.getValue().size();
			}
			
			moduleSummaryList.add(String.format("%-19s:: ", module[0]) + String.format("%-10s:: [ ", module[1]) + entry.getValue().size() + " ]");
		}
		tableStatusMap.clear();
		long diffTime = System.currentTimeMillis() - startTime;
		String diffTimeStr = TimeUnit.MILLISECONDS.toMinutes(diffTime) + " min " + TimeUnit.MILLISECONDS.toSeconds(diffTime) % 60 + " sec";
		meTrackDataMap.put("historicalmigtime", diffTimeStr);
		meTrackDataMap.put("histmigtablescount", String.valueOf((success + failure + notMigrated)));
		updateMETrackData();
		logger.log(Level.INFO, "");
        logger.log(Level.INFO, "------------------------------------");
		logger.log(Level.INFO, "PG Historical Data Migration Summary");
		logger.log(Level.INFO, "------------------------------------");
        logger.log(Level.INFO, "");
		for (String moduleSummary : moduleSummaryList) {
			logger.log(Level.INFO, moduleSummary);
		}
		logger.log(Level.INFO, "");
		logger.log(Level.INFO, "Success Count      :: {0}", success);
		logger.log(Level.INFO, "Failure Count      :: {0}", failure);
		logger.log(Level.INFO, "NotMigrated Count  :: {0}", notMigrated);
        logger.log(Level.INFO, "");
		logger.log(Level.INFO, "Total Tables Count :: {0}", (success + failure + notMigrated));
		logger.log(Level.INFO, "Total Time Taken   :: {0}", diffTimeStr);
        logger.log(Level.INFO, "");
	}
	
	/**
	 * Groups table names by module and outcome, keyed <module>_Success for status 0, _Failure for
	 * 1 and _NotMigrated for anything else; the reverse-ordered TreeMap lists keys in descending
	 * order, so within a module Success comes before NotMigrated and Failure.
	 */
	private Map<String, List<String>> getEachTableStatus() {
		Map<String, List<String>> tableStatusMap = new TreeMap<>(Collections.reverseOrder());
		SelectQuery sq = new SelectQueryImpl(new Table("PostgresMigrationStatus"));
		Column col = new Column("PostgresMigrationStatus", "*");
		sq.addSelectColumn(col);
		try {
			DataObject dObj = DataAccess.get(sq);
			Iterator<Row> itr = dObj.getRows("PostgresMigrationStatus");
			while (itr.hasNext()) {
				Row r = itr.next();
				String tableName = (String) r.get("TABLENAME");
				String moduleName = (String) r.get("MODULENAME");
				int status = Integer.parseInt(r.get("STATUS").toString());
				if (status == 0) {
					moduleName = moduleName + "_Success";
				}
				else if (status == 1) {
					moduleName = moduleName + "_Failure";
				}
				else {
					moduleName = moduleName + "_NotMigrated";
				}
				List<String> tableList = tableStatusMap.getOrDefault(moduleName, new ArrayList<>());
				tableList.add(tableName);
				tableStatusMap.put(moduleName, tableList);
			}
		}
		catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception occured while fetching each table status from PostgresMigrationStatus table ", e);
		}
		return tableStatusMap;
	}
	
	/**
	 * Complete when no status row is outside 0 and 1 and, with AppManager installed, no plug-in
	 * row is at 2 or 3.
	 */
	public boolean isMigrationCompleted() {
		boolean isMigrationCompleted = !isMigrationNeeded();
		if (isMigrationCompleted && CommonUtil.isAppManagerInstalled()) {
			isMigrationCompleted = isAPMPGMigrationCompleted();
		}
		return isMigrationCompleted;
	}
	
	/**
	 * Any row whose STATUS is not 0 (done) or 1 (failed) means work remains; a read error is
	 * logged and reported as not needed.
	 */
	public boolean isMigrationNeeded() {
		boolean isMigrationNeeded = false;
		SelectQuery sq = new SelectQueryImpl(new Table("PostgresMigrationStatus"));
		Column col = new Column("PostgresMigrationStatus", "ID");
		sq.addSelectColumn(col);
		Criteria crit = new Criteria(new Column("PostgresMigrationStatus", "STATUS"), new int[] {0, 1}, QueryConstants.NOT_IN);
		sq.setCriteria(crit);
		try {
			DataObject dObj = DataAccess.get(sq);
			Iterator itr = dObj.getRows("PostgresMigrationStatus");
			if (itr.hasNext()) {
				isMigrationNeeded = true;
			}
		}
		catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception occured while fetching the table list from PostgresMigrationStatus table ", e);
		}
		return isMigrationNeeded;
	}
	
	/**
	 * True when any failed (status 1) row belongs to one of the given modules; a read error gives
	 * false.
	 */
	public boolean isMigrationFailed(String[] moduleName) {
		boolean status = false;
		SelectQuery sq = new SelectQueryImpl(new Table("PostgresMigrationStatus"));
		Column col = new Column("PostgresMigrationStatus", "ID");
		sq.addSelectColumn(col);
		Criteria statusCrit = new Criteria(new Column("PostgresMigrationStatus", "STATUS"), 1, QueryConstants.EQUAL);
		Criteria moduleCrit = new Criteria(new Column("PostgresMigrationStatus", "MODULENAME"), moduleName, QueryConstants.IN);
		sq.setCriteria(statusCrit.and(moduleCrit));
		try {
			DataObject dObj = DataAccess.get(sq);
			Iterator itr = dObj.getRows("PostgresMigrationStatus");
			if (itr.hasNext()) {
				status = true;
			}
		}
		catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception occured while fetching the table list from PostgresMigrationStatus table ", e);
		}
		return status;
	}
	
	
	/**
	 * True when no AppManagerPGMigrationDetails row is at status 2 or 3; a read error gives false,
	 * so the migration is attempted.
	 */
	public boolean isAPMPGMigrationCompleted () {
		boolean status = false;
		try {
			Criteria cri = new Criteria(new Column("AppManagerPGMigrationDetails", "STATUS"), new int[] {2, 3}, QueryConstants.IN);
			DataObject dObj = DataAccess.get("AppManagerPGMigrationDetails", cri);
			if (dObj.isEmpty()) {
				status = true;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured while fetching APM PG Migration completed status ", e);
		}
		logger.log(Level.INFO, "isAPMPGMigrationCompleted() :: status :: {0}", status);
		return status;
	}
	
	/**
	 * Returns true when nothing is needed or the plug-in migration succeeded. Not bundled gives
	 * true at once; otherwise an unfinished plug-in migration runs first, and the result is judged
	 * by any status-1 row in AppManagerPGMigrationDetails, which also catches a failure recorded
	 * by an earlier run.
	 */
	public boolean checkForAPMPGMigrateStatus() {
		logger.log(Level.INFO, "checkForAPMPGMigrateStatus() :: Entered");
		if (!isBundledPGSQL()) {
			logger.log(Level.INFO, "checkForAPMPGMigrateStatus() :: Current server is not from bundled PG, hence returning without any changes for APM Plugin DB");
			return true;
		}
		if (!isAPMPGMigrationCompleted() && !migrateAPMPGDB()) {
			logger.log(Level.SEVERE, "checkForAPMPGMigrateStatus() :: Failure occurred while trying to migrate APM Plugin DB");
			return false;
		}
		if (isAPMPGMigrationFailed()) {
			logger.log(Level.SEVERE, "checkForAPMPGMigrateStatus() :: APM Plugin DB migration failed");
			return false;
		}
		return true;
	}
	
	/**
	 * Marks the plug-in migration in progress (3), waits until the old server runs, recreates the
	 * plug-in database empty on the new server, moves all three dump sections, grants read-only
	 * access, records success (0) with the collected output and refreshes the stored monitor
	 * password. Any exception records failure (1) with the output plus the exception message.
	 * finally clears the in-progress flag before stopDBServer(true), whose check would otherwise
	 * refuse to stop.
	 */
	private boolean migrateAPMPGDB() {
		logger.log(Level.INFO, "migrateAPMPGDB() :: Entered");
		boolean status = false;
		isAPMMigrationInProgress = true;
		String apmDBName = CommonUtil.getAPMBNamePGMigrate();
		PGMigrateUtil.getInstance().updateAPMPGMigrateStatusInDB(3, null);
		File pgUpgradeDir = new File(serverHome + File.separator + "_pgapmpluginmigrate");
		try {
			logger.log(Level.INFO, "APM isOldDBStarted           :: {0}", isOldDBStarted);
			logger.log(Level.INFO, "APM isOPMMigrationCompleted  :: {0}", isOPMMigrationCompleted);
			logger.log(Level.INFO, "APM isAPMMigrationInProgress :: {0}", isAPMMigrationInProgress);
			
			// While the OPM flow is still responsible for starting the old server, this polls
			// every 5 s. Once OPM has completed, it starts the server itself. When the OPM flow
			// could not start it, it stops waiting.
			while (!isOldDBStarted) {
				if (isOldDBStartFailed && !isOPMMigrationCompleted) {
					logger.log(Level.SEVERE, "migrateAPMPGDB() :: Old DB server was not started in historical migration flow and hence AppManager Plugin DB will not be migrated.");
					return false;
				}
				if (isOPMMigrationCompleted) {
					logger.log(Level.INFO, "migrateAPMPGDB() :: Going to start old DB server separately for AppManager Plugin DB data migration as historical migration in OPM has been completed already");
					// A successful start sets isOldDBStarted, which ends the loop.
					if (!initializePropsAndStartOldDBServer()) {
						logger.log(Level.SEVERE, "migrateAPMPGDB() :: Initialization of properties or starting of old DB server was not done successfully and hence" + "AppManager Plugin DB will not be migrated.");
						return false;
					}
				}
				else {
					logger.log(Level.INFO, "migrateAPMPGDB() :: Waiting for 5 seconds...");
					try {
						Thread.sleep(5000);				//5 seconds
					}
					catch (Exception e) {
						logger.log(Level.SEVERE, "Exception occured while trying to wait for starting old DB Server from historical migration flow ", e);
					}
				}
			}
			// PostgreSQL refuses to drop a database that has open connections, so this runs over a
			// connection to the main database; IF EXISTS lets a first run and a repeat behave
			// alike.
			try (Connection connection = DriverManager.getConnection(newDbParamsProps.getProperty("url"), newDbParamsProps.getProperty("username"), newDbParamsProps.getProperty("password")); Statement stmt = connection.createStatement();) {
				logger.log(Level.INFO, "migrateAPMPGDB() :: Going to drop and create database for AppManager Plugin");
				stmt.execute("DROP DATABASE IF EXISTS \"" + apmDBName + "\";");
				stmt.execute("CREATE DATABASE \"" + apmDBName + "\";");
				logger.log(Level.INFO, "migrateAPMPGDB() :: AppManager Plugin DB Created successfully");
			}
			if (!pgUpgradeDir.exists()) {
				pgUpgradeDir.mkdirs();
			}
			
			// tableName is null, so pg_dump takes the whole plug-in database and adds
			// --disable-triggers to its data section.
			handleMigration(pgUpgradeDir, null, true, apmDBName);
			grantPermissionForROUser(apmDBName);
			
			PGMigrateUtil.getInstance().updateAPMPGMigrateStatusInDB(0, apmOutStream);
			syncBundledPGMonitorCredentials(apmDBName);										//Sync bundled PostgreSQL monitor password to new PG
			status = true;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured while trying to migrate APM plugin DB ", e);
			addToAPMOutStream(e.getMessage());
			logger.log(Level.SEVERE, "Going to update in failure status in AppManagerPGMigrationDetails table");
			PGMigrateUtil.getInstance().updateAPMPGMigrateStatusInDB(1, apmOutStream);
			logger.log(Level.SEVERE, "PG Migrate failed for pluginDBName :: [ {0} ]", apmDBName);
		}
		finally {
			isAPMMigrationInProgress = false;
			stopDBServer(true);
			logger.log(Level.INFO, "executeForAPMPlugin() :: Going to clear temp directories created for APM Plugin DB migration");
			deleteDirectory(pgUpgradeDir);
			logger.log(Level.INFO, "");
	        logger.log(Level.INFO, "-----------------------------------------");
	        logger.log(Level.INFO, "APM Plugin DB data migration is completed");
	        logger.log(Level.INFO, "-----------------------------------------");
	        logger.log(Level.INFO, "");
		}
		logger.log(Level.INFO, "migrateAPMPGDB() :: status :: {0}", status);
		return status;
	}
	
	/**
	 * True when any status-1 row exists, and also when the read throws, so an unreadable table
	 * counts as failed.
	 */
	private boolean isAPMPGMigrationFailed () {
		boolean status = true;
		try {
			Criteria cri = new Criteria(new Column("AppManagerPGMigrationDetails", "STATUS"), 1, QueryConstants.EQUAL);
			DataObject dObj = DataAccess.get("AppManagerPGMigrationDetails", cri);
			if(dObj.isEmpty()) {
				status = false;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured while fetching APM PG Migration status ", e);
		}
		logger.log(Level.INFO, "isAPMPGMigrationFailed() :: status :: {0}", status);
		return status;
	}
	
	/**
	 * Same temp-script handling as execute, without status rows or retries: returns true when the
	 * output is clean and appends the output, or the exception message, to apmOutStream. The temp
	 * file is removed in finally.
	 */
	private boolean executeForAPMPlugin(List<String> commandList, String password, boolean writeToFile, File scriptDir, String pluginDBName) {
		boolean status = false;
		Map<String, String> envMap = new HashMap<>();
		setAdditionOptsForDumpCmd(envMap, commandList, password);
		String tempFilePath = null;
		try {
			if (isWindows || writeToFile) {
				tempFilePath = writeToFile(commandList, scriptDir);
			}
			List<String> extCmdList = new ArrayList<>();
			if (tempFilePath != null) {
				logger.log(Level.INFO, "executeForAPMPlugin() :: Executing all commands in temp file");
				if (!isWindows) {
					extCmdList.add("sh");
				}
				else {
					extCmdList.add(FileConstants.WIN_SYS_ROOT + "cmd.exe");
					extCmdList.add("/c");
				}
				extCmdList.add(quote + tempFilePath + quote);
			}
			else {
				extCmdList = commandList;
			}
			logger.log(Level.INFO, "executeForAPMPlugin() :: Command to be executed :: {0}", extCmdList);
			
			Properties result = executeScript(extCmdList, envMap, pluginDBName, true);
			
			boolean errflag = checkForErrorDuringUpgrade(result);
			logger.log(Level.INFO, "executeForAPMPlugin() :: Dump status for pluginDBName :: {0}, status :: {1}", new Object[]{pluginDBName, errflag});
			addToAPMOutStream(result.getProperty("output"));
			
			status = errflag;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "executeForAPMPlugin() :: Problem during pluginDBName :: {0}, migration", pluginDBName);
			logger.log(Level.SEVERE, "executeForAPMPlugin() :: Exception during upgrade ", e);
			addToAPMOutStream(e.getMessage());
		}
		finally {
			if (tempFilePath != null) {
				File extFile = Paths.get(tempFilePath).toFile();
				if (extFile.exists()) {
					logger.log(Level.INFO, "executeForAPMPlugin() :: Cleaning up temp file {0}", extFile.getAbsolutePath());
					FileUtils.deleteFile(extFile);
				}
			}
		}
		logger.log(Level.INFO, "executeForAPMPlugin() :: status :: {0}", status);
		return status;
	}
	
	private void grantPermissionForROUser(String pluginDBName) throws Exception {
		logger.log(Level.INFO, "grantPermissionForROUser() :: Started");
		String superuser_pass = null;
		
		SelectQuery sq = new SelectQueryImpl(new Table("DBCredentialsAudit"));
		sq.addSelectColumn(new Column("DBCredentialsAudit", "*"));
		sq.setCriteria(new Criteria(new Column("DBCredentialsAudit", "USERNAME"), "postgres", QueryConstants.EQUAL));
		DataObject dObject = DataAccess.get(sq);
		if(!dObject.isEmpty()) {
			Row row = dObject.getRow("DBCredentialsAudit");
			superuser_pass = (String)row.get("PASSWORD");
		}
		
		if(superuser_pass == null) { throw new IllegalArgumentException("superpassword cannot be null"); }
		String opmUrl = newDbParamsProps.getProperty("url");
		String opmDbName = (String) newDbParamsProps.get("DBName");
		int index = (opmUrl == null || opmDbName == null) ? -1 : opmUrl.lastIndexOf(opmDbName);
		if (index == -1) { throw new IllegalArgumentException("plugin database url cannot be built"); }
		String pluginUrl = opmUrl.substring(0, index) + pluginDBName + opmUrl.substring(index + opmDbName.length());
		try (Connection conn = DriverManager.getConnection(pluginUrl, "postgres", superuser_pass); Statement stmt = conn.createStatement();) {
            String ro_username = newDbParamsProps.getProperty("ro_username");
            stmt.execute("REVOKE ALL ON SCHEMA public FROM \""+ro_username+"\", public");
            stmt.execute("GRANT CONNECT ON DATABASE \""+pluginDBName+"\" TO \""+ro_username+"\", public");
            stmt.execute("GRANT USAGE ON SCHEMA public TO \""+ro_username+"\", public");
            stmt.execute("GRANT SELECT ON ALL TABLES IN SCHEMA public TO \""+ro_username+"\", public");
            stmt.execute("ALTER DEFAULT PRIVILEGES FOR ROLE \""+newDbParamsProps.getProperty("username")+"\" IN SCHEMA public GRANT SELECT ON TABLES TO \""+ro_username+"\", public");
            logger.log(Level.INFO, "grantPermissionForROUser() :: ro user permission has been granted.");
        }
	}
	
	/**
	 * After APM PG migration completes, updates the bundled PostgreSQL monitor's password
	 * in the NEW PG.
	 *
	 * Uses pgcrypto symmetric encryption to encrypt the password and writes it into the
	 * monitor's AM_ARGS_* table in the APM DB.
	 *
	 * Downgrade safety: only UPDATES existing rows. No tables or extensions are created.
	 */
	private void syncBundledPGMonitorCredentials(String apmDBName) {
		// Builds the plug-in URL as grantPermissionForROUser does, with OpManagerDB as the default
		// main name, and connects as the main user. It reads the monitor's resource ID from
		// AM_GLOBALCONFIG key am.diagnostics.pgsql (absent or -1 means none) and the PostgreSQL
		// type ID, then sets the Password column of AM_ARGS_<typeId> for that resource to
		// pgp_sym_encrypt of the new server's password. Each missing piece ends the method with a
		// log line; errors are logged, not thrown.
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// --- 1. Build the APM DB connection URL by swapping the source DB name ---
			String opmUrl = newDbParamsProps.getProperty("url");
			String username = newDbParamsProps.getProperty("username");
			String password = newDbParamsProps.getProperty("password");

			if (opmUrl == null || username == null || password == null) {
				logger.log(Level.WARNING, "syncBundledPGMonitorCredentials() :: DB connection properties not available, skipping");
				return;
			}

			String opmDbName = (String) newDbParamsProps.get("DBName");
			if (opmDbName == null) {
				opmDbName = "OpManagerDB";
			}
			int index = opmUrl.lastIndexOf(opmDbName);
			if (index == -1) {
				logger.log(Level.WARNING, "syncBundledPGMonitorCredentials() :: Could not find DB name in URL, skipping");
				return;
			}
			String apmUrl = opmUrl.substring(0, index) + apmDBName + opmUrl.substring(index + opmDbName.length());

			conn = DriverManager.getConnection(apmUrl, username, password);

			// --- 2. Check if bundled PostgreSQL monitor is configured (am.diagnostics.pgsql = resourceID) ---
			String pgsqlResourceId = null;

			ps = conn.prepareStatement("SELECT VALUE FROM AM_GLOBALCONFIG WHERE NAME = ?");
			ps.setString(1, "am.diagnostics.pgsql");
			rs = ps.executeQuery();
			if (rs.next()) {
				pgsqlResourceId = rs.getString("VALUE");
			}
			rs.close();
			ps.close();
			ps = null;
			rs = null;

			if (pgsqlResourceId == null || "-1".equals(pgsqlResourceId)) {
				logger.log(Level.INFO, "syncBundledPGMonitorCredentials() :: No bundled PGSQL monitor configured, skipping");
				return;
			}

			// --- 3. Look up TYPEID for PostgreSQL monitor ---
			int typeId = -1;
			ps = conn.prepareStatement("SELECT TYPEID FROM AM_Monitor_Types WHERE TYPENAME = ?");
			ps.setString(1, "PostgreSQL");
			rs = ps.executeQuery();
			if (rs.next()) {
				typeId = rs.getInt("TYPEID");
			}
			rs.close();
			ps.close();
			ps = null;
			rs = null;

			if (typeId == -1) {
				logger.log(Level.INFO, "syncBundledPGMonitorCredentials() :: PostgreSQL monitor type not found, skipping");
				return;
			}

			// --- 4. Encrypt and UPDATE the monitor's AM_ARGS_* table ---
			String argsTable = "AM_ARGS_" + typeId;
			String encodeKey = "<ENCODE_KEY>";
			String updateSql = "UPDATE " + argsTable + " SET \"Password\" = pgp_sym_encrypt(?, ?, 'cipher-algo=aes256') WHERE RESOURCEID = ?";
			ps = conn.prepareStatement(updateSql);
			ps.setString(1, password);
			ps.setString(2, encodeKey);
			ps.setLong(3, Long.parseLong(pgsqlResourceId));
			int rowsUpdated = ps.executeUpdate();

			logger.log(Level.INFO, "syncBundledPGMonitorCredentials() :: Updated {0} row(s) for resource ID {1}", new Object[]{rowsUpdated, pgsqlResourceId});

		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "syncBundledPGMonitorCredentials() :: Exception while updating PGSQL monitor credentials", ex);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while closing ResultSet in syncBundledPGMonitorCredentials() ", e);
			}
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while closing PreparedStatement in syncBundledPGMonitorCredentials() ", e);
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while closing Connection in syncBundledPGMonitorCredentials() ", e);
			}
		}
	}
	
	/**
	 * Joins messages with newline separators; a null message is appended as the text null.
	 */
	private void addToAPMOutStream(String message) {
		if (!apmOutStream.isEmpty()) {
			apmOutStream = apmOutStream + "\n";
		}
		apmOutStream = apmOutStream + message;
	}
	
	/**
	 * Runs after the wrap-up: refreshes the meta-table cache and starts the follow-up NetFlow
	 * migrations for collector data, MAC conversion tables and WLC tables; an exception stops the
	 * remaining steps and is only logged.
	 */
	private void doPostPgMigChanges() {
		try {
			logger.log(Level.INFO, "doPostPgMigChanges() :: Going to call Post PG Historical migration changes.");
			logger.log(Level.INFO, "doPostPgMigChanges() :: Triggering firewall process.");
			MetaTableCache.getInstance().refreshMetaTableCache();
			// trigger netflow process
			logger.log(Level.INFO, "doPostPgMigChanges() :: Triggering netflow process.");
			CollectorDataMigrationHandler.getInstance().checkAndStartMigrationSchedule(false);
			MacDataMigrationHandler.getInstance().checkAndStartConvTblMigrationForMAC();
			WLCTableMigrationHandler.getInstance().checkAndStartTblMigration();

			logger.log(Level.INFO, "Total time taken for CStore table copy process {0} ms", cstoreCopyTableTotalExecutionTime);

			logger.log(Level.INFO, "doPostPgMigChanges() :: Post PG Historical migration changes completed.");
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "doPostPgMigChanges() :: Exception occurred while trying to trigger post PG Migration changes ", e);
		}
	}

	/**
	 * Each record becomes one line [HH:mm:ss:SSS]|[MM-dd-yyyy]|[source class]|[LEVEL]|[thread id]
	 * : message, followed by the stack trace when present. The time is taken at formatting, not
	 * from the record.
	 */
	private class FileFormatter extends Formatter {
		@Override
		public String format(LogRecord rec) {
			StringBuffer message = new StringBuffer();
			message.append("[" + new SimpleDateFormat("HH:mm:ss:SSS").format(new Date()) + "]|" + "[" + new SimpleDateFormat("MM-dd-yyyy").format(new Date()) + "]|[" + rec.getSourceClassName() + "]|[" + rec.getLevel().toString() + "]|[" + rec.getThreadID() + "] : ");
			message.append(formatMessage(rec));
			if (rec.getThrown() != null) {
				try {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					rec.getThrown().printStackTrace(pw);
					pw.close();
					message.append(sw.toString());
					sw.close();
				}
				catch (Exception ex) {
					logger.log(Level.SEVERE, "Exception writing log to file ", ex);
				}
			}
			message.append(System.getProperty("line.separator"));
			return message.toString();
		}
	}
	
	/**
	 * Returns the JVM-wide named logger with parent handlers off, so records go only to the file
	 * handler, which rotates through up to 10 files of about 10000000 bytes,
	 * pghistoricalmigrate_0.txt to _9.txt, appending across restarts. Each call adds another
	 * handler to the same named logger.
	 */
	private Logger getLogger(String loggerName, String fileName, boolean append) {
		Logger fileLogger = null;
		try {
			fileLogger = Logger.getLogger(loggerName);
			fileLogger.setUseParentHandlers(false);
			if (fileName != null) {
				FileHandler fileHandler = append ? new FileHandler(fileName, 10000000, 10, append) : new FileHandler(fileName);
				fileHandler.setFormatter(new FileFormatter());
				fileLogger.addHandler(fileHandler);
			}
			fileLogger.setLevel(Level.FINE);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return fileLogger;
	}
	
	/**
	 * Usable without an instance: true when every PostgresMigrationStatus row is 0 and, with
	 * AppManager installed, every AppManagerPGMigrationDetails row is too; empty tables count as
	 * success and read errors as failure.
	 */
	public static boolean isPGMigrationSuccess() {
		return isOPMMigrationSuccess() && isAPMMigrationSuccess();
	}
	
	private static boolean isOPMMigrationSuccess() {
		boolean isMigrationCompleted = false;
		try {
			Criteria crit = new Criteria(new Column("PostgresMigrationStatus", "STATUS"), new int[]{0}, QueryConstants.NOT_IN);
			DataObject dObj = DataAccess.get("PostgresMigrationStatus", crit);
			if (dObj.isEmpty()) {
				isMigrationCompleted = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return isMigrationCompleted;
	}
	
	private static boolean isAPMMigrationSuccess() {
		if(!CommonUtil.isAppManagerInstalled()) {
			return true;
		}
		boolean isMigrationCompleted = false;
		try {
			Criteria crit = new Criteria(new Column("AppManagerPGMigrationDetails", "STATUS"), new int[]{0}, QueryConstants.NOT_IN);
			DataObject dObj = DataAccess.get("AppManagerPGMigrationDetails", crit);
			if (dObj.isEmpty()) {
				isMigrationCompleted = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return isMigrationCompleted;
	}
	
	/**
	 * cstore tables are foreign tables and need DROP FOREIGN TABLE; IF EXISTS is used only for
	 * them.
	 */
	private String getDropTableQuery(String tableName) {
		if(cstoreForeignTableList.contains(tableName.toLowerCase())) {
			return "DROP FOREIGN TABLE IF EXISTS " + tableName;
		} else {
			return "DROP TABLE "+ tableName;	
		}
	}
	
	/**
	 * Runs only with a cstore add-on installed (version not NA). Queries the old server's catalog
	 * for foreign tables whose server uses the cstore_fdw wrapper and collects their names; errors
	 * are logged and leave the list partial or empty, in which case those tables take the pg_dump
	 * path.
	 */
	private void initializeCStoreForeignTableList() throws Exception {
		
		String cStoreVer = CstoreUtil.getInstance().getCstoreVersion();
		
		if (cStoreVer.equalsIgnoreCase("NA")) {
			logger.log(Level.INFO, "This installation doesn't has CStore addon, Skipping initializeCStoreForeignTableList().");
			return;
		}

		String table_name;
		
		// PG Query to get foreign tables using the cstore_fdw wrapper.
		final String query = "SELECT table_name, schema_name FROM " +
                "(SELECT table_name, rel_oid, ns.nspname AS schema_name FROM " +
                "(SELECT c.relname AS table_name, c.oid AS rel_oid, c.relnamespace AS schema_oid FROM pg_class c WHERE c.relkind = 'f')sq " + 
                "LEFT JOIN pg_namespace ns ON ns.oid = sq.schema_oid" + 
                ")mq " +
                "RIGHT JOIN pg_foreign_table ft ON ft.ftrelid = mq.rel_oid " +
                "LEFT JOIN pg_foreign_server fs ON fs.oid = ft.ftserver " +
                "LEFT JOIN pg_foreign_data_wrapper fdw ON fdw.oid = fs.srvfdw " +
                "WHERE fdw.fdwname = 'cstore_fdw' ORDER BY schema_name";	

		logger.log(Level.INFO, "initializeCStoreForeignTableList() :: Going to take cstore table list from old db");
		try (Connection connection = DriverManager.getConnection( oldDbParamsProps.getProperty("url"), oldDbParamsProps.getProperty("username"), CryptoUtil.decrypt( oldDbParamsProps.getProperty("password"), 2))) {
			Statement st = null;
			ResultSet rs = null;
			try {
				st = connection.createStatement();
				rs = st.executeQuery(query);
				while (rs.next()) {
					table_name = rs.getString(1);
					cstoreForeignTableList.add(table_name);
				}
			} catch(SQLException e) {
				logger.log(Level.SEVERE, "initializeCStoreForeignTableList() :: Exception occured while trying to find out cstore table list 1", e);			
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "initializeCStoreForeignTableList() :: Exception occured while trying to find out cstore table list 2", e);
		}
		logger.log(Level.INFO, "initializeCStoreForeignTableList() :: cstoreForeignTableList {0}", new Object[]{cstoreForeignTableList});
	}
	
	/**
	 * Retries copyCStoreTable up to cstoreRetryCount attempts (default 1, so no retry), pausing 2
	 * seconds, and rethrows the last error. The elapsed time of every call, failed or not, is
	 * added to cstoreCopyTableTotalExecutionTime. Returns empty Properties, which carry no output.
	 */
	private Properties executeCopyCStoreTable(String tableName) throws Exception {
		long startTime = System.currentTimeMillis();
		Properties result = new Properties();
		try {
			int pbRetryCount = Integer.parseInt(pgMigrateProps.getProperty("cstoreRetryCount", "1"));
			OUTER:	for (int i = 1; i <= pbRetryCount; i++) {
				try {
					copyCStoreTable(tableName);
					break OUTER;
				}
				catch (Exception e) {
					if (i == pbRetryCount) {
						logger.log(Level.SEVERE, "executeCopyCStoreTable() :: SQLException occured on final attempt for [ {0} ]. Hence going to throw exception", tableName);
						throw e;
					}
					logger.log(Level.SEVERE, "executeCopyCStoreTable() :: SQLException while executing command. Going to retry after 2 secs for {0}", tableName);
					logger.log(Level.SEVERE, e.getMessage(), e);
					logger.log(Level.INFO, "executeCStoreCopyTable() :: {0}, Waiting for 2 seconds...", tableName);
					try {
						Thread.sleep(2000);
					}
					catch (InterruptedException e1) {
						logger.log(Level.SEVERE, "executeCopyCStoreTable() :: Exception occured while trying to migrate :: {0}", tableName);
						logger.log(Level.SEVERE, e1.getMessage(), e1);
					}
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "executeCopyCStoreTable() :: Exception occured while trying to migrate {0}", tableName);
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw e;
		}
		finally {
			long timeTaken = System.currentTimeMillis() - startTime;
			cstoreCopyTableTotalExecutionTime += timeTaken;
			logger.log(Level.SEVERE, "executeCopyCStoreTable() :: Time taken to copy cstore table {0} is {1} ms", new Object[] {tableName, timeTaken});
		}
		return result;
	}

	/**
	 * Streams rows from the old server's COPY TO STDOUT straight into the new server's COPY FROM
	 * STDIN chunk by chunk, with the same | delimiter and NULL marker on both sides so the text
	 * round-trips. endCopy completes the load; a source copy still active afterwards is cancelled.
	 * Both connections close through try-with-resources.
	 */
	private void copyCStoreTable(String tableName) throws SQLException, Exception {
		try (Connection srcConn = DriverManager.getConnection( oldDbParamsProps.getProperty("url"), oldDbParamsProps.getProperty("username"), CryptoUtil.decrypt( oldDbParamsProps.getProperty("password"), 2));
			Connection destConn = DriverManager.getConnection(newDbParamsProps.getProperty("url"), newDbParamsProps.getProperty("username"), newDbParamsProps.getProperty("password"));
		) {
			CopyManager srcCopyManager = new CopyManager((BaseConnection) srcConn);
			CopyManager destCopyManager = new CopyManager((BaseConnection) destConn);
			
			// Considering cstore_fdw source table & destination table structure is same.
			final String copyOutQry = "COPY " + tableName + " TO STDOUT DELIMITER '|' NULL AS 'NULL' ENCODING 'UTF8'";
			final String copyInQry = "COPY " + tableName + " FROM STDIN DELIMITER '|' NULL AS 'NULL' ENCODING 'UTF8'";
			logger.log(Level.INFO, "copyCStoreTable() : {0} ---> {1}", new Object[]{copyOutQry, copyInQry});
			CopyOut copyOut = srcCopyManager.copyOut(copyOutQry);
			CopyIn copyIn = destCopyManager.copyIn(copyInQry);
			byte[] copyBytes = null;
			while ((copyBytes = copyOut.readFromCopy()) != null) {
				copyIn.writeToCopy(copyBytes, 0, copyBytes.length);
			}
			copyIn.flushCopy();
			copyIn.endCopy();
			if (copyOut.isActive()) {
				copyOut.cancelCopy();
			}
		}
	}
}
