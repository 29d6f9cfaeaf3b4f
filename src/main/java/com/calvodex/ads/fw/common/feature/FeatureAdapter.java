/*
 * A product implements this contract to report whether a feature is enabled or configured and to
 * check a feature's limit against given values. One variant also takes a reflected method and its
 * instance for persisting.
 */
package com.calvodex.ads.fw.common.feature;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * The product's feature flags and limits, as FeatureUtil hands them out.
 */
public interface FeatureAdapter {

    boolean isEnabled(String featureName) throws Exception;

    boolean isConfigured(String featureName) throws Exception;

    void validateFeatureLimit(String featureName, Object... value) throws Exception;

    void validateFeatureLimit(String featureName, JSONObject additionalInfo, Object... value) throws Exception;

    void validateFeatureLimitAndPersist(String featureName, boolean action, long incOrDecBy,
            Method persistMethod, Object classInstance, Object... params) throws Exception;
}
