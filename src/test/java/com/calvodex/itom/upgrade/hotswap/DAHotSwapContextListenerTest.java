/*
 * Checks that starting the test server leaves, in DAHotSwapContextListener's static classLoaders
 * map, a Tomcat web-app class loader stored under the absolute path of
 * src/main/webapp/WEB-INF/lib.
 */
package com.calvodex.itom.upgrade.hotswap;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.itom.webserver.TestServer;

import java.io.File;

import org.apache.catalina.loader.WebappClassLoaderBase;
import org.junit.jupiter.api.Test;

public class DAHotSwapContextListenerTest
{
    @Test
    public void startedWebAppLoaderIsHeldUnderItsLibPath() throws Exception
    {
        TestServer server = new TestServer();
        try
        {
            // The map is read by the absolute lib path, the same key HotswapJobsTest uses to find
            // the web app's loader.
            ClassLoader loader = DAHotSwapContextListener.classLoaders.get(new File("src/main/webapp/WEB-INF/lib").getAbsolutePath());
            assertNotNull(loader);
            assertTrue(loader instanceof WebappClassLoaderBase);
        }
        finally
        {
            // Stopped in finally, so a failed assertion does not leave the server running for
            // later tests.
            server.stop();
        }
    }
}
