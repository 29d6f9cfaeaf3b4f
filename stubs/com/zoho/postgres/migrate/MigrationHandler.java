// Stand-in for the migration tool's engine: pipes pg_dump of the old database into psql on the new one (the tables
// that the listeners of conf/pgmigratelistener-config.xml defer without their data, as the skip list), then
// calls the DBHandler and SanityTester plug-ins named by the install properties "db.handler" and "sanity.tester".
package com.zoho.postgres.migrate;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.persistence.UpdateManagerUtil;
import com.calvodex.itom.postgres.migrate.listener.PGMigrateListener;

import java.net.URI;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.ds.PGSimpleDataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MigrationHandler {

    private static final Logger LOGGER = Logger.getLogger(MigrationHandler.class.getName());

    public MigrationResult upgrade(MigrationConfig config) throws Exception {
        Properties oldDB = withPort(config.getOldDBProps());
        Properties newDB = withPort(config.getNewDBProps());
        MigrationStatus status = MigrationStatus.getStatus();
        if (config.getOldVersion() == null) {
            config.setOldVersion(new PGVersion(serverVersion(oldDB)));
        }
        if (config.getNewVersion() == null) {
            config.setNewVersion(new PGVersion(serverVersion(newDB)));
        }
        status.setOldVersion(config.getOldVersion());
        status.setNewVersion(config.getNewVersion());
        List<String> tables = listTables(oldDB.getProperty("url"), oldDB.getProperty("username"), oldDB.getProperty("password"));
        List<String> skipTables = deferredTables(oldDB, tables);
        tables.removeAll(skipTables);
        status.setTables(tables);
        status.setSkipTables(skipTables);
        status.setStartTime(System.currentTimeMillis());
        List<String> dumpOptions = new ArrayList<>(List.of("--no-owner", "--no-privileges"));
        skipTables.forEach(table -> dumpOptions.add("--exclude-table-data=\"" + table + "\""));
        List<ProcessBuilder> pipe = List.of(command(oldDB, "pg_dump", dumpOptions.toArray(new String[0])), command(newDB, "psql", "-q", "-o", "/dev/null", "-v", "ON_ERROR_STOP=1"));
        List<Process> processes = ProcessBuilder.startPipeline(pipe);
        int exitCode = 0;
        for (Process process : processes) {
            exitCode = Math.max(exitCode, process.waitFor());
        }
        status.setEndTime(System.currentTimeMillis());
        LOGGER.log(Level.INFO, "MigrationHandler.upgrade() :: pg_dump | psql exit code :: {0}", exitCode);
        if (exitCode != 0) {
            return new MigrationResult(false, "pg_dump | psql exited with " + exitCode);
        }
        Properties props = config.getProperties();
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(newDB.getProperty("url"));
        dataSource.setUser(newDB.getProperty("username"));
        dataSource.setPassword(newDB.getProperty("password"));
        ((DBHandler) Class.forName(props.getProperty("db.handler")).getDeclaredConstructor().newInstance()).postHandle(null, dataSource);
        DefaultSanityTester tester = (DefaultSanityTester) Class.forName(props.getProperty("sanity.tester")).getDeclaredConstructor().newInstance();
        if (!tester.testSanity(oldDB, newDB)) {
            return new MigrationResult(false, "sanity failed for " + status.getSanityFailedTables());
        }
        return new MigrationResult(true, status.getTables().size() + " tables migrated");
    }

    /**
     * Undoes upgrade: drops from the new database every table of the old one.
     */
    public void downgrade(MigrationConfig config) throws Exception {
        Properties oldDB = config.getOldDBProps();
        Properties newDB = config.getNewDBProps();
        try (Connection connection = DriverManager.getConnection(newDB.getProperty("url"), newDB.getProperty("username"), newDB.getProperty("password"));
             Statement statement = connection.createStatement()) {
            for (String table : listTables(oldDB.getProperty("url"), oldDB.getProperty("username"), oldDB.getProperty("password"))) {
                statement.execute("DROP TABLE IF EXISTS \"" + table + "\" CASCADE");
            }
        }
    }

    static List<String> listTables(String url, String user, String password) throws Exception {
        List<String> tables = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url, user, password);
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT table_name FROM information_schema.tables WHERE table_schema = 'public' AND table_type = 'BASE TABLE' ORDER BY table_name")) {
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        return tables;
    }

    /**
     * The old database's tables (stored names) that a listener's getTableDetails names, in any case.
     */
    private static List<String> deferredTables(Properties db, List<String> tables) throws Exception {
        List<String> names = new ArrayList<>();
        NodeList listeners = XmlUtil.parseXML(Paths.get(UpdateManagerUtil.getServerDir(), "conf", "pgmigratelistener-config.xml").toFile()).getDocumentElement().getElementsByTagName("*");
        try (Connection connection = DriverManager.getConnection(db.getProperty("url"), db.getProperty("username"), db.getProperty("password"))) {
            for (int i = 0; i < listeners.getLength(); i++) {
                PGMigrateListener listener = (PGMigrateListener) Class.forName(((Element) listeners.item(i)).getAttribute("classname")).getDeclaredConstructor().newInstance();
                for (Object list : listener.getTableDetails(connection).values()) {
                    ((List<?>) list).forEach(table -> names.add(table.toString().toLowerCase()));
                }
            }
        }
        return tables.stream().filter(table -> names.contains(table.toLowerCase())).toList();
    }

    private static String serverVersion(Properties db) throws Exception {
        try (Connection connection = DriverManager.getConnection(db.getProperty("url"), db.getProperty("username"), db.getProperty("password"))) {
            return connection.getMetaData().getDatabaseProductVersion();
        }
    }

    /**
     * The settings as the plug-ins take them: "url", "username", "password" and the "Port" of the url.
     */
    private static Properties withPort(Properties db) {
        Properties props = new Properties();
        props.putAll(db);
        props.put("Port", URI.create(db.getProperty("url").substring(5)).getPort());
        return props;
    }

    private static ProcessBuilder command(Properties db, String tool, String... options) {
        URI uri = URI.create(db.getProperty("url").substring(5));
        List<String> cmd = new ArrayList<>(List.of(tool, "-h", uri.getHost(), "-p", String.valueOf(uri.getPort()), "-U", db.getProperty("username"), "-d", uri.getPath().substring(1)));
        cmd.addAll(List.of(options));
        ProcessBuilder builder = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.environment().put("PGPASSWORD", db.getProperty("password"));
        return builder;
    }
}
