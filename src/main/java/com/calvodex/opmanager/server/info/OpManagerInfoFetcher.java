package com.calvodex.opmanager.server.info;

import java.util.Properties;

public class OpManagerInfoFetcher {

    private static final OpManagerInfoFetcher INSTANCE = new OpManagerInfoFetcher();

    public static OpManagerInfoFetcher getInstance() {
        return INSTANCE;
    }

    public void addInstantAlert(String bannerKey, Properties notifProps) {}

    public void removeInstantAlert(String bannerKey) {}
}
