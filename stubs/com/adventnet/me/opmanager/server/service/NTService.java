// Stand-in for the surrounding monitoring server (NTService): one Windows service monitor of a device, named as the
// service is named in Win32_Service (the OID of its NTSERVICE polled data).
package com.adventnet.me.opmanager.server.service;

public class NTService {

    private final String serviceName;

    public NTService(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
