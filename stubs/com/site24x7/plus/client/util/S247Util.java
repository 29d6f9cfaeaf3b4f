// Stand-in for the agent-communication framework: request and data-file helpers.
package com.site24x7.plus.client.util;

import javax.servlet.http.HttpServletRequest;

public class S247Util {

    public static String[] getRemoteAddrInfo(HttpServletRequest req) {
        return new String[] {req.getRemoteAddr(), req.getHeader("X-Forwarded-For")};
    }

    /** The collection time in ms: the last "_" token of a data file's name, before its extension (..._millis_<time>.txt). */
    public static Long getDcTimeFromFCFileName(String fileName) {
        String last = fileName.substring(fileName.lastIndexOf('_') + 1);
        int dot = last.indexOf('.');
        return Long.valueOf(dot < 0 ? last : last.substring(0, dot));
    }
}
