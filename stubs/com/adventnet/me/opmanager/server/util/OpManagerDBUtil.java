// Stand-in for the surrounding monitoring server (OpManagerDBUtil).
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.topodb.OpManagerObject;

public class OpManagerDBUtil {

    private static final OpManagerDBUtil INSTANCE = new OpManagerDBUtil();

    public static OpManagerDBUtil getInstance() {
        return INSTANCE;
    }

    public Object getMO(String mappedDevMoName) {
        return null;
    }

    public OpManagerObject getOpmObj(Long mappedDevMoid) {
        return null;
    }
}
