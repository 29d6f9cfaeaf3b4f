package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.common.util.CommonUtil;

public class ADSObjectBuilder {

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
}
