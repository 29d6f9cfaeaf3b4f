/*
 * Checks how SSOUtil picks the configured sign-on type and how disabling logins or deleting
 * domains changes it. Before each test, a temporary home turns SAML on and lists two domains, each
 * with NTLM on, with NTLM also on for the product. After each test, server.home is restored.
 */
package com.calvodex.ads.fw.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SSOUtilTest {

    private static final String SERVER_HOME = System.getProperty("server.home");

    @TempDir
    Path home;

    /** Two domains, both with NTLM on; NTLM on for this product; SAML on. */
    @BeforeEach
    public void ntlmAndSAMLOn() throws Exception {
        SSOFakes.useHome(home,
                "conf/saml_settings.conf", "SAML_ENABLED=true\n",
                "conf/domains.json", "[{\"DOMAIN_NAME\":\"a.test\"},{\"DOMAIN_NAME\":\"b.test\"}]",
                "conf/ntlm_sso.json", "{\"PRODUCTS\":{\"ITOM Server\":{\"SAME_PRODUCT\":true,\"IS_ENABLED\":true}},"
                        + "\"DOMAIN_SETTINGS\":{\"a.test\":{\"IS_ENABLED\":true},\"b.test\":{\"IS_ENABLED\":true}}}");
    }

    @AfterEach
    public void restoreHome() {
        System.setProperty("server.home", SERVER_HOME);
    }

    @Test
    public void keepingOneSignOnTypeTurnsTheOtherOff() {
        // With both on, SAML is reported. Keeping NTLM turns SAML off, and setSAMLStatus turns it
        // back on. Keeping SAML then turns NTLM off, and null leaves neither.
        assertEquals(SSOUtil.SSOType.SAML, SSOUtil.getConfiguredSSOType());
        SSOUtil.disableOtherLogins(SSOUtil.SSOType.NTLM);
        assertEquals(SSOUtil.SSOType.NTLM, SSOUtil.getConfiguredSSOType());

        SAMLIDPAuthHandler.setSAMLStatus(true);
        SSOUtil.disableOtherLogins(SSOUtil.SSOType.SAML);
        assertEquals(SSOUtil.SSOType.SAML, SSOUtil.getConfiguredSSOType());
        SSOUtil.disableOtherLogins(null);
        assertNull(SSOUtil.getConfiguredSSOType());
    }

    @Test
    public void deletingTheLastNTLMDomainTurnsNTLMOff() throws Exception {
        SAMLIDPAuthHandler.setSAMLStatus(false);
        // With SAML off, NTLM stays configured while b.test still has it enabled; only deleting
        // the last domain leaves no type.
        ADSDomainHandler.deleteDomain("a.test");
        assertEquals(SSOUtil.SSOType.NTLM, SSOUtil.getConfiguredSSOType());
        ADSDomainHandler.deleteDomain("b.test");
        assertNull(SSOUtil.getConfiguredSSOType());
    }

    @Test
    public void samlStaysOnWhileADomainRemains() throws Exception {
        // Deleting one of the two domains leaves SAML as the reported type.
        ADSDomainHandler.deleteDomain("a.test");
        assertEquals(SSOUtil.SSOType.SAML, SSOUtil.getConfiguredSSOType());
        ADSDomainHandler.deleteDomain("b.test");
        assertEquals(SSOUtil.SSOType.NTLM, SSOUtil.getConfiguredSSOType());
    }
}
