package com.calvodex.opmanager.server.info;

import java.util.Map;

public class OpManagerInfoFetcher {

    private static final OpManagerInfoFetcher INSTANCE = new OpManagerInfoFetcher();

    public static OpManagerInfoFetcher getInstance() {
        return INSTANCE;
    }

    public void addInstantAlert(String bannerKey, Map notifProps) {}

    public void removeInstantAlert(String bannerKey) {}
}
