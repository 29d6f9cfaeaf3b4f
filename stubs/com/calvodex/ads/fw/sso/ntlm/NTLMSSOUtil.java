// Stand-in for the NTLM sign-on library's utilities: whether the library's jar is present (the file that
// ${server.home}/conf/ntlm_sso.json names under NTLM_LIBRARY_JAR), and which products and domains have NTLM on,
// kept in memory and seeded from that file. No NTLM handshake happens here.
package com.calvodex.ads.fw.sso.ntlm;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NTLMSSOUtil {

    private static final Map<String, JSONObject> STATE = new ConcurrentHashMap<>();
    private static final Logger LOGGER = Logger.getLogger(NTLMSSOUtil.class.getName());

    /**
     * The state of the current server home: NTLM_LIBRARY_JAR, PRODUCTS {name: {SAME_PRODUCT, IS_ENABLED}} and
     * DOMAIN_SETTINGS {domain: {DOMAIN_NAME, COMPUTER_ACCOUNT, IS_ENABLED}}.
     */
    static JSONObject state() {
        Path path = Paths.get(System.getProperty("server.home"), "conf", "ntlm_sso.json");
        return STATE.computeIfAbsent(path.toString(), key -> {
            JSONObject state = new JSONObject();
            try {
                state = new JSONObject(Files.readString(path));
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Exception while reading the NTLM settings " + path, e);
            }
            return state.put("PRODUCTS", state.optJSONObject("PRODUCTS", new JSONObject()))
                    .put("DOMAIN_SETTINGS", state.optJSONObject("DOMAIN_SETTINGS", new JSONObject()));
        });
    }

    public static boolean isNTLMJarPresent() {
        String jar = state().optString("NTLM_LIBRARY_JAR", "");
        return !jar.isEmpty() && Files.isRegularFile(Paths.get(System.getProperty("server.home"), jar));
    }

    public static synchronized JSONObject getNTLMConfiguredProducts() {
        return new JSONObject(state().getJSONObject("PRODUCTS").toString());
    }

    /**
     * NTLM is on when the entry of this product (SAME_PRODUCT) is enabled.
     */
    public static synchronized boolean isSSOEnabled() {
        JSONObject product = getSameProduct();
        return product != null && product.optBoolean("IS_ENABLED");
    }

    public static boolean getSSOStatus() {
        return isSSOEnabled();
    }

    public static synchronized void disableSameProductNtlm() {
        JSONObject product = getSameProduct();
        if (product != null) {
            product.put("IS_ENABLED", false);
        }
    }

    private static JSONObject getSameProduct() {
        JSONObject products = state().getJSONObject("PRODUCTS");
        for (String name : products.keySet()) {
            if (products.getJSONObject(name).optBoolean("SAME_PRODUCT")) {
                return products.getJSONObject(name);
            }
        }
        return null;
    }

    /**
     * The domains of the list whose NTLM settings are on.
     */
    public static synchronized JSONArray getNtlmEnabledDomains(JSONArray domainList) {
        JSONObject domainSettings = state().getJSONObject("DOMAIN_SETTINGS");
        JSONArray enabled = new JSONArray();
        for (int i = 0; i < domainList.length(); i++) {
            JSONObject settings = domainSettings.optJSONObject(domainList.getJSONObject(i).getString("DOMAIN_NAME"));
            if (settings != null && settings.optBoolean("IS_ENABLED")) {
                enabled.put(domainList.getJSONObject(i));
            }
        }
        return enabled;
    }
}
