// Stand-in for the surrounding monitoring server (CustomGraphInfoParser): a graph's properties (its Vendor among
// them) are those of its monitor template in conf/monitor_templates.json, as MonitorHandler reads them.
package com.adventnet.me.opmanager.server.util;

import com.calvodex.opmanager.server.monitor.MonitorHandler;
import java.util.List;
import java.util.Properties;

public class CustomGraphInfoParser {

    private static final CustomGraphInfoParser INSTANCE = new CustomGraphInfoParser();

    public static CustomGraphInfoParser getInstance() {
        return INSTANCE;
    }

    /** The graph's template, or null when it has none. */
    public Properties getSingleGraphInfo(String graphName) {
        List<Properties> graphs = MonitorHandler.getInstance().getGraphDetails(new String[] {graphName});
        return graphs.isEmpty() ? null : graphs.get(0);
    }
}
