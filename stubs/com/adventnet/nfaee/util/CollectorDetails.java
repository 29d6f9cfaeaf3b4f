// Stand-in for the flow-analysis edition's collector list: this server has no collectors.
package com.adventnet.nfaee.util;

import java.util.LinkedHashMap;

public class CollectorDetails {

    private long collID;
    private String collectorName;

    public static LinkedHashMap<Long, CollectorDetails> getAllCollDetails() {
        return new LinkedHashMap<>();
    }

    public long getCollID() {
        return collID;
    }

    public String getCollectorName() {
        return collectorName;
    }
}
