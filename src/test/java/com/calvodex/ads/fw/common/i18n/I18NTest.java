/*
 * Checks I18N bundle lookup by Locale and by a request's locale, the JS bundle as JSON text, the
 * system bundle whose base name comes from a system property, and the client bundle named in
 * product_params.conf under a copied server home, restoring server.home afterwards.
 */
package com.calvodex.ads.fw.common.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.itom.webserver.TestServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class I18NTest
{
    /**
     * A dynamic proxy request whose getLocale returns Locale.FRANCE and whose every other method
     * returns null.
     */
    private static HttpServletRequest frenchRequest()
    {
        return (HttpServletRequest) Proxy.newProxyInstance(I18NTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getLocale".equals(method.getName()) ? Locale.FRANCE : null);
    }

    @Test
    public void bundlesByLocaleRequestJsJsonAndSystem() throws Exception
    {
        I18N i18n = I18N.getInstance();
        assertEquals("Success", i18n.getBundle(Locale.ENGLISH).getString("ads.common.status.success"));
        assertEquals("Réussi", i18n.getBundle(frenchRequest()).getString("ads.common.status.success"));
        // A key without French text is expected to come back in English.
        assertEquals("The query is not valid", i18n.getBundle(Locale.FRANCE).getString("ads.common.status.invalid_query"));
        assertEquals("Réussi", new JSONObject(i18n.getJSBundle(frenchRequest())).getString("ads.common.status.success"));

        // The system bundle's base name is taken from this property.
        System.setProperty("java.i18n.resource.system_baseName", "com.calvodex.ads.fw.SystemResources");
        assertEquals("System up", I18N.getSystemInstance().getSystemBundle().handleGetObject("system.greeting", new String[] {"up"}));

        String shipped = System.getProperty("server.home");
        File home = TestServer.copyHome();
        // APPEND keeps the copied file's other parameters while adding the client bundle name.
        Files.writeString(new File(home, "conf/product_params.conf").toPath(), "CLIENT_RESOURCE_BUNDLE_NAME=com.calvodex.ads.fw.ADSResources\n", StandardOpenOption.APPEND);
        System.setProperty("server.home", home.getPath());
        try
        {
            assertEquals("Réussi", i18n.getJSONBundle(frenchRequest(), I18N.PROP_TYPE_CLIENT).getString("ads.common.status.success"));
        }
        finally
        {
            System.setProperty("server.home", shipped);
        }
        // clearCache is expected to report true.
        assertTrue(I18N.clearCache());
    }
}
