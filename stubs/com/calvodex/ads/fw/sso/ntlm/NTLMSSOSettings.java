// Stand-in for the NTLM sign-on library's settings: each domain's NTLM settings (computer account, on or off) and
// the products' NTLM state, kept with NTLMSSOUtil's state. It creates no computer account in a domain and
// reaches no other product: a product it does not hold fails to sync.
package com.calvodex.ads.fw.sso.ntlm;

import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class NTLMSSOSettings {

    private static JSONObject getDomainSettings() {
        return NTLMSSOUtil.state().getJSONObject("DOMAIN_SETTINGS");
    }

    private static boolean isDomain(String domainName) {
        JSONArray domains = ADSDomainHandler.getAllDomainDetails();
        for (int i = 0; i < domains.length(); i++) {
            if (domains.getJSONObject(i).getString("DOMAIN_NAME").equals(domainName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns NTLM on for the domain with the request's computerAccount: "success", or the key of the error. No
     * computer account can be created here, so a request without one (autoCreate) fails.
     */
    public static synchronized String setSSOProperties(HttpServletRequest request, String domainName, boolean autoCreate) {
        if (!isDomain(domainName)) {
            return "ads.admin.ntlm_settings.domain_not_configured";
        }
        String computerAccount = request.getParameter("computerAccount");
        if (StrUtil.isEmpty(computerAccount)) {
            return "ads.admin.product_settings.general.sso.ntlm_computer_creation_error";
        }
        getDomainSettings().put(domainName, new JSONObject().put("DOMAIN_NAME", domainName)
                .put("COMPUTER_ACCOUNT", computerAccount).put("IS_ENABLED", true));
        return "success";
    }

    /**
     * Sets IS_ENABLED of each held product: {SYNC_STATUS: {name: "success" | "failed"}}, with
     * SAVE_SETTINGS_FAILED when a product failed.
     */
    public static synchronized JSONObject syncSSOSettings(JSONObject products) {
        JSONObject configured = NTLMSSOUtil.state().getJSONObject("PRODUCTS");
        JSONObject syncStatus = new JSONObject();
        JSONObject result = new JSONObject();
        for (String name : products.keySet()) {
            if (configured.has(name)) {
                configured.getJSONObject(name).put("IS_ENABLED", products.getJSONObject(name).optBoolean("IS_ENABLED"));
                syncStatus.put(name, "success");
            } else {
                syncStatus.put(name, "failed");
                result.put("SAVE_SETTINGS_FAILED", true);
            }
        }
        return result.put("SYNC_STATUS", syncStatus);
    }

    public static synchronized Map<String, Object> getSSOProperties(String domainName) {
        JSONObject settings = domainName == null ? null : getDomainSettings().optJSONObject(domainName);
        return (settings == null ? new JSONObject() : settings).toMap();
    }

    /**
     * Every domain: the stand-in keeps no domains per technician.
     */
    public static JSONArray getDomainList(Long loginId) {
        return ADSDomainHandler.getAllDomainDetails();
    }

    public static synchronized JSONObject getSSOSettings(JSONArray domainList) {
        JSONObject settings = new JSONObject();
        for (int i = 0; i < domainList.length(); i++) {
            String domainName = domainList.getJSONObject(i).getString("DOMAIN_NAME");
            settings.put(domainName, getDomainSettings().optJSONObject(domainName, new JSONObject()));
        }
        return settings;
    }

    /**
     * Applies each domain's {DOMAIN_NAME, IS_ENABLED, COMPUTER_ACCOUNT}: {domain: {domain: "success" | "failed"}}.
     * A domain that is not configured, or NTLM on without a computer account, fails.
     */
    public JSONObject setSSOConfiguration(JSONArray domainConfig) {
        JSONObject result = new JSONObject();
        synchronized (NTLMSSOSettings.class) {
            for (int i = 0; i < domainConfig.length(); i++) {
                JSONObject config = domainConfig.getJSONObject(i);
                String domainName = config.getString("DOMAIN_NAME");
                boolean enabled = config.optBoolean("IS_ENABLED");
                String computerAccount = config.optString("COMPUTER_ACCOUNT");
                String status = "failed";
                if (isDomain(domainName) && !(enabled && computerAccount.isEmpty())) {
                    getDomainSettings().put(domainName, new JSONObject().put("DOMAIN_NAME", domainName)
                            .put("COMPUTER_ACCOUNT", computerAccount).put("IS_ENABLED", enabled));
                    status = "success";
                }
                result.put(domainName, new JSONObject().put(domainName, status));
            }
        }
        return result;
    }
}
