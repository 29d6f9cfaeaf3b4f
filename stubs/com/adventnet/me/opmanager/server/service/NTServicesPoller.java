// Stand-in for the surrounding monitoring server (NTServicesPoller).
package com.adventnet.me.opmanager.server.service;

import java.util.Map;

public class NTServicesPoller {

    public Object saveNTpollsUsingAgent(Map processData) {
        return null;
    }
}
