// Stand-in for the product's directory-domain management: the configured domains, kept in memory and seeded
// from ${server.home}/conf/domains.json ([{"DOMAIN_NAME": ...}]). It reaches no domain controller.
package com.calvodex.ads.fw.domain;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.sso.SSOUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ADSDomainHandler {

    private static final Map<String, JSONArray> DOMAINS = new ConcurrentHashMap<>();
    private static final Logger LOGGER = Logger.getLogger(ADSDomainHandler.class.getName());

    private static JSONArray domains() {
        Path path = Paths.get(System.getProperty("server.home"), "conf", "domains.json");
        return DOMAINS.computeIfAbsent(path.toString(), key -> {
            try {
                return new JSONArray(Files.readString(path));
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Exception while reading the domains " + path, e);
                return new JSONArray();
            }
        });
    }

    public static synchronized JSONArray getAllDomainDetails() {
        return new JSONArray(domains().toString());
    }

    /**
     * Removes the domain, then lets single sign-on follow the change, as the domain management does.
     */
    public static void deleteDomain(String domainName) throws DataAccessException {
        synchronized (ADSDomainHandler.class) {
            JSONArray domains = domains();
            for (int i = domains.length() - 1; i >= 0; i--) {
                if (domains.getJSONObject(i).getString("DOMAIN_NAME").equals(domainName)) {
                    domains.remove(i);
                }
            }
        }
        SSOUtil.handleDomainChange(SSOUtil.DomainOperation.DELETE);
    }
}
