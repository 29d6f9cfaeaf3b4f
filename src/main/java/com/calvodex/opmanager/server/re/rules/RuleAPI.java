/*
 * Each call returns a new, empty, modifiable list of discovery rule sets.
 */
package com.calvodex.opmanager.server.re.rules;

import java.util.List;

public class RuleAPI {

    public static List getDiscoveryRuleSetsList() {
        return new java.util.ArrayList();
    }
}
