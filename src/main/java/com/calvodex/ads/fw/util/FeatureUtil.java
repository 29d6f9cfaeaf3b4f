package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.common.feature.FeatureAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class FeatureUtil {

    /**
     * Whether the feature adapter that the product names under FEATURE_ADAPTER has the feature on.
     */
    public static boolean isFeatureEnabled(String featureName) throws Exception {
        return ((FeatureAdapter) ObjectFactory.getInstance().getImpl("FEATURE_ADAPTER")).isEnabled(featureName);
    }

    /**
     * The feature catalogue of ${server.home}/conf/features.json: {name: {IS_ENABLED: true|false}}.
     */
    public static JSONObject getFeatures() throws Exception {
        File file = new File(System.getProperty("server.home"), "conf" + File.separator + "features.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
