// Stand-in for the surrounding server's network-management core (PollMgr).
package com.adventnet.nms.poll;

public class PollMgr {

    public static boolean isWMIPoll;
}
