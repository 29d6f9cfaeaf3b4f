/*
 * Checks NTLMSSOAPI's actions for saving, enabling, disabling and reading NTLM single sign-on
 * settings, and how they switch between NTLM and SAML. Before each test, a temporary home turns
 * SAML on, lists corp.test as the only domain and places a file at lib/jespa.jar; afterwards
 * server.home is restored. Each action runs through call, which parses the response body as JSON.
 * Settings persist in the home between calls within a test.
 */
package com.calvodex.ads.fw.sso.ntlm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.sso.SSOFakes;
import com.calvodex.ads.fw.sso.SSOUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NTLMSSOAPITest {

    private static final String SERVER_HOME = System.getProperty("server.home");
    /**
     * Names this product as enabled, in the array form the actions read from CONFIGURED_PRODUCTS.
     */
    private static final String THIS_PRODUCT = "[{\"ITOM Server\":{\"IS_ENABLED\":true}}]";

    @TempDir
    Path home;

    /** One domain, the NTLM library's jar in place, SAML on. */
    @BeforeEach
    public void domainAndLibrary() throws Exception {
        SSOFakes.useHome(home,
                "conf/saml_settings.conf", "SAML_ENABLED=true\n",
                "conf/domains.json", "[{\"DOMAIN_NAME\":\"corp.test\"}]",
                "lib/jespa.jar", "jar");
    }

    @AfterEach
    public void restoreHome() {
        System.setProperty("server.home", SERVER_HOME);
    }

    /** Calls the action by its name, as the product's action dispatcher does, and reads the JSON answer. */
    private static JSONObject call(String action, String... params) throws Exception {
        // A fresh fake per call keeps params and body from leaking between calls. Parameters come
        // in name, value pairs, and the session carries a login id.
        SSOFakes servlet = new SSOFakes();
        for (int i = 0; i < params.length; i += 2) {
            servlet.params.put(params[i], params[i + 1]);
        }
        servlet.session.put("ADS_SESSION_LOGIN_ID", 1L);
        // The action must be a public method taking a request and a response; any exception it
        // throws arrives wrapped in InvocationTargetException.
        NTLMSSOAPI.class.getMethod(action, HttpServletRequest.class, HttpServletResponse.class)
                .invoke(NTLMSSOAPI.getInstance(), servlet.request(), servlet.response());
        return new JSONObject(servlet.body.toString());
    }

    @Test
    public void savedSettingsTurnNTLMOnAndSAMLOffThenDisableTurnsNTLMOff() throws Exception {
        JSONObject saved = call("saveSettings", "domainName", "corp.test", "computerAccount", "ITOMSSO$", "CONFIGURED_PRODUCTS", THIS_PRODUCT);
        assertEquals("success", saved.getString("STATUS"));
        assertEquals(SSOUtil.SSOType.NTLM, SSOUtil.getConfiguredSSOType());

        // getSSOInputs reads the domain from DOMAIN_NAME, while saveSettings took it as
        // domainName.
        assertEquals("ITOMSSO$", call("getSSOInputs", "DOMAIN_NAME", "corp.test").getString("COMPUTER_ACCOUNT"));
        JSONObject settings = call("getSSOSettings");
        assertEquals("corp.test", settings.getJSONArray("DOMAIN_LIST").getJSONObject(0).getString("DOMAIN_NAME"));
        assertTrue(settings.getJSONObject("SSO_SETTINGS").getJSONObject("corp.test").getBoolean("IS_ENABLED"));
        assertTrue(settings.getBoolean("IS_ENABLED"));
        // IS_JESPA_PRESENT is true because the setup placed lib/jespa.jar.
        assertTrue(settings.getBoolean("IS_JESPA_PRESENT"));

        String products = settings.getJSONObject("PRODUCTS_DETAILS").toString();
        // PRODUCTS_DETAILS is wrapped in an array to match the CONFIGURED_PRODUCTS form. Since
        // saving turned SAML off, disabling leaves no type configured.
        assertEquals("success", call("disableSettings", "CONFIGURED_PRODUCTS", "[" + products + "]").getString("STATUS"));
        assertEquals(null, SSOUtil.getConfiguredSSOType());
    }

    @Test
    public void aRequestWithoutDomainOrComputerAccountChangesNothing() throws Exception {
        // Without a domain in saveSettings, or without a computer account in enableSettings, the
        // answer carries a message in STATUS and SAML stays as it was.
        assertEquals("Select a configured domain.", call("saveSettings", "computerAccount", "ITOMSSO$", "CONFIGURED_PRODUCTS", THIS_PRODUCT).getString("STATUS"));
        assertEquals("The computer account for NTLM single sign-on could not be created.",
                call("enableSettings", "DOMAIN_NAME", "corp.test", "CONFIGURED_PRODUCTS", THIS_PRODUCT).getString("STATUS"));
        assertEquals(SSOUtil.SSOType.SAML, SSOUtil.getConfiguredSSOType());
        assertFalse(NTLMSSOUtil.isSSOEnabled());
    }

    @Test
    public void enableSettingsWithAComputerAccountTurnsNTLMOn() throws Exception {
        JSONObject enabled = call("enableSettings", "DOMAIN_NAME", "corp.test", "computerAccount", "ITOMSSO$", "CONFIGURED_PRODUCTS", THIS_PRODUCT);
        assertEquals("success", enabled.getString("STATUS"));
        // SYNC_STATUS reports the result for each product display name.
        assertEquals("success", enabled.getJSONObject("SYNC_STATUS").getString("ITOM Server"));
        assertFalse(SAMLIDPAuthHandler.isSAMLEnabled());
    }

    @Test
    public void ssoConfigurationSavesPartiallyWhenOneDomainFails() throws Exception {
        JSONObject result = call("ssoConfiguration", "CONFIGURED_PRODUCTS", THIS_PRODUCT, "DOMAIN_SSO_CONFIG",
                "[{\"corp.test\":{\"DOMAIN_NAME\":\"corp.test\",\"IS_ENABLED\":true,\"COMPUTER_ACCOUNT\":\"ITOMSSO$\"}},"
                        + "{\"gone.test\":{\"DOMAIN_NAME\":\"gone.test\",\"IS_ENABLED\":true,\"COMPUTER_ACCOUNT\":\"ITOMSSO$\"}}]");
        // gone.test, which is absent from domains.json, fails while corp.test is saved, and its
        // failure is reported under the domain name twice.
        assertEquals("failed", result.getJSONObject("NTLM_SSO_CONFIGURATION").getJSONObject("gone.test").getString("gone.test"));
        assertTrue(result.getBoolean("SAVE_SETTINGS"));
        assertTrue(result.getBoolean("SAVE_PARTIALLY"));
        assertEquals(SSOUtil.SSOType.NTLM, SSOUtil.getConfiguredSSOType());

        JSONObject none = call("ssoConfiguration", "CONFIGURED_PRODUCTS", THIS_PRODUCT, "DOMAIN_SSO_CONFIG",
                "[{\"gone.test\":{\"DOMAIN_NAME\":\"gone.test\",\"IS_ENABLED\":true,\"COMPUTER_ACCOUNT\":\"ITOMSSO$\"}}]");
        // When every domain fails, nothing is saved and SAVE_PARTIALLY is left out.
        assertFalse(none.getBoolean("SAVE_SETTINGS"));
        assertFalse(none.has("SAVE_PARTIALLY"));
    }

    @Test
    public void fipsModeOrAMissingLibraryRefusesNTLM() throws Exception {
        Files.delete(home.resolve("lib/jespa.jar"));
        // Refusals are reported under eSTATUS, not STATUS.
        assertEquals("The NTLM library is not installed on the server.",
                call("saveSettings", "domainName", "corp.test", "computerAccount", "ITOMSSO$").getString("eSTATUS"));

        // A separate subdirectory is needed because useHome cannot copy over an existing conf.
        SSOFakes.useHome(home.resolve("fips"), "conf/product_params.conf", "PRODUCT_ID=1\nPRODUCT_DISPLAY_NAME=ITOM Server\nIS_FIPS_MODE_ENABLED=true\n");
        JSONObject refused = call("enableSettings", "DOMAIN_NAME", "corp.test", "computerAccount", "ITOMSSO$");
        // The fips home has no lib/jespa.jar either, so the FIPS refusal is reported ahead of the
        // missing library.
        assertEquals("NTLM single sign-on cannot be used while ITOM Server runs in FIPS mode.", refused.getString("eSTATUS"));
        assertFalse(refused.has("STATUS"));
        assertFalse(NTLMSSOUtil.isSSOEnabled());
    }
}
