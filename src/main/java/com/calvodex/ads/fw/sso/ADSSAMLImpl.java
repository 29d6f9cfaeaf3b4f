/*
 * Handles the product side of SAML login. getSAMLLoginURL builds the IdP redirect, whose relay
 * state points back at the product's login URL. preAuth checks the SAML-asserted user before form
 * login, samlLoginDispatch forwards that user into the normal login form, and storeSAMLLogo writes
 * IdP logo images. The issuer is always the product access URL; the ACS URL is the same unless
 * dynamic ACS switches it to the request's proxy URL. samlLoginDispatch and preAuth read the
 * SAML_USER_NAME and statusMessage session attributes, so these must be set before those calls.
 */
package com.calvodex.ads.fw.sso;

import com.calvodex.ads.fw.common.util.FileUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.iamapps.interfaces.SAMLInterface;
import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADSSAMLImpl implements SAMLInterface {

	protected static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Mode value handed to getIDPLoginUrl when building a login-time SAML request.
	 */
	public static final Long LOGIN_AUTH_MODE_BIT = 1L;

	@Override
	public void logout(HttpServletRequest request, HttpServletResponse response) {
		try {
			// With no existing session, getSession(false) returns null. The exception that follows
			// is caught and only logged, so logout never throws.
			HttpSession session = request.getSession(false);
			session.invalidate();
		}
		catch(Exception ex){
			logger.log(Level.INFO,"Error in Invalidating Server  : "+ex.getMessage());
		}
	}

	@Override
	public void samlMFADispatch(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception {
	}

	@Override
	public void samlLoginDispatch(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String authRuleName = SAMLIDPAuthHandler.getAuthParamValue("AUTH_RULE");
		String userName= (String) request.getSession().getAttribute("SAML_USER_NAME");
		// The password is only a fixed placeholder. The user name comes from the session, and
		// IS_SAML_LOGIN marks the submission forwarded to the login form page as SAML-based.
		request.setAttribute("j_username", userName);
		request.setAttribute("j_password","******");
		request.setAttribute("AUTHRULE_NAME", authRuleName);
		request.setAttribute("IS_SAML_LOGIN", "true");
		request.getRequestDispatcher("/adsf/jsp/common/LoginFormSubmit.jsp").forward(request, response);
	}

	@Override
	public String getProductAccessUrl(HttpServletRequest request) {

		String accessUrl = ""; // NO I18N
		try {
			// When SAML_CUSTOM_URL is set, the server URL comes from the request-based custom URL;
			// otherwise the product's configured access URL is used. On any failure the empty
			// string is returned.
			if(CommonUtil.getProductParamValue("SAML_CUSTOM_URL") != null) {
				JSONObject customUrlProps = SAMLIDPAuthHandler.getCustomServerUrl(request);
				accessUrl = customUrlProps.optString("serverURL");
			}
			else {
				accessUrl = ADSObjectBuilder.getInstance().getProductDataProviderImpl().getProductAccessUrl(false);
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Error in Getting ProductAccess Url : "+e.getMessage());
		}
		return accessUrl;
	}

	public static String getSAMLLoginURL(HttpServletRequest request,Long authConfigId) {
		String samlRedirectUrl = null;
		try {
			// Resolves whichever SAMLInterface implementation is configured rather than this
			// class, so that implementation supplies the ACS, issuer and access URLs.
			SAMLInterface samlImplClass = (SAMLInterface) ObjectFactory.getInstance().getImpl("SAML_IMPL_CLASS");
			String accessUrl = samlImplClass.getACSUrl(request);
			String issuerUrl = samlImplClass.getIssuer(request);
			String relayState= samlImplClass.getProductAccessUrl(request) + (String) SAMLIDPAuthHandler.getAuthParamValue("AUTH_LOGIN_URL");
			// For example, access URL X and an AUTH_LOGIN_URL of /login give a relay state of
			// X/login/LOGIN_AUTH.
			relayState=relayState+ '/' +"LOGIN_AUTH"; //NO I18N
			JSONObject samlRequestProps = SAMLIDPAuthHandler.getIDPLoginUrl(LOGIN_AUTH_MODE_BIT, accessUrl, issuerUrl, authConfigId, relayState);
			// The IdP request ID is stored in the session with the ACS URL as its key, so it can
			// be found later only by deriving that same ACS URL.
			request.getSession().setAttribute(accessUrl,samlRequestProps.optString("IDP_SAML_REQUEST_ID",null));
			samlRedirectUrl = samlRequestProps.optString("SAML_REDIRECT_URL",null);
		} catch (Exception e) {
			// On any failure the stack trace is printed and null is returned as the redirect URL.
			e.printStackTrace();
		}
		return samlRedirectUrl;
	}

	@Override
	public boolean storeSAMLLogo(String fileName, File file) {
		boolean status = false;
		String path = CommonUtil.getProductParamValue("SAML_LOGO_LOCATION");
		// Without SAML_LOGO_LOCATION the path is "webapps" plus the docbase value, which defaults
		// to separator + "ads" (for example webapps/ads). A configured path has its forward
		// slashes turned into the platform separator.
		if (path == null) {
			path = "webapps"+CommonUtil.getProductParamValue("PRODUCT_DEFAULT_DOCBASE_VALUE", File.separator + "ads");
		} else {
			path = path.replace("/", File.separator);
		}
		// The final directory sits under the server.home system property and ends in
		// images/saml_logos/.
		String dir = System.getProperty("server.home") + File.separator + path + File.separator + "images/saml_logos/";
		boolean isValidfileExtension = FileUtil.validateImageFileExtension(fileName, 5000L);
		// The name must be non-empty and pass the image extension check; otherwise nothing is
		// written and false is returned.
		if (!StrUtil.isEmpty(fileName) && isValidfileExtension) {
			try {
				com.calvodex.ads.fw.onpremise.util.FileUtil.storeFile(file, fileName, dir);
				status = true;
			} catch (Exception ex) {
				// A storage failure is logged and reported as false.
				logger.log(Level.SEVERE, "Error in storeSAMLLogo : " + ex.getMessage());
			}
		}
		return status;
	}

	@Override
	public String getACSUrl(HttpServletRequest request) {
		// With dynamic ACS on, the ACS URL follows the request's proxy URL, so it can differ from
		// the issuer.
		if (CommonUtil.getProductParamBooleanValue("IS_DYNAMIC_ACS_ENABLED")) {
			return ProxyUtil.getProxyAccessUrl(request);
		}
		return getProductAccessUrl(request);
	}

	@Override
	public String getIssuer(HttpServletRequest request) {
		return getProductAccessUrl(request);
	}
	
	@Override
	public boolean canDisableSaml() {
		return false;
	}

	@Override
	public boolean isSamlSloDisabled() {
		return false;
	}
	
	@Override
	public boolean isSAMLEnabled() {
		return SAMLIDPAuthHandler.isSAMLEnabled();
	}
	
	@Override
	public void preAuth(HttpServletRequest request, String loginName) throws LoginException {
		// Checks run in this order: SAML is enabled, the session holds no SAML error message, and
		// the session user equals loginName exactly (case-sensitive). Each failed check throws a
		// LoginException carrying either an i18n key or the stored message.
		boolean isSAMLEnabled = isSAMLEnabled();
		if(!isSAMLEnabled) {
			throw new LoginException("ads.admin.saml.sso_is_disabled");
		}
		String samlErrorMsg = (String) request.getSession().getAttribute("statusMessage");
		if (!StrUtil.isEmpty(samlErrorMsg)) {
			throw new LoginException(samlErrorMsg);
		}
		String samlUserName = (String) request.getSession().getAttribute("SAML_USER_NAME");
		if (StrUtil.isEmpty(samlUserName) || !samlUserName.equals(loginName)) {
			throw new LoginException("ads.login.statmsg_invalid_loginname_pwd");
		}
	}
}
