/*
 * Serves NTLM single sign-on settings requests. Each public handler writes its JSON result to the
 * response itself and returns null. Saving, enabling and configuring refuse first when FIPS mode
 * is on or the NTLM library is absent. Otherwise they store settings through NTLMSSOSettings, sync
 * the chosen products and, after a successful sync, disable SAML through SSOUtil so only NTLM
 * stays active. Disabling marks product entries as not enabled before syncing, and the read
 * handlers return one domain's properties or an overall settings view from a lazily created single
 * instance.
 */
package com.calvodex.ads.fw.sso.ntlm;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.sso.SSOUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class NTLMSSOAPI {

	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * volatile is needed for the double-checked locking in getInstance, so other threads see a
	 * fully constructed instance.
	 */
	private static volatile NTLMSSOAPI instance = null;

	public static NTLMSSOAPI getInstance(){
		if (instance == null) {
			synchronized (NTLMSSOAPI.class) {
				if(instance == null){
					instance = new NTLMSSOAPI();
				}
			}
		}
		return instance;
	}

	private NTLMSSOAPI(){
	}

	public String saveSettings(HttpServletRequest request, HttpServletResponse response) throws Exception{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		String status = "success";
		response.setContentType("text/html"); //No I18N
		JSONObject result = new JSONObject();

		try {
			if(CommonUtil.isFIPSModeEnabled()) {
				// Early exits write only eSTATUS through setResponseJSON, with no STATUS field,
				// unlike the normal path.
				result.put("eSTATUS", MessageFormat.format(rb.getString("ads.admin.logon_settings.single_sign_on.fips_enabled_warning_msg"), CommonUtil.getProductDisplayName()));
				CommonUtil.setResponseJSON(response, result);
				return null;
			}

			if(!NTLMSSOUtil.isNTLMJarPresent()) {
				result.put("eSTATUS", rb.getString("ads.admin.ntlm_settings.jespajar.undefined"));
				CommonUtil.setResponseJSON(response, result);
				return null;
			}

			JSONObject params               = JSONUtil.convertRequestToJSON(request);
			String domainName               = request.getParameter("domainName");

			// Returns "success" or a resource key that is translated below. autoCreate is always
			// false here, unlike in enableSettings.
			status = NTLMSSOSettings.setSSOProperties(request, domainName, false);

			if(status!=null &&  !status.equals("success")){
				status = rb.getString(status);
			}

			// A null status skips the translation above, so this call throws and the catch reports
			// the computer-creation error.
			if(status.equalsIgnoreCase("success")){
				// CONFIGURED_PRODUCTS is parsed as an array, empty by default, and converted to a
				// keyed object for syncSSOSettings.
				JSONArray configureProducts	= new JSONArray(params.optString("CONFIGURED_PRODUCTS", new JSONArray().toString()));
				JSONObject products			= JSONUtil.convertToJSONObject(configureProducts);

				// result is replaced by the sync result, so STATUS is added to whatever the sync
				// returned.
				result = NTLMSSOSettings.syncSSOSettings(products);

				if(result.has("SAVE_SETTINGS_FAILED")) {
					status = "failed";
				}else{
					SSOUtil.disableOtherLogins(SSOUtil.SSOType.NTLM);
				}
			}
		}catch (Exception e) {
			// Any exception replaces the status with a translated error message, while result
			// keeps whatever it already held.
			status = rb.getString("ads.admin.product_settings.general.sso.ntlm_computer_creation_error");
			e.printStackTrace();
		}

		result.put("STATUS", status);
		CommonUtil.setResponseText(response, result.toString());

		return null;
	}

	public String enableSettings(HttpServletRequest request, HttpServletResponse response) throws Exception{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		String status = "success";
		response.setContentType("text/html"); //No I18N
		JSONObject result = new JSONObject();

		try {
			if(CommonUtil.isFIPSModeEnabled()) {
				result.put("eSTATUS", MessageFormat.format(rb.getString("ads.admin.logon_settings.single_sign_on.fips_enabled_warning_msg"), CommonUtil.getProductDisplayName()));
				CommonUtil.setResponseJSON(response, result);
				return null;
			}

			if(!NTLMSSOUtil.isNTLMJarPresent()) {
				result.put("eSTATUS", rb.getString("ads.admin.ntlm_settings.jespajar.undefined"));
				CommonUtil.setResponseJSON(response, result);
				return null;
			}

			JSONObject params               = JSONUtil.convertRequestToJSON(request);
			// The domain comes from DOMAIN_NAME here, whereas saveSettings reads domainName.
			String domainName               = request.getParameter("DOMAIN_NAME");
			boolean autoCreate              = false;

			// If the request has no computerAccount parameter, setSSOProperties is asked to create
			// the computer account automatically.
			if(request.getParameter("computerAccount") == null){
				autoCreate                  = true;
			}

			status = NTLMSSOSettings.setSSOProperties(request, domainName, autoCreate);

			if(status!=null &&  !status.equals("success")){
				status = rb.getString(status);
			}

			if(status.equalsIgnoreCase("success")){
				JSONArray configureProducts	= new JSONArray(params.optString("CONFIGURED_PRODUCTS", new JSONArray().toString()));
				JSONObject products			= JSONUtil.convertToJSONObject(configureProducts);

				result = NTLMSSOSettings.syncSSOSettings(products);

				if(result.has("SAVE_SETTINGS_FAILED")) {
					status = "failed";
				}else{
					SSOUtil.disableOtherLogins(SSOUtil.SSOType.NTLM);
				}
			}

		}catch (Exception e) {
			status = rb.getString("ads.admin.product_settings.general.sso.ntlm_enable_error");
			e.printStackTrace();
		}

		result.put("STATUS", status);
		CommonUtil.setResponseText(response,result.toString());

		return null;
	}

	public String disableSettings(HttpServletRequest request, HttpServletResponse response) throws Exception{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		String status = "success";
		response.setContentType("text/html"); //No I18N
		JSONObject result = new JSONObject();

		try {
			JSONObject data             = JSONUtil.convertRequestToJSON(request);
			JSONArray configureProducts = new JSONArray(data.optString("CONFIGURED_PRODUCTS", new JSONArray().toString()));
			JSONObject products         = JSONUtil.convertToJSONObject(configureProducts);
			boolean isSAMLEnabled       = data.optBoolean("IS_SAML_ENABLED", false);
			Iterator it                 = products.keys();

			while (it.hasNext()) {
				String key          = (String) it.next();
				JSONObject details  = products.getJSONObject(key);
				// With SAML on, the loop stops at the first entry marked SAME_PRODUCT and syncs
				// only that entry, disabled. For example, {A, B(SAME_PRODUCT)} becomes {B:
				// IS_ENABLED false}. If no entry has the mark, the products are synced unchanged.
				if(isSAMLEnabled){
					// With SAML enabled, only the same product's NTLM entry is disabled
					if(details.has("SAME_PRODUCT")){
						details.put("IS_ENABLED", false);
						products    = new JSONObject();
						products.put(key, details);
						break;
					}
				}else{
					// Without SAML, every product entry is disabled.
					details.put("IS_ENABLED", false);
				}
				products.put(key, details);
			}

			// The sync runs even when products is empty.
			result = NTLMSSOSettings.syncSSOSettings(products);

			if(result.has("SAVE_SETTINGS_FAILED")) {
				status = "failed";
			}

		}catch (Exception e) {
			status = rb.getString("ads.admin.product_settings.general.sso.ntlm_disable_error");
			e.printStackTrace();
		}

		result.put("STATUS", status);
		CommonUtil.setResponseText(response, result.toString());

		return null;
	}

	public String getSSOInputs(HttpServletRequest request, HttpServletResponse response){
		try {
			JSONObject ssoSettings = new JSONObject(NTLMSSOSettings.getSSOProperties(request.getParameter("DOMAIN_NAME")));
			CommonUtil.setResponseText(response, ssoSettings.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getSSOSettings(HttpServletRequest request, HttpServletResponse response){
		try {
			JSONObject ssoSettings = new JSONObject();
			// The session's login ID decides which domains are listed.
			Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
			JSONArray domainList = NTLMSSOSettings.getDomainList(loginId);
			ssoSettings.put("DOMAIN_LIST", domainList);
			ssoSettings.put("SSO_SETTINGS", NTLMSSOSettings.getSSOSettings(domainList));
			ssoSettings.put("PRODUCTS_DETAILS", NTLMSSOUtil.getNTLMConfiguredProducts());
			ssoSettings.put("IS_ENABLED", NTLMSSOUtil.getSSOStatus());
			ssoSettings.put("IS_JESPA_PRESENT", NTLMSSOUtil.isNTLMJarPresent());

			CommonUtil.setResponseText(response, "application/json", ssoSettings.toString());	//No I18N
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String ssoConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONObject result = new JSONObject();

		try {
			if(CommonUtil.isFIPSModeEnabled()) {
				result.put("eSTATUS", MessageFormat.format(rb.getString("ads.admin.logon_settings.single_sign_on.fips_enabled_warning_msg"), CommonUtil.getProductDisplayName()));
				CommonUtil.setResponseJSON(response, result);
				return null;
			}

			if(!NTLMSSOUtil.isNTLMJarPresent()) {
				result.put("eSTATUS", rb.getString("ads.admin.ntlm_settings.jespajar.undefined"));
				CommonUtil.setResponseJSON(response, result);
				return null;
			}

			JSONObject data                     = JSONUtil.convertRequestToJSON(request);
			JSONArray domainConfig              = new JSONArray(data.optString("DOMAIN_SSO_CONFIG", new JSONArray().toString()));
			JSONObject config                   = JSONUtil.convertToJSONObject(domainConfig);
			Iterator it                         = config.keys();
			JSONArray domainSSOCOnfig           = new JSONArray();

			// The keyed config is flattened back into an array of per-domain values for
			// setSSOConfiguration.
			while (it.hasNext()) {
				String key                      = (String) it.next();
				domainSSOCOnfig.put(config.get(key));
			}

			NTLMSSOSettings settings    = new NTLMSSOSettings();

			try {
				JSONObject ssoConfig    = settings.setSSOConfiguration(domainSSOCOnfig);
				result.put("NTLM_SSO_CONFIGURATION", ssoConfig);
			}catch (Exception e) {
				e.printStackTrace();
			}

			boolean atleastOneSuccess                   = false;
			boolean allSuccess                          = true;
			JSONObject ntlmSSOConfiguration             = result.getJSONObject("NTLM_SSO_CONFIGURATION");

			it                                          = ntlmSSOConfiguration.keys();

			while (it.hasNext()) {
				String domainName                       = (String) it.next();
				// Each domain's entry holds its status under the domain name. atleastOneSuccess
				// latches true and allSuccess latches false. For example, {d1:{d1:"success"},
				// d2:{d2:"failed"}} gives a save plus SAVE_PARTIALLY, while an empty map gives
				// SAVE_SETTINGS false.
				JSONObject status                       = ntlmSSOConfiguration.getJSONObject(domainName);

				if(!atleastOneSuccess){
					atleastOneSuccess                   = status.optString(domainName).equalsIgnoreCase("success");
				}

				if(allSuccess){
					allSuccess                          = status.optString(domainName).equalsIgnoreCase("success");
				}
			}

			// Products are synced when at least one domain succeeded, and SAML is disabled only
			// when that sync did not fail.
			if(atleastOneSuccess){
				JSONArray configureProducts	= new JSONArray(data.optString("CONFIGURED_PRODUCTS", new JSONArray().toString()));
				JSONObject products			= JSONUtil.convertToJSONObject(configureProducts);
				JSONObject configResult     = NTLMSSOSettings.syncSSOSettings(products);

				if(configResult.has("SYNC_STATUS")) {
					result.put("SYNC_STATUS", configResult.get("SYNC_STATUS"));
				}

				if(configResult.has("SAVE_SETTINGS_FAILED")){ // No I18N
					result.put("SAVE_SETTINGS", false);
				}else{
					result.put("SAVE_SETTINGS", true);
					SSOUtil.disableOtherLogins(SSOUtil.SSOType.NTLM);
				}

				if(!allSuccess){
					result.put("SAVE_PARTIALLY", true); // No I18N
				}
			}else{
				result.put("SAVE_SETTINGS", false);
			}
		} catch (Exception e) {
			result.put("SAVE_SETTINGS", false);
			e.printStackTrace();
		}

		CommonUtil.setResponseText(response, "application/json", result.toString()); //No I18N
		return null;
	}
}
