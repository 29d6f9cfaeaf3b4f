/*
 * Sends the probe's upgrade statuses and files to its central server over HTTP. getInstance hands
 * out one shared object, and init must run first, because getConnection builds the URL and the
 * identity headers from the settings that init copies. Both sendDataToCentral forms set
 * requestType to STATUS_DATA_TRANSFER and go through post, which opens the connection, writes the
 * body, reads the reply and disconnects. zipFiles, deleteFiles and getFileFilterForRegex are file
 * helpers that don't use the connection.
 */
package com.calvodex.itom.upgrade.standalone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The probe's HTTP client to its central server. init keeps the central and proxy settings; each
 * request is a POST to central's UpgradeManagerServlet carrying the probe's name, id and auth key
 * as headers.
 */
public class RegionalUpgradeManagerUtil {

    /**
     * Created on first use by getInstance; the method is synchronized so that two first callers
     * get the same object.
     */
    private static RegionalUpgradeManagerUtil regionalUpgradeManagerUtil = null;
    /**
     * Replaced by init when loggerName is given.
     */
    private Logger logger = Logger.getLogger(UpgradeManagerConstants.LOGGER_NAME);
    private Properties centralProps = new Properties();
    /**
     * Set to true only by init; this class never reads it.
     */
    public boolean isInitialized = false;

    public static synchronized RegionalUpgradeManagerUtil getInstance() {
        if (regionalUpgradeManagerUtil == null) {
            regionalUpgradeManagerUtil = new RegionalUpgradeManagerUtil();
        }
        return regionalUpgradeManagerUtil;
    }

    /**
     * Keys: centralHost, centralPort, centralProtocol, probeName, probeID, authKey, loggerName and,
     * when isProxyEnabled is "true", host, port, username and password of the proxy.
     */
    public synchronized void init(Properties initProps) {
        // A fresh copy is made on each init, so keys from an earlier init don't linger and later
        // changes to initProps don't reach this object.
        centralProps = new Properties();
        centralProps.putAll(initProps);
        if (initProps.get("loggerName") != null) {
            logger = Logger.getLogger(String.valueOf(initProps.get("loggerName")));
        }
        isInitialized = true;
        logger.log(Level.INFO, "RegionalUpgradeManagerUtil.init() :: central [ {0}://{1}:{2} ] probeName [ {3} ]", new Object[]{getProp("centralProtocol"), getProp("centralHost"), getProp("centralPort"), getProp("probeName")});
    }

