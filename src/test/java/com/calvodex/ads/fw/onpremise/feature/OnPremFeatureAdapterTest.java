/*
 * Checks OnPremFeatureAdapter's feature answers as server.home moves between two fresh copies of
 * the home, restoring the shipped value in finally. The first copy only enables FAILOVER_LB_RP in
 * features.json, and the second also appends IS_CLUSTERING_ENABLED to product_params.conf.
 */
package com.calvodex.ads.fw.onpremise.feature;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.itom.webserver.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;

public class OnPremFeatureAdapterTest
{
    @Test
    public void failoverIsConfiguredOnlyWhenEnabledAndClustered() throws Exception
    {
        String shipped = System.getProperty("server.home");
        OnPremFeatureAdapter adapter = new OnPremFeatureAdapter();
        try
        {
            File home = TestServer.copyHome();
            Files.writeString(new File(home, "conf/features.json").toPath(), "{\"FAILOVER_LB_RP\":{\"IS_ENABLED\":true}}");
            System.setProperty("server.home", home.getPath());
            // A feature absent from the replaced features.json reads as disabled, and an enabled
            // failover is still not configured without clustering.
            assertTrue(adapter.isEnabled("FAILOVER_LB_RP"));
            assertFalse(adapter.isEnabled("SECURITY_FILTER_BASED_AUTHENTICATION"));
            assertFalse(adapter.isConfigured("FAILOVER_LB_RP"));

            home = TestServer.copyHome();
            Files.writeString(new File(home, "conf/features.json").toPath(), "{\"FAILOVER_LB_RP\":{\"IS_ENABLED\":true}}");
            Files.writeString(new File(home, "conf/product_params.conf").toPath(), "IS_CLUSTERING_ENABLED=true\n", StandardOpenOption.APPEND);
            System.setProperty("server.home", home.getPath());
            // The same adapter instance answers from the new home, so it does not keep the first
            // home's settings.
            assertTrue(adapter.isConfigured("FAILOVER_LB_RP"));
        }
        finally
        {
            System.setProperty("server.home", shipped);
        }
    }
}
