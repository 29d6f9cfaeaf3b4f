/*
 * A single shared instance, reached through getInstance, takes the object and rule lists of a
 * rule-engine rerun.
 */
package com.calvodex.opmanager.server.re.discovery;

import java.util.List;

public class DiscoveryActionTopoListener {

    private static final DiscoveryActionTopoListener INSTANCE = new DiscoveryActionTopoListener();

    public static DiscoveryActionTopoListener getInstance() {
        return INSTANCE;
    }

    public void reRunRuleEngine(List objList, List ruleList) {}
}
