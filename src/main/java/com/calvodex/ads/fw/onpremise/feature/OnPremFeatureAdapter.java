/*
 * Answers feature queries for the on-premise deployment from the map returned by
 * FeatureUtil.getFeatures(). A feature is enabled when its entry has IS_ENABLED true.
 * FAILOVER_LB_RP is the only name that can be reported as configured, and it also needs clustering
 * to be on. The limit checks do nothing, so the persist variant just calls the given method
 * through reflection.
 */
package com.calvodex.ads.fw.onpremise.feature;

import com.calvodex.ads.fw.common.feature.FeatureAdapter;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OnPremFeatureAdapter implements FeatureAdapter {
	
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	@Override
	public boolean isEnabled(String featureName) throws Exception {
		JSONObject feature = FeatureUtil.getFeatures().optJSONObject(featureName);
		// A missing entry, or one without IS_ENABLED, yields false because optBoolean defaults to
		// false.
		return feature != null && feature.optBoolean("IS_ENABLED");
	}
	
	@Override
	public boolean isConfigured(String featureName) throws Exception {
		boolean isConfigured = false;
		try {
			if ("FAILOVER_LB_RP".equals(featureName)) {
				isConfigured = isEnabled(featureName) && ADSObjectBuilder.getClusterAdapter().isClusteringEnabled();
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return isConfigured;
	}

	@Override
	public void validateFeatureLimit(String featureName, Object... value) throws Exception {
		
	}
	
	@Override
	public void validateFeatureLimit(String featureName, JSONObject additionalInfo, Object... value) throws Exception {
			
	}

	@Override
	public void validateFeatureLimitAndPersist(String featureName, boolean action, long incOrDecBy,
			Method persistMethod, Object classInstance, Object... params) throws Exception {
		// action and incOrDecBy are ignored; params become the method's arguments, and an
		// exception thrown by the target arrives wrapped in InvocationTargetException.
		persistMethod.invoke(classInstance, params);
	}

}