    /**
     * Returns null for a missing key; String.valueOf also turns non-string values put into the
     * Properties into text.
     */
    private String getProp(String key) {
        Object value = centralProps.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Opens a POST to the central server's servletPath. Each entry of requestProp is sent as a
     * header, such as requestType and fileName.
     */
    public HttpURLConnection getConnection(String servletPath, Properties requestProp) throws IOException {
        URL url = new URL(getProp("centralProtocol"), getProp("centralHost"), Integer.parseInt(getProp("centralPort")), servletPath);
        HttpURLConnection connection;
        if ("true".equals(getProp("isProxyEnabled"))) {
            // The proxy's port must be numeric as well; its host and port come from the keys host
            // and port.
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(getProp("host"), Integer.parseInt(getProp("port"))));
            connection = (HttpURLConnection) url.openConnection(proxy);
            // Basic proxy authentication is added only when the username is non-empty; for
            // example, user a and password b give "Basic " followed by the Base64 of a:b.
            if (getProp("username") != null && !getProp("username").isEmpty()) {
                String credentials = getProp("username") + ":" + getProp("password");
                connection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }
        // Output is enabled so that post can write the body, and caching is off so that every
        // report reaches central.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        // Only the probe name is URL-encoded; the id and the key are sent as stored.
        connection.setRequestProperty("probeName", URLEncoder.encode(getProp("probeName"), "UTF-8"));
        connection.setRequestProperty("probeID", getProp("probeID"));
        connection.setRequestProperty("authKey", getProp("authKey"));
        // The caller's headers are set after the identity headers, so a key named probeID or
        // authKey in requestProp replaces them.
        if (requestProp != null) {
            for (String key : requestProp.stringPropertyNames()) {
                connection.setRequestProperty(key, requestProp.getProperty(key));
            }
        }
        return connection;
    }

    /**
     * Sends the status properties to central as a serialized Properties (requestType 2). Failures
     * are logged and not thrown.
     */
    public void sendDataToCentral(Properties toSend) {
        logger.log(Level.INFO, "RegionalUpgradeManagerUtil.sendDataToCentral() :: Sending [ {0} ] to central", toSend);
        // The bytes are taken after flush, so the whole serialized object is sent; the streams are
        // closed after the post.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(toSend);
            oos.flush();
            Properties requestProp = new Properties();
            requestProp.setProperty("requestType", UpgradeManagerConstants.STATUS_DATA_TRANSFER);
            post(requestProp, null, bos.toByteArray());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "RegionalUpgradeManagerUtil.sendDataToCentral() :: Exception occurred while sending the data to central ", ex);
        }
    }

    /**
     * With isFile, sends the file dir/fileName to central as application/zip under the header
     * "filename"; otherwise sends toSend as a status.
     */
    public void sendDataToCentral(Properties toSend, boolean isFile, String dir, String fileName) {
        // A non-file send ignores dir and fileName.
        if (!isFile) {
            sendDataToCentral(toSend);
            return;
        }
        logger.log(Level.INFO, "RegionalUpgradeManagerUtil.sendDataToCentral() :: Sending the file [ {0} ] to central", fileName);
        try {
            Properties requestProp = new Properties();
            requestProp.setProperty("requestType", UpgradeManagerConstants.STATUS_DATA_TRANSFER);
            requestProp.setProperty("filename", fileName);
            // The whole file is read into memory before it is sent; a missing file throws here and
            // is logged below.
            post(requestProp, "application/zip", Files.readAllBytes(new File(dir, fileName).toPath()));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "RegionalUpgradeManagerUtil.sendDataToCentral() :: Exception occurred while sending the file to central ", ex);
        }
    }

    /**
     * Shared by both sends; a null contentType leaves the connection's default content type.
     */
    private void post(Properties requestProp, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = getConnection(UpgradeManagerConstants.PPM_DOWNLOAD_SERVLET, requestProp);
        try {
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body);
            }
            // getResponseCode waits for central's reply. Only a 200 body is read, and it is then
            // discarded; any other code is logged and not raised.
            int responseCode = connection.getResponseCode();
            logger.log(Level.INFO, "RegionalUpgradeManagerUtil.post() :: Response code from central [ {0} ]", responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (InputStream in = connection.getInputStream()) {
                    in.readAllBytes();
                }
            }
        } finally {
            // Disconnect runs even when writing or reading throws, so the connection is released
            // before the exception reaches the caller's catch.
            connection.disconnect();
        }
    }

    /**
     * Writes each file of the list, given as absolute paths, at the top level of the zip.
     */
    public void zipFiles(List filesToZip, String zipPath) throws IOException {
        // The zip file is created or overwritten. Entries take the bare file name, so two paths
        // that end in the same name give a duplicate entry and a ZipException.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath))) {
            // The raw List may hold Strings or Files; String.valueOf turns each into a path.
            for (Object path : filesToZip) {
                File file = new File(String.valueOf(path));
                zos.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    in.transferTo(zos);
                }
                zos.closeEntry();
            }
        }
    }

    /**
     * Empties the directory: everything under it is deleted, the directory itself stays.
     */
    public void deleteFiles(File directory) {
        // listFiles returns null when directory isn't a directory or can't be read, and then
        // nothing is done.
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // A subfolder is emptied first, because File.delete removes only empty directories.
            if (file.isDirectory()) {
                deleteFiles(file);
            }
            // A failed delete is logged, and the walk goes on.
            if (!file.delete()) {
                logger.log(Level.WARNING, "RegionalUpgradeManagerUtil.deleteFiles() :: Unable to delete [ {0} ]", file.getAbsolutePath());
            }
        }
    }

    public FileFilter getFileFilterForRegex(String regex) {
        // The regex must match the whole file name, as String.matches requires; for example,
        // .*\.zip matches a.zip but not a.zip.bak.
        return file -> file.getName().matches(regex);
    }
}
