/*
 * Checks the SAML login flow of the SAMLInterface implementation the factory returns, and
 * ADSSAMLImpl's login URL. Before each test, a temporary home enables SAML with an
 * identity-provider URL, an auth rule and a login path, and turns on dynamic ACS in
 * product_params.conf. Forwarded-protocol and forwarded-host headers are also added to the fake
 * request. After each test, server.home is restored.
 */
package com.calvodex.ads.fw.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.iamapps.interfaces.SAMLInterface;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ADSSAMLImplTest {

    private static final String SERVER_HOME = System.getProperty("server.home");

    @TempDir
    Path home;
    private final SSOFakes servlet = new SSOFakes();
    private SAMLInterface saml;

    @BeforeEach
    public void samlOnWithDynamicACS() throws Exception {
        SSOFakes.useHome(home,
                "conf/saml_settings.conf", "SAML_ENABLED=true\nIDP_LOGIN_URL=https://idp.example.test/sso\nAUTH_RULE=SAMLAuthRule\nAUTH_LOGIN_URL=/samlLogin\n",
                "conf/product_params.conf", "PRODUCT_ID=1\nPRODUCT_ACCESS_URL=http://127.0.0.1:8060\nIS_DYNAMIC_ACS_ENABLED=true\n");
        saml = (SAMLInterface) ObjectFactory.getInstance().getImpl("SAML_IMPL_CLASS");
        servlet.headers.put("X-Forwarded-Proto", "https");
        servlet.headers.put("X-Forwarded-Host", "itom.example.test");
    }

    @AfterEach
    public void restoreHome() {
        System.setProperty("server.home", SERVER_HOME);
    }

    @Test
    public void loginURLRedirectsToTheIdentityProviderAndKeepsTheRequestId() {
        String url = ADSSAMLImpl.getSAMLLoginURL(servlet.request(), 1L);

        assertEquals("https://itom.example.test", saml.getACSUrl(servlet.request()));
        assertTrue(url.startsWith("https://idp.example.test/sso?SAMLRequest="), url);
        // RelayState is PRODUCT_ACCESS_URL plus AUTH_LOGIN_URL plus /LOGIN_AUTH, URL-encoded.
        assertTrue(url.endsWith("&RelayState=" + URLEncoder.encode("http://127.0.0.1:8060/samlLogin/LOGIN_AUTH", StandardCharsets.UTF_8)), url);
        // The request id is kept in the session under the ACS URL as its key.
        assertTrue(((String) servlet.session.get("https://itom.example.test")).startsWith("_"));
    }

    @Test
    public void preAuthRefusesWhenSAMLIsOffOrTheUserDiffersAndPassesTheSAMLUser() throws Exception {
        servlet.session.put("SAML_USER_NAME", "alice");
        saml.preAuth(servlet.request(), "alice");

        // This mismatch is checked while SAML is still on, so the invalid-login key is reported;
        // once SAML is off, the disabled key is reported even for the matching user.
        LoginException other = assertThrows(LoginException.class, () -> saml.preAuth(servlet.request(), "bob"));
        assertEquals("ads.login.statmsg_invalid_loginname_pwd", other.getMessage());
        SAMLIDPAuthHandler.setSAMLStatus(false);
        LoginException off = assertThrows(LoginException.class, () -> saml.preAuth(servlet.request(), "alice"));
        assertEquals("ads.admin.saml.sso_is_disabled", off.getMessage());
    }

    @Test
    public void loginDispatchForwardsTheSAMLUserToTheLoginForm() throws Exception {
        servlet.session.put("SAML_USER_NAME", "alice");
        saml.samlLoginDispatch(servlet.request(), servlet.response());

        assertEquals("/adsf/jsp/common/LoginFormSubmit.jsp", servlet.forwardedTo);
        // The SAML user name and auth rule reach the login form as request attributes, with
        // IS_SAML_LOGIN as the string "true".
        assertEquals("alice", servlet.attributes.get("j_username"));
        assertEquals("SAMLAuthRule", servlet.attributes.get("AUTHRULE_NAME"));
        assertEquals("true", servlet.attributes.get("IS_SAML_LOGIN"));
    }

    @Test
    public void logoIsStoredUnderTheServerHomeOnlyForAnImage() throws Exception {
        Path upload = Files.writeString(home.resolve("upload.tmp"), "image bytes");

        assertTrue(saml.storeSAMLLogo("company.png", upload.toFile()));
        assertEquals("image bytes", Files.readString(home.resolve("webapps/ads/images/saml_logos/company.png")));
        // A non-image extension is refused, and so is a name that climbs out of the logo
        // directory; a refused file is not written.
        assertFalse(saml.storeSAMLLogo("company.jsp", upload.toFile()));
        assertFalse(saml.storeSAMLLogo("../company.png", upload.toFile()));
        assertFalse(Files.exists(home.resolve("webapps/ads/images/saml_logos/company.jsp")));
    }
}
