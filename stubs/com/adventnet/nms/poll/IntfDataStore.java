// Stand-in for the surrounding server's network-management core (IntfDataStore): plain, interface
// statistics are not stored here.
package com.adventnet.nms.poll;

import com.me.opmanager.server.cache.InterfaceCache;

public class IntfDataStore {

    public IntfDataStore(Object data, InterfaceCache intfCache, boolean arg2, boolean arg3) {
    }
}
