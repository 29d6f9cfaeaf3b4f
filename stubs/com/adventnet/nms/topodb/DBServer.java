// Stand-in for the surrounding server's network-management core (DBServer): its topology database.
package com.adventnet.nms.topodb;

public class DBServer {

    public static TopoAPI topodb = new TopoAPI();
}
