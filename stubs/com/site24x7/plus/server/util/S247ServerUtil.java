// Stand-in for the agent-communication framework: string checks.
package com.site24x7.plus.server.util;

public class S247ServerUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
