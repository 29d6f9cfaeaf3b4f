// Stand-in for the surrounding server's network-management core (Alert): the alert of an entity that has events.
package com.adventnet.nms.alertdb;

public class Alert {

    final String entity;

    Alert(String entity) {
        this.entity = entity;
    }
}
