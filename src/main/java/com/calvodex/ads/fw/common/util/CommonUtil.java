package com.calvodex.ads.fw.common.util;

import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Product parameters, read from ${server.home}/conf/product_params.conf: PRODUCT_ID names this
 * product, the other keys are its parameters.
 */
public class CommonUtil {

    private static final String PRODUCT_PARAMS = "product_params.conf";
    private static final Map<String, Properties> SETTINGS = new ConcurrentHashMap<>();
    private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());

    /**
     * A settings file of ${server.home}/conf, read once; a file that cannot be read gives no
     * settings.
     */
    public static Properties loadSettings(String fileName) {
        Path path = Paths.get(System.getProperty("server.home"), "conf", fileName);
        return SETTINGS.computeIfAbsent(path.toString(), key -> {
            Properties settings = new Properties();
            try (Reader reader = Files.newBufferedReader(path)) {
                settings.load(reader);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Exception while reading the settings file " + path, e);
            }
            return settings;
        });
    }

    public static Long getProductId() {
        return Long.valueOf(loadSettings(PRODUCT_PARAMS).getProperty("PRODUCT_ID"));
    }

    public static String getProductParamValue(String key, String defaultValue) {
        return loadSettings(PRODUCT_PARAMS).getProperty(key, defaultValue);
    }

    /**
     * All parameters of the product; empty for any other product id.
     */
    public static JSONObject getProductParamValue(Long productId) {
        JSONObject params = new JSONObject();
        if (productId.equals(getProductId())) {
            loadSettings(PRODUCT_PARAMS).forEach((key, value) -> params.put((String) key, value));
        }
        return params;
    }

    public static Persistence getPersistence() {
        return DBHandler.getPersistence();
    }

    public static Persistence getCachedPersistence() {
        return DBHandler.getPersistence();
    }

    /**
     * The PRODUCT_NAME parameter of the product; null for a product whose parameters are not here.
     */
    public static String getProductName(Long productId) {
        return getProductParamValue(productId).optString("PRODUCT_NAME", null);
    }
}
