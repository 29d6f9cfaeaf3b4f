// Stand-in for the surrounding server's network-management core (Alert).
package com.adventnet.nms.alertdb;

public class Alert {
}
