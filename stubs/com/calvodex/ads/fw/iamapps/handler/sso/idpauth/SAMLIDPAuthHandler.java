// Stand-in for the sign-in layer's SAML handler of the identity provider: it keeps whether SAML sign-on is on
// and its settings (seeded from ${server.home}/conf/saml_settings.conf) and builds the redirect to the identity
// provider. It checks no SAML response, so no SAML sign-in is completed here.
package com.calvodex.ads.fw.iamapps.handler.sso.idpauth;

import com.calvodex.ads.fw.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SAMLIDPAuthHandler {

    private static final Map<String, Properties> SETTINGS = new ConcurrentHashMap<>();
    private static final Logger LOGGER = Logger.getLogger(SAMLIDPAuthHandler.class.getName());

    /**
     * The settings of the current server home: SAML_ENABLED, IDP_LOGIN_URL, AUTH_RULE, AUTH_LOGIN_URL.
     */
    private static Properties settings() {
        Path path = Paths.get(System.getProperty("server.home"), "conf", "saml_settings.conf");
        return SETTINGS.computeIfAbsent(path.toString(), key -> {
            Properties settings = new Properties();
            try (Reader reader = Files.newBufferedReader(path)) {
                settings.load(reader);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Exception while reading the SAML settings " + path, e);
            }
            return settings;
        });
    }

    public static boolean isSAMLEnabled() {
        return Boolean.parseBoolean(settings().getProperty("SAML_ENABLED"));
    }

    public static void setSAMLStatus(boolean enabled) {
        settings().setProperty("SAML_ENABLED", String.valueOf(enabled));
    }

    /**
     * "1" runs the cache of received SAML responses, "0" stops it.
     */
    public static void changeSamlRespCacheSchedulerStatus(String status) {
        settings().setProperty("SAML_RESP_CACHE_SCHEDULER_STATUS", status);
    }

    public static String getAuthParamValue(String name) {
        return settings().getProperty(name);
    }

    public static JSONObject getCustomServerUrl(HttpServletRequest request) {
        return new JSONObject().put("serverURL", CommonUtil.getProductParamValue("SAML_CUSTOM_URL"));
    }

    /**
     * A new SAML AuthnRequest for the identity provider of IDP_LOGIN_URL (the one provider, whatever the
     * mode and configuration id), sent by the HTTP-Redirect binding: {IDP_SAML_REQUEST_ID, SAML_REDIRECT_URL}.
     */
    public static JSONObject getIDPLoginUrl(Long authMode, String acsUrl, String issuer, Long authConfigId, String relayState) throws IOException {
        String idpUrl = getAuthParamValue("IDP_LOGIN_URL");
        if (idpUrl == null || idpUrl.isEmpty()) {
            throw new IllegalStateException("No identity provider login URL is configured");
        }
        String requestId = "_" + UUID.randomUUID();
        String authnRequest = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"" + requestId
                + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\" Destination=\"" + idpUrl
                + "\" AssertionConsumerServiceURL=\"" + acsUrl + "\"><saml:Issuer xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">"
                + issuer + "</saml:Issuer></samlp:AuthnRequest>";
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
            out.write(authnRequest.getBytes(StandardCharsets.UTF_8));
        }
        String redirectUrl = idpUrl + (idpUrl.contains("?") ? "&" : "?") + "SAMLRequest="
                + URLEncoder.encode(Base64.getEncoder().encodeToString(deflated.toByteArray()), StandardCharsets.UTF_8)
                + "&RelayState=" + URLEncoder.encode(relayState, StandardCharsets.UTF_8);
        return new JSONObject().put("IDP_SAML_REQUEST_ID", requestId).put("SAML_REDIRECT_URL", redirectUrl);
    }
}
