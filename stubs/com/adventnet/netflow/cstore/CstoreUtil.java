// Stand-in for the flow module's columnar-store add-on: its version, "NA" as the add-on (cstore_fdw) is not
// installed with this server's PostgreSQL 15.
package com.adventnet.netflow.cstore;

public class CstoreUtil {

    private static final CstoreUtil INSTANCE = new CstoreUtil();

    public static CstoreUtil getInstance() {
        return INSTANCE;
    }

    public String getCstoreVersion() {
        return "NA";
    }
}
