// Stand-in for the surrounding monitoring server (OpManagerDataDecoder): plain, its latest-value cache for the
// dashboards is not kept here.
package com.adventnet.me.opmanager.server.poll;

import com.adventnet.nms.poll.CollectedInfo;

public class OpManagerDataDecoder {

    public static void updateCacheWithLatestCollectedValues(CollectedInfo info) {
    }
}
