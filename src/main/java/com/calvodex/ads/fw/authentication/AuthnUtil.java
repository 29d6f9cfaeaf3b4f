/*
 * Picks the path a login form posts credentials to. The servlet container's standard endpoint is
 * the default. When a feature flag is on, a product parameter is used instead, with a fixed
 * fallback.
 */
package com.calvodex.ads.fw.authentication;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/******************************************************************************************************************************
 *
 *  Description          : Util class to handle authentication which requires product level params
 *
 ******************************************************************************************************************************/
public class AuthnUtil {
    private static final Logger LOGGER = Logger.getLogger("AuthnUtil");
    public static final String TOMCAT_FORM_AUTHENTICATION_ENDPOINT = "j_security_check";
    public static final String WAF_FORM_AUTHENTICATION_ENDPOINT = "adsLogin";
    public static final String SECURITY_FILTER_BASED_AUTHENTICATION = "SECURITY_FILTER_BASED_AUTHENTICATION";
    public static final String FORM_LOGIN_AUTH_URL = "FORM_LOGIN_AUTH_URL";

    /**
     * Any exception from the feature check or the parameter lookup is logged and leaves
     * j_security_check in place. For example, with the feature on and the parameter unset you get
     * adsLogin, and with the parameter set you get its value.
     */
    public static  String getFormLoginAuthURL () {
        String formLoginAuthURL = TOMCAT_FORM_AUTHENTICATION_ENDPOINT;

        try {
            if(FeatureUtil.isFeatureEnabled(SECURITY_FILTER_BASED_AUTHENTICATION)){
                String customEndpoint = CommonUtil.getProductParamValue(FORM_LOGIN_AUTH_URL, null);
                // A null and an empty parameter value are treated alike, so a blank setting can
                // never yield an empty endpoint.
                formLoginAuthURL = (customEndpoint == null || customEndpoint.isEmpty()) ? WAF_FORM_AUTHENTICATION_ENDPOINT : customEndpoint;
            }
        }  catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "AuthnUtil :: getFormLoginAuthURL : Error checking security filter authentication feature - ", exception);
        }

        return formLoginAuthURL;
    }
}
