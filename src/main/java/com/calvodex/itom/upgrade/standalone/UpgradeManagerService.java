/*
 * Drives one product upgrade: it waits for the product to stop, serves a live status page on its
 * port, runs the update wrapper and then the plugin upgrade as child processes, and restarts the
 * product. Worker threads report exit results through shared flags, notably the volatile
 * isUpgradeRunning. Meanwhile monitorUpgrade tails each child's log into the synchronized
 * UpgradeStatus, which the page threads read. Progress goes to the central server for probes, to
 * database tables in failover, and to marker files otherwise. In failover the primary and
 * secondary take turns through CURRENT_STATUS in FOUpgradeTrackerDetails, and DR nodes mirror the
 * primary instead of running the wrapper.
 */
package com.calvodex.itom.upgrade.standalone;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.me.opmanager.itomee.fw.EEOPMTrustManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.Security;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TSIG;
import org.xbill.DNS.Type;
import org.xbill.DNS.Update;

public class UpgradeManagerService {

    /**
     * Set by -isProbe. When isStandaloneProbeUpgrade is false, it sends progress reports to the
     * central server instead of to the local database and marker files.
     */
    private boolean isProbe = false;
    /**
     * Selects https for the product check and a TLS server socket for the status page. The TLS
     * socket uses the JSSE keystore properties that the constructor copied from the environment.
     */
    private boolean isSSLEnabled = false;
    /**
     * Loop condition of the page server's accept loop. It is cleared before closeSocket, so the
     * loop ends on its next pass instead of retrying against a closed server socket.
     */
    private boolean showUI = true;
    private boolean isWindows;
    /**
     * Starts true and keeps the wrapper's result once invokeUpdMgr has read exit code 0. It is
     * forced false when no exit code was read. A secondary that never runs the wrapper keeps the
     * initial true.
     */
    private boolean isUpgradeSuccess = true;
    /**
     * Written by the worker threads that run the wrapper or the plugin upgrade, and polled by
     * monitorUpgrade on another thread, hence volatile. It must be true before each monitorUpgrade
     * call, which returns only after a worker clears it.
     */
    private volatile boolean isUpgradeRunning = true;
    private boolean isFIPSModeEnabled = false;
    private boolean isFOS = false;
    /**
     * While true, every new status line gets the plugin prefix. startAPMUpgrade sets it, and the
     * caller clears it after monitorUpgrade returns.
     */
    private boolean isAPMPluginUpgradeInProgress = false;
    private boolean isMickeyFo = false;
    /**
     * Defaults to true, so the plugin upgrade follows a successful main upgrade unless
     * -isAPMUpgrade false is passed.
     */
    private boolean isAPMUpgrade = true;
    /**
     * Set only by the plugin upgrade path. It turns the final page message into a failure message
     * without touching isUpgradeSuccess.
     */
    private boolean isAPMUpgradeFailed = false;
    /**
     * Once true, the page gets -1 for the percentage placeholder whenever no percentage was
     * substituted first.
     */
    private boolean isUpgradeCompleted = false;
    /**
     * Defaults to true. Only -isPrimaryUpgrade false makes this instance wait for the primary
     * through the tracker table.
     */
    private boolean isPrimaryUpgrade = true;
    /**
     * Set when the tracker table shows 600 while this secondary waits for the primary.
     */
    private boolean isPrimaryUpgradeFailed = false;
    private boolean isQPPMUpgrade = false;
    /**
     * Set by -isSecondaryUpgradeStartup. It makes startUpgradeManager run only the post-startup
     * steps and then exit the JVM.
     */
    private boolean isSecondaryUpgradeStartup = false;
    private boolean isMultiNodeFOS = false;
    private boolean isDRService = false;
    private boolean isPgsqlMultiNodeHA = false;
    /**
     * Stays true unless the environment sets isMultiNodeDCStandbyExists. A false value lets a
     * multi-node primary skip waiting for a secondary that will never report.
     */
    private boolean isMultiNodeDCStandbyExists = true;
    private boolean isStandaloneProbeUpgrade = false;
    /**
     * Set when the tracker table shows 900. The secondary then starts the product without
     * upgrading.
     */
    private boolean isPrimaryUpgradeInterrupted = false;

    /**
     * The central server coordinates below are read from the environment only when -isProbe true
     * is parsed. They are then passed to RegionalUpgradeManagerUtil.init.
     */
    private String centralHostName;
    private String centralProtocol;
    private String regionID;
    private String probeID;
    private String authKey;
    /**
     * Page template loaded by setUpdPage. sendResponse fills its ~ placeholders into a new string
     * on each request, so the template itself stays unchanged after loading.
     */
    private String updPageContent;
    private String updClassPath;
    private String productName;
    private String productSupportMail;
    /**
     * Sent as SERVERMODE in central reports. It is also used to pick the EEUPGRADEDETAILS row in
     * database updates.
     */
    private String serverMode;
    /**
     * JDBC driver class, URL and credentials for the failover database. They are read from the
     * environment only when -isFailover true is parsed.
     */
    private String driverName;
    private String password;
    private String userName;
    private String url;
    /**
     * Status page address of the peer instance. showPeerUpgradeStatus publishes it as the page's
     * peer link.
     */
    private String peerUrl;
    /**
     * Master node settings used by the DR mirroring path. masterInstallationDir is the mirror
     * source, and the two exclude settings are comma-separated entries.
     */
    private String masterIP;
    private String masterInstallationDir;
    private String fosSyncExcludeFiles;
    private String fosSyncExcludeFolders;
    private String dcStandbyURL;
    private String peerStatusLink;
    /**
     * One JDBC connection shared by every database helper. It is opened by initDBConnectionForFOS,
     * reopened through getConnection(true), and closed at the end of startUpgradeManager.
     */
    private Connection connection = null;

    /**
     * The product's own HTTP port. It is first probed to see whether the product has stopped, then
     * bound by the status page server.
     */
    private int localPort;
    private int centralPort;
    private static Logger upd_logger = null;
    /**
     * Holds only the most recently accepted client socket, which closeSocket closes. Earlier
     * sockets are closed by their own handlers.
     */
    private Socket socket = null;
    private ServerSocket server = null;
    /**
     * Runs the UpgradeSocket handlers. It is created in showStatusInUI and shut down by
     * closeSocket.
     */
    private ExecutorService pool = null;
    /**
     * Filled once by getBrandProps. An empty object means loading has not yet succeeded.
     */
    private Properties brandProps = new Properties();

    /**
     * Thread count of the handler pool: at most ten page requests are answered at once, and later
     * ones wait in the queue.
     */
    private static final int MAX_CLIENT_COUNT = 10;

    /**
     * Accept timeout in milliseconds. It lets the accept loop recheck showUI every ten seconds
     * even when no browser connects.
     */
    private static final int SOCKET_TIMEOUT = 10000;
    /**
     * Latest accepted status line. It is read and written only inside the synchronized
     * UpgradeStatus.
     */
    private String upgradeStatus;
    /**
     * The digits in front of the latest "% Completed" marker, or null when the latest line had no
     * marker.
     */
    private String percentCompleted;
    private String fipsSecurityProvider;
    /**
     * Set when the class loads, so it marks the start of this run. zipAndSendLogFiles collects
     * only the log files modified after it.
     */
    private static final long UPGRADE_START_TIME = System.currentTimeMillis();

    /**
     * Default timeouts in milliseconds for the product check. checkProductRunning overwrites them
     * from system properties on each call, and the new values persist.
     */
    private int connectTimeout = 5000, readTimeout = 5000;

    /**
     * Wraps one status line in an array for the varargs form. A null line is passed on as a null
     * array, which reads the current status instead of storing null.
     */
    private synchronized String UpgradeStatus(String status) {
        if (status == null) {
            return UpgradeStatus((String[]) null);
        }
        return UpgradeStatus(new String[]{status});
    }

