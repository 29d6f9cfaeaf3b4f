package com.calvodex.opmanager.agent.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class AgentGlobalSettingsUtil {
	
	private static AgentGlobalSettingsUtil instance = null;
	/**
	 * Settings are keyed by the NAME column. If names repeat, the row read last replaces the
	 * earlier ones in the cache.
	 */
	private static final String TABLE_NAME = "AgentGlobalSettings";
	
	private Map<String, Properties> settingsCache = null;
	
	// Setting name constants
	public static final String MONAGENT_AUTOUPGRADE_ENABLE = "MonAgent_AutoUpgrade_Enable";
	public static final String MONAGENT_UPGRADE_WIN_MANDATORY_VERSION = "MonAgent_Upgrade_Windows_MandatoryVersion";
	public static final String MONAGENT_UPGRADE_LIN_MANDATORY_VERSION = "MonAgent_Upgrade_Linux_MandatoryVersion";
	public static final String MONAGENT_EXECUTEWORKFLOW_ENABLE = "MonAgent_ExecuteWorkflow_Enable";
	public static final String AGENT_TRACKER_CACHE_LIMIT = "AgentTrackerCacheLimit";

	/**
	 * Returns the singleton instance of AgentGlobalSettingsUtil
	 */
	public static synchronized AgentGlobalSettingsUtil getInstance() {
		if(instance == null) {
			instance = new AgentGlobalSettingsUtil();
		}
		return instance;
	}
	
	/**
	 * The constructor reads the whole table once. If that read fails, the cache starts empty and
	 * getValue retries it.
	 */
	private AgentGlobalSettingsUtil() {
		settingsCache = new HashMap<String, Properties>();
		loadSettings();
	}
	
	/**
	 * Loads all settings from AgentGlobalSettings table into cache
	 */
	private void loadSettings() {
		try {
			SelectQueryImpl selQ = new SelectQueryImpl(new Table(TABLE_NAME));
			selQ.addSelectColumn(new Column(TABLE_NAME, "*"));
			DataObject resDO = DataAccess.get(selQ);
			Iterator resItr = resDO.getRows(TABLE_NAME);
			while(resItr.hasNext()){
				Row resRow = (Row) resItr.next();
				Properties p = new Properties();
				// String.valueOf turns a NULL column into the text "null", not a null reference. A
				// NULL VALUE column therefore makes getBooleanValue return false and getIntValue
				// log an error and return its default.
				p.setProperty("value", String.valueOf(resRow.get("VALUE")));
				p.setProperty("defaultValue", String.valueOf(resRow.get("DEFAULT_VALUE")));
				settingsCache.put(String.valueOf(resRow.get("NAME")), p);
			}
			AgentLogger.printLog(3, "[AgentGlobalSettingsUtil]:: Settings loaded successfully. Count: "+settingsCache.size());
		} catch (Exception e) {
			AgentLogger.printErr(1, "[AgentGlobalSettingsUtil]:: Exception occurred while loading "+TABLE_NAME, e);
		}
	}
	
	/**
	 * Reloads all settings from the database
	 */
	public synchronized void reloadSettings() {
		// The cache is cleared before reloading. If the reload fails, the cache stays empty until
		// the next getValue call retries it.
		settingsCache.clear();
		loadSettings();
	}
	
	/**
	 * Gets the value for a setting by name.
	 * Fetches from cache. If the cache is empty, reloads it from database first.
	 * 
	 * @param name setting name
	 * @param useDefault if true, returns DEFAULT_VALUE; if false, returns VALUE
	 * @return setting value as String
	 */
	public synchronized String getValue(String name, boolean useDefault) {
		// if cache is missing or empty, try to load again from DB
		if(settingsCache == null || settingsCache.isEmpty()) {
			// When the table has no rows, the cache stays empty, so every lookup queries the
			// database again.
			loadSettings();
		}
		Properties p = settingsCache.get(name);
		if(p != null) {
			return useDefault ? p.getProperty("defaultValue") : p.getProperty("value");
		}
		return null;
	}
	
	/**
	 * Gets the value for a setting by name using current value (not default).
	 * 
	 * @param name setting name
	 * @return setting value as String
	 */
	public String getValue(String name) {
		return getValue(name, false);
	}
	
	/**
	 * Gets a boolean value for a setting by name.
	 * 
	 * @param name setting name
	 * @param defaultVal fallback value if setting not found
	 * @return boolean value
	 */
	public boolean getBooleanValue(String name, boolean defaultVal) {
		String val = getValue(name);
		if(val != null) {
			// parseBoolean is true only for "true" in any case, so " TRUE " gives true and "yes"
			// gives false. defaultVal is used only when the setting is absent.
			return Boolean.parseBoolean(val.trim());
		}
		return defaultVal;
	}
	
	/**
	 * Gets an int value for a setting by name.
	 * 
	 * @param name setting name
	 * @param defaultVal fallback value if setting not found
	 * @return int value
	 */
	public int getIntValue(String name, int defaultVal) {
		String val = getValue(name);
		if(val != null) {
			try {
				return Integer.parseInt(val.trim());
			} catch(NumberFormatException e) {
				AgentLogger.printErr(1, "[AgentGlobalSettingsUtil]:: Invalid integer value for setting: "+name+", value: "+val, e);
			}
		}
		return defaultVal;
	}
	
	/**
	 * Sets a value for a setting. Updates the cache, and the database if requested.
	 * 
	 * @param name setting name
	 * @param value new value
	 * @param updateToDB if true, update in database as well
	 * @return true if successful
	 */
	public boolean setValue(String name, String value, boolean updateToDB) {
		boolean result = false;
		try {
			// Only names already in the cache can be set; unknown names are never added. The
			// Properties object is changed in place, so the put below does not change the map.
			Properties p = settingsCache.get(name);
			if(p != null) {
				p.setProperty("value", value);
				settingsCache.put(name, p);
				
				if(updateToDB) {
					// A failed database write is logged inside updateSettingInDB and not rethrown.
					// The cache still holds the new value and true is returned.
					updateSettingInDB(name, value);
				}
				result = true;
				AgentLogger.printLog(4, "[AgentGlobalSettingsUtil]:: Setting updated - name: "+name+", value: "+value+", updateToDB: "+updateToDB);
			}
			else {
				AgentLogger.printLog(1, "[AgentGlobalSettingsUtil]:: Setting name: "+name+" not found in cache. Cannot update value: "+value);
			}
		} catch(Exception e) {
			AgentLogger.printErr(1, "[AgentGlobalSettingsUtil]:: Exception occurred while setting value for: "+name, e);
		}
		return result;
	}
	
	/**
	 * Updates a setting value in the database
	 */
	private void updateSettingInDB(String name, String value) {
		try {
			UpdateQueryImpl upQry = new UpdateQueryImpl(TABLE_NAME);
			upQry.setCriteria(new Criteria(new Column(TABLE_NAME, "NAME"), name, 0));
			upQry.setUpdateColumn("VALUE", value);
			DataAccess.update(upQry);
		} catch(Exception e) {
			AgentLogger.printErr(1, "[AgentGlobalSettingsUtil]:: Exception occurred while updating DB for: "+name, e);
		}
	}
	
	/**
	 * Returns all settings as a Map (name -> value)
	 */
	public Map<String, String> getAllSettings() {
		// This returns a new map of current values, without the defaults, so changing it does not
		// touch the cache.
		Map<String, String> result = new HashMap<String, String>();
		for(Map.Entry<String, Properties> entry : settingsCache.entrySet()) {
			result.put(entry.getKey(), entry.getValue().getProperty("value"));
		}
		return result;
	}
	
	/**
	 * Checks if Agent AutoUpgrade is enabled
	 * 
	 * @return true if MonAgent_AutoUpgrade_Enable is true
	 */
	public boolean isAgentAutoUpgradeEnabled() {
		// A missing setting counts as enabled.
		return getBooleanValue(MONAGENT_AUTOUPGRADE_ENABLE, true);
	}
	
	/**
	 * Gets the Windows Agent mandatory version
	 * 
	 * @return mandatory version string for Windows agent
	 */
	public String getWindowsMandatoryVersion() {
		String val = getValue(MONAGENT_UPGRADE_WIN_MANDATORY_VERSION);
		// A missing setting gives "", and isVersionLessThan returns false for an empty version.
		return val != null ? val.trim() : "";
	}
	
	/**
	 * Gets the Linux Agent mandatory version
	 * 
	 * @return mandatory version string for Linux agent
	 */
	public String getLinuxMandatoryVersion() {
		String val = getValue(MONAGENT_UPGRADE_LIN_MANDATORY_VERSION);
		return val != null ? val.trim() : "";
	}
	
	/**
	 * Checks if Execute Workflow on agents is enabled
	 * 
	 * @return true if MonAgent_ExecuteWorkflow_Enable is true
	 */
	public boolean isExecuteWorkflowEnabled() {
		return getBooleanValue(MONAGENT_EXECUTEWORKFLOW_ENABLE, true);
	}
	
	/**
	 * Checks if agent version is less than the mandatory version
	 * Compares dot-separated version numbers
	 * 
	 * @param agentVersion current agent version
	 * @param mandatoryVersion mandatory/required version
	 * @return true if agentVersion < mandatoryVersion
	 */
	public boolean isVersionLessThan(String agentVersion, String mandatoryVersion) {
		if(agentVersion == null || mandatoryVersion == null || agentVersion.isEmpty() || mandatoryVersion.isEmpty()) {
			return false;
		}
		
		try {
			String[] agentParts = agentVersion.split("\\.");
			String[] mandatoryParts = mandatoryVersion.split("\\.");
			int maxLength = Math.max(agentParts.length, mandatoryParts.length);
			
			for(int i = 0; i < maxLength; i++) {
				// Missing trailing parts count as 0, so "1.2" equals "1.2.0". Parts compare as
				// numbers: "1.2" < "1.10" because 2 < 10.
				int agentPart = i < agentParts.length ? Integer.parseInt(agentParts[i]) : 0;
				int mandatoryPart = i < mandatoryParts.length ? Integer.parseInt(mandatoryParts[i]) : 0;
				
				if(agentPart < mandatoryPart) {
					return true;
				}
				else if(agentPart > mandatoryPart) {
					return false;
				}
			}
			// Versions are equal, not less than
			return false;
		} catch(NumberFormatException e) {
			AgentLogger.printErr(1, "[AgentGlobalSettingsUtil]:: Exception in version comparison - agentVersion: "+agentVersion+", mandatoryVersion: "+mandatoryVersion, e);
			return false;
		}
	}
}
