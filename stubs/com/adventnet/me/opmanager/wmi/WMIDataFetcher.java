// Stand-in for the surrounding monitoring server (WMIDataFetcher): the columns a WMI query selects.
package com.adventnet.me.opmanager.wmi;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class WMIDataFetcher {

    /** The columns, each once, in their order, joined with commas. */
    public Object getColumnsAsCommaSeparated(ArrayList variableColumns) {
        return String.join(",", new LinkedHashSet<String>(variableColumns));
    }
}
