package com.calvodex.itom.webserver;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.itom.framework.concurrent.ITOMThread;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentDataProcessor;
import com.calvodex.opmanager.agent.AgentDiscoveryHandler;
import com.calvodex.opmanager.agent.AgentFileCountNotifier;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.agent.tracker.AgentEventSyncHandler;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.ITOMAccessLogValve;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.me.appmanager.CommonUtil;
import com.calvodex.itom.postgres.migrate.historical.PGHistoricalMigrateUtil;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.calvodex.itom.postgres.scheduler.PGQueryManager;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.DBAType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBARestartExecutor;
import com.calvodex.itom.healthchecker.dbanalyzer.DBAStarter;
import com.calvodex.itom.upgrade.handlers.UpgradeManagerUtil;
import com.calvodex.opmanager.OpManagerService;
import com.calvodex.server.websocket.NCEndPoint;
import javax.websocket.server.ServerContainer;

/**
 * Starts the server program: embedded Tomcat on the loopback port WEBSERVER_PORT of conf/port.properties,
 * with the web application of src/main/webapp, the agents' websocket, the agent conf folder at /agent/conf
 * and the access-log valve on the host.
 */
public class ITOMWebServer
{
    private static final Logger LOGGER = Logger.getLogger("ITOMWebServer");

    private Tomcat tomcat;

    private Scheduler scheduler;

    private PGHistoricalMigrateUtil pgHistoricalMigrateUtil;

    public static void main(String[] args) throws Exception
    {
        if (args.length > 0 && "dbhealthcheck".equals(args[0]))
        {
            // One database health check of the STANDALONE settings; exits 0 when it passed.
            if (System.getProperty("server.home") == null)
            {
                System.setProperty("server.home", new File("server").getAbsolutePath());
            }
            // The analyser opens its own connection, so the persistence layer's first use (schema.sql) comes first.
            RelationalAPI.getInstance().getConnection().close();
            Properties dbaProps = new Properties();
            dbaProps.put("DBAType", DBAType.STANDALONE);
            System.exit(new DBAStarter(DBAType.STANDALONE).doDBHealthCheck(dbaProps) ? 0 : 1);
        }
        ITOMWebServer server = new ITOMWebServer();
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        server.tomcat.getServer().await();
    }

    public void start() throws Exception
    {
        if (System.getProperty("server.home") == null)
        {
            System.setProperty("server.home", new File("server").getAbsolutePath());
        }
        File home = new File(System.getProperty("server.home"));
        if (System.getProperty("server.dir") == null)
        {
            System.setProperty("server.dir", home.getAbsolutePath());
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(home, "conf" + File.separator + "port.properties")))
        {
            props.load(in);
        }
        tomcat = new Tomcat();
        tomcat.setAddDefaultWebXmlToWebapp(false);
        tomcat.setBaseDir(new File(home, "work").getAbsolutePath());
        tomcat.setHostname("127.0.0.1");
        tomcat.setPort(Integer.parseInt(props.getProperty("WEBSERVER_PORT").trim()));
        tomcat.getConnector().setProperty("address", "127.0.0.1");

        ITOMAccessLogValve valve = new ITOMAccessLogValve();
        valve.setDirectory(new File(home, "logs").getAbsolutePath());
        valve.setPattern("date time cs-method cs-uri cs-uri-stem cs-uri-query cs(User-Agent) sc-status");
        valve.setBuffered(false);
        tomcat.getHost().getPipeline().addValve(valve);
        // The Unix agent handlers' wrapper log goes to logs/opm.
        new File(home, "logs" + File.separator + "opm").mkdirs();

        Context context = tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
        context.setParentClassLoader(ITOMWebServer.class.getClassLoader());
        // The files the server makes for agents (the queryconf bundles) are fetched from /agent/conf.
        File agentConf = new File(FileConstants.MONAGENT_CONF_DIR);
        agentConf.mkdirs();
        Context agentConfContext = tomcat.addContext("/agent/conf", agentConf.getAbsolutePath());
        Tomcat.addServlet(agentConfContext, "default", new DefaultServlet());
        agentConfContext.addServletMappingDecoded("/", "default");
        // The websocket filter only sees requests that a servlet maps.
        Tomcat.addServlet(context, "ncendpoint", new DefaultServlet());
        context.addServletMappingDecoded("/ncendpoint/*", "ncendpoint");
        // The API key that agents present is made on the first start, before the port opens.
        AgentUtil.getMonAgentAuthKey();
        tomcat.start();
        ((ServerContainer) context.getServletContext().getAttribute(ServerContainer.class.getName())).addEndpoint(NCEndPoint.class);

