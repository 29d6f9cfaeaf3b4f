// Stand-in for the surrounding monitoring server (GraphConstants): the keys of a monitor template.
package com.adventnet.me.opmanager.server.util;

public class GraphConstants {

    public static final String GRAPHNAME = "GRAPHNAME";
    public static final String TIMEINTERVAL = "TIMEINTERVAL";
}
