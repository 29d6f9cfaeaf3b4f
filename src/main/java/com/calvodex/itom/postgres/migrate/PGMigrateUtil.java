/*
 * Shared helpers for the migration, reached through a lazily created singleton.
 * getPGMigrateListenerList builds listener objects by reflection from an XML config under the
 * server directory. The JDBC close helpers and the properties load and store methods log failures
 * instead of throwing them. updateAPMPGMigrateStatusInDB keeps a single-row status record in a
 * details table; status 2 resets that record and later statuses update it. copyCStoreFiles copies
 * CStore extension files from the product package into a new PostgreSQL install when that
 * install's config preloads cstore_fdw, and outside Windows it runs chmod on the copied files
 * through setPermission.
 */
package com.calvodex.itom.postgres.migrate;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itom.postgres.migrate.listener.PGMigrateListener;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PGMigrateUtil {

    private static final Logger LOGGER = Logger.getLogger(PGMigrateUtil.class.getName());
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static PGMigrateUtil pgMigrateUtil = null;
    public static final int CURRENT_ITOM_MAJOR_PG_MIGRATE_RELEASE_VERSION =  129000;
    public static final int PREVIOUS_ITOM_MAJOR_PG_MIGRATE_RELEASE_VERSION =  127000;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized PGMigrateUtil getInstance(){
        if(pgMigrateUtil == null){
            pgMigrateUtil = new PGMigrateUtil();
        }
        return pgMigrateUtil;
    }

    private String getServerDir() {
        return System.getProperty("server.dir");
    }

    protected List<PGMigrateListener> getPGMigrateListenerList() {
        // The config path is server.dir/conf/pgmigratelistener-config.xml, resolved from the
        // server.dir system property.
        String fileName = Paths.get(getServerDir(), "conf", "pgmigratelistener-config.xml").toFile().getAbsolutePath();
        List<PGMigrateListener> list = new ArrayList<>();
        try {
            Document doc = XmlUtil.parseXML(fileName);
            // Only two levels are walked: the document's children (the root element) and their
            // children. Each element child at that depth becomes one listener, while text and
            // comment nodes are skipped and deeper elements are never read.
            NodeList children = doc.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                NodeList subchild = children.item(i).getChildNodes();
                for (int j = 0; j < subchild.getLength(); j++) {
                    Node ele = subchild.item(j);
                    if (ele.getNodeType() == Node.ELEMENT_NODE) {
                        Element attrs = (Element) ele;
                        String modulename = attrs.getAttribute("modulename");
                        String classname = attrs.getAttribute("classname");
                        LOGGER.log(Level.INFO, "PGMigrateUtil.getPGMigrateListenerList() :: moduleName [ {0} ], classname [ {1} ]", new Object[]{modulename, classname});
                        // The class named by the classname attribute is loaded and built through
                        // its no-argument constructor, then tagged with the modulename attribute.
                        PGMigrateListener pgMigrateListener = (PGMigrateListener) Class.forName(classname).newInstance();
                        pgMigrateListener.setModuleName(modulename);
                        list.add(pgMigrateListener);
                    }
                }
            }
            return list;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while trying to parse pgmigratelistener-config.xml ", e);
        }
        // Any failure, including a single bad class name, discards the whole list and returns
        // null, whereas a config with no listener elements yields an empty list; callers must tell
        // the two apart.
        return null;
    }

    /**
     * Closes the result set before its statement; each close handles null and logs its own
     * failure, so the second close always runs.
     */
    public void closeResultSetAndPreparedStatement(ResultSet rs, PreparedStatement stmt) {
        closeResultSet(rs);
        closePreparedStatement(stmt);
    }

    public void closeResultSet(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Exception occured while trying to close result set ", e);
        }
    }

    public void closePreparedStatement(PreparedStatement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Exception occured while trying to close statement ", e);
        }
    }

    /**
     * Tolerates null; a close failure is logged, not thrown.
     */
    public void closeConnection(Connection con) {
        try {
            if (con != null) {
                con.close();
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Exception occured while trying to close connection ", e);
        }
    }

    public void updateAPMPGMigrateStatusInDB(int status, String comments) {
        updateAPMPGMigrateStatusInDB(status, comments, LOGGER);
    }

    /**
     * Status 2 resets the table to a single row with ID 1, the status and a start time. Status 3
     * updates only STATUS, and any other status also sets ENDTIME and COMMENTS. The updates carry
     * no criteria, so they touch every row, which after a status-2 reset is just the one.
     */
    public void updateAPMPGMigrateStatusInDB(int status, String comments, Logger logger) {
        logger.log(Level.INFO, "PGMigrateUtil.updateAPMPGMigrateStatusInDB() :: Going to update status in AppManagerPGMigrationDetails table. status :: {0}", status);
        try {
            // Long comments are cut to 996 characters plus "...", 999 in total, so a
            // 1500-character comment becomes 999 characters.
            if (comments != null && comments.length() > 1000) {
                comments = comments.substring(0, 996) + "...";
            }
            if (status == 2) {
                try {
                    // Reads the current rows only to log them before they are deleted; a failure
                    // here is logged and the reset goes ahead.
                    DataObject dObj = DataAccess.get("AppManagerPGMigrationDetails", (Criteria) null);
                    logger.log(Level.INFO, "PGMigrateUtil.updateAPMPGMigrateStatusInDB() :: dObj :: {0}", dObj);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "PGMigrateUtil.updateAPMPGMigrateStatusInDB() :: Exception occured while fetching the table status from AppManagerPGMigrationDetails table ", e);
                }
                // Deleting every row first leaves the table with exactly one record after the
                // insert below.
                DataAccess.delete(new DeleteQueryImpl("AppManagerPGMigrationDetails"));

                Row r = new Row("AppManagerPGMigrationDetails");
                r.set("ID", 1);
                r.set("STATUS", status);
                r.set("STARTTIME", System.currentTimeMillis());
                DataObject obj = DataAccess.constructDataObject();
                obj.addRow(r);
                DataAccess.add(obj);

            } else if (status == 3) {
                UpdateQuery updateQuery = new UpdateQueryImpl("AppManagerPGMigrationDetails");
                updateQuery.setUpdateColumn("STATUS", status);
                DataAccess.update(updateQuery);
            } else {
                UpdateQuery updateQuery = new UpdateQueryImpl("AppManagerPGMigrationDetails");
                updateQuery.setUpdateColumn("STATUS", status);
                updateQuery.setUpdateColumn("ENDTIME", System.currentTimeMillis());
                updateQuery.setUpdateColumn("COMMENTS", comments);
                DataAccess.update(updateQuery);
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "PGMigrateUtil.updateAPMPGMigrateStatusInDB() :: Exception occured while updating the table status from AppManagerPGMigrationDetails table ", e);
        }
    }

    public Properties loadFile(File propsFile) {
        return loadFile(propsFile, LOGGER);
    }

    /**
     * A missing file gives an empty Properties object rather than null, and on a read error the
     * entries loaded before the error are returned.
     */
    public Properties loadFile(File propsFile, Logger logger) {
        Properties props = new Properties();
        if (!propsFile.exists()) {
            logger.log(Level.INFO, "loadFile() :: {0} does not exist. Returning empty props", propsFile.getAbsolutePath());
            return props;
        }
        try (FileInputStream fis = new FileInputStream(propsFile)) {
            logger.log(Level.INFO, "loadFile() :: Going to load file {0}", propsFile.getAbsolutePath());
            props.load(fis);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while parsing ", e);
        }
        return props;
    }

    public void storeProps(Properties props, File propsFile, String headerMessage) {
        storeProps(props, propsFile, headerMessage, LOGGER);
    }

    /**
     * Opening the stream creates or truncates the file before writing; the header is written as a
     * comment line, and write errors are logged rather than thrown.
     */
    public void storeProps(Properties props, File propsFile, String headerMessage, Logger logger) {
        try (FileOutputStream fout = new FileOutputStream(propsFile)) {
            logger.log(Level.INFO, "storeProps() :: Going storing details for file :: {0}", propsFile.getAbsolutePath());
            props.store(fout, headerMessage);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while writing properties ", e);
        }
    }

    /**
     * To copy CStore extension files
     */
    public boolean copyCStoreFiles(String serverHome, String newPgPath) {

        // Returns false without touching any file when the new install does not preload
        // cstore_fdw.
        if (!isCStoreEnabled(newPgPath)) {
            LOGGER.log(Level.INFO, "PGMigrateUtil.copyCStoreFiles() :: Returning without CStore related extension changes, as CStore is not enabled in base");
            return false;
        }

        final boolean isWindows = OSCheckUtil.isWindows();

        LOGGER.log(Level.INFO, "PGMigrateUtil.copyCStoreFiles() :: Going to copy cstore files to {0}, isWindows :: {1}, serverHome :: {2}", new Object[]{newPgPath, isWindows, serverHome});

        final List<String> cstoreCopyDirList = new ArrayList<>();
        // The source is serverHome/product_package/extensions/CStore/windows, or .../linux on
        // other systems, chosen by the running OS.
        final String cstoreBackupDir = serverHome + File.separator + "product_package" + File.separator + "extensions" + File.separator + "CStore" + File.separator + (isWindows ? "windows" : "linux");
        // The PostgreSQL directory layout differs by OS, so the relative subdirectories are chosen
        // here. Each one is copied from that relative path under the source to the same path under
        // newPgPath, for example lib/postgresql outside Windows.
        if (isWindows) {
            cstoreCopyDirList.add("lib");
            cstoreCopyDirList.add("share" + File.separator + "extension");
        } else {
            cstoreCopyDirList.add("lib" + File.separator + "postgresql");
            cstoreCopyDirList.add("share" + File.separator + "postgresql" + File.separator + "extension");
        }

        LOGGER.log(Level.INFO, "PGMigrateUtil.copyCStoreFiles() :: cstoreCopyDirList :: {0}", cstoreCopyDirList);
        for (String filePath : cstoreCopyDirList) {
            LOGGER.log(Level.INFO, "PGMigrateUtil.copyCStoreFiles() :: Copying {0} to {1}", new Object[]{cstoreBackupDir + "/" + filePath, newPgPath + "/" + filePath});
            FileUtils.copyDirectory(new File(cstoreBackupDir, filePath), new File(newPgPath, filePath));
        }
        // Permissions are adjusted only outside Windows, and true is returned however that step
        // goes, since its errors are logged inside it.
        if (!isWindows) {
            updateCStorePermissions(newPgPath);
        }
        return true;
    }

    /**
     * Enabled only when newPgPath/ext_conf/aaproduct_ext.conf exists and its
     * shared_preload_libraries value, lowercased, contains cstore_fdw. The default "false" can
     * never match, so an absent key means disabled, while a value such as
     * pg_stat_statements,CStore_FDW counts as enabled.
     */
    private boolean isCStoreEnabled(final String newPgPath) {
        final File aaProductExtConfFile = new File(newPgPath + File.separator + "ext_conf" + File.separator + "aaproduct_ext.conf");
        boolean aaProductExtConfExist = aaProductExtConfFile.exists();
        LOGGER.log(Level.INFO, "PGMigrateUtil.isCStoreEnabled() :: aaProductExtConfFile :: {0}, aaProductExtConfExist :: {1}", new Object[]{aaProductExtConfFile, aaProductExtConfExist});
        if(aaProductExtConfExist && loadProperties(aaProductExtConfFile.getAbsolutePath()).getProperty("shared_preload_libraries", "false").toLowerCase().contains("cstore_fdw")){
            LOGGER.log(Level.INFO,"PGMigrateUtil.isCStoreEnabled() :: CStore is enabled in current installation base.");
            return true;
        }
        LOGGER.log(Level.INFO,"PGMigrateUtil.isCStoreEnabled() :: CStore is not enabled in current installation base.");
        return false;
    }

    /**
     * Same contract as loadFile: a missing or unreadable file yields whatever was loaded, possibly
     * nothing. The whole property set is logged at INFO.
     */
    private Properties loadProperties(String fileName) {
        File propsFile = new File(fileName);
        Properties props = new Properties();
        if (propsFile.exists()) {
            try (FileInputStream fs = new FileInputStream(propsFile)) {
                props.load(fs);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "PGMigrateUtil.loadProperties() :: Exception occurred ", e);
            }
        }
        LOGGER.log(Level.INFO, "PGMigrateUtil.loadProperties() :: props :: {0}", props);
        return props;
    }

    /**
     * setPermission maps these to chmod modes 700 and 755.
     */
    private enum Permission {
        OWNER_ONLY,
        DEFAULT_PERMISSION
    }

    private void updateCStorePermissions(String newPgPath) {
        try {
            LOGGER.log(Level.INFO, "PGMigrateUtil.updateCStorePermissions() :: Going to update default permission for CStore files alone");
            // Mode 755 goes on the shared library and, without recursion, on every entry in the
            // extension directory whose name starts with cstore_fdw.
            setPermission(Permission.DEFAULT_PERMISSION, false, new File(newPgPath + File.separator + "lib" + File.separator + "postgresql" + File.separator + "cstore_fdw.so"));
            // listFiles returns null when the directory is missing; the resulting exception is
            // caught below and logged, after the library's mode has already been set.
            File[] extensionDirectories = new File(newPgPath + File.separator + "share" + File.separator + "postgresql" + File.separator + "extension").listFiles();
            for (File extensionDirectory : extensionDirectories) {
                if (extensionDirectory.getName().startsWith("cstore_fdw")) {
                    setPermission(Permission.DEFAULT_PERMISSION, false, extensionDirectory);
                }
            }
            LOGGER.log(Level.INFO, "PGMigrateUtil.updateCStorePermissions() :: Required Permissions has been set for CStore files");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PGMigrateUtil.updateCStorePermissions() :: Exception occurred ", e);
        }
    }

    /**
     * change permissions of list of folder
     */
    private void setPermission(Permission permission, Boolean isRecursive, java.io.File... listOfFiles) {
        LOGGER.log(Level.INFO, "PGMigrateUtil.setPermission() :: listOfFiles passed for setting permissions :: {0}", listOfFiles);
        Process process = null;
        // Used only for the log line: a single file gives its bare name, and several give a
        // comma-terminated list such as a,b,.
        String fileName = "";
        try {
            List<String> folderPermissionCMD = new ArrayList<>();
            folderPermissionCMD.add("chmod");
            if (isRecursive) {
                folderPermissionCMD.add("-R");
            }
            if (permission == Permission.OWNER_ONLY) {
                folderPermissionCMD.add("700");
            } else if (permission == Permission.DEFAULT_PERMISSION) {
                folderPermissionCMD.add("755");
            }

            for (File file : listOfFiles) {
                // Canonical paths, with backslashes turned into forward slashes, are
                // prefix-compared against the canonical PureUtils.rootDir. Files outside it are
                // left out of the command and only logged.
                String filePathValidation = file.getCanonicalPath().replaceAll("\\\\", "/");
                String rootDir = new File(PureUtils.rootDir).getCanonicalPath().replaceAll("\\\\", "/");
                if (filePathValidation.startsWith(rootDir)) {
                    folderPermissionCMD.add(file.getCanonicalPath());
                    if (listOfFiles.length == 1) {
                        fileName = file.getName();
                    } else {
                        fileName = fileName + file.getName() + ",";
                    }
                } else {
                    LOGGER.log(Level.SEVERE, "PGMigrateUtil.setPermission() :: The following folder has been ignored from setting permission as it is not inside OpManager directory :: {0}", file.getName());
                }
            }
            LOGGER.log(Level.INFO, "PGMigrateUtil.setPermission() :: folderPermissionCMD :: {0}", folderPermissionCMD);
            ProcessBuilder processBuilder = new ProcessBuilder(folderPermissionCMD);
            // The command runs directly, not through a shell, with one argument per list entry.
            process = processBuilder.start();
            // Blocks until chmod exits, so the change is complete before the method returns.
            process.waitFor();
            LOGGER.log(Level.INFO, "PGMigrateUtil.setPermission() :: Permission has been set for :: {0}", fileName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PGMigrateUtil.setPermission() :: Exception occurred ", e);
        } finally {
            // Destroying the process in finally releases it on both the normal path and the
            // exception path.
            if (process != null) {
                process.destroy();
            }
        }
    }
}