        // The daily check of long-running database sessions books its first run for the next midnight.
        scheduler = Scheduler.createScheduler("PGQueryManager", 1);
        scheduler.start();
        PGQueryManager pgQueryManager = new PGQueryManager(scheduler);
        scheduler.scheduleTask(pgQueryManager, pgQueryManager.getNextScheduleTime(pgQueryManager.scheduleHour, pgQueryManager.scheduleMinute));
        startDatabaseAnalyzer();
        // The agent request queue, then the agent handlers, each on its own thread.
        AgentRequestHandler.getInstance();
        AgentUpgradeHandler.getInstance();
        new ITOMThread(AgentAvailabilityHandler.getInstance(), "AgentAvailabilityHandler").start();
        new ITOMThread(AgentStatusHandler.getInstance(), "AgentStatusHandler").start();
        new ITOMThread(AgentDiscoveryHandler.getInstance(), "AgentDiscoveryHandler").start();
        new ITOMThread(AgentEventSyncHandler.getInstance(), "AgentEventSyncHandler").start();
        // Agent data files left from the last run are queued again; the data-file flood check is scheduled.
        AgentDataProcessor.getInstance().processLeftOverFiles();
        AgentFileCountNotifier.startScheduler();

        // After a PostgreSQL upgrade (its record conf/pgmigrate_129.properties), the tables whose data moves later
        // and the plug-in product's database are moved from the old server in the background.
        if (new File(home, "conf" + File.separator + "pgmigrate_129.properties").exists())
        {
            pgHistoricalMigrateUtil = PGHistoricalMigrateUtil.getInstance();
            Thread pgHistoricalMigrate = new Thread(() -> {
                pgHistoricalMigrateUtil.scheduleFetcher();
                if (CommonUtil.isAppManagerInstalled())
                {
                    pgHistoricalMigrateUtil.checkForAPMPGMigrateStatus();
                }
            }, "PGHistoricalMigrate");
            pgHistoricalMigrate.start();
        }
        // The upgrade manager's startup actions for this server's role: the primary clears the statuses of a finished
        // upgrade and resumes the health check; a standby also listens for the failover upgrade tasks.
        if (StartupHandlerUtil.getInstance().isPrimaryServer())
        {
            UpgradeManagerUtil.getInstance().doPrimaryStartupActions();
        }
        else
        {
            UpgradeManagerUtil.getInstance().doStandbyStartupActions();
        }
        OpManagerService.serverStartedCompletely = true;
        LOGGER.log(Level.INFO, "Server started on 127.0.0.1:{0}", String.valueOf(tomcat.getConnector().getLocalPort()));
    }

    /**
     * Applies the database repairs a run deferred to this start, then schedules the periodic
     * database scan when the SCHEDULER type of conf/dbataskconfig.xml is enabled.
     */
    private void startDatabaseAnalyzer()
    {
        try
        {
            File conf = new File(System.getProperty("server.home"), "conf");
            if (new File(conf, "restartDBAAction.properties").exists())
            {
                DBARestartExecutor.getInstance().checkAndPerformRestartAction();
            }
            File taskConfig = new File(conf, "dbataskconfig.xml");
            if (!taskConfig.exists())
            {
                return;
            }
            boolean enabled = false;
            NodeList types = XmlUtil.parseXML(taskConfig.getPath()).getElementsByTagName("type");
            for (int i = 0; i < types.getLength(); i++)
            {
                Element type = (Element) types.item(i);
                enabled |= DBAType.SCHEDULER.toString().equals(type.getAttribute("name")) && Boolean.parseBoolean(type.getAttribute("enabled"));
            }
            if (!enabled)
            {
                return;
            }
            Properties dbaProps = new Properties();
            dbaProps.put("DBAType", DBAType.SCHEDULER);
            new DBAStarter(DBAType.SCHEDULER).invokeScheduler(dbaProps);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while starting the database analyzer", e);
        }
    }

    public void stop()
    {
        try
        {
            scheduler.stop();
            AgentRequestHandler.getInstance().shutDown();
            AgentEventSyncHandler.getInstance().shutdown();
            AgentAvailabilityHandler.getInstance().shutdown();
            if (pgHistoricalMigrateUtil != null)
            {
                pgHistoricalMigrateUtil.stopDBServerExternally();
            }
            tomcat.stop();
            tomcat.destroy();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while stopping the server", e);
        }
    }
}