    /**
     * Setter and getter in one. A null array returns the stored status unchanged; otherwise
     * element 0 is the new line and an optional element 1 is the peer page link. Synchronization
     * keeps page threads from seeing a half-updated pair of status and percentage. Any exception
     * is logged and the previous status is returned.
     */
    private synchronized String UpgradeStatus(String... status) {
        try {
            // A line with no letters at all is ignored, so the page keeps its last readable
            // message. Examples are an empty line, a row of dashes, or just "45%".
            if (status != null && Pattern.compile("^[^\\p{L}]*$").matcher(status[0]).matches()) {
                upd_logger.log(Level.INFO, "The upgrade status line does not contains any alphabetic characters [ {0} ]", status);
                return upgradeStatus;
            }
            // A line containing UpgradeCompleted leaves percentCompleted as it was. Every other
            // line either sets it or resets it to null, which hides the progress display on the
            // page.
            if (status != null && !status[0].contains("UpgradeCompleted")) {
                int lastindex = status[0].indexOf("% Completed");
                if (lastindex != -1) {
                    // The number is taken from the digits just before the marker. "Copying
                    // 45% Completed" gives "45". "100% Completed" gives "100".
                    int startindex = lastindex;
                    // The scan stops at index 0, so a line that starts with the marker yields an
                    // empty percentage string rather than null.
                    while (startindex > 0 && Character.isDigit(status[0].charAt(startindex - 1))) {
                        startindex--;
                    }
                    percentCompleted = status[0].substring(startindex, lastindex).trim();
                } else {
                    percentCompleted = null;
                }
            }
            // Text after the marker is dropped, so "Step 3 45% Completed (lib.jar)" is stored as
            // "Step 3 45% Completed".
            if (status != null && status[0].contains("% Completed")) {
                int index = status[0].indexOf("% Completed");
                status[0] = status[0].substring(0, index + "% Completed".length());
            }
            upd_logger.log(Level.INFO, "isAPMPluginUpgradeInProgress [ {0} ]", isAPMPluginUpgradeInProgress);
            // The prefix is added after the percentage has been extracted, so it never affects the
            // parsing above.
            if (status != null && isAPMPluginUpgradeInProgress) {
                status[0] = "APM Plugin Upgrade : " + status[0].trim();
            }
            upgradeStatus = (status != null ? status[0] : upgradeStatus);
            // A read keeps the current link. A one-element write clears it, and a two-element
            // write sets it from element 1.
            peerStatusLink = status == null ? peerStatusLink : (status != null && status.length > 1 ? status[1] : null);
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "UpgradeManagerService.UpgradeStatus() :: Exception occurred while updating the current upgrade status :: ", ex);
        }
        return upgradeStatus;
    }

    /**
     * Reads args as flag/value pairs, stepping by two, so each recognised flag takes the next
     * element as its value. Unrecognised flags are skipped together with their value. Secrets and
     * central coordinates come from the environment instead, and only when the enabling flag is
     * true. The constructor also copies TLS settings from the environment into system properties
     * and, in FIPS mode, installs a default HTTPS socket factory.
     */
    public UpgradeManagerService(String[] args) throws Exception {

        // The logger is kept in a static field that every method writes to, including those of the
        // nested static class. No other method may therefore run before this constructor.
        upd_logger = UpgradeManagerLogger.getLogger();

        upd_logger.log(Level.INFO, "UpgradeManagerService.main :: UpgradeManager initialized with command [ {0} ]", new Object[]{args});

        for (int index = 0; index < args.length; index += 2) {
            switch (args[index]) {
                case "-localPort":
                    localPort = Integer.parseInt(args[index + 1]);
                    break;
                case "-isSSLEnabled":
                    isSSLEnabled = Boolean.parseBoolean(args[index + 1]);
                    break;
                case "-isProbe":
                    isProbe = Boolean.parseBoolean(args[index + 1]);
                    // An absent or empty nocPort becomes -1 instead of failing parseInt. The other
                    // values stay null when their variables are unset.
                    if (isProbe) {
                        centralHostName = System.getenv("nocServer");
                        centralPort = Integer.parseInt(((System.getenv("nocPort") != null && !System.getenv("nocPort").isEmpty()) ? System.getenv("nocPort") : "-1"));
                        centralProtocol = System.getenv("nocProtocol");
                        regionID = System.getenv("regionID");
                        authKey = System.getenv("authKey");
                        probeID = System.getenv("probeID");
                    }
                    break;
                case "-UpdClassPath":
                    updClassPath = args[index + 1];
                    break;
                case "-isFailover":
                    isFOS = Boolean.parseBoolean(args[index + 1]);
                    // The credentials are read from the environment only here.
                    // removeUnWnatedEnvparams later strips the same variables from every child
                    // process started through excuteCmd.
                    if (isFOS) {
                        driverName = System.getenv("driverName");
                        url = System.getenv("url");
                        userName = System.getenv("userName");
                        password = System.getenv("password");
                    }
                    break;
                case "-isMickeyFO":
                    isMickeyFo = Boolean.parseBoolean(args[index + 1]);
                    break;
                case "-isAPMUpgrade":
                    isAPMUpgrade = Boolean.parseBoolean(args[index + 1]);
                    break;
                case "-isPrimaryUpgrade":
                    isPrimaryUpgrade = Boolean.parseBoolean(args[index + 1]);
                    break;
                case "-peerUrl":
                    peerUrl = args[index + 1];
                    break;
                case "-dcStandbyURL":
                    dcStandbyURL = args[index + 1];
                    break;
                case "-isQPPMUpgrade":
                    isQPPMUpgrade = Boolean.parseBoolean(args[index + 1]);
                    break;
                case "-isSecondaryUpgradeStartup":
                    isSecondaryUpgradeStartup = Boolean.parseBoolean(args[index + 1]);
                    break;
                case "-serverMode":
                    serverMode = args[index + 1];
                    break;
                case "-isMultiNodeFOS":
                    isMultiNodeFOS = Boolean.parseBoolean(args[index + 1]);
                    // Each optional flag below overrides its default only when its variable is
                    // present. parseBoolean turns any value other than true, ignoring case, into
                    // false.
                    if(isMultiNodeFOS) {
                        masterIP = System.getenv("masterIP");
                        masterInstallationDir = System.getenv("masterInstallationDir");
                        fosSyncExcludeFiles = System.getenv("fosSyncExcludeFiles");
                        fosSyncExcludeFolders = System.getenv("fosSyncExcludeFolders");
                        if(System.getenv("isRunningAsDR") != null){
                            isDRService = Boolean.parseBoolean(System.getenv("isRunningAsDR"));
                        }
                        if(System.getenv("isMultiNodeDCStandbyExists") != null){
                            isMultiNodeDCStandbyExists = Boolean.parseBoolean(System.getenv("isMultiNodeDCStandbyExists"));
                        }
                        if(System.getenv("isPgsqlMultiNodeHA") != null){
                            isPgsqlMultiNodeHA = Boolean.parseBoolean(System.getenv("isPgsqlMultiNodeHA"));
                        }
                    }
                    break;
                case "-isStandaloneProbeUpgrade":
                    isStandaloneProbeUpgrade = Boolean.parseBoolean(args[index + 1]);
                default:
                    break;
            }
        }

        // An unset variable parses as false.
        isFIPSModeEnabled = Boolean.parseBoolean(System.getenv("isFIPSModeEnabled"));

        isWindows = System.getProperty("os.name").toLowerCase().contains("win");

        // The two lists pair up by index: SSL_TRUSTSTORE sets javax.net.ssl.trustStore, and
        // HTTPS_PROTOCOL sets https.protocols. They must keep the same order and length. An unset
        // variable leaves its property untouched.
        List<String> sslValues = Arrays.asList("javax.net.ssl.trustStore", "javax.net.ssl.keyStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.keyStorePassword", "https.protocols");
        List<String> sslNaming = Arrays.asList("SSL_TRUSTSTORE", "SSL_KEYSTORE", "SSL_TRUSTSTORE_PASSWORD", "SSL_KEYSTORE_PASSWORD", "HTTPS_PROTOCOL");

        for (int i = 0; i < sslNaming.size(); i++) {
            String sslKey = sslNaming.get(i);
            if (System.getenv(sslKey) != null) {
                System.setProperty(sslValues.get(i), System.getenv(sslKey));
            }
        }

        // Failures in this block are only printed, so construction continues and the default
        // socket factory stays in place.
        if (isFIPSModeEnabled) {
            try {

                updClassPath = updClassPath + UpgradeManagerConstants.FIPS_CLASS_PATH;

                fipsSecurityProvider = UpgradeManagerConstants.rootDir + File.separator + "conf" + File.separator + "fips.security";

                // BCFKS becomes the default keystore type before the TLS code that follows opens
                // any keystore.
                Security.setProperty("keystore.type", "BCFKS");

                // The context trusts whatever EEOPMTrustManager.getInstance decides. It becomes
                // the default for every later HttpsURLConnection, including the product check.
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, new TrustManager[]{EEOPMTrustManager.getInstance()}, null);
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Exit code 2 means the argument count was not exactly 32, that is, sixteen flag/value pairs.
     * Exit code 100 means the constructor or startUpgradeManager threw. startUpgradeManager
     * catches its own exceptions, so 100 normally comes from construction.
     */
    public static void main(String[] args) {

        try {
            if (args.length != 32) {
                System.exit(2);//wrong arguments passed for UpgradeManagerService
            }

            UpgradeManagerService uc = new UpgradeManagerService(args);
            uc.startUpgradeManager();

        } catch (Exception e) {
            System.exit(100);//Error in initializing UpgradeManagerService class
        }
    }

    /**
     * Publishes a message and the peer page link, in failover mode only. The two-element
     * UpgradeStatus call sets peerStatusLink, which sendResponse substitutes for ~peerlink. The
     * branches are checked in order, so a multi-node primary with a plugin upgrade points at
     * dcStandbyURL even when isDRService is also true.
     */
    private void showPeerUpgradeStatus() {
        upd_logger.log(Level.INFO, "UpgradeManagerService.showPeerUpgradeStatus() :: isPrimaryUpgrade [ {0} ] :: isFOS [ {1} ]", new Object[]{isPrimaryUpgrade, isFOS});
        if (isFOS) {
            if(isMultiNodeFOS && isPrimaryUpgrade && isAPMUpgrade){
                UpgradeStatus("Please wait while the Applications Manager Plugin is being upgraded in the peer service at ", dcStandbyURL);
            }
            else if(isMultiNodeFOS && isDRService){
                UpgradeStatus("The upgrade of the current service will begin after the successful upgrade of the primary service. The primary service is being upgraded at ", peerUrl);
            }
            else if (isPrimaryUpgrade) {
                UpgradeStatus("To check the progress of the peer service upgrade, please access the URL at ", peerUrl);
            }
            else {
                UpgradeStatus("To check the progress of the primary service upgrade, please access the URL at ", peerUrl);
            }
        }
    }
    
    /**
     * Blocks a secondary until the tracker table reaches 500, 600 or 900, polling every 15 seconds
     * with no time limit. A failed query returns -1, which keeps the loop going. Only 600 and 900
     * set flags, and startUpgradeManager reads them next. An interrupt or other exception ends the
     * wait with both flags false, which then counts as primary success.
     */
    private void checkAndWaitTillPrimaryUpgradeProcessCompleted(){
        upd_logger.log(Level.INFO, "UpgradeManagerService.checkAndWaitTillPrimaryUpgradeProcessCompleted() :: isPrimaryUpgrade [ {0} ] :: isFOS [ {1} ]", new Object[]{isPrimaryUpgrade, isFOS});
        if (!isPrimaryUpgrade) {
            try {
                int currentStatus;
                showPeerUpgradeStatus();
                while(true){
                    currentStatus = getStatusFromDB();
                    upd_logger.log(Level.INFO, "UpgradeManagerService.checkAndWaitTillPrimaryUpgradeProcessCompleted() :: currentStatus :: {0}", currentStatus);
                    if(currentStatus == 500 || currentStatus == 600 || currentStatus == 900){
                        break;
                    }
                    Thread.sleep(15 * 1000);
                }
                if(currentStatus == 600){
                    isPrimaryUpgradeFailed = true;
                }
                if(currentStatus == 900){
                    isPrimaryUpgradeInterrupted = true;
                }
            } catch (Exception ex) {
                upd_logger.log(Level.SEVERE, "UpgradeManagerService.checkAndWaitTillPrimaryUpgradeProcessCompleted() :: Exception occurred while waiting for primary upgrade process to complete ", ex);
            }
        }
    }
    
    /**
     * On a failover primary whose upgrade succeeded, keeps the page up and blocks until the
     * secondary writes 700, polling every 15 seconds with no time limit. A multi-node primary with
     * no DC standby returns at once. The peer link is shown unless isMickeyFo is true without a
     * plugin upgrade.
     */
    private void checkAndShowSecondaryUpgradeStatus() {
        upd_logger.log(Level.INFO, "UpgradeManagerService.checkAndShowSecondaryUpgradeStatus() :: isPrimaryUpgrade [ {0} ] :: isUpgradeSuccess [ {1} ] :: isMickeyFo [ {2} ] :: isAPMUpgrade [ {3} ] :: isFOS [ {4} ] :: isMultiNodeDCStandbyExists [ {5} ]", new Object[]{isPrimaryUpgrade, isUpgradeSuccess, isMickeyFo, isAPMUpgrade, isFOS, isMultiNodeDCStandbyExists});
        if (isPrimaryUpgrade && isUpgradeSuccess && isFOS) {
            try {
				if(isMultiNodeFOS && !isMultiNodeDCStandbyExists) {
					upd_logger.log(Level.INFO, "UpgradeManagerService.checkAndShowSecondaryUpgradeStatus() :: No multi node DC standby exists. Hence skipping the secondary upgrade status");
					return;
				}
                if (!isMickeyFo || isAPMUpgrade) {
                    upd_logger.log(Level.INFO, "UpgradeManagerService.checkAndShowSecondaryUpgradeStatus() :: Going to show secondary status in primary");
                    showPeerUpgradeStatus();
                }
				while (true) {
					int currentStatus = getStatusFromDB();
					upd_logger.log(Level.INFO, "UpgradeManagerService.checkAndShowSecondaryUpgradeStatus() :: currentStatus :: {0}", currentStatus);
					if (currentStatus == 700) {
						break;
					}
					Thread.sleep(15 * 1000);
				}
            } catch (Exception ex) {
                upd_logger.log(Level.SEVERE, "UpgradeManagerService.checkAndShowSecondaryUpgradeStatus() :: Exception occurred while showing the secondary upgrade status in primary service ", ex);
            }
        }
    }
    
    /**
     * Secondary-only wait for the tracker table to reach 800, polling every 10 seconds. It gives
     * up after 2 hours (2 * 60 * 60 * 1000 = 7,200,000 ms), after which the caller goes on as if
     * the primary had started.
     */
    private void checkAndWaitTillPrimaryStartupCompleted() {
        upd_logger.log(Level.INFO, "UpgradeManagerService.checkAndWaitTillPrimaryStartupCompleted() :: isPrimaryUpgrade [ {0} ] :: isFOS [ {1} ]", new Object[]{isPrimaryUpgrade, isFOS});
        try{
            if (!isPrimaryUpgrade) {
                int currentStatus;
                long startTime = System.currentTimeMillis();
                while (true) {
                    currentStatus = getStatusFromDB();
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    upd_logger.log(Level.INFO, "UpgradeManagerService.checkAndWaitTillPrimaryStartupCompleted() :: currentStatus [ {0} ] elapsedTime [ {1} ] startTime [ {2} ]", new Object[]{currentStatus,elapsedTime,startTime});
                    if (currentStatus == 800) {
                        break;
                    }
                    if(elapsedTime >= 2 * 60 * 60 * 1000) {
                        upd_logger.log(Level.WARNING, "UpgradeManagerService.checkAndWaitTillPrimaryStartupCompleted() :: Timeout reached. Hence starting the secondary service");
                        break;
                    }
                    Thread.sleep(10 * 1000);
                }
            }
        }
        catch(Exception ex){
            upd_logger.log(Level.SEVERE, "UpgradeManagerService.checkAndWaitTillPrimaryStartupCompleted() :: Exception occurred while waiting for primary startup to complete ", ex);
        }
    }
    
    /**
     * Retries every 10 seconds until a connection opens, with no limit. A wrong URL or wrong
     * credentials therefore keep this call, and every caller needing a fresh connection, waiting
     * indefinitely. Outside failover mode it does nothing and connection stays null.
     */
    private void initDBConnectionForFOS() {
        upd_logger.log(Level.INFO, "UpgradeManagerService.initDBConnectionForFOS() :: isFOS [ {0} ]", isFOS);
        if(isFOS) {
            while(connection == null) {
                try {
                    Class.forName(driverName);
                    connection = DriverManager.getConnection(url, userName, password);
                } catch (Exception ex) {
                    upd_logger.log(Level.SEVERE, "UpgradeManagerService.initDBConnectionForFOS() :: Exception occurred while getting the DBConnection", ex);
                    try {
                        upd_logger.log(Level.INFO, "UpgradeManagerService.initDBConnectionForFOS() :: Sleeping for 10 seconds before getting the DBConnection");
                        Thread.sleep(10 * 1000);
                    } catch (Exception ex1) {
                        upd_logger.log(Level.SEVERE, "UpgradeManagerService.initDBConnectionForFOS() :: Exception occurred while sleeping to get connection from DB ", ex1);
                    }
                }
            }
            upd_logger.log(Level.INFO, "UpgradeManagerService.initDBConnectionForFOS() :: connection has been created successfully");
        }
    }
    
    /**
     * The UPDATE has no WHERE clause, so every row of FOUpgradeTrackerDetails receives the status.
     * getConnection(true) first reopens a missing or closed connection. Errors are logged and not
     * rethrown.
     */
    private void updateFOStatusInDB(int status){
        upd_logger.log(Level.INFO, "UpgradeManagerService.updateFOStatusInDB() :: status [ {0} ]", status);
        String updateQuery = "UPDATE FOUpgradeTrackerDetails SET CURRENT_STATUS = ?";
        
        try(PreparedStatement preparedStatement = getConnection(true).prepareStatement(updateQuery)) {
            preparedStatement.setInt(1, status);
            preparedStatement.execute();
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "UpgradeManagerService.updateFOStatusInDB() :: Exception occurred while updating the status in DB ", ex);
        }
    }
    
    /**
     * Binds params by position starting at 1, so the nth ? gets params[n-1]. A null or empty query
     * does nothing, and errors are only logged.
     */
    private void updateFOUpgradeManagerStatusInDB(String query, Object... params){
        upd_logger.log(Level.INFO, "UpgradeManagerService.updateFOUpgradeManagerStatusInDB() :: query [ {0} ], params [ {1} ]", new Object[]{query, params});
        if(query != null && !query.isEmpty()){
            try (PreparedStatement preparedStatement = getConnection(true).prepareStatement(query)) {
                if (params != null) {
                    for (int i = 0; i < params.length; i++) {
                        preparedStatement.setObject(i + 1, params[i]);
                    }
                }
                preparedStatement.execute();
            } catch (Exception ex) {
                upd_logger.log(Level.SEVERE, "UpgradeManagerService.updateFOUpgradeManagerStatusInDB() :: Exception occurred while updating the status in DB ", ex);
            }
        }
    }
    
    /**
     * Returns CURRENT_STATUS from the first row, or -1 when the table is empty or the query fails.
     * After a failure it reopens the connection through getConnection(true), so the next poll by a
     * wait loop uses a new connection.
     */
    private int getStatusFromDB() {
        int status = -1;        
        String selQuery = "SELECT CURRENT_STATUS FROM FOUpgradeTrackerDetails;";
         try (PreparedStatement ps = getConnection(false).prepareStatement(selQuery);
                ResultSet rs = ps.executeQuery();) {
            if (rs.next()) {
                status = rs.getInt(1);
            }
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "UpgradeManagerService.getStatusFromDB() :: Exception occurred while getting the status in DB ", ex);
            upd_logger.log(Level.INFO, "UpgradeManagerService.getStatusFromDB() :: Reinitializing the DB connection");
            getConnection(true);
        }
        upd_logger.log(Level.INFO, "UpgradeManagerService.getStatusFromDB() :: status [ {0} ]", status);
        return status;
    }
    
    /**
     * A primary writes 500 on success and 600 on failure. A secondary writes 700 only when started
     * with -isSecondaryUpgradeStartup, and any other combination writes nothing. startUpgrade
     * calls this in its finally block, so a primary reports even when its upgrade path threw.
     */
    private void updateCurrentStatusInDB() {
        upd_logger.log(Level.INFO, "UpgradeManagerService.updateCurrentStatusInDB() :: isFOS [ {0} ] isPrimaryUpgrade [ {1} ] isUpgradeSuccess [ {2} ] isSecondaryUpgradeStartup [ {3} ]", new Object[]{isFOS,isPrimaryUpgrade,isUpgradeSuccess,isSecondaryUpgradeStartup});
        if(isFOS) {
            if(isPrimaryUpgrade) {
                if(isUpgradeSuccess) {
                    updateFOStatusInDB(500);
                }
                else {
                    updateFOStatusInDB(600);
                }
            }
            else if(isSecondaryUpgradeStartup) {
                updateFOStatusInDB(700);
            }
        }
    }
    
    /**
     * Runs when the process is launched with -isSecondaryUpgradeStartup. A failover secondary
     * writes 700 so the waiting primary can finish, waits up to two hours for the primary to reach
     * 800, and starts the product. The JVM exits with 0 on every path, including when the flags
     * skip all the work.
     */
    private void performSecondaryPostStartupActions() {
        upd_logger.log(Level.INFO, "UpgradeManagerService.performSecondaryPostStartupActions() :: isFOS [ {0} ] isPrimaryUpgrade [ {1} ]", new Object[]{isFOS,isPrimaryUpgrade,isUpgradeSuccess});

        if (isFOS && !isPrimaryUpgrade) {
            
            initDBConnectionForFOS();
            updateCurrentStatusInDB();

            // The EEUPGRADEDETAILS row for this serverMode is set to 3700 with an empty
            // description. This applies only to isMickeyFo setups that are not central-managed
            // probes.
            if ((!isProbe || isStandaloneProbeUpgrade) && isFOS && isMickeyFo) {
                String query = "UPDATE EEUPGRADEDETAILS SET status = ?, description = '' WHERE PROBEID = -1 AND SERVERMODE = ?";
                updateFOUpgradeManagerStatusInDB(query, 3700, serverMode);
            }

            checkAndWaitTillPrimaryStartupCompleted();
            startProduct();
        }

        System.exit(0);
    }

    /**
     * Main sequence: show an initial message, wait for the product to stop and start the page, and
     * wait for the primary when this is a secondary. Then run the upgrade, wait for the secondary
     * when this is a primary, and in failover mode leave marker files and start the product. The
     * finally block closes the database connection, removes the INSDET file, and closes the logger
     * as its last step.
     */
    private void startUpgradeManager() {

        try {
            upd_logger.log(Level.INFO, "UpgradeManagerService.startUpgradeManager() :: Going to start upgrade manager service :: isFOS [ {0} ] :: isRunningAsDR [ {1} ] :: isMultiNodeDCStandbyExists [ {2} ]", new Object[]{isFOS,isDRService,isMultiNodeDCStandbyExists});
            // performSecondaryPostStartupActions ends with System.exit, so control does not come
            // back to this method.
            if (isSecondaryUpgradeStartup) {
                performSecondaryPostStartupActions();
                return;
            } else if (isPrimaryUpgrade) {
                UpgradeStatus("Upgrade has been initiated. Please wait..");
            } else {
                UpgradeStatus("Upgrade is being initiated in the primary service. Please wait.");
            }

            // startUpgradeUI returns false only when the product still answered after its
            // five-minute wait, and the upgrade is then abandoned. A central-managed probe reports
            // 3100 with the current message; any other setup leaves the UM_UPGRADE_FAILED marker
            // file.
            if (!startUpgradeUI()) {
                upd_logger.info("Exception in starting upgrade UI");
                if (isProbe && !isStandaloneProbeUpgrade) {
                    Properties toSend = new Properties();
                    toSend.setProperty("STATUS", String.valueOf(3100));
                    toSend.setProperty("DESCRIPTION", UpgradeStatus((String[]) null));
                    if (serverMode != null) {
                        toSend.setProperty("SERVERMODE", serverMode);
                    }
                    RegionalUpgradeManagerUtil.getInstance().sendDataToCentral(toSend);
                } else {
                    upd_logger.log(Level.INFO, "Creating the upgrade failure file [ {0} ]", new File(UpgradeManagerConstants.UM_UPGRADE_FAILED).createNewFile());
                }
                return;
            }

            // The connection must exist before the wait below, which polls the tracker table.
            // Outside failover both calls return at once.
            initDBConnectionForFOS();
            checkAndWaitTillPrimaryUpgradeProcessCompleted();
            // Runs before any upgrade step, so the central server learns which nodes last served.
            // It does nothing unless this is a failover probe.
            sendLastServingProbeDetailsToCentral();

            // When the primary reported 900, the secondary stops the page and starts the product
            // without upgrading. The finally block still runs after this return.
            if(isFOS && !isPrimaryUpgrade && isPrimaryUpgradeInterrupted){
                upd_logger.log(Level.WARNING, "UpgradeManagerService.startUpgradeManager() :: Primary upgrade was interrupted and restored. Hence starting the secondary service without upgrade");
                showUI = false;
                Thread.sleep(1 * 1000);
                closeSocket();
                startProduct();                
                return;
            }
            
            // A secondary whose primary succeeded, like any primary, runs the upgrade unless
            // isMickeyFo and isDRService are both true. In that case a multi-node DR node mirrors
            // the primary later instead. If the primary failed, the secondary skips its own
            // upgrade and only waits, up to two hours, for the primary to reach 800.
            if (!isPrimaryUpgradeFailed) {
                upd_logger.log(Level.INFO, "UpgradeManagerService.startUpgradeManager() :: Going to start upgrade");
                if (!isMickeyFo || !isDRService) {
                    UpgradeStatus("Upgrade has been initiated. Please wait..");
                    startUpgrade();
                }
            } else {               
                checkAndWaitTillPrimaryStartupCompleted();
            }
            
            // Only a successful failover primary waits here for the secondary's 700, before its
            // marker file and restart below.
            checkAndShowSecondaryUpgradeStatus();
            
            // Non-failover setups restart the product inside startUpgrade, while failover setups
            // do it here after leaving the marker file that fits their role and outcome. A
            // secondary whose primary failed leaves UM_UPGRADE_FAILED instead. With isMickeyFo it
            // also sets its EEUPGRADEDETAILS row to 3100.
            if (isFOS) {
                upd_logger.log(Level.INFO, "UpgradeManagerService.startUpgradeManager() :: isPrimaryUpgrade [ {0} ] isPrimaryUpgradeFailed [ {1} ] isProbe [ {2} ]", new Object[]{isPrimaryUpgrade,isPrimaryUpgradeFailed,isProbe});
                if (!isPrimaryUpgrade) {
                    if (!isPrimaryUpgradeFailed) {
                        if (isMultiNodeFOS && isDRService) {
                            checkAndWaitTillPrimaryStartupCompleted();
                            startDRServiceUpgrade();
                        } else {
                            File file = new File(UpgradeManagerConstants.SECONDARY_START_STOP_TEMP_FILE);
                            if (!file.exists()) {
                                upd_logger.log(Level.INFO, "UpgradeManagerService.startUpgradeManager() :: creating the temp start stop file [ {0} ] [ {1} ]", new Object[]{file.createNewFile(), file.getAbsoluteFile()});
                            }
                        }
                    } else {
                        if (isMickeyFo) {
                            updateFOUpgradeManagerStatusInDB("update EEUPGRADEDETAILS set status = 3100 , description = 'webclient.upgrade.manager.primary.start.upgrade' where PROBEID = -1 AND SERVERMODE = '" + serverMode + "';");
                        }
                        File file = new File(UpgradeManagerConstants.UM_UPGRADE_FAILED);
                        if (!file.exists()) {
                            upd_logger.log(Level.INFO, "Creating the upgrade failure file as the primary upgrade has been failed [ {0} ]", file.createNewFile());
                        }
                    }
                } else {
                    File file = new File(UpgradeManagerConstants.PRIMARY_START_STOP_TEMP_FILE);
                    if (!file.exists()) {
                        upd_logger.log(Level.INFO, "UpgradeManagerService.startUpgradeManager() :: creating the temp start stop file [ {0} ]", file.createNewFile());
                    }
                }
                // showUI is cleared before the sockets close, so the accept loop exits on its next
                // pass instead of retrying against a closed server socket.
                showUI = false;
                Thread.sleep(1 * 1000);
                closeSocket();
                startProduct();
            }
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "UpgradeManagerService.startUpgradeManager() :: Exception occurred starting the upgrade manager service ", ex);
        } finally {
            if (isFOS) {
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception ex) {
                    upd_logger.log(Level.SEVERE, "UpgradeManagerService.startUpgradeManager() :: Exception occurred closing the DB connection ", ex);
                }
            }
            File file = new File(UpgradeManagerConstants.INSDET_PATH);

            if (file.exists()) {
                if (!file.delete()) {
                    file.deleteOnExit();
                }
            }

            upd_logger.log(Level.INFO, "Closing Logger & Shutting the Upgrade Controller");
            UpgradeManagerLogger.closeLogger();
        }
    }

    /**
     * Runs the upgrade proper. It reports the start, marks the install with skipServerRunning.txt,
     * binds the failover address, and runs the pre-cleanup and the wrapper while tailing its log.
     * It then optionally runs the plugin upgrade the same way and publishes the outcome to the
     * page, the central server, the database or marker files. Non-failover setups also stop the
     * page and start the product here, and the finally block records the tracker status.
     */
    private void startUpgrade() {
        try {
            // A central-managed probe must initialise RegionalUpgradeManagerUtil before any send.
            // Proxy settings are added only when isProxyEnabled is exactly true. The first report
            // is 3400 with the message set by startUpgradeManager.
            if (isProbe && !isStandaloneProbeUpgrade) {
                Properties initProps = new Properties();
                initProps.put("centralHost", centralHostName);
                initProps.put("centralPort", centralPort);
                initProps.put("centralProtocol", centralProtocol);
                initProps.put("probeName", regionID);
                initProps.put("probeID", probeID);
                initProps.put("authKey", authKey);
                initProps.put("loggerName", "itom.upgrade.manager");

                if (System.getenv("isProxyEnabled") != null && System.getenv("isProxyEnabled").equals("true")) {
                    initProps.put("isProxyEnabled", "true");
                    initProps.put("host", System.getenv("PROXYHOST"));
                    initProps.put("port", System.getenv("PROXYPORT"));
                    initProps.put("username", System.getenv("PROXYUSERNAME"));
                    initProps.put("password", System.getenv("PROXYPASSWORD"));
                }
                RegionalUpgradeManagerUtil.getInstance().init(initProps);

                Properties toSend = new Properties();
                toSend.setProperty("STATUS", String.valueOf(3400));
                toSend.setProperty("DESCRIPTION", UpgradeStatus((String[]) null));
                if (serverMode != null) {
                    toSend.setProperty("SERVERMODE", serverMode);
                }
                RegionalUpgradeManagerUtil.getInstance().sendDataToCentral(toSend);

            }

            // The marker is created before anything runs and is only scheduled for deletion at JVM
            // exit further down. It is therefore still present while the product is being
            // restarted.
            File skipServerRunning = new File(UpgradeManagerConstants.rootDir + File.separator + "skipServerRunning.txt");
            if (!skipServerRunning.exists()) {
                upd_logger.info("Going to create skipServerRunning.txt file : " + skipServerRunning.createNewFile());
            }

            upd_logger.log(Level.INFO, "UpgradeManagerService.startUpgrade() :: isMickeyFo [ {0} ] isMultiNodeFOS [ {1} ]", new Object[]{isMickeyFo, isMultiNodeFOS});
            // For isMickeyFo nodes other than a DR service, the DNS name (when configured) and the
            // virtual IP are bound before the upgrade and released after it. Throwable is caught
            // so that a DNS or library failure cannot stop the upgrade.
            if (isMickeyFo && !isDRService) {
                upd_logger.log(Level.INFO, "UpgradeManagerService.startUpgrade() : Going to check and bind VHN");
                if (Boolean.parseBoolean(System.getenv("isVHNConfigured"))) {
                    try {
                        UpgradeVHNHandler.initFromEnv();
                        UpgradeVHNHandler.bindVHN();
                    } catch (Throwable t) {
                        upd_logger.log(Level.SEVERE, "UpgradeManagerService.startUpgrade() : Exception occurred while binding VHN ", t);
                    }
                }
                checkAndBindVirtaulIP();
            }
            
            // The wrapper runs in every setup except an isMickeyFo secondary, which runs neither
            // the pre-cleanup nor the wrapper. The pre-cleanup script runs first and may take up
            // to 120 seconds.
            if (!isMickeyFo || isPrimaryUpgrade) {
                handlePatchRename();
                Runnable r = () -> {
                    UpgradeManagerService.this.invokeUpdMgr();
                };
                Thread t = new Thread(r);
                t.start();
                // The pause gives the wrapper time to create its redirected status log. FileReader
                // in monitorUpgrade throws if the file is still missing; the monitor then returns
                // at once while the wrapper keeps running.
                Thread.sleep(2 * 1000);
                // Blocks until invokeUpdMgr clears isUpgradeRunning, passing each log line on to
                // the page.
                monitorUpgrade(new File(UpgradeManagerConstants.UPD_STATUS_LOG));
            }

            // The plugin phase needs a successful main upgrade and is skipped only when failover,
            // isMickeyFo and isDRService are all true. isUpgradeRunning is set back to true
            // because invokeUpdMgr cleared it. The status file is created first so the monitor can
            // open it immediately.
            if (isUpgradeSuccess && isAPMUpgrade && (!isFOS || !isMickeyFo || !isDRService)) {
                upd_logger.log(Level.INFO, "Starting the Applications Manager plugin upgrade");
                isUpgradeRunning = true;
                File statusFile = new File(UpgradeManagerConstants.APM_UPD_STATUS_LOG);
                if (!statusFile.exists()) {
                    statusFile.createNewFile();
                }

                Runnable apmPluginUpgrade = () -> {
                    startAPMUpgrade();
                };
                Thread apmPluginUpgradeThread = new Thread(apmPluginUpgrade);
                apmPluginUpgradeThread.start();
                Thread.sleep(2 * 1000);
                monitorUpgrade(statusFile);
                upd_logger.log(Level.INFO, "The Applications Manager plugin upgrade has been completed");
                // Cleared only after the monitor returns, so the plugin's trailing lines still
                // receive the prefix.
                isAPMPluginUpgradeInProgress = false;
            }
            
            // A successful failover primary, unless isMickeyFo without a plugin upgrade, shows an
            // intermediate message and leaves isUpgradeCompleted false, since its secondary still
            // has to finish. Every other case marks completion. A plugin failure changes only the
            // wording; isUpgradeSuccess still reflects the main upgrade.
            if (isFOS && isPrimaryUpgrade && isUpgradeSuccess && (!isMickeyFo || isAPMUpgrade)) {
                UpgradeStatus("The primary service upgrade has been completed successfully.");
            } else {
                isUpgradeCompleted = true;
                if (isUpgradeSuccess && !isAPMUpgradeFailed) {
                    UpgradeStatus("Upgrade has been completed. The service is being started.");
                } else {
                    UpgradeStatus("Upgrade has been failed. The service is being started.");
                }
            }

            // An isMickeyFo secondary ran no wrapper, so the primary's outcome stands for its own;
            // every other case uses isUpgradeSuccess. Example: such a secondary with
            // isPrimaryUpgradeFailed false gets true and clears the hotswap flag.
            boolean isPermanentInstallDone = (isMickeyFo && !isPrimaryUpgrade) ? !isPrimaryUpgradeFailed : isUpgradeSuccess;
            if (isPermanentInstallDone) {
                clearQPMHotswapFlag();
            }

            if (isMickeyFo && !isDRService) {
                try {
                    if (Boolean.parseBoolean(System.getenv("isVHNConfigured"))) {
                        UpgradeVHNHandler.unbindVHN();
                    }
                } catch (Throwable t) {
                    upd_logger.log(Level.SEVERE, "UpgradeManagerService.startUpgrade() : Exception occurred while unbinding VHN ", t);
                }
                unBindVirtaulIP();
            }
            // A central-managed probe reports success as 3700, with the build number and version
            // from ABOUT_PROPS and a description only in failover mode. On failure it zips and
            // uploads recent logs, then sends 3100, or 3110 with remarks.
            if (isProbe && !isStandaloneProbeUpgrade) {
                if (isUpgradeSuccess) {
                    Properties toSend = new Properties();
                    toSend.setProperty("STATUS", String.valueOf(3700));
                    String description = "";
                    if (isFOS) {
                        description = UpgradeStatus((String[]) null);
                    }
                    toSend.setProperty("DESCRIPTION", description);
                    if (serverMode != null) {
                        toSend.setProperty("SERVERMODE", serverMode);
                    }

                    Properties properties = getCurrentBuildDetails();
                    toSend.setProperty("BUILD_NUMBER", properties.getProperty("BUILD_NUMBER", ""));
                    toSend.setProperty("BUILD_VERSION", properties.getProperty("BUILD_VERSION", ""));
                    RegionalUpgradeManagerUtil.getInstance().sendDataToCentral(toSend);
                } else {
                    triggerFailureAction();
                    if (isFOS) {
                        upd_logger.log(Level.INFO, "Creating the upgrade failure file as the upgrade has been failed[ {0} ]", new File(UpgradeManagerConstants.UM_UPGRADE_FAILED).createNewFile());
                    }
                }
            } else {
                upd_logger.log(Level.INFO, "Going to update central service status :: isFOS [ {0} ] isPrimaryUpgrade [ {1} ] isMickeyFo [ {2} ] isUpgradeSuccess [ {3} ] isAPMUpgrade [ {4} ]", new Object[]{isFOS,isPrimaryUpgrade,isMickeyFo,isUpgradeSuccess,isAPMUpgrade});
                // Other setups report through marker files and, in failover, through
                // EEUPGRADEDETAILS. The primary updates the row for its own serverMode, and a
                // non-isMickeyFo secondary updates the STANDBY row.
                if (isPrimaryUpgrade) {
                    if (isUpgradeSuccess) {
                        upd_logger.log(Level.INFO, "Creating the upgrade success file [ {0} ]", new File(UpgradeManagerConstants.UM_UPGRADE_SUCCESS).createNewFile());
                        if (isFOS) {
                            updateFOUpgradeManagerStatusInDB("update EEUPGRADEDETAILS set status = 3700 , description = '' where PROBEID = -1 AND SERVERMODE = '" + serverMode + "';");
                        }
                    } else {
                        upd_logger.log(Level.INFO, "Creating the upgrade failure file [ {0} ]", new File(UpgradeManagerConstants.UM_UPGRADE_FAILED).createNewFile());
                    }
                } else {
                    if (isFOS && !isMickeyFo) {
                        if (isUpgradeSuccess) {
                            String query = "update EEUPGRADEDETAILS set status = 3700 , description = '' where PROBEID = -1 AND SERVERMODE = 'STANDBY';";
                            updateFOUpgradeManagerStatusInDB(query);
                        } else {
                            // Reading the remarks deletes their file. With remarks the status
                            // becomes 3110 and the remarks are stored with it; without them the
                            // status becomes 3100.
                            String remarks = getUpgradeFailureRemarks();
                            if (remarks != null && !remarks.isEmpty()) {
                                String query = "UPDATE EEUPGRADEDETAILS SET status = ?, description = 'webclient.upgrade.manager.probe.upgrade.halted', REMARKS = ? WHERE PROBEID = -1 AND SERVERMODE = ?";
                                updateFOUpgradeManagerStatusInDB(query, 3110, remarks, serverMode);
                            } else {
                                String query = "update EEUPGRADEDETAILS set status = 3100 , description = '' where PROBEID = -1 AND SERVERMODE = 'STANDBY';";
                                updateFOUpgradeManagerStatusInDB(query);
                            }
                            // A failed QPPM upgrade on a secondary also leaves UM_UPGRADE_FAILED,
                            // unless that file already exists.
                            if (isQPPMUpgrade) {
                                File file = new File(UpgradeManagerConstants.UM_UPGRADE_FAILED);
                                if (!file.exists()) {
                                    upd_logger.log(Level.INFO, "Creating the upgrade failure file as the QPM Upgrade has been failed [ {0} ]", file.createNewFile());
                                }
                            }
                        }
                    }
                }
            }

            skipServerRunning.deleteOnExit();

            // Only a primary that is not a central-managed probe leaves smartupgradestart.txt in
            // UM_DIR, creating the directory first when needed.
            if ((!isProbe || isStandaloneProbeUpgrade) && isPrimaryUpgrade) {
                try {
                    File parentFolder = new File(UpgradeManagerConstants.UM_DIR);
                    if (!parentFolder.exists()) {
                        parentFolder.mkdirs();
                    }
                    upd_logger.log(Level.INFO, "Creating a temp file to redirect to upgrade manager page after start [ {0} ]", new File(UpgradeManagerConstants.UM_DIR + File.separator + "smartupgradestart.txt").createNewFile());
                } catch (Exception ex) {
                    upd_logger.log(Level.SEVERE, "Exception occurred while creating the temp file to redirect to upgrade manager page after startup", ex);
                }
            }
            // After showUI is cleared, the accept loop can stay in accept for up to
            // SOCKET_TIMEOUT, 10 seconds, which the first pause covers. The product is started 5
            // seconds after the sockets close.
            if (!isFOS) {

                showUI = false;
                Thread.sleep(10 * 1000);
                closeSocket();
                Thread.sleep(5 * 1000);
                startProduct();
            }
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "Excpetion occurred ", ex);
        } finally {
            upd_logger.log(Level.INFO, "Going to start and stop secondary before updating the status");
            updateCurrentStatusInDB();
        }
    }
    
    /**
     * Sets IS_QPM_HOTSWAP_DONE back to false after a permanent install. A missing file, or a flag
     * that is not true, leaves the file untouched. Otherwise store rewrites the whole file with a
     * comment and timestamp header, and keys may come back in a different order.
     */
    private void clearQPMHotswapFlag() {
        File ppmPropsFile = new File(UpgradeManagerConstants.PPM_PROPERTIES);
        if (!ppmPropsFile.exists()) {
            return;
        }
        try {
            Properties ppmProperties = new Properties();
            try (FileInputStream in = new FileInputStream(ppmPropsFile)) {
                ppmProperties.load(in);
            }
            if (!Boolean.parseBoolean(ppmProperties.getProperty("IS_QPM_HOTSWAP_DONE", "false"))) {
                return;
            }
            ppmProperties.setProperty("IS_QPM_HOTSWAP_DONE", "false");
            try (FileOutputStream out = new FileOutputStream(ppmPropsFile)) {
                ppmProperties.store(out, "PPM details to be downloaded");
            }
            upd_logger.log(Level.INFO, "UpgradeManagerService.clearQPMHotswapFlag() :: IS_QPM_HOTSWAP_DONE has been cleared after the permanent install");
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "UpgradeManagerService.clearQPMHotswapFlag() :: Exception occurred while clearing IS_QPM_HOTSWAP_DONE ", ex);
        }
    }

    /**
     * Tails f the way tail -f does. readLine returns null at the current end of the file; the
     * method then sleeps five seconds and sends a 3500 heartbeat. A central-managed probe sends it
     * to the central server; an isMickeyFo multi-node DR node writes it to its EEUPGRADEDETAILS
     * row. Each non-null line goes to UpgradeStatus. Once the worker clears isUpgradeRunning, the
     * rest of the file is drained with 500 ms between lines.
     */
    private void monitorUpgrade(File f) {
        try {
            upd_logger.info("Monitoring upgrade");

            try (BufferedReader br = new BufferedReader(new FileReader(f))) {

            String line = "";

            // The flag is checked before each read, so lines written just before the worker
            // finished are picked up by the drain loop below.
            while (isUpgradeRunning) {
                line = br.readLine();
                upd_logger.info("Reading data to send status to central : " + line);
                if (line == null) {
                    Thread.sleep(5 * 1000);
                    if (isProbe && !isStandaloneProbeUpgrade) {
                        Properties toSend = new Properties();
                        toSend.setProperty("STATUS", String.valueOf(3500));
                        toSend.setProperty("DESCRIPTION", UpgradeStatus((String[]) null));
                        if (serverMode != null) {
                            toSend.setProperty("SERVERMODE", serverMode);
                        }

                        RegionalUpgradeManagerUtil.getInstance().sendDataToCentral(toSend);
                    } else if (isMickeyFo && isMultiNodeFOS && isDRService) {
                        updateFOUpgradeManagerStatusInDB("update EEUPGRADEDETAILS set status = 3500 , description = ? where PROBEID = -1 AND SERVERMODE = '" + serverMode + "';", UpgradeStatus((String[]) null));
                    }
                } else {
                    UpgradeStatus(line);
                }
            }

            while ((line = br.readLine()) != null) {
                upd_logger.info("Reading remaining data after upgrade finished : " + line);
                Thread.sleep(500);
                UpgradeStatus(line);
            }

            }

            // The closing message appears only outside the plugin phase and after a successful
            // main upgrade. During the plugin phase startAPMUpgrade's own final line stays visible
            // instead.
            if (!isAPMPluginUpgradeInProgress && isUpgradeSuccess) {
                UpgradeStatus("The OpManager upgrade has been completed successfully.");
            }

            upd_logger.info("Exiting the monitor upgrade");
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "Error in monitoring upgrade", ex);
        }
    }

    /**
     * Canonical form of rootDir, falling back to the raw value when the file system call fails.
     */
    private String getHomeDir() {
        String homePath = UpgradeManagerConstants.rootDir;
        try {
            homePath = new File(homePath).getCanonicalPath();
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "Error in formating canonical home path ", ex);
        }
        return homePath;
    }

    /**
     * Runs on its own thread. It starts the update wrapper in rootDir with output and errors
     * merged into UPD_STATUS_LOG, waits for it, and turns exit code 0 into success. Clearing
     * isUpgradeRunning releases monitorUpgrade. If excuteCmd returned null, waitFor throws, and
     * the finally block records failure and still releases the monitor.
     */
    private void invokeUpdMgr() {

        Process upgrade = null;
        boolean isExitValueRead = false;

        try {
            upd_logger.info("invoking updmgr ");

            int exitValue;

            List<String> commandToBeExecuted = new ArrayList();

            if (isWindows) {
                commandToBeExecuted.add(UpgradeManagerConstants.CMD_EXE);
                commandToBeExecuted.add("/C");
                commandToBeExecuted.add("bin" + File.separator + "UpdateManagerWrapper.bat");
            } else {
                commandToBeExecuted.add("sh");
                commandToBeExecuted.add("bin" + File.separator + "UpdateManagerWrapper.sh");
            }
            commandToBeExecuted.add("2000");
            commandToBeExecuted.add("1");

            upd_logger.log(Level.INFO, "Command to be executed to initiate upgrade is {0} ", commandToBeExecuted);

            upgrade = excuteCmd(commandToBeExecuted, UpgradeManagerConstants.UPD_STATUS_LOG);
            upgrade.waitFor();
            exitValue = upgrade.exitValue();

            upd_logger.log(Level.INFO, "Exit value from Update Manager is :: {0} ", exitValue);

            isUpgradeSuccess = exitValue == 0 ? true : false;
            isUpgradeRunning = false;
            isExitValueRead = true;

            // After a successful emergency patch QPPM upgrade, as flagged in UM_DIR's
            // ppm.properties, records IS_EMERGENCY_UPGRADE_SUCCESS in PPM_PROPERTIES. It also
            // empties the patches directory and removes skipQPMCheck.txt, deferring the delete to
            // JVM exit if it fails. These steps run after isUpgradeRunning is cleared, so they
            // overlap with the monitor's drain.
            if (isQPPMUpgrade && "true".equalsIgnoreCase(getStoredPPMProperties(UpgradeManagerConstants.UM_DIR).getProperty("IS_EMERGENCY_PATCH_UPGRADE", "false")) && isUpgradeSuccess) {
                upd_logger.log(Level.INFO, "Updating the properties file with IS_EMERGENCY_UPGRADE_SUCCESS as true");
                updatePropertiesFile("IS_EMERGENCY_UPGRADE_SUCCESS", "true", UpgradeManagerConstants.PPM_PROPERTIES);

                String patchesDir = UpgradeManagerConstants.rootDir + File.separator + "patches";
                upd_logger.log(Level.INFO, "Performing patches directory cleanup.");
                File patchesDirectory = new File(patchesDir);
                RegionalUpgradeManagerUtil.getInstance().deleteFiles(patchesDirectory);

                File skipQPMCheckFile = new File(UpgradeManagerConstants.rootDir + File.separator + "Patch" + File.separator + "skipQPMCheck.txt");
                if (skipQPMCheckFile.exists()) {
                    boolean skipQPMCheckDeleteStatus = skipQPMCheckFile.delete();
                    upd_logger.log(Level.INFO, "Delete status of skipQPMCheck.txt file is [ {0} ]", skipQPMCheckDeleteStatus);
                    if (!skipQPMCheckDeleteStatus) {
                        upd_logger.log(Level.INFO, "File not deleted. Going to delete skipQPMCheck.txt file on exit");
                        skipQPMCheckFile.deleteOnExit();
                    }
                }
            }
  
            // A successful multi-node primary QPPM upgrade removes the two migration keys from
            // HADRNODEPROPERTIES. KEY is bracket-quoted by default and left unquoted for the
            // PostgreSQL HA variant.
            if(isMultiNodeFOS && isQPPMUpgrade && isPrimaryUpgrade && isUpgradeSuccess) {
              try {
                String sql = "DELETE FROM HADRNODEPROPERTIES WHERE [KEY] IN ('IS_MIGRATION_NEEDED', 'MIGRATION_PROPERTIES')";
                if(isPgsqlMultiNodeHA){
                    sql = "DELETE FROM HADRNODEPROPERTIES WHERE KEY IN ('IS_MIGRATION_NEEDED', 'MIGRATION_PROPERTIES')";
                }
                upd_logger.log(Level.INFO, "Cleaning up the HAMigration entries from HADRNODEPROPERTIES table for QPM Upgrade :: {0}", sql);
                try (PreparedStatement ps = getConnection(true).prepareStatement(sql)) {
                  int affectedRows = ps.executeUpdate();
                  upd_logger.log(Level.INFO, "Number of rows deleted during HAMigration entries cleanup :: [ {0} ]", affectedRows);
                }
              } catch (Exception ex) {
                upd_logger.log(Level.SEVERE, "Error while cleaning up the HAMigration entries from HADRNODEPROPERTIES table for QPM Upgrade ", ex);
              }
            }
            
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "Error while invoking updMgr ", ex);
        } finally {
            // A wrapper that is still running, which happens when an exception left the wait
            // unfinished, is killed.
            if (upgrade != null && upgrade.isAlive()) {
                upgrade.destroy();
            }
            // Any path that did not read an exit code counts as a failure and still releases
            // monitorUpgrade.
            if (!isExitValueRead) {
                isUpgradeSuccess = false;
                isUpgradeRunning = false;
            }
        }

    }

    /**
     * Checks the product's connection servlet up to 30 times, 10 seconds apart, and stops as soon
     * as it no longer answers. If the product answered all 30 checks, interval reaches 0 and the
     * upgrade is refused; a product that stops by the 30th check leaves interval at 1 and passes.
     * Otherwise the page server starts on its own thread, and the method returns true after a
     * further 60 seconds, also after an exception.
     */
    private boolean startUpgradeUI() {
        try {
            int interval = 30; //Wait for 5min for the site to be stopped
            while (interval > 0) {
                if (!checkProductRunning((isSSLEnabled ? "https" : "http"), "localhost", localPort)) {
                    break;
                }
                interval--;
                Thread.sleep(10 * 1000);
            }

            if (interval == 0) {
                upd_logger.log(Level.INFO, "The Product seems to running for more than 5 mins hence stopping the Upgrade");
                return false;
            }

            upd_logger.log(Level.INFO, "Starting web server socket at port :: {0}", localPort);
            try {
                Runnable r = () -> {
                    UpgradeManagerService.this.showStatusInUI(localPort);
                };
                Thread t = new Thread(r);
                t.start();

            } catch (Exception ex) {
                upd_logger.log(Level.SEVERE, "Error while starting socket", ex);
            }

            Thread.sleep(60000);
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "Exception occurred while starting the upgrade UI ", ex);
            return true;
        }
        return true;
    }

    /**
     * Runs on its own thread until showUI is cleared. It loads the page template, binds a plain or
     * TLS server socket to the product's now free port, and hands each accepted connection to the
     * pool. The accept timeout makes accept throw every ten seconds; that is logged, and the loop
     * goes back to the showUI check.
     */
    private void showStatusInUI(int port) {
        try {
            setUpdPage();
            upd_logger.info("show status in UI");
            upd_logger.log(Level.INFO, "isSSLEnabled :: {0}", isSSLEnabled);

            // The TLS socket uses the JVM default factory, so its certificate comes from the
            // javax.net.ssl.keyStore properties that the constructor copied from the environment.
            if (isSSLEnabled) {
                SSLServerSocketFactory sslssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
                server = (SSLServerSocket) sslssf.createServerSocket(port);
            }
            else {
                server = new ServerSocket(port);
            }

            if (server == null) {
                upd_logger.info("Unable to open the socket server object is NULL");
            }

            // The pool exists only once a socket was created. closeSocket skips the pool while it
            // is still null.
            pool = Executors.newFixedThreadPool(MAX_CLIENT_COUNT);
            server.setSoTimeout(SOCKET_TIMEOUT);
            while (showUI) {
                try {
                    upd_logger.info("Waiting for request");
                    // Only the latest socket is kept in the field; each handler closes its own
                    // connection.
                    socket = server.accept();
                    UpgradeSocket updSocket = new UpgradeSocket(socket);
                    pool.submit(updSocket);
                } catch (Exception ex) {
                    upd_logger.log(Level.SEVERE, "Exception occurred : ", ex);
                }
            }
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "Exception occurred while opening Socket : ", ex);
        }
    }

    /**
     * Issues a GET to the product's connection check servlet and treats any first line of the
     * body, even an empty one, as running. Refused connections, timeouts, HTTP error statuses and
     * bad URLs all return false, so an unreachable product counts as stopped.
     */
    private boolean checkProductRunning(String protocol, String host, int port) {
        upd_logger.log(Level.INFO, "Check whether given url is running in {0}://{1}:{2} ", new Object[]{protocol, host, String.valueOf(port)});
        try {
            URL checkURL = new URL(protocol, host, port, "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet");
            URLConnection uc = checkURL.openConnection();

            try{
              // The timeouts can be tuned through system properties on each call. An unparsable
              // value is printed and the previous value is kept.
              String connectTimeoutProp = System.getProperty("http.upgrade.connecttimeout.milliseconds");
              String readTimeOutProp = System.getProperty("http.upgrade.readtimeout.milliseconds");
              if (connectTimeoutProp != null && !connectTimeoutProp.isEmpty()) {
                  connectTimeout = Integer.parseInt(connectTimeoutProp);
              }
              if (readTimeOutProp != null && !readTimeOutProp.isEmpty()) {
                  readTimeout = Integer.parseInt(readTimeOutProp);
              }
            }catch(NumberFormatException ex){
                ex.printStackTrace();
            }

            uc.setConnectTimeout(connectTimeout);
            uc.setReadTimeout(readTimeout);

            if (isSSLEnabled) {
                ((HttpsURLConnection) uc).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession sslSession) {
                        return true;
                    }
                });
            }
            InputStream content = uc.getInputStream();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(content))) {
                String line = null;
                if ((line = in.readLine()) == null) {
                    return false;
                }
                return true;
            }
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "Exception occurred while checking product running :: {0}", ex.getMessage());
            return false;
        }

    }
    
    /**
     * Answers one browser request per connection. It extends Thread but is submitted to the pool,
     * so only its run method is used, on a pool thread.
     */
    class UpgradeSocket extends Thread {

        Socket connectedClient = null;
        DataOutputStream outToClient = null;
        BufferedReader inFromClient = null;

        public UpgradeSocket(Socket client) {
            connectedClient = client;
        }

        /**
         * Reads only the request line and ignores headers. GET / and GET /? with a query get 200,
         * anything else gets 404, and both carry the status page. A connection closed before
         * sending a line gets 404. A request line with a single token makes nextToken throw, which
         * is logged and no response is sent.
         */
        @Override
        public void run() {

            try {
                upd_logger.log(Level.INFO, "The Client {0}:{1} is connected", new Object[]{connectedClient.getInetAddress(), connectedClient.getPort()});

                inFromClient = new BufferedReader(new InputStreamReader(connectedClient.getInputStream()));
                outToClient = new DataOutputStream(connectedClient.getOutputStream());

                String headerLine = inFromClient.readLine();
                upd_logger.info("Getting client content : " + headerLine);
                if (headerLine == null) {
                    sendResponse(404);
                } else {
                    StringTokenizer tokenizer = new StringTokenizer(headerLine);
                    String httpMethod = tokenizer.nextToken();
                    String httpQueryString = tokenizer.nextToken();
                    if (httpMethod.equals("GET") && (httpQueryString.equals("/") || httpQueryString.startsWith("/?"))) {
                        sendResponse(200);
                    } else {
                        sendResponse(404);
                    }

                }
            } catch (Exception ex) {
                upd_logger.log(Level.SEVERE, "Exception occurred while sending the response to client :: {0}", ex.getMessage());
            } finally {
                // Closing a socket's streams also closes the socket, so the connection ends here
                // even when sendResponse failed.
                if (inFromClient != null) {
                    try {
                        inFromClient.close();
                    } catch (Exception ex) {
                        upd_logger.log(Level.INFO, "Exception occurred while closing the buffered reader", ex);
                    }
                }
                if (outToClient != null) {
                    try {
                        outToClient.close();
                    } catch (Exception ex) {
                        upd_logger.log(Level.INFO, "Exception occurred while closing the data output stream", ex);
                    }
                }

            }
        }

        /**
         * Fills the template for the current state and writes a complete HTTP/1.1 response with
         * caching disabled and Connection: close. The percentage is substituted before the
         * completion check, so -1 appears only when no percentage was placed. Example: a
         * successful run at 45 shows 45 even after isUpgradeCompleted is set, while a failed run
         * shows -1 once complete.
         */
        private void sendResponse(int statusCode) throws Exception {

            String statusLine = null;
            String contentLengthLine = null;
            String contentTypeLine = "Content-Type: text/html\r\n";

            if (statusCode == 200) {
                statusLine = "HTTP/1.1 200 OK\r\n";
            } else {
                statusLine = "HTTP/1.1 404 Not Found\r\n";
            }

            // ~test receives the current status line through the synchronized getter.
            String responseString = updPageContent.replace("~test", UpgradeStatus((String[]) null));
            
            // Outside failover, or before a link is published, the ~peerlink placeholder stays in
            // the page as written.
            if (isFOS && peerStatusLink != null) {
                responseString = responseString.replace("~peerlink", peerStatusLink);
            }

            // Three display states: progress with its number while the upgrade is successful,
            // failure once isUpgradeSuccess is false, and neither when the upgrade is successful
            // but has no number yet.
            if (percentCompleted != null && isUpgradeSuccess) {
                responseString = responseString.replace("~showSuccess", "inline");
                responseString = responseString.replace("~percentageCompleted", percentCompleted);
                responseString = responseString.replace("~showFailure", "none");
            } else if (!isUpgradeSuccess) {
                responseString = responseString.replace("~showSuccess", "none");
                responseString = responseString.replace("~showFailure", "inline-flex");
            } else {
                responseString = responseString.replace("~showSuccess", "none");
                responseString = responseString.replace("~showFailure", "none");
            }

            if (isUpgradeCompleted) {
                responseString = responseString.replace("~percentageCompleted", "-1");
            }

            // Content-Length counts characters. writeBytes emits one byte per character, keeping
            // only the low eight bits, so the header matches the bytes sent.
            contentLengthLine = "Content-Length: " + responseString.length() + "\r\n";

            outToClient.writeBytes(statusLine);
            outToClient.writeBytes(contentTypeLine);
            outToClient.writeBytes(contentLengthLine);
            outToClient.writeBytes("Cache-Control: no-cache, no-store, must-revalidate\r\n");
            outToClient.writeBytes("Pragma: no-cache\r\n");
            outToClient.writeBytes("Connection: close\r\n");
            outToClient.writeBytes("\r\n");

            outToClient.writeBytes(responseString);
            outToClient.close();

        }
    }

    /**
     * Tears down the page server. shutdownNow interrupts running handlers without waiting for
     * them, and the loop ends on the first call that returns no queued tasks. Then the server
     * socket and the last accepted client socket are closed, ignoring close errors.
     */
    private void closeSocket() {
        try {
            upd_logger.info("Closing socket");

            if (pool != null) {
                try {
                    List<Runnable> balanceThreads = null;
                    do {
                        balanceThreads = pool.shutdownNow();
                        upd_logger.log(Level.INFO, "Client Thread poll is being stopped :: remaining Threads = {0}", balanceThreads.size());
                    } while (!balanceThreads.isEmpty());
                } catch (Exception ex) {
                    upd_logger.log(Level.SEVERE, "Exception occurred when stoping client thread : " + ex.getMessage());
                }

            }

            if (server != null) {
                try {
                    server.close();
                } catch (Exception ex) {
                }
            }

            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ex) {
                }
            }

        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "Excpetion occurred", ex);
        }
    }

    /**
     * Sends the failure report for a central-managed probe. Logs are zipped and uploaded first,
     * then 3100 is sent, raised to 3110 with REMARKS when the remarks file yields content. Reading
     * the remarks deletes the file, so a second call would send 3100.
     */
    private void triggerFailureAction() {

        zipAndSendLogFiles(UPGRADE_START_TIME);

        Properties toSend = new Properties();
        toSend.setProperty("STATUS", String.valueOf(3100));
        if (serverMode != null) {
            toSend.setProperty("SERVERMODE", serverMode);
        }
        String remarks = getUpgradeFailureRemarks();
        if (remarks != null && !remarks.isEmpty()) {
            toSend.setProperty("STATUS", String.valueOf(3110));
            toSend.setProperty("REMARKS", remarks);
        }
        RegionalUpgradeManagerUtil.getInstance().sendDataToCentral(toSend);
    }

    /**
     * Collects plain files, not subdirectories, from LOGS_DIR and UM_LOGS_DIR that were modified
     * after startTime. It zips them into LOGS_DIR as <regionID>_<serverMode>_failed.zip and
     * uploads that file. A missing directory makes listFiles return null and the loop throw, so
     * nothing is zipped or sent and the error is only logged.
     */
    public void zipAndSendLogFiles(long startTime) {

        List filesTobeZipped = new ArrayList();
        File f = null;

        try {
            upd_logger.info("Zipping log files");
            f = new File(UpgradeManagerConstants.LOGS_DIR);

            File[] curFile;
            curFile = f.listFiles();
            for (File file : curFile) {
                if (file.lastModified() > startTime) {
                    if (!file.isDirectory()) {
                        filesTobeZipped.add(file.getAbsolutePath());
                    }
                }
            }

            f = new File(UpgradeManagerConstants.UM_LOGS_DIR);

            curFile = f.listFiles();
            for (File file : curFile) {
                if (file.lastModified() > startTime) {
                    if (!file.isDirectory()) {
                        filesTobeZipped.add(file.getAbsolutePath());
                    }
                }
            }

            String zipFileName = UpgradeManagerConstants.LOGS_DIR + File.separator + regionID + "_" + serverMode + "_failed.zip";
            
            RegionalUpgradeManagerUtil.getInstance().zipFiles(filesTobeZipped, zipFileName);

            RegionalUpgradeManagerUtil.getInstance().sendDataToCentral(null, true, UpgradeManagerConstants.LOGS_DIR, regionID + "_" + serverMode + "_failed.zip");

        } catch (Exception ex) {
            upd_logger.log(Level.INFO, "Error while zipping logs", ex);
        }
    }

    /**
     * Runs the command in rootDir. It logs the error and returns null when the process cannot
     * start.
     */
    private Process excuteCmd(List command, String fileOut) {
        try {
            return excuteCmd(command, fileOut, UpgradeManagerConstants.rootDir);

        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "Error while Executing command :: " + command, ex);
            return null;
        }
    }

    private Process excuteCmd(List command, String fileOut, String dir) {
        return excuteCmd(command, fileOut, dir, false);
    }

    /**
     * Every child started through here loses the central, proxy, database and failover variables.
     * discardStreams sends all streams to the platform null device, so a child that is never read
     * cannot block on a full pipe. fileOut merges errors into output that replaces the file's
     * contents. With neither option the caller must read the pipes. Returns null if the start
     * fails.
     */
    private Process excuteCmd(List command, String fileOut, String dir, boolean discardStreams) {
        try {
            upd_logger.log(Level.INFO, "The command to be executed is {0}", command.toString());
            ProcessBuilder probuilder = new ProcessBuilder(command);
            removeUnWnatedEnvparams(probuilder);
            probuilder.directory(new File(dir));
            if (discardStreams) {
                File nullDevice = new File(isWindows ? "NUL" : "/dev/null");
                probuilder.redirectInput(nullDevice);
                probuilder.redirectErrorStream(true);
                probuilder.redirectOutput(nullDevice);
            } else if (fileOut != null) {
                probuilder.redirectErrorStream(true);
                probuilder.redirectOutput(new File(fileOut));
            }

            return probuilder.start();
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "Error while Executing command :: " + command, ex);
            return null;
        }
    }

    /**
     * Starts the product without waiting for it. On Windows it uses cmd /C with the service script
     * and -t, writing output to UPD_LOGGER. Elsewhere it runs sh run.sh with all streams on the
     * null device, so the unread child never stalls. A null result from excuteCmd is ignored.
     */
    private void startProduct() {
        upd_logger.log(Level.INFO, "Starting the Product OS is {0} ", (isWindows ? "Windows" : "Linux"));
        List<String> commandToBeExecuted = new ArrayList();

        if (isWindows) {
            commandToBeExecuted.add(UpgradeManagerConstants.CMD_EXE);
            commandToBeExecuted.add("/C");
            commandToBeExecuted.add("OpManagerService.bat -t");
            excuteCmd(commandToBeExecuted, UpgradeManagerConstants.UPD_LOGGER, UpgradeManagerConstants.BIN_DIR);
        } else {
            commandToBeExecuted.add("sh");
            commandToBeExecuted.add("run.sh");
            excuteCmd(commandToBeExecuted, null, UpgradeManagerConstants.BIN_DIR, true);
        }
    }

    /**
     * Runs id -g, which prints the primary group ID, and returns true when it is 0. Any failure
     * leaves the default true.
     */
    private boolean isRootUser() {
        boolean isRootUser = true;
        try {
            String currentUserID = getUserID(null);
            isRootUser = currentUserID.trim().equals("0") ? true : false;
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "Excpetion occurred", ex);
        }
        upd_logger.info("isRootUser :: " + isRootUser);
        return isRootUser;
    }

    /**
     * Returns the first output line of id -g, for userName when one is given. Output stays piped
     * because fileOut is null, and the process is destroyed after one line. A failed start makes
     * excuteCmd return null, and this method then throws a NullPointerException.
     */
    private String getUserID(String userName) throws IOException {
        List<String> commandToBeExecuted = new ArrayList();
        commandToBeExecuted.add("id");
        commandToBeExecuted.add("-g");
        if (userName != null) {
            commandToBeExecuted.add(userName);
        }
        Process start = excuteCmd(commandToBeExecuted, null);
        String id = new BufferedReader(new InputStreamReader(start.getInputStream())).readLine();
        start.destroy();
        return id;
    }

    /**
     * Strips the variables that carry central-server, proxy, database and failover settings,
     * passwords included, from a child's environment. ProcessBuilder hands the child a copy, so
     * this process keeps them.
     */
    private void removeUnWnatedEnvparams(ProcessBuilder probuilder) {
        Map<String, String> env = probuilder.environment();
        env.remove("nocServer");
        env.remove("nocPort");
        env.remove("nocProtocol");
        env.remove("regionID");
        env.remove("authKey");
        env.remove("probeID");
        env.remove("proxyHost");
        env.remove("proxyPort");
        env.remove("isProxyEnabled");
        env.remove("isProxyAuthRequired");
        env.remove("proxyUsername");
        env.remove("proxyPassword");
        env.remove("driverName");
        env.remove("url");
        env.remove("userName");
        env.remove("password");
        env.remove("masterIP");
        env.remove("masterInstallationDir");
        env.remove("isRunningAsDR");
        env.remove("isMultiNodeDCStandbyExists");
        env.remove("fosSyncExcludeFiles");
        env.remove("fosSyncExcludeFolders");
    }

    /**
     * Loads the page template, preferring an updPage.html in UM_DIR over UPGRADE_HTML, and joins
     * its lines with newline characters. The built-in support address and the product name between
     * > and < are replaced from the brand properties. In failover the Upgrade Status heading also
     * names the role. replaceAll treats the address as a regular expression, so each dot in it
     * matches any character.
     */
    private void setUpdPage() {
        File f = new File(UpgradeManagerConstants.UPGRADE_HTML);
        File restartUMHtml = new File(UpgradeManagerConstants.UM_DIR + File.separator + "updPage.html");
        if (restartUMHtml.exists()) {
            upd_logger.log(Level.INFO, "Using the updPage.html file present in UM directory to display the upgrade status");
            f = restartUMHtml;
        }
        try (InputStream in = new FileInputStream(f)) {
            updPageContent = new BufferedReader(new InputStreamReader(in)).lines().collect(Collectors.joining("\n"));
            updPageContent = updPageContent.replaceAll("opmanager-support@calvodex.com", getSupportMail());
            updPageContent = updPageContent.replace(">OpManager<", ">" + getProductName() + "<");
            if (isFOS) {
                updPageContent = updPageContent.replace("Upgrade Status", ((isPrimaryUpgrade) ? "Primary Upgrade Status" : "StandBy Upgrade Status"));
            }
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "Excpetion occurred", ex);
        }
    }

    /**
     * Loads the brand properties once. DEFAULT_BRAND_PROPS supplies defaultProductDisplayName, and
     * substring tests on it pick a variant file in OPM_CONF. The default brandProps.properties is
     * used when that variant is absent. A failed load leaves the object empty, so the next call
     * tries again.
     */
    private Properties getBrandProps() {
        if (brandProps.isEmpty()) {
            try {
                Properties defaultBrandProps = new Properties();
                try (FileInputStream defaultIn = new FileInputStream(new File(UpgradeManagerConstants.DEFAULT_BRAND_PROPS))) {
                    defaultBrandProps.load(defaultIn);
                }
                String fileName = "brandProps.properties";
                if(defaultBrandProps.containsKey("defaultProductDisplayName")){
                    String trayName = defaultBrandProps.getProperty("defaultProductDisplayName");
                    // The tests run in order and the first match wins, so a display name
                    // containing several of the strings gets the earliest one's file. A name
                    // matching none keeps brandProps.properties.
                    if (trayName.contains("Netflow Analyzer")) {
                        fileName = "brandProps_netflow.properties";
                    } else if (trayName.contains("NCM") || trayName.contains("Network Configuration Manager")) {
                        fileName = "brandProps_ncm.properties";
                    } else if (trayName.contains("OpUtils")) {
                        fileName = "brandProps_oputils.properties";
                    } else if (trayName.contains("Firewall Analyzer")) {
                        fileName = "brandProps_fwa.properties";
                    } else if (trayName.contains("OpManager Plus")) {
                        fileName = "brandProps_opmplus.properties";
                    } else if (trayName.contains("RMM")) {
                        fileName = "brandProps_rmmone.properties";
                    } else if (trayName.contains("MSP")) {
                        fileName = "brandProps_msp.properties";
                    }
                }
                
                File rebrandFile = new File(UpgradeManagerConstants.OPM_CONF + File.separator + fileName);
                if(!rebrandFile.exists()) {
                    rebrandFile = new File(UpgradeManagerConstants.OPM_CONF + File.separator + "brandProps.properties");
                }
                try (FileInputStream rebrandIn = new FileInputStream(rebrandFile)) {
                    brandProps.load(rebrandIn);
                }
            } catch (Exception ex) {
                upd_logger.log(Level.SEVERE, "Exception occurred while loading the brand props", ex);
            }
        }
        upd_logger.log(Level.INFO, "The current rebrand properties are [ {0} ]", brandProps);
        return brandProps;
    }

    /**
     * Cached after the first non-empty lookup. A missing supportEmail falls back to the built-in
     * address.
     */
    private String getSupportMail() {
        if (productSupportMail == null || productSupportMail.isEmpty()) {
            productSupportMail = getBrandProps().getProperty("supportEmail", "opmanager-support@calvodex.com");
        }
        
        upd_logger.log(Level.INFO, "The product support email is [ {0} ]", productSupportMail);
        return productSupportMail;
    }

    /**
     * Cached after the first non-empty lookup. A missing productName falls back to the built-in
     * name.
     */
    private String getProductName() {
        if (productName == null || productName.isEmpty()) {
            productName = getBrandProps().getProperty("productName", "OpManager");
        }
        
        upd_logger.log(Level.INFO, "The product name is [ {0} ]", productName);
        return productName;
    }
    
    /**
     * Runs UpdPreCleanup from BIN_DIR before the wrapper, with output in UPD_LOGGER. It waits at
     * most 120 seconds and kills the script if it is still running. Failures are logged and the
     * upgrade continues.
     */
    private void handlePatchRename(){
        List<String> commandToBeExecuted = new ArrayList();
        String fileOut = UpgradeManagerConstants.UPD_LOGGER;
        Process clean_up = null;
        
        if(isWindows){
            commandToBeExecuted.add(UpgradeManagerConstants.BIN_DIR+ File.separator + "UpdPreCleanup.bat");
        }
        else{
            commandToBeExecuted.add("sh");
            commandToBeExecuted.add("UpdPreCleanup.sh");
        }
        
        try {
            upd_logger.log(Level.INFO, "The command to be executed is {0}", commandToBeExecuted.toString());
            ProcessBuilder probuilder = new ProcessBuilder(commandToBeExecuted);

            probuilder.directory(new File(UpgradeManagerConstants.BIN_DIR));
            if (fileOut != null) {
                probuilder.redirectErrorStream(true);
                probuilder.redirectOutput(new File(fileOut));
            }

            clean_up = probuilder.start();
            clean_up.waitFor(120, TimeUnit.SECONDS);
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "Error while Executing command :: " + commandToBeExecuted, ex);
        }
        finally{
            if (clean_up != null && clean_up.isAlive()) {
                clean_up.destroy();
            }
        }
    }
    
    /**
     * Runs the plugin's shutdown script with -force from apmHomeDir and logs its merged output
     * line by line. The output is read to its end first, so the timed wait starts only after the
     * script closes its output. The wait lasts apm.plugin.upgrade.shutdown.timeout seconds, 60 by
     * default, and a script still alive after it is killed.
     */
    private void shutDownAppManagerProcess(String apmHomeDir, boolean isWindows) {
        List<String> commandList = new ArrayList<>();
        if (!isWindows) {
            commandList.add("sh");
            commandList.add("shutdownApplicationsManager.sh");
        } else {
            commandList.add(UpgradeManagerConstants.CMD_EXE);
            commandList.add("/C");
            commandList.add("shutdownApplicationsManager.bat");
        }
        commandList.add("-force");
        Process shutdownProcess = null;
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(commandList);
            processBuilder.directory(new File(apmHomeDir));
            processBuilder.redirectErrorStream(true);
            upd_logger.log(Level.INFO, "Executing the command to shutdown Applications Manager plugin :: commandList [ {0} ]", commandList);
            shutdownProcess = processBuilder.start();

            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(shutdownProcess.getInputStream()))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    upd_logger.log(Level.INFO, "The output obtained during Applications Manager plugin shutdown is [ {0} ]", line);
                }
            } catch (Exception ex) {
                upd_logger.log(Level.SEVERE, "Exception occurred while reading the shutdown command output ", ex);
            }
            shutdownProcess.waitFor(Integer.parseInt(System.getProperty("apm.plugin.upgrade.shutdown.timeout", "60")), TimeUnit.SECONDS);
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "Exception occurred while Applications Manager plugin shutdown ", ex);
        } finally {
            if (shutdownProcess != null && shutdownProcess.isAlive()) {
                shutdownProcess.destroy();
            }
        }
    }
    
    /**
     * Loads ppm.properties from the given directory. A missing or unreadable file gives an empty
     * object, so callers fall back to their defaults.
     */
    public Properties getStoredPPMProperties(String apmPPMDir) {
        Properties properties = new Properties();
        try (FileInputStream fis = new FileInputStream(apmPPMDir + File.separator + "ppm.properties")) {
            properties.load(fis);
        } catch (IOException ex) {
            upd_logger.log(Level.SEVERE, "Exception occurred while getting the stored PPM properties", ex);
        }
        upd_logger.log(Level.INFO, "The stored service pack properties are [ {0} ]", properties);
        return properties;
    }
    
    /**
     * The plugin counts as running while am.lock exists in its working directory.
     */
    private boolean isAPMPluginStopped(File statusFile, String apmWorkingDir) {
        try {
            if (new File(apmWorkingDir + File.separator + "am.lock").exists()) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "Exception occurred while validating Applications Manager plugin running status ", ex);
            return false;
        }
    }
    
    /**
     * Upgrades the plugin from the package named by PPM_NAME. It makes sure the plugin is stopped
     * and runs its upgrade script with output in APM_UPD_STATUS_LOG for monitorUpgrade to tail. On
     * non-Windows systems it then stops the plugin's database, and the finally block records the
     * outcome from exitCode. exitCode starts at -1, so every early return except the skip file
     * counts as failure. isUpgradeRunning is cleared last to release the monitor.
     */
    public boolean startAPMUpgrade() {
        int exitCode = -1;
        String apmHomeDir = UpgradeManagerConstants.rootDir + File.separator + "AppManager";
        String apmWorkingDir = apmHomeDir + File.separator + "working";
        String apmPPMDir = apmHomeDir + File.separator + "UpgradeManager";
        File easyUpgradePropsFile = new File(apmWorkingDir + File.separator + "EC_Upgrade_Key.properties");
        File apmUpdFailTouchfile = new File(apmPPMDir + File.separator + "apm_plugin_upd_failed.txt");
        Properties storedPPMProperties = getStoredPPMProperties(apmPPMDir);
        try {
            String ppmFilePath = apmPPMDir + File.separator + storedPPMProperties.getProperty("PPM_NAME", "");
            File ppmFile = new File(ppmFilePath);
            upd_logger.log(Level.INFO, "The Applications Manager plugin is ppm file path is [ {0} ]", ppmFile.getAbsolutePath());
            // The finally block still runs after this return. It marks the plugin upgrade failed
            // and creates the failure marker.
            if (!ppmFile.exists()) {
                upd_logger.log(Level.SEVERE, "The service pack does not exists in supplied path [ {0] ]", ppmFile.getAbsolutePath());
                isUpgradeRunning = false;
                return false;
            }
            File statusFile = new File(UpgradeManagerConstants.APM_UPD_STATUS_LOG);
            if (!statusFile.exists()) {
                upd_logger.log(Level.INFO, "The Applications Manager plugin upgrade status file creation status [ {0} ]", statusFile.createNewFile());
            }
            
            // A failure marker from an earlier run is removed before trying again.
            if(apmUpdFailTouchfile.exists()){
                boolean result = apmUpdFailTouchfile.delete();
                upd_logger.log(Level.SEVERE, "The Applications Manager plugin upgrade failure touch file exists. Hence deleting [ {0} ]", result);
            }
            
            isAPMPluginUpgradeInProgress = true;
            // Setting the flag first gives this message the plugin prefix, and its marker puts the
            // page's progress at 0.
            UpgradeStatus("The upgrade is about to start. 0% Completed");
            upd_logger.log(Level.INFO, "The Applications Manager plugin pre validation has been completed. Hence proceeding with upgrade.");
            boolean shutDownRetry = false;
            int shutDownRetryCount = 0;
            String easyUpgradeScript = apmHomeDir + File.separator + "bin" + File.separator + "EasyUpdateManager" + (isWindows ? ".bat" : ".sh");
            // If am.lock exists, the plugin is shut down and then polled below. If not, no waiting
            // happens.
            if (!isAPMPluginStopped(statusFile, apmWorkingDir)) {
                shutDownAppManagerProcess(apmHomeDir, isWindows);
                shutDownRetry = true;
            }
            List<String> commandList = new ArrayList<>();
            String quote;
            if (!isWindows) {
                commandList.add("sh");
                quote = "";
            } else {
                commandList.add(UpgradeManagerConstants.CMD_EXE);
                commandList.add("/C");
                quote = "\"";
            }
            // On Windows the whole cmd /C line is wrapped in one extra pair of quotes, so paths
            // with spaces survive cmd's quote stripping. Example: script C:\a b\E.bat and package
            // C:\p\x.ppm join as ""C:\a b\E.bat" "C:\p\x.ppm"". On other systems quote is empty
            // and the paths are passed as they are.
            commandList.add(quote + quote + new File(easyUpgradeScript).getAbsolutePath() + quote);
            commandList.add(quote + ppmFile.getAbsolutePath() + quote + quote);
            upd_logger.log(Level.INFO, "The command to be executed for upgrading Applications manager plugin is [ {0} ]", commandList);
            // Polls every 10 seconds while the lock file remains. The count runs from 0 through
            // 10, so it allows 11 waits, about 110 seconds.
            while (shutDownRetry && !isAPMPluginStopped(statusFile, apmWorkingDir) && shutDownRetryCount <= 10) {
                shutDownRetryCount++;
                upd_logger.log(Level.INFO, "The Applications manager plugin is not shutdown. So waiting for next 10 secs to check the shutting status :: shutDownRetryCount [ {0} ]", shutDownRetryCount);
                try {
                    Thread.sleep(10 * 1000);
                } catch (Exception ex) {
                    upd_logger.log(Level.SEVERE, "Exception occurred while sleeping to check Applications Manager plugin shutdown status ", ex);
                }
            }
            // A plugin still running after the retries is not upgraded. exitCode stays -1, so the
            // finally block records failure.
            if (shutDownRetry && !isAPMPluginStopped(statusFile, apmWorkingDir)) {
                upd_logger.log(Level.SEVERE, "The Applications Manager plugin upgrade process has not initiated as the service is not stopped");
            }
            else{
                upd_logger.log(Level.INFO, "Applications Manager plugin got shutdown. Proceeding with upgrade");
                // skip_apm_plugin_upgrade.txt in rootDir skips the upgrade but reports success.
                // exitCode 0 makes the finally block record success and empty the package
                // directory.
                File skipApmUpgrade = new File(UpgradeManagerConstants.rootDir + File.separator + "skip_apm_plugin_upgrade.txt");
                if (skipApmUpgrade.exists()) {
                    upd_logger.log(Level.SEVERE, "Skipping apm plugin upgrade as the skip file [ {0} ] is present", skipApmUpgrade.getAbsolutePath());
                    exitCode = 0;
                    return true;
                }
                Process upgradeProcess = null;
                try {
                    // The key file is created so the script skips its backup confirmation. If it
                    // cannot be created, the method returns with exitCode -1, which is a failure.
                    if (!easyUpgradePropsFile.exists()) {
                        upd_logger.log(Level.INFO, "Creating the EC_Upgrade_Key.properties to suppress backup confirmation :: [ {0} ]", easyUpgradePropsFile.createNewFile());
                        if (!easyUpgradePropsFile.exists()) {
                            upd_logger.log(Level.SEVERE, "Unable to create the EC_Upgrade_Key.properties file for upgrade [ {0} ]", easyUpgradePropsFile.getAbsolutePath());
                            return false;
                        }
                    }
                    // The script runs in the plugin's working directory. If it cannot start,
                    // excuteCmd returns null, waitFor throws, and exitCode stays -1.
                    upgradeProcess = excuteCmd(commandList, UpgradeManagerConstants.APM_UPD_STATUS_LOG, apmWorkingDir);
                    exitCode = upgradeProcess.waitFor();
                    upd_logger.log(Level.INFO, "The Applications manager plugin upgrade process exited with code [{0}]", exitCode);
                } catch (Exception ex) {
                    upd_logger.log(Level.SEVERE, "Exception occurred while performing the upgrade ", ex);
                } finally {
                    // The key file is deleted whether or not the script succeeded.
                    upd_logger.log(Level.INFO, "Deleting the EC_Upgrade_Key.properties [{0}]", easyUpgradePropsFile.delete());
                    if (upgradeProcess != null && upgradeProcess.isAlive()) {
                        upgradeProcess.destroy();
                    }
                }
                // On non-Windows systems stopPGSQL.sh runs after the upgrade. The method waits at
                // most two minutes for it, then reads and logs its output.
                if (!isWindows) {
                    Process stopPgsqlProcess = null;
                    try {
                        commandList = new ArrayList<>();
                        commandList.add(apmWorkingDir + File.separator + "bin" + File.separator + "stopPGSQL.sh");
                        ProcessBuilder processBuilder = new ProcessBuilder(commandList);
                        processBuilder.redirectErrorStream(true);
                        processBuilder.directory(new File(apmHomeDir));
                        upd_logger.log(Level.INFO, "Executing the stopPGSQL after upgrade as the current OS is linux :: commandList [ {0} ]", commandList);
                        stopPgsqlProcess = processBuilder.start();
                        stopPgsqlProcess.waitFor(2, TimeUnit.MINUTES);
                        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stopPgsqlProcess.getInputStream()))) {
                            String line;
                            while ((line = bufferedReader.readLine()) != null) {
                                upd_logger.log(Level.INFO, "The output obtained during stop pgsql is [ {0} ]", line);
                            }
                        }
                    } catch (Exception ex) {
                        upd_logger.log(Level.SEVERE, "Exception occurred while stopping the database for linux after upgrade ", ex);
                    } finally {
                        if (stopPgsqlProcess != null && stopPgsqlProcess.isAlive()) {
                            stopPgsqlProcess.destroy();
                        }
                    }
                }
                upd_logger.log(Level.INFO, "The Applications Manager plugin upgrade process has been completed");
            }
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "Exception occurred during the upgrade process ", ex);
        } finally {
            // exitCode 0 means success. Any other value, including -1 from an early exit, sets
            // isAPMUpgradeFailed, shows the failure and creates apm_plugin_upd_failed.txt. The
            // package directory is emptied only after success, and only when
            // IS_STANDALONE_PROBE_UPGRADE is not true in the stored properties.
            try {
                upd_logger.log(Level.INFO, "APM plugin upgrade exitCode :: {0}", exitCode);
                if (exitCode == 0) {
                    upd_logger.log(Level.INFO, "Updating the Applications manager plugin upgrade status as success in database");
                    UpgradeStatus("Upgrade has been successful.");

                    if (apmUpdFailTouchfile.exists()) {
                        boolean result = apmUpdFailTouchfile.delete();
                        upd_logger.log(Level.SEVERE, "The Applications Manager plugin upgrade failure touch file exists. Hence deleting [ {0} ]", result);
                    }
                } else {
                    upd_logger.log(Level.INFO, "Updating the Applications manager plugin upgrade status as failure in database");
                    isAPMUpgradeFailed = true;
                    UpgradeStatus("Upgrade has been failed.");

                    boolean createFailureTouchFile = apmUpdFailTouchfile.createNewFile();
                    upd_logger.log(Level.INFO, "The Applications Manager plugin upgrade failed. Hence creating touch file [ {0} ]", createFailureTouchFile);
                }
                if (easyUpgradePropsFile.exists()) {
                    upd_logger.log(Level.INFO, "Deleting the EC_Upgrade_Key.properties files as it was created during upgrade invoke :: [ {0} ]", easyUpgradePropsFile.delete());
                    if (easyUpgradePropsFile.exists()) {
                        easyUpgradePropsFile.deleteOnExit();
                    }
                }
                upd_logger.log(Level.INFO, "Performing the final operations after Applications Manager plugin upgrade :: isAPMUpgradeFailed [ {0} ]", isAPMUpgradeFailed);
                File ppmDirectory = new File(apmPPMDir);
                if (ppmDirectory.exists() && !isAPMUpgradeFailed && !"true".equalsIgnoreCase(storedPPMProperties.getProperty("IS_STANDALONE_PROBE_UPGRADE"))) {
                    File[] files = ppmDirectory.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            boolean isFileDeleted = file.delete();
                            upd_logger.log(Level.INFO, "Deleting the file [ {0} ] :: isDeleted [ {1} ]", new Object[]{file.getAbsolutePath(), isFileDeleted});
                            if (!isFileDeleted) {
                                file.deleteOnExit();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                upd_logger.log(Level.SEVERE, "Exception occurred while performing the final operations after upgrade ", ex);
            }
            // Cleared last, so monitorUpgrade sees completion only after all cleanup and the final
            // status line.
            isUpgradeRunning = false;
        }
        return !isAPMUpgradeFailed;
    }

    /**
     * Binds the failover virtual IP from conf/itom_fos.conf. A missing file leaves
     * publicIP.enabled at its default, false. Otherwise any value other than false, ignoring case,
     * enables binding, provided address, interface name and netmask are all non-empty.
     */
    private void checkAndBindVirtaulIP() {
        upd_logger.log(Level.INFO, "Entered into checkAndBindVirtaulIP");
        try {
            Properties fosConf = new Properties();
            try {
                try (FileInputStream fosIn = new FileInputStream(new File(UpgradeManagerConstants.rootDir + File.separator + "conf" + File.separator + "itom_fos.conf"))) {
                    fosConf.load(fosIn);
                }
            } catch (Exception ex) {
                upd_logger.log(Level.SEVERE, "Exception while reading data for to checkAndBindVirtaulIP ", ex);
                ex.printStackTrace();
            }
            String virtualIP = fosConf.getProperty("publicIP.ipaddr", "");
            String ifName = fosConf.getProperty("publicIP.Ifname", "");
            String mask = fosConf.getProperty("publicIP.netmask", "");
            String isVIPEnabled = fosConf.getProperty("publicIP.enabled", "false");
            if (("false").equalsIgnoreCase(isVIPEnabled) || virtualIP.isEmpty() || ifName.isEmpty() || mask.isEmpty()) {
                upd_logger.log(Level.SEVERE, "checkAndBindVirtaulIP() :: Configurations required to bind virtual IP is not available.");
                return;
            }
            addIP(virtualIP, ifName, mask);
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "checkAndBindVirtaulIP() :: Exception while bind virtual IP ", ex);
        }
    }

    /**
     * Picks ipHandler.bat or ipHandler.sh in BIN_DIR to match the platform.
     */
    private String getIpHandlerPath() {
        return UpgradeManagerConstants.BIN_DIR + File.separator + "ipHandler" + (isWindows ? ".bat" : ".sh");
    }
    
    /**
     * Runs ipHandler add with the address, interface and netmask, writing its output to
     * UPD_LOGGER. Returns the script's exit code, or -1 when it could not run. The .bat is run
     * directly, without cmd /C.
     */
    private int addIP(String ipAddr, String ifName, String netMask) {
        int result = -1;
        String ipHandlerLocation = getIpHandlerPath();
        Process bindProcess = null;
        try {
            List<String> commandList = new ArrayList<>();
            commandList.add(ipHandlerLocation);

            commandList.add("add");
            commandList.add(ipAddr);
            if (ifName != null) {
                commandList.add(ifName);
            }
            if (netMask != null) {
                commandList.add(netMask);
            }
            bindProcess = excuteCmd(commandList, UpgradeManagerConstants.UPD_LOGGER, UpgradeManagerConstants.BIN_DIR);
            result = bindProcess.waitFor();
        } catch (Exception ex) {
            upd_logger.log(Level.INFO, "Exception occurred whle binding the IP ", ex);
        } finally {
            try {
                if (bindProcess != null && bindProcess.isAlive()) {
                    bindProcess.destroy();
                }
            } catch (Exception ex) {
                upd_logger.log(Level.INFO, "Exception occurred whle destroying the binding the IP process", ex);
            }
        }
        upd_logger.log(Level.INFO, "addIP() :: result [ {0} ]", result);
        return result;
    }

    /**
     * Runs ipHandler delete. On Windows only the address is passed; elsewhere the interface and
     * netmask follow. Returns true only for exit code 0.
     */
    private boolean removeIP(String ipAddr, String ifName, String netMask) {
        int result = -1;
        String ipHandlerLocation = getIpHandlerPath();
        Process unBindProcess = null;
        try {
            List<String> commandList = new ArrayList<>();
            commandList.add(ipHandlerLocation);
            commandList.add("delete");
            commandList.add(ipAddr);
            if (!isWindows) {
                if (ifName != null) {
                    commandList.add(ifName);
                }
                if (netMask != null) {
                    commandList.add(netMask);
                }
            }
            unBindProcess = excuteCmd(commandList, UpgradeManagerConstants.UPD_LOGGER, UpgradeManagerConstants.BIN_DIR);
            result = unBindProcess.waitFor();
        } catch (Exception ex) {
            upd_logger.log(Level.INFO, "Exception occurred whle removing the binded IP() ", ex);
        } finally {
            try {
                if (unBindProcess != null && unBindProcess.isAlive()) {
                    unBindProcess.destroy();
                }
            } catch (Exception ex) {
                upd_logger.log(Level.INFO, "Exception occurred whle destroying the unbind IP process", ex);
            }
        }
        upd_logger.log(Level.INFO, "removeIP() :: result [ {0} ]", result);
        return result == 0;
    }

    /**
     * Applies the same configuration checks as checkAndBindVirtaulIP, then releases the address
     * through removeIP.
     */
    private void unBindVirtaulIP() {
        upd_logger.log(Level.INFO, "Entered into unBindVirtaulIP");
        try {
            Properties fosConf = new Properties();
            try {
                try (FileInputStream fosIn = new FileInputStream(new File(UpgradeManagerConstants.rootDir + File.separator + "conf" + File.separator + "itom_fos.conf"))) {
                    fosConf.load(fosIn);
                }
            } catch (Exception ex) {
                upd_logger.log(Level.SEVERE, "Exception while reading data for to unBindVirtaulIP ", ex);
            }
            String virtualIP = fosConf.getProperty("publicIP.ipaddr", "");
            String ifName = fosConf.getProperty("publicIP.Ifname", "");
            String mask = fosConf.getProperty("publicIP.netmask", "");
            String isVIPEnabled = fosConf.getProperty("publicIP.enabled", "false");
            upd_logger.log(Level.INFO, "virtualIP :: {0}", virtualIP);
            if (("false").equalsIgnoreCase(isVIPEnabled) || virtualIP.isEmpty() || ifName.isEmpty() || mask.isEmpty()) {
                upd_logger.log(Level.SEVERE, "checkAndUnBindVirtaulIP() :: Configurations required to unbind virtual IP is not available.");
                return;
            }
            removeIP(virtualIP, ifName, mask);
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "checkAndUnBindVirtaulIP() :: Exception occurred while unbinding the vip", ex);
        }
    }
    
    /**
     * Read-modify-write of a properties file. A missing file throws on open, so nothing is written
     * and the error is only logged.
     */
    private void updatePropertiesFile(String key, String value, String file) {
        try {
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(file)) {
                props.load(fis);
            }
            props.setProperty(key, value);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                props.store(fos, null);
            }
            upd_logger.log(Level.INFO, "The properties file {0} has been updated with key {1} and value {2}.", new Object[]{file, key, value});
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "Exception occurred while updating the properties file ", ex);
        }
    }
    
    /**
     * Returns the shared connection. It reopens it only when asked to, in failover mode, and when
     * it is missing or closed; if isClosed itself throws, failover mode reopens unconditionally.
     * Reopening goes through initDBConnectionForFOS, which retries until it succeeds, so this call
     * can block for a long time. Outside failover the null field is returned.
     */
    private Connection getConnection(boolean reInitConnection) {
        try {
            upd_logger.log(Level.INFO, "UpgradeManagerService.getConnection() :: reInitConnection [ {0} ]", reInitConnection);
            if (reInitConnection && isFOS && (connection == null || connection.isClosed())) {
                upd_logger.log(Level.INFO, "UpgradeManagerService.getConnection() :: Reinitializing DB connection for FOS ");
                connection = null;
                initDBConnectionForFOS();
            }
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "UpgradeManagerService.getConnection() :: Exception occurred while checking the connection status ", ex);
            if(isFOS) {
                connection = null;
                initDBConnectionForFOS();
            }
        }
        return connection;
    }
    
    /**
     * DR variant of the plugin phase. It returns quietly when no package name is stored; otherwise
     * it runs startAPMUpgrade on a new thread and tails APM_UPD_STATUS_LOG as startUpgrade does.
     * isUpgradeRunning is set to true first so the monitor waits for the worker.
     */
    private void startDRAPMUpgrade() {
        try { 
            String apmPPMDir = UpgradeManagerConstants.rootDir + File.separator + "AppManager" + File.separator + "UpgradeManager";
            String apmPPMName = getStoredPPMProperties(apmPPMDir).getProperty("PPM_NAME", "");
            
            if(apmPPMName == null || apmPPMName.isEmpty()) {
                upd_logger.log(Level.INFO, "UpgradeManagerService.startDRAPMUpgrade() :: APM plugin service pack is not found. Hence not going to initiated the apm upgrade");
                return;
            }
            
            upd_logger.log(Level.INFO, "UpgradeManagerService.startDRAPMUpgrade() :: Starting the APM plugin upgrade :: {0}", apmPPMName);
            isUpgradeRunning = true;
            File statusFile = new File(UpgradeManagerConstants.APM_UPD_STATUS_LOG);
            if (!statusFile.exists()) {
                upd_logger.log(Level.INFO, "UpgradeManagerService.startDRAPMUpgrade() :: Creating APM plugin upgrade status touch file :: {0}", statusFile.createNewFile());
            }
            
            Runnable apmPluginUpgrade = () -> {
                UpgradeManagerService.this.startAPMUpgrade();
            };
            Thread apmPluginUpgradeThread = new Thread(apmPluginUpgrade);
            apmPluginUpgradeThread.start();
            Thread.sleep(2 * 1000);
            monitorUpgrade(statusFile);
            upd_logger.log(Level.INFO, "UpgradeManagerService.startDRAPMUpgrade() :: The APM plugin upgrade has been completed");
            isAPMPluginUpgradeInProgress = false;
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "UpgradeManagerService.startDRAPMUpgrade() :: Exception occurred while starting the APM plugin upgrade ", ex);
            isAPMPluginUpgradeInProgress = false;
            isAPMUpgradeFailed = true;
        }
    }
    
    /**
     * Splits a comma-separated exclude setting, skips blank entries, and turns / into the platform
     * separator. On Windows each entry gets the prefix in front, so robocopy receives full paths
     * such as D:\peer\logs\old for logs/old. Other systems keep the relative entry, which rsync
     * matches within the transfer. A null setting gives an empty list.
     */
    private List<String> getList(String prefix, String prop) {
        upd_logger.log(Level.INFO, "UpgradeManagerService.getList() :: prefix [ {0} ] :: prop [ {1} ]", new Object[]{prefix, prop});
        List<String> list = new ArrayList<>();
        if (prop != null) {
            String[] parts = prop.split(",");
            String separator = "/";
            for (String entry : parts) {
                if (!entry.trim().isEmpty()) {
                    entry = entry.replace(separator, File.separator);
                    if (isWindows) {
                        list.add((prefix + entry).trim());
                    } else {
                        list.add(entry.trim());
                    }
                }
            }
        }
        upd_logger.log(Level.INFO, "UpgradeManagerService.getList() :: Converted list [ {0} ]", list);
        return list;
    }

    /**
     * Repeats the central-server initialisation from startUpgrade so the DR path can send reports.
     * Failures are only logged.
     */
    private void initRegionalPPMDownloader() {
        try {
            Properties initProps = new Properties();
            initProps.put("centralHost", centralHostName);
            initProps.put("centralPort", centralPort);
            initProps.put("centralProtocol", centralProtocol);
            initProps.put("probeName", regionID);
            initProps.put("probeID", probeID);
            initProps.put("authKey", authKey);
            initProps.put("loggerName", "itom.upgrade.manager");

            if (System.getenv("isProxyEnabled") != null && System.getenv("isProxyEnabled").equals("true")) {
                initProps.put("isProxyEnabled", "true");
                initProps.put("host", System.getenv("PROXYHOST"));
                initProps.put("port", System.getenv("PROXYPORT"));
                initProps.put("username", System.getenv("PROXYUSERNAME"));
                initProps.put("password", System.getenv("PROXYPASSWORD"));
            }

            RegionalUpgradeManagerUtil.getInstance().init(initProps);
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "UpgradeManagerService.initRegionalPPMDownloader() :: Exception occurred while initializing the regional ppm downloader ", ex);
        }
    }

    /**
     * Shows currentStatus on the page and reports it with statusCode. A central-managed probe
     * reports to the central server; any other setup writes the EEUPGRADEDETAILS row of this
     * serverMode with currentStatus as description. A null status does nothing, and an empty one
     * reports the message already shown.
     */
    private void updateCurrentStatus(String currentStatus, int statusCode) {
        try {
            upd_logger.log(Level.INFO, "UpgradeManagerService.updateCurrentStatus() :: currentStatus [ {0} ] :: statusCode [ {1} ]", new Object[]{currentStatus, statusCode});
            if (currentStatus == null) {
                upd_logger.log(Level.INFO, "UpgradeManagerService.updateCurrentStatus() :: current status is null. Hence, not updating the status.");
                return;
            }
            
            if (!currentStatus.isEmpty()) {
                UpgradeStatus(currentStatus);
            }

            if (isProbe && !isStandaloneProbeUpgrade) {
                initRegionalPPMDownloader();
                Properties toSend = new Properties();
                toSend.setProperty("STATUS", String.valueOf(statusCode));
                toSend.setProperty("DESCRIPTION", UpgradeStatus((String[]) null));
                if (serverMode != null) {
                    toSend.setProperty("SERVERMODE", serverMode);
                }
                RegionalUpgradeManagerUtil.getInstance().sendDataToCentral(toSend);
            } else {
                updateFOUpgradeManagerStatusInDB("update EEUPGRADEDETAILS set status = " + statusCode + " , description = '"+currentStatus+"' where PROBEID = -1 AND SERVERMODE = '" + serverMode + "';");
            }
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "UpgradeManagerService.updateCurrentStatus() :: Exception occurred while updating the current status ", ex);
        }
    }
    
    /**
     * DR upgrade by copying the primary's installation. A details file with reSyncStatus 200 is
     * written before mirroring, deleted after full success, and replaced with the list of files
     * not copied after a partial failure. The APM upgrade always follows, then the 3700 report, or
     * 3100 when the mirror failed with no file listed.
     */
    private void startDRServiceUpgrade(){
        // Central reporting is initialised first, so the 3500 below can be sent when this DR node
        // is a probe.
        initRegionalPPMDownloader();
        updateCurrentStatus("The changes are being synced. Please wait.", 3500);
        boolean result = false;
        String failurePropFile = UpgradeManagerConstants.rootDir + File.separator + "Patch" + File.separator + "FOSFileReSyncDetails.properties";
        Map<String, String> fileNotCopied = new HashMap<>();
        try {
            String toExcludeFiles = fosSyncExcludeFiles;
            String toExclude = fosSyncExcludeFolders;
            String peerServerHome = masterInstallationDir + File.separator;
            upd_logger.log(Level.INFO, "UpgradeManagerService.startDRServiceUpgrade() :: masterInstallationDir [ {0} ] peerServerHome [ {1} ]", new Object[]{masterInstallationDir , peerServerHome});
            
            // Entries containing * go into separate lists and are added without the peer home
            // prefix, while plain entries are prefixed on Windows.
            List<String> filesWithPattern = new ArrayList(0);
            // A null fosSyncExcludeFiles makes categorizeFiles throw. That lands in the catch
            // below with result false, before any mirroring.
            toExcludeFiles = categorizeFiles(toExcludeFiles, filesWithPattern);

            List<String> excludeFileList = getList(peerServerHome, toExcludeFiles);
            excludeFileList.addAll(filesWithPattern);
            
            List<String> foldersWithPattern = new ArrayList(0);
            toExclude = categorizeFiles(toExclude, foldersWithPattern);
            
            List<String> excludeFolderList = getList(peerServerHome, toExclude);
            excludeFolderList.addAll(foldersWithPattern);

            // Properties rejects null values, so an unset masterIP throws here. It also ends in
            // the catch with result false, before mirroring.
            Properties properties = new Properties();
            properties.setProperty("fos.filesync.syncedTime", String.valueOf(System.currentTimeMillis()));
            properties.setProperty("fos.filesync.isPrimary", "false");
            properties.setProperty("fos.filesync.reSyncStatus", "200");
            properties.setProperty("fos.filesync.exclude.folders", fosSyncExcludeFolders);
            properties.setProperty("fos.filesync.exclude.files", fosSyncExcludeFiles);
            properties.setProperty("fos.filesync.master.ip", masterIP);
            try (FileOutputStream fos = new FileOutputStream(failurePropFile)) {
                properties.store(fos, "Secondary server :: DR service mirroring started");
            }
            result = mirrorHomeDirectory(excludeFolderList, excludeFileList, fileNotCopied);
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "UpgradeManagerService.startDRServiceUpgrade() :: Exception occurred while starting the DR service upgrade ", ex);
        }
        // Full success also clears the hotswap flag and removes the details file.
        if (result) {
            clearQPMHotswapFlag();
            File failurePropDetails = new File(failurePropFile);
            if (failurePropDetails.exists()) {
                upd_logger.log(Level.INFO, "UpgradeManagerService.startDRServiceUpgrade() :: Mirroring has been completed successfully. Hence deleting the file sync details file.");
                boolean isDeleted = failurePropDetails.delete();
                if (!isDeleted) {
                    failurePropDetails.deleteOnExit();
                }
            }
        }
        else if(!fileNotCopied.isEmpty()){
            try{
                String source = new File(masterInstallationDir).getAbsolutePath();
                // Each failed path is made relative to this installation when it starts with it,
                // otherwise to the master installation.
                String destination = new File(UpgradeManagerConstants.rootDir).getCanonicalPath();
                
                StringBuilder accessDeniedFiles = new StringBuilder();
                StringBuilder fileInUseFiles = new StringBuilder();
                // Codes other than 5 and 32 appear only in the full list and the count.
                for (String file : fileNotCopied.keySet()) {
                    String errorCode = fileNotCopied.get(file);
                    if ("5".equals(errorCode)) {
                        if (accessDeniedFiles.length() > 0) {
                            accessDeniedFiles.append(", ");
                        }
                        accessDeniedFiles.append(file);
                    } else if ("32".equals(errorCode)) {
                        if (fileInUseFiles.length() > 0) {
                            fileInUseFiles.append(", ");
                        }
                        fileInUseFiles.append(file);
                    }
                }
                upd_logger.log(Level.WARNING, "UpgradeManagerService.startDRServiceUpgrade() :: The following files were not copied during the mirroring process :: {0}", fileNotCopied);
                Properties filesNotCopiedProp = new Properties();
                filesNotCopiedProp.setProperty("fos.filesync.syncedTime", String.valueOf(System.currentTimeMillis()));
                filesNotCopiedProp.setProperty("fos.filesync.isPrimary", "false");
                filesNotCopiedProp.setProperty("fos.filesync.filesNotCopied", getRelativePathStringFromList(fileNotCopied.keySet(), source, destination));
                filesNotCopiedProp.setProperty("fos.filesync.filesNotCopied.accessdenied", accessDeniedFiles.toString());
                filesNotCopiedProp.setProperty("fos.filesync.filesNotCopied.fileinuse", fileInUseFiles.toString());
                filesNotCopiedProp.setProperty("fos.filesync.filesNotCopiedCount", String.valueOf(fileNotCopied.size()));
                filesNotCopiedProp.setProperty("fos.filesync.reSyncStatus", "1");
                filesNotCopiedProp.setProperty("fos.filesync.master.ip", masterIP);
                filesNotCopiedProp.setProperty("fos.filesync.exclude.folders", fosSyncExcludeFolders);
                filesNotCopiedProp.setProperty("fos.filesync.exclude.files", fosSyncExcludeFiles);
                try (FileOutputStream fos = new FileOutputStream(failurePropFile)) {
                    filesNotCopiedProp.store(fos, "Secondary server :: Details of files that were not synced during DR mirroring");
                }
            }
            catch(Exception ex){
                updateCurrentStatus("The upgrade file mirroring has been failed.", 3100);
                upd_logger.log(Level.SEVERE, "UpgradeManagerService.startDRServiceUpgrade() :: Exception occurred while writing the file sync details ", ex);
            }
        }
        startDRAPMUpgrade();
        if (!result && fileNotCopied.isEmpty()) {
            updateCurrentStatus("The upgrade file mirroring has been failed.", 3100);
            return;
        }
        updateCurrentStatus("The service is being started. Please wait.", 3700);
    }
    
    /**
     * Moves every entry containing * into filesWithPattern and returns the others joined with
     * commas. Example: "a.txt,*.log,conf/x" adds *.log and returns "a.txt,conf/x". The loop walks
     * the original array, so reassigning excludedFiles inside it does not disturb the iteration. A
     * null input throws NullPointerException.
     */
    private String categorizeFiles(String toExcludeFiles, List<String>filesWithPattern){
        String[] excludedFiles = toExcludeFiles.split(",");
        for (String file : excludedFiles) {
            if (file.contains("*")) {
                filesWithPattern.add(file);
                excludedFiles = removeElement(excludedFiles, file);
            }
        }
        return String.join(",", excludedFiles);
    }
    
    /**
     * Removes the first element equal to element. Arrays.copyOf supplies an array of the same
     * runtime type and the new length for toArray to fill.
     */
    private <T> T[] removeElement(T[] array, T element) {
        List<T> list = new ArrayList<>(Arrays.asList(array));
        list.remove(element);
        return list.toArray(Arrays.copyOf(array, list.size()));
    }
    
    /**
     * Mirrors masterInstallationDir onto rootDir, deleting destination files that the source
     * lacks. On Windows it uses the system robocopy with /MIR, no retries or waits, 32 threads and
     * the exclude lists. Elsewhere it uses rsync -a --delete with --exclude options; the trailing
     * separators copy the source's contents into the destination. Each output line goes through
     * onInputContent, which records failed paths in fileNotCopied.
     */
    private boolean mirrorHomeDirectory(List<String> toExclude, List<String> toExcludeFiles, Map<String, String> fileNotCopied) {
        int exitCode;
        try {
            upd_logger.log(Level.INFO, "UpgradeManagerService.mirrorHomeDirectory() :: isMickeyFo [ {0} ] :: masterInstallationDir [ {1} ] :: toExclude [ {2} ] :: toExcludeFiles [ {3} ]", new Object[]{isMickeyFo, masterInstallationDir, toExclude, toExcludeFiles});

            List<String> commandList = new ArrayList<>();
            String destination = new File(UpgradeManagerConstants.rootDir).getCanonicalPath();

            // A Robocopy.exe in rootDir/bin is deleted first. If that fails, the mirror is not
            // attempted and false is returned.
            if (isWindows) {
                File roboCopyFile = new File(UpgradeManagerConstants.rootDir + File.separator + "bin" + File.separator + "Robocopy.exe");
                if (roboCopyFile.exists()) {
                    boolean delStatus = roboCopyFile.delete();
                    if (!delStatus) {
                        return false;
                    }
                }
                commandList.add(System.getenv("SystemRoot") + File.separator + "System32" + File.separator + "robocopy");
                commandList.add(masterInstallationDir);
                commandList.add(destination);
                commandList.add("/MIR");
                commandList.add("/tee");
                if (toExclude != null && !toExclude.isEmpty()) {
                    commandList.add("/XD");
                    commandList.addAll(toExclude);
                }
                if (toExcludeFiles != null && !toExcludeFiles.isEmpty()) {
                    commandList.add("/XF");
                    commandList.addAll(toExcludeFiles);
                }
                commandList.add("/MT:32");
                commandList.add("/R:0");
                commandList.add("/W:0");
            } else {
                commandList.add("rsync");
                commandList.add("-a");
                commandList.add("--delete");
                commandList.add("-v");
                commandList.add("--numeric-ids");
                if (toExclude != null) {
                    toExclude.forEach(dir -> {
                        commandList.add("--exclude=" + dir);
                    });
                }
                if (toExcludeFiles != null) {
                    toExcludeFiles.forEach(file -> {
                        commandList.add("--exclude=" + file);
                    });
                }
                commandList.add(masterInstallationDir + File.separator);
                commandList.add(destination + File.separator);
            }
            upd_logger.log(Level.INFO, "UpgradeManagerService.mirrorHomeDirectory() :: Mirroring command to be executed: {0}", commandList);

            exitCode = -1;
            Process process = null;
            try {
                ProcessBuilder pb = new ProcessBuilder();
                pb.command(commandList);
                pb.redirectErrorStream(true);
                process = pb.start();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        onInputContent(line, fileNotCopied);
                    }
                }
                // The output is read to its end before waiting, so the child never blocks on a
                // full pipe.
                process.waitFor();
                exitCode = process.exitValue();
            } catch (Exception ex) {
                upd_logger.log(Level.SEVERE, "UpgradeManagerService.mirrorHomeDirectory() :: Exception occurred while executing the mirror command", ex);
            } finally {
                if (process != null && process.isAlive()) {
                    process.destroy();
                }
            }
            upd_logger.log(Level.INFO, "UpgradeManagerService.mirrorHomeDirectory() :: Exit code of the mirror command [ {0} ]", exitCode);
            // rsync counts as successful only with exit code 0.
            if(!isWindows){
                return exitCode == 0;
            }
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "UpgradeManagerService.mirrorHomeDirectory() :: Exception occurred while mirroring the home directory", ex);
            return false;
        }
        // robocopy results are judged by range. -1 (no run) and 7 to 16 count as failure; 0 to 6
        // and anything above 16 count as success. Example: 1 gives true, 8 gives false.
        return !(exitCode == -1 || (exitCode > 6 && exitCode < 17));
    }
    
    /**
     * Builds the filesNotCopied value. Each failed path is made relative to destination when it
     * starts with it, otherwise to source, then grouped under its parent directory as
     * dir=[name1,name2], with groups joined by ", ". A path that cannot be read is treated as a
     * directory and replaced by its parent. Example with source D:\peer: a readable
     * D:\peer\conf\a.xml gives conf=[a.xml], and an unreadable D:\peer\logs\x.txt gives logs=[]. A
     * path on another root makes relativize throw.
     */
    private String getRelativePathStringFromList(Set<String> fileList, String source, String destination) throws Exception{
        Map<String, List<String>> dirToFiles = new LinkedHashMap<>();
        for (String pathStr : fileList) {
            File file = new File(pathStr.trim());
            File homeDirPath = new File(source);
            if(pathStr.trim().startsWith(destination)){
                homeDirPath = new File(destination);
            }
            Path relPath = homeDirPath.toPath().relativize(file.toPath());
            String normalizedRelPath = relPath.toString().replace(File.separatorChar, '/');
            Path parentPath = relPath.getParent();

            boolean isDirectory;
            try {
                BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                isDirectory = attrs.isDirectory();
            } catch (Exception e) {
                isDirectory = true;
                normalizedRelPath = parentPath == null ? "" : parentPath.toString().replace(File.separatorChar, '/');
            }

            if (isDirectory) {
                dirToFiles.computeIfAbsent(normalizedRelPath, k -> new ArrayList<>());
            } else {
                String parent = parentPath == null ? "" : parentPath.toString().replace(File.separatorChar, '/');
                // A comma inside a file name is written as \, so it stays apart from the list
                // separator.
                dirToFiles.computeIfAbsent(parent, k -> new ArrayList<>())
                        .add(file.getName().replace(",", "\\,"));
            }
        }
        String syncFailureList = dirToFiles.entrySet().stream()
                .map(e -> e.getKey() + "=[" + String.join(",", e.getValue()) + "]")
                .collect(Collectors.joining(", "));
        upd_logger.log(Level.INFO, "UpgradeManagerService.getRelativePathStringFromList() :: syncFailureList :: {0}", syncFailureList);
        return syncFailureList;
    }
    
    /**
     * Picks failed paths out of one robocopy output line. Lines without ERROR, and lines
     * containing ERROR:, are ignored. An Invalid Parameter line takes its path from the seventh
     * word onward, with quotes removed, and gets code 1000. A normal error line has ERROR as its
     * third word and goes straight to processLine. When ERROR sits elsewhere but is followed by a
     * number and a parenthesised word, two placeholder words are put in front so the code again
     * sits at index 3.
     */
    private void onInputContent(String line, Map<String, String> fileNotCopied) throws Exception {
        upd_logger.log(Level.INFO, "UpgradeManagerService.onInputContent() :: {0}", line);
        if (line == null || !line.contains("ERROR") || line.contains("ERROR:")) {
            return;
        }
        upd_logger.log(Level.INFO, "UpgradeManagerService.onInputContent() :: Processing the line : {0}", line);
        // Splitting on single spaces keeps runs of spaces as empty words. Joining them back with
        // spaces restores the original spacing, which processLine's pattern relies on.
        List<String> lineList = Arrays.asList(line.split(" "));
        if (line.contains("Invalid Parameter")) {
            if (lineList.size() < 7) {
                return;
            }
            lineList = lineList.subList(6, lineList.size());
            String dirName = String.join(" ", lineList);
            dirName = dirName.trim().replace("\"", "");
            fileNotCopied.putIfAbsent(dirName.trim(), "1000");
            return;
        }
        if (lineList.size() <= 2 || !lineList.get(2).equals("ERROR")) {
            try {
                int errorIndex = lineList.indexOf("ERROR");
                // Example: "    ERROR 32 (0x20) Copying File D:\x\y.dat" starts with four empty
                // words. The line is cut at ERROR and prefixed with dummyDate and dummyTime, so
                // processLine reads 32 at index 3.
                if (lineList.get(errorIndex + 1).matches("\\d+") && lineList.get(errorIndex + 2).trim().startsWith("(") && lineList.get(errorIndex + 2).trim().endsWith(")")) {
                    lineList = new ArrayList<>(lineList.subList(errorIndex, lineList.size()));
                    lineList.add(0, "dummyDate");
                    lineList.add(1, "dummyTime");
                    processLine(lineList, fileNotCopied);
                }
            } catch (IndexOutOfBoundsException ex) {
                upd_logger.log(Level.SEVERE, "UpgradeManagerService.onInputContent() :: IndexOutOfBoundsException occurred while processing the line : {0}", line);
                upd_logger.log(Level.SEVERE, "UpgradeManagerService.onInputContent() :: Exception :: ", ex);
            }
            return;
        }
        processLine(lineList, fileNotCopied);
    }
    
    /**
     * Reads the error code from index 3, or uses -1 when it is not a number. The path starts at
     * the first word containing :\ or \\, that is, a drive or UNC path, and runs to the end of the
     * line. If a second such word follows, the pattern keeps the first path up to the first run of
     * three or more spaces followed by text. Results shorter than two characters are dropped, and
     * putIfAbsent keeps the first code seen for each path.
     */
    private void processLine(List<String> lineList, Map<String, String> fileNotCopied) throws Exception {
        int errorCode;
        try {
            errorCode = Integer.parseInt(lineList.get(3));
        } catch (NumberFormatException ex) {
            upd_logger.log(Level.SEVERE, "UpgradeManagerService.processLine() :: NumberFormatException occurred while parsing the error code from the line : {0}", lineList);
            upd_logger.log(Level.SEVERE, "UpgradeManagerService.processLine() :: Exception :: ", ex);
            errorCode = -1;
        }
        
        boolean dirNameFound = false;
        boolean multipleFilePathFound = false;
        StringBuilder dirName = new StringBuilder();
        for (String word : lineList) {
            if (word.contains(":\\") || word.contains("\\\\")) {
                if (dirNameFound) {
                    multipleFilePathFound = true;
                }
                dirNameFound = true;
                dirName.append(word).append(" ");
                continue;
            }
            if (dirNameFound) {
                dirName.append(word).append(" ");
            }
        }
        if(dirName.length() < 2){
            return;
        }
        if(multipleFilePathFound){
            Pattern pattern = Pattern.compile("(\\\\\\\\.*?|[a-zA-Z]:\\\\.*?)(?: {3,}\\S|$)");
            Matcher matcher = pattern.matcher(dirName);
            if (matcher.find()) {
                dirName = new StringBuilder(matcher.group(1).trim());
            }
        }
        fileNotCopied.putIfAbsent(dirName.toString().trim(), String.valueOf(errorCode));
    }
    
    /**
     * Loads ABOUT_PROPS. A missing or unreadable file gives an empty object, so BUILD_NUMBER and
     * BUILD_VERSION are sent as empty strings.
     */
    private Properties getCurrentBuildDetails() {
        Properties buildProps = new Properties();
        File buildPropFile = new File(UpgradeManagerConstants.ABOUT_PROPS);
        if (buildPropFile.exists()) {
            try (FileInputStream fis = new FileInputStream(buildPropFile)) {
                buildProps.load(fis);
            } catch (Exception ex) {
                upd_logger.log(Level.SEVERE, "UpgradeManagerService.getCurrentBuildDetails() :: Exception occurred while loading the build properties file ", ex);
            }
        } else {
            upd_logger.log(Level.SEVERE, "UpgradeManagerService.getCurrentBuildDetails() :: The build properties file is not found at the location :: [ {0} ]", buildPropFile.getAbsolutePath());
        }
        upd_logger.log(Level.INFO, "UpgradeManagerService.getCurrentBuildDetails() :: buildProps [ {0} ]", buildProps);
        return buildProps;
    }
    
    
    /**
     * Turns the remarks file into one string for REMARKS. The stored Properties object is read,
     * and its ErrorDetailsList is put under preCheckFailureList in a new Properties object. That
     * object is serialized and Base64-encoded, and each + is replaced with a dot. The file is
     * deleted once read, or at JVM exit if that fails, so remarks are delivered once. A missing
     * file gives an empty string.
     */
    private String getUpgradeFailureRemarks() {
        File file = new File(UpgradeManagerConstants.UPGRADE_FAILURE_REMARKS_FILE);
        String content = "";
        if (file.exists() && file.isFile()) {
            List<Properties> preCheckFailureList = new ArrayList<>();
            try (ITOMObjectInputStream inputStream = new ITOMObjectInputStream(new FileInputStream(file.getAbsolutePath()))) {
                inputStream.setClassName(Properties.class.getName());
                preCheckFailureList = (List) ((Properties) inputStream.readObject()).get("ErrorDetailsList");
            } catch (Exception ex) {
                upd_logger.log(Level.SEVERE, "UpgradeManagerService.getUpgradeFailureRemarks() :: Exception occurred while reading the upgrade failure remarks file ", ex);
            }
            Properties properties = new Properties();
            // If reading failed, preCheckFailureList is still the empty list and is encoded as
            // non-empty remarks. A file without ErrorDetailsList leaves null, which put rejects,
            // so content stays empty.
            properties.put("preCheckFailureList", preCheckFailureList);
            try {          
               try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        ObjectOutputStream stringOutputStream = new ObjectOutputStream(baos);) {			
                    stringOutputStream.writeObject(properties);
                    content = Base64.getEncoder().encodeToString(baos.toByteArray());
                    content = content.replaceAll("\\+", ".");
                }
            } catch (Exception ex) {
                upd_logger.log(Level.SEVERE, "UpgradeManagerService.getUpgradeFailureRemarks() :: Exception occurred while reading the upgrade failure remarks ", ex);
            } finally {
                boolean isDeleted = file.delete();
                if(!isDeleted) {
                    file.deleteOnExit();
                }
            }
            upd_logger.log(Level.INFO, "UpgradeManagerService.getUpgradeFailureRemarks() :: content [ {0} ]", content);
            return content;
        }
        upd_logger.log(Level.INFO, "UpgradeManagerService.getUpgradeFailureRemarks() :: The upgrade failure remarks file is not found at the location :: [ {0} ]", file.getAbsolutePath());
        return content;
    }
    
    /**
     * Adds one [IP, role] pair per row, with an empty string for a null IP. DR rows are all
     * STANDBY. Otherwise only the first row is ACTIVE, so the query's order decides which node
     * that is. A failure keeps the pairs already added.
     */
    private void fetchAndAddProbeEntries(String query, List<List<String>> lastServingProbes, boolean isDRService) {
        try (PreparedStatement ps = getConnection(false).prepareStatement(query);
                ResultSet rs = ps.executeQuery()) {
            int idx = 0;
            while (rs.next()) {
                String ip = rs.getString("IP");
                List<String> entry = new ArrayList<>();
                entry.add(ip != null ? ip : "");
                if(isDRService){
                    entry.add("STANDBY");
                }
                else{
                    entry.add(idx == 0 ? "ACTIVE" : "STANDBY");
                }
                lastServingProbes.add(entry);
                idx++;
            }
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "UpgradeManagerService.fetchAndAddProbeEntries() :: Exception occurred while fetching the last serving probes ", ex);
        }
    }
    
    /**
     * Only a failover probe reports. The failover query sorts by LASTSERVINGTIME, newest first
     * with nulls last, so the node that served most recently becomes ACTIVE. Multi-node setups
     * then append their DR nodes as STANDBY before a single send to the central server.
     */
    private void sendLastServingProbeDetailsToCentral() {
        upd_logger.log(Level.INFO, "UpgradeManagerService.sendLastServingProbeDetailsToCentral() :: Sending the last serving probes details to central.");
        if (isFOS && isProbe) {
            initRegionalPPMDownloader();
            List<List<String>> lastServingProbes = new ArrayList<>();
            try {
                String fosQuery = "SELECT IP, LASTSERVINGTIME FROM FOSNODEDETAILS ORDER BY CASE WHEN LASTSERVINGTIME IS NULL THEN 1 ELSE 0 END, LASTSERVINGTIME DESC";
                fetchAndAddProbeEntries(fosQuery, lastServingProbes, false);
                if (isMultiNodeFOS) {
                    String drQuery =  "SELECT hn.IP, hn.NODE_ID, hn.DC, hnd.LASTSERVINGTIME FROM HADRNODEDETAILS hnd INNER JOIN HADRNODES hn ON hnd.NODE_ID = hn.NODE_ID";
                    fetchAndAddProbeEntries(drQuery, lastServingProbes, true);
                    upd_logger.log(Level.INFO, "UpgradeManagerService.sendLastServingProbeDetailsToCentral() :: lastServingProbes after DR nodes : {0}", lastServingProbes);
                }
                upd_logger.log(Level.INFO, "UpgradeManagerService.sendLastServingProbeDetailsToCentral() :: lastServingProbes built : {0}", lastServingProbes);
                RegionalUpgradeManagerUtil.getInstance().sendDataToCentral(convertLastServingProbesListToProperties(lastServingProbes));
            } catch (Exception ex) {
                upd_logger.log(Level.SEVERE, "UpgradeManagerService.sendLastServingProbeDetailsToCentral() :: Exception occurred while sending the last serving probe details to central ", ex);
            }
        } else {
            upd_logger.log(Level.INFO, "UpgradeManagerService.sendLastServingProbeDetailsToCentral() :: The server is not in FOS mode or not a probe. Hence, not sending the last serving probe details to central.");
        }
    }
    
    /**
     * Flattens the pairs into numbered keys. Example with two pairs: LAST_SERVING_PROBE_COUNT=2,
     * LAST_SERVING_PROBE_0_HOSTNAME and LAST_SERVING_PROBE_0_STATUS=ACTIVE,
     * LAST_SERVING_PROBE_1_STATUS=STANDBY, plus ProbeID. A null probeID makes setProperty throw
     * after the entries are set, and the object is returned without ProbeID.
     */
    private Properties convertLastServingProbesListToProperties(List<List<String>> lastServingProbes) {
        Properties props = new Properties();
        try {
            props.setProperty("LAST_SERVING_PROBE_COUNT", String.valueOf(lastServingProbes.size()));
            for (int i = 0; i < lastServingProbes.size(); i++) {
                List<String> entry = lastServingProbes.get(i);
                props.setProperty("LAST_SERVING_PROBE_" + i + "_HOSTNAME", entry.get(0));
                props.setProperty("LAST_SERVING_PROBE_" + i + "_STATUS", entry.get(1));
            }
            props.setProperty("ProbeID", probeID);
            upd_logger.log(Level.INFO, "UpgradeManagerService.convertLastServingProbesListToProperties() :: Converted {0} probe entries to Properties", lastServingProbes.size());
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "UpgradeManagerService.convertLastServingProbesListToProperties() :: Exception occurred while converting last serving probes to Properties ", ex);
        }
        upd_logger.log(Level.INFO, "UpgradeManagerService.convertLastServingProbesListToProperties() :: Final Properties object to be sent to central :: {0}", props);
        return props;
    }

    /**
     * Moves the virtual host name's DNS A record around the upgrade, keeping its state in static
     * fields. initFromEnv must run before bindVHN, and unbindVHN later reuses what it loaded.
     * DNS_TYPE picks the back end: a PowerShell remote session to the domain controller for one
     * value, a TSIG-signed dynamic DNS update through dnsjava for the other. bindVHN deletes the
     * existing A records and then inserts one for LOCAL_IPV4; unbindVHN only deletes.
     */
    private static class UpgradeVHNHandler {

        private static Properties vhnProps;
        private static boolean isVHNConfigured = false;

        /**
         * Reads the VHN_ variables only when isVHNConfigured is true. Unset variables become empty
         * strings, which validateVHNProps then rejects.
         */
        private static void initFromEnv() {
            upd_logger.log(Level.INFO, "UpgradeVHNHandler.initFromEnv() :: Entering");
            isVHNConfigured = Boolean.parseBoolean(System.getenv("isVHNConfigured"));
            if (!isVHNConfigured) {
                upd_logger.log(Level.INFO, "UpgradeVHNHandler.initFromEnv() :: Exiting. VHN not configured.");
                return;
            }
            Properties props = new Properties();
            props.setProperty("DNS_TYPE", getEnvOrEmpty("VHN_DNS_TYPE"));
            props.setProperty("DNS_ZONE", getEnvOrEmpty("VHN_DNS_ZONE"));
            props.setProperty("DOMAIN_CONTROLLER", getEnvOrEmpty("VHN_DOMAIN_CONTROLLER"));
            props.setProperty("USERKEY", getEnvOrEmpty("VHN_USERKEY"));
            props.setProperty("USERVALUE", getEnvOrEmpty("VHN_USERVALUE"));
            props.setProperty("VIRTUAL_HOSTNAME", getEnvOrEmpty("VHN_VIRTUAL_HOSTNAME"));
            props.setProperty("LOCAL_IPV4", getEnvOrEmpty("VHN_LOCAL_IPV4"));
            vhnProps = props;
            upd_logger.log(Level.INFO, "UpgradeVHNHandler.initFromEnv() :: Exiting. VHN props loaded successfully.");
        }

        /**
         * The insert is attempted even when the delete failed; only a failed validation skips
         * both.
         */
        private static void bindVHN() {
            upd_logger.log(Level.INFO, "UpgradeVHNHandler.bindVHN() :: Entering");
            if (!validateVHNProps()) {
                upd_logger.log(Level.WARNING, "UpgradeVHNHandler.bindVHN() :: VHN properties validation failed. Skipping VHN bind.");
                return;
            }

            try {
                boolean deleteSuccess = deleteDNSRecord();
                boolean insertSuccess = insertDNSRecord();
                upd_logger.log(Level.INFO, "UpgradeVHNHandler.bindVHN() :: deleteSuccess [ {0} ] insertSuccess [ {1} ]", new Object[]{deleteSuccess, insertSuccess});
            } catch (Exception ex) {
                upd_logger.log(Level.WARNING, "UpgradeVHNHandler.bindVHN() :: Failed to bind VHN during upgrade", ex);
            }

            upd_logger.log(Level.INFO, "UpgradeVHNHandler.bindVHN() :: Exiting");
        }

        /**
         * Skips validation and only needs initFromEnv to have loaded properties. An empty DNS_TYPE
         * then takes the unknown-type branch.
         */
        private static void unbindVHN() {
            upd_logger.log(Level.INFO, "UpgradeVHNHandler.unbindVHN() :: Entering");
            if (!isVHNConfigured || vhnProps == null) {
                upd_logger.log(Level.INFO, "UpgradeVHNHandler.unbindVHN() :: Exiting. VHN not configured.");
                return;
            }

            try {
                boolean deleteSuccess = deleteDNSRecord();
                upd_logger.log(Level.INFO, "UpgradeVHNHandler.unbindVHN() :: deleteSuccess [ {0} ]", deleteSuccess);
            } catch (Exception ex) {
                upd_logger.log(Level.WARNING, "UpgradeVHNHandler.unbindVHN() :: Failed to unbind VHN during upgrade", ex);
            }

            upd_logger.log(Level.INFO, "UpgradeVHNHandler.unbindVHN() :: Exiting");
        }

        /**
         * DNS_TYPE is compared ignoring case. Any other value returns false without contacting a
         * server.
         */
        private static boolean deleteDNSRecord() {
            upd_logger.log(Level.INFO, "UpgradeVHNHandler.deleteDNSRecord() :: Entering");
            String dnsType = vhnProps.getProperty("DNS_TYPE");
            boolean result;
            if ("Microsoft".equalsIgnoreCase(dnsType)) {
                result = deleteDNSRecordWindows();
            } else if ("Bind".equalsIgnoreCase(dnsType)) {
                result = deleteDNSRecordLinux();
            } else {
                upd_logger.log(Level.WARNING, "UpgradeVHNHandler.deleteDNSRecord() :: Unknown DNS type [ {0} ]. Skipping.", dnsType);
                result = false;
            }

            upd_logger.log(Level.INFO, "UpgradeVHNHandler.deleteDNSRecord() :: Exiting. result [ {0} ]", result);
            return result;
        }

        /**
         * Same dispatch as deleteDNSRecord. An unknown DNS_TYPE returns false without contacting a
         * server.
         */
        private static boolean insertDNSRecord() {
            upd_logger.log(Level.INFO, "UpgradeVHNHandler.insertDNSRecord() :: Entering");
            String dnsType = vhnProps.getProperty("DNS_TYPE");
            boolean result;
            if ("Microsoft".equalsIgnoreCase(dnsType)) {
                result = insertDNSRecordWindows();
            } else if ("Bind".equalsIgnoreCase(dnsType)) {
                result = insertDNSRecordLinux();
            } else {
                upd_logger.log(Level.WARNING, "UpgradeVHNHandler.insertDNSRecord() :: Unknown DNS type [ {0} ]. Skipping.", dnsType);
                result = false;
            }

            upd_logger.log(Level.INFO, "UpgradeVHNHandler.insertDNSRecord() :: Exiting. result [ {0} ]", result);
            return result;
        }

        /**
         * Builds a PowerShell command that opens a session on the domain controller and removes
         * every A record for the host name in the zone. Credentials travel in the child's
         * MY_USERNAME and MY_SECURE_PASSWORD variables rather than in the command text. Zone and
         * host name are embedded between single quotes. Success is judged by the marker line, not
         * by the exit code.
         */
        private static boolean deleteDNSRecordWindows() {
            upd_logger.log(Level.INFO, "UpgradeVHNHandler.deleteDNSRecordWindows() :: Entering");
            String domainController = vhnProps.getProperty("DOMAIN_CONTROLLER");
            String dnsZone = vhnProps.getProperty("DNS_ZONE");
            String virtualHostName = vhnProps.getProperty("VIRTUAL_HOSTNAME");
            String username = vhnProps.getProperty("USERKEY");
            String password = vhnProps.getProperty("USERVALUE");

            upd_logger.log(Level.INFO, "UpgradeVHNHandler.deleteDNSRecordWindows() :: Removing DNS records for [ {0} ]", virtualHostName);

            List<String> command = new ArrayList<>();
            command.add("powershell.exe");
            command.add("-Command");
            command.add("& {");
            command.add("$Username = $env:MY_USERNAME;");
            command.add("$Password = ConvertTo-SecureString -String $env:MY_SECURE_PASSWORD -AsPlainText -Force;");
            command.add("$Credentials = New-Object System.Management.Automation.PSCredential ($Username, $Password);");
            command.add("$Session = New-PSSession -ComputerName " + domainController + " -Credential $Credentials;");
            command.add("$ZoneName = '" + dnsZone + "';");
            command.add("$newHostName = '" + virtualHostName + "';");
            command.add("Invoke-Command -Session $Session -ScriptBlock {");
            command.add("    param($ZoneName, $newHostName)");
            command.add("    try {");
            command.add("        $records = Get-DnsServerResourceRecord -ZoneName $ZoneName -Name $newHostName -RRType 'A';");
            command.add("        foreach ($record in $records) {");
            command.add("            Remove-DnsServerResourceRecord -ZoneName $ZoneName -InputObject $record -Force;");
            command.add("        }");
            command.add("        Write-Output 'All DNS records removed successfully.'");
            command.add("    } catch {");
            command.add("        Write-Output 'An error occurred: ' + $_.Exception.Message");
            command.add("    }");
            command.add("} -ArgumentList $ZoneName, $newHostName;");
            command.add("Remove-PSSession -Session $Session;");
            command.add("Clear-DnsClientCache;");
            command.add("}");

            boolean result = executeWindowsDNSCommand(command, username, password, "All DNS records removed successfully");
            upd_logger.log(Level.INFO, "UpgradeVHNHandler.deleteDNSRecordWindows() :: Exiting. result [ {0} ]", result);
            return result;
        }

        /**
         * Follows the same pattern as the delete, adding one A record that points the host name at
         * LOCAL_IPV4. The marker line is printed only when PowerShell reports the add as
         * successful through $?.
         */
        private static boolean insertDNSRecordWindows() {
            upd_logger.log(Level.INFO, "UpgradeVHNHandler.insertDNSRecordWindows() :: Entering");
            String domainController = vhnProps.getProperty("DOMAIN_CONTROLLER");
            String dnsZone = vhnProps.getProperty("DNS_ZONE");
            String virtualHostName = vhnProps.getProperty("VIRTUAL_HOSTNAME");
            String localIPv4 = vhnProps.getProperty("LOCAL_IPV4");
            String username = vhnProps.getProperty("USERKEY");
            String password = vhnProps.getProperty("USERVALUE");

            upd_logger.log(Level.INFO, "UpgradeVHNHandler.insertDNSRecordWindows() :: Adding DNS record [ {0} ] -> [ {1} ]", new Object[]{virtualHostName, localIPv4});

            List<String> command = new ArrayList<>();
            command.add("powershell.exe");
            command.add("-Command");
            command.add("& {");
            command.add("$Username = $env:MY_USERNAME;");
            command.add("$Password = ConvertTo-SecureString -String $env:MY_SECURE_PASSWORD -AsPlainText -Force;");
            command.add("$Credentials = New-Object System.Management.Automation.PSCredential ($Username, $Password);");
            command.add("$Session = New-PSSession -ComputerName " + domainController + " -Credential $Credentials;");
            command.add("$ZoneName = '" + dnsZone + "';");
            command.add("$newHostName = '" + virtualHostName + "';");
            command.add("$IPv4Address = '" + localIPv4 + "';");
            command.add("Invoke-Command -Session $Session -ScriptBlock {");
            command.add("    param($ZoneName, $newHostName, $IPv4Address)");
            command.add("    try {");
            command.add("        Add-DnsServerResourceRecordA -ZoneName $ZoneName -Name $newHostName -IPv4Address $IPv4Address;");
            command.add("        if ($?) {");
            command.add("            Write-Output 'DNS record added successfully.'");
            command.add("        } else {");
            command.add("            Write-Output 'Failed to add DNS record.'");
            command.add("        }");
            command.add("    } catch {");
            command.add("        Write-Output 'An error occurred: ' + $_.Exception.Message");
            command.add("    }");
            command.add("} -ArgumentList $ZoneName, $newHostName, $IPv4Address;");
            command.add("Remove-PSSession -Session $Session;");
            command.add("Clear-DnsClientCache;");
            command.add("}");

            boolean result = executeWindowsDNSCommand(command, username, password, "DNS record added successfully");
            upd_logger.log(Level.INFO, "UpgradeVHNHandler.insertDNSRecordWindows() :: Exiting. result [ {0} ]", result);
            return result;
        }

        /**
         * Runs the command with the credentials in its environment and errors merged into output.
         * Returns true when any line contains successMarker, whatever the exit code. Error text
         * such as "An error occurred" never contains the marker, so it yields false.
         */
        private static boolean executeWindowsDNSCommand(List<String> command, String username, String password, String successMarker) {
            upd_logger.log(Level.INFO, "UpgradeVHNHandler.executeWindowsDNSCommand() :: Entering. successMarker [ {0} ]", successMarker);
            Process process = null;
            try {
                ProcessBuilder processBuilder = new ProcessBuilder(command);
                Map<String, String> environment = processBuilder.environment();
                environment.put("MY_USERNAME", username);
                environment.put("MY_SECURE_PASSWORD", password);
                processBuilder.redirectErrorStream(true);
                process = processBuilder.start();
                boolean markerFound = false;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        upd_logger.log(Level.INFO, "UpgradeVHNHandler [PS] :: {0}", line);
                        if (line.contains(successMarker)) {
                            markerFound = true;
                        }
                    }
                }
                int exitCode = process.waitFor();
                upd_logger.log(Level.INFO, "UpgradeVHNHandler :: PowerShell exit code [ {0} ]", exitCode);
                if (markerFound) {
                    upd_logger.log(Level.INFO, "UpgradeVHNHandler.executeWindowsDNSCommand() :: Exiting. result [ true ]");
                    return true;
                }
            } catch (Exception ex) {
                upd_logger.log(Level.SEVERE, "UpgradeVHNHandler :: Error executing PowerShell DNS command", ex);
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }
            upd_logger.log(Level.INFO, "UpgradeVHNHandler.executeWindowsDNSCommand() :: Exiting. result [ false ]");
            return false;
        }

        /**
         * Deletes all A records for the host name with a dynamic update signed by TSIG
         * HMAC-SHA256, using USERKEY as key name and USERVALUE as secret. The fully qualified name
         * is built before the zone gets its trailing dot: host vhn in zone corp gives vhn.corp.
         * and zone corp., and an already dotted zone is left as it is. NOERROR counts as success.
         */
        private static boolean deleteDNSRecordLinux() {
            upd_logger.log(Level.INFO, "UpgradeVHNHandler.deleteDNSRecordLinux() :: Entering");
            String domainController = vhnProps.getProperty("DOMAIN_CONTROLLER");
            String dnsZone = vhnProps.getProperty("DNS_ZONE");
            String virtualHostName = vhnProps.getProperty("VIRTUAL_HOSTNAME");
            String keyName = vhnProps.getProperty("USERKEY");
            String keyValue = vhnProps.getProperty("USERVALUE");

            String fqdn = virtualHostName + "." + dnsZone;
            if (!dnsZone.endsWith(".")) dnsZone = dnsZone + ".";
            if (!fqdn.endsWith(".")) fqdn = fqdn + ".";

            upd_logger.log(Level.INFO, "UpgradeVHNHandler.deleteDNSRecordLinux() :: Deleting DNS record for [ {0} ]", fqdn);

            try {
                Resolver resolver = new SimpleResolver(domainController);
                TSIG tsig = new TSIG(TSIG.HMAC_SHA256, keyName, keyValue);
                resolver.setTSIGKey(tsig);
                Name zoneName = Name.fromString(dnsZone);
                Name name = Name.fromString(fqdn, zoneName);
                Update update = new Update(zoneName);
                update.delete(name, Type.A);
                Message response = resolver.send(update);
                int rcode = response.getRcode();
                if (rcode == Rcode.NOERROR) {
                    upd_logger.log(Level.INFO, "UpgradeVHNHandler.deleteDNSRecordLinux() :: Exiting. Record deleted successfully");
                    return true;
                }
                upd_logger.log(Level.SEVERE, "UpgradeVHNHandler.deleteDNSRecordLinux() :: Failed with rcode [ {0} ]", Rcode.string(rcode));
            } catch (Exception ex) {
                upd_logger.log(Level.SEVERE, "UpgradeVHNHandler.deleteDNSRecordLinux() :: Exception", ex);
            }
            upd_logger.log(Level.INFO, "UpgradeVHNHandler.deleteDNSRecordLinux() :: Exiting. result [ false ]");
            return false;
        }

        /**
         * Adds one A record for the host name in class 1 (IN) with a TTL of 60 seconds, signed the
         * same way as the delete. LOCAL_IPV4 goes through InetAddress.getByName, which parses a
         * literal address and resolves a host name.
         */
        private static boolean insertDNSRecordLinux() {
            upd_logger.log(Level.INFO, "UpgradeVHNHandler.insertDNSRecordLinux() :: Entering");
            String domainController = vhnProps.getProperty("DOMAIN_CONTROLLER");
            String dnsZone = vhnProps.getProperty("DNS_ZONE");
            String virtualHostName = vhnProps.getProperty("VIRTUAL_HOSTNAME");
            String localIPv4 = vhnProps.getProperty("LOCAL_IPV4");
            String keyName = vhnProps.getProperty("USERKEY");
            String keyValue = vhnProps.getProperty("USERVALUE");

            String fqdn = virtualHostName + "." + dnsZone;
            if (!dnsZone.endsWith(".")) dnsZone = dnsZone + ".";
            if (!fqdn.endsWith(".")) fqdn = fqdn + ".";

            upd_logger.log(Level.INFO, "UpgradeVHNHandler.insertDNSRecordLinux() :: Adding DNS record [ {0} ] -> [ {1} ]", new Object[]{fqdn, localIPv4});

            try {
                Resolver resolver = new SimpleResolver(domainController);
                TSIG tsig = new TSIG(TSIG.HMAC_SHA256, keyName, keyValue);
                resolver.setTSIGKey(tsig);
                Name zoneName = Name.fromString(dnsZone);
                Name name = Name.fromString(fqdn, zoneName);
                InetAddress address = InetAddress.getByName(localIPv4);
                long ttl = 60L;
                Record record = new ARecord(name, 1, ttl, address);
                Update update = new Update(zoneName);
                update.add(record);
                Message response = resolver.send(update);
                int rcode = response.getRcode();
                if (rcode == Rcode.NOERROR) {
                    upd_logger.log(Level.INFO, "UpgradeVHNHandler.insertDNSRecordLinux() :: Exiting. Record added successfully");
                    return true;
                }
                upd_logger.log(Level.SEVERE, "UpgradeVHNHandler.insertDNSRecordLinux() :: Failed with rcode [ {0} ]", Rcode.string(rcode));
            } catch (Exception ex) {
                upd_logger.log(Level.SEVERE, "UpgradeVHNHandler.insertDNSRecordLinux() :: Exception", ex);
            }
            upd_logger.log(Level.INFO, "UpgradeVHNHandler.insertDNSRecordLinux() :: Exiting. result [ false ]");
            return false;
        }

        /**
         * Checks every required key instead of stopping at the first gap, so each missing one is
         * logged. Also returns false when initFromEnv has loaded nothing.
         */
        static boolean validateVHNProps() {
            upd_logger.log(Level.INFO, "UpgradeVHNHandler.validateVHNProps() :: Entering");
            if (!isVHNConfigured || vhnProps == null) {
                upd_logger.log(Level.WARNING, "UpgradeVHNHandler.validateVHNProps() :: Exiting. VHN is not configured or props not loaded.");
                return false;
            }

            String[] requiredKeys = {
                "DNS_TYPE", "DNS_ZONE", "DOMAIN_CONTROLLER",
                "VIRTUAL_HOSTNAME", "USERKEY", "USERVALUE", "LOCAL_IPV4"
            };

            boolean allValid = true;
            for (String key : requiredKeys) {
                String value = vhnProps.getProperty(key);
                if (value == null || value.trim().isEmpty()) {
                    upd_logger.log(Level.WARNING, "UpgradeVHNHandler.validateVHNProps() :: Missing or empty property [ {0} ]", key);
                    allValid = false;
                }
            }

            upd_logger.log(Level.INFO, "UpgradeVHNHandler.validateVHNProps() :: Exiting. allValid [ {0} ]", allValid);
            return allValid;
        }

        /**
         * Turns an unset variable into an empty value, because Properties does not accept null.
         */
        private static String getEnvOrEmpty(String key) {
            String val = System.getenv(key);
            return val != null ? val : "";
        }
    }
}
