package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.common.util.CommonUtil;

public class ADSObjectBuilder {

    private static final ADSObjectBuilder INSTANCE = new ADSObjectBuilder();

    /**
     * Clustering of this installation.
     */
    public interface ClusterAdapter {
        boolean isClusteringEnabled();
    }

    /**
     * Clustering is on when the product parameter IS_CLUSTERING_ENABLED is true.
     */
    public static ClusterAdapter getClusterAdapter() {
        return () -> Boolean.parseBoolean(CommonUtil.getProductParamValue("IS_CLUSTERING_ENABLED", "false"));
    }

    /**
     * Data of the product that other parts ask for.
     */
    public interface ProductDataProvider {
        String getProductAccessUrl(boolean option);
    }

    public static ADSObjectBuilder getInstance() {
        return INSTANCE;
    }

    /**
     * The access URL is product parameter PRODUCT_ACCESS_URL, e.g. "https://itom.example.com:8443"; the
     * product has one access URL, so the callers' flag does not change it.
     */
    public ProductDataProvider getProductDataProviderImpl() {
        return option -> CommonUtil.getProductParamValue("PRODUCT_ACCESS_URL", null);
    }
}
