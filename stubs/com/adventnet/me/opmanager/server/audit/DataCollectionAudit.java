// Stand-in for the surrounding monitoring server (DataCollectionAudit).
package com.adventnet.me.opmanager.server.audit;

import com.adventnet.nms.poll.CollectedInfo;

public class DataCollectionAudit {

    private static final DataCollectionAudit INSTANCE = new DataCollectionAudit();

    public static DataCollectionAudit getInstance() {
        return INSTANCE;
    }

    public void logFailure(CollectedInfo info) {}
}
