// Stand-in for the surrounding monitoring server (WMIDataFetcher).
package com.adventnet.me.opmanager.wmi;

import java.util.ArrayList;

public class WMIDataFetcher {

    public Object getColumnsAsCommaSeparated(ArrayList variableColumns) {
        return null;
    }
}
