package com.calvodex.ads.fw.common.util;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The implementations and service properties that the product names in
 * ${server.home}/conf/object_factory.conf.
 */
public class ObjectFactory {

    private static final String SETTINGS = "object_factory.conf";
    private static final ObjectFactory INSTANCE = new ObjectFactory();
    private final Map<String, Object> impls = new ConcurrentHashMap<>();

    public static ObjectFactory getInstance() {
        return INSTANCE;
    }

    /**
     * One instance of the class named under the key, made on first use; null when none is named.
     */
    public Object getImpl(String key) throws Exception {
        String className = CommonUtil.loadSettings(SETTINGS).getProperty(key);
        if (className == null) {
            return null;
        }
        Object impl = impls.get(className);
        if (impl == null) {
            synchronized (impls) {
                impl = impls.get(className);
                if (impl == null) {
                    impl = Class.forName(className).getDeclaredConstructor().newInstance();
                    impls.put(className, impl);
                }
            }
        }
        return impl;
    }

    /**
     * The database adapter of the server, whose custom views read select queries.
     */
    public DBAdapter getDBAdapter() {
        return RelationalAPI.getInstance().getDBAdapter();
    }

    public static String getServiceProperty(String key, String defaultValue) {
        return CommonUtil.loadSettings(SETTINGS).getProperty(key, defaultValue);
    }
}
