// Stand-in for the updater's reading of a patch's inf.xml.
package com.adventnet.tools.update;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmlData {

    final Map<String, UpdateData> contextTable = new HashMap<>();
    final List<String> hotSwapHandlerDependents = new ArrayList<>();
    String patchVersion;
    String hotSwapHandler;

    public Map<String, UpdateData> getContextTable() {
        return contextTable;
    }

    public String getPatchVersion() {
        return patchVersion;
    }

    public String getHotSwapHandler() {
        return hotSwapHandler;
    }

    public List<String> getHotSwapHandlerDependents() {
        return hotSwapHandlerDependents;
    }
}
