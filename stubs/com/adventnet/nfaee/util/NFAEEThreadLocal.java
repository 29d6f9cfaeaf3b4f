// Stand-in for the flow-analysis edition's per-thread settings.
package com.adventnet.nfaee.util;

import java.util.HashMap;
import java.util.Map;

public class NFAEEThreadLocal {

    private static final ThreadLocal<Map<String, String>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static void setVal(String key, String value) {
        VALUES.get().put(key, value);
    }
}
