// Stand-in for the surrounding monitoring server (NTService).
package com.adventnet.me.opmanager.server.service;

public class NTService {

    public Object getServiceName() {
        return null;
    }
}
