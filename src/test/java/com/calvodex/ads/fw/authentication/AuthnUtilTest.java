/*
 * Checks that the form-login URL follows conf files under server.home: j_security_check with the
 * shipped home, adsLogin once features.json enables filter-based authentication, and the
 * FORM_LOGIN_AUTH_URL parameter's value when product_params.conf also sets it. Each changed case
 * points server.home at a fresh copied home, and the finally block restores the shipped value.
 */
package com.calvodex.ads.fw.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.itom.webserver.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;

public class AuthnUtilTest
{
    @Test
    public void formLoginURLFollowsTheFeatureAndItsSetting() throws Exception
    {
        String shipped = System.getProperty("server.home");
        try
        {
            assertEquals("j_security_check", AuthnUtil.getFormLoginAuthURL());

            File home = TestServer.copyHome();
            Files.writeString(new File(home, "conf/features.json").toPath(), "{\"SECURITY_FILTER_BASED_AUTHENTICATION\":{\"IS_ENABLED\":true}}");
            System.setProperty("server.home", home.getPath());
            assertEquals("adsLogin", AuthnUtil.getFormLoginAuthURL());

            home = TestServer.copyHome();
            Files.writeString(new File(home, "conf/features.json").toPath(), "{\"SECURITY_FILTER_BASED_AUTHENTICATION\":{\"IS_ENABLED\":true}}");
            // APPEND keeps the copied parameters file's other entries while adding the login URL.
            Files.writeString(new File(home, "conf/product_params.conf").toPath(), "FORM_LOGIN_AUTH_URL=ssoLogin\n", StandardOpenOption.APPEND);
            System.setProperty("server.home", home.getPath());
            assertEquals("ssoLogin", AuthnUtil.getFormLoginAuthURL());
        }
        finally
        {
            System.setProperty("server.home", shipped);
        }
    }
}
