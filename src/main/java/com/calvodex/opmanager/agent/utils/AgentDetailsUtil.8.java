package com.calvodex.opmanager.agent.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.hostresource.WMIClassCache;
import com.adventnet.me.opmanager.server.hostresource.WMIClassCacheHandler;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentDataProcessor;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class AgentDetailsUtil {

	/*
	 * Returns the log file monitors associated with the device of the given MO id.
	 * For regular expression file monitors a map of monitor id to monitor details
	 * is returned, otherwise a list of monitor details (regex monitors skipped).
	 */
	public static Object getAllLogFileMonitorsForDevice(Long moId, boolean isRegexFileMonitor) {
		// A null id yields a bare Object, which is neither a Map nor a List, so callers must check
		// its type before casting.
		if (moId == null) {
			return new Object();
		}
		Object logFileMonitorData = null;
		if (isRegexFileMonitor) {
			logFileMonitorData = new LinkedHashMap<String, LinkedHashMap<String, String>>();
		} else {			
			logFileMonitorData = new ArrayList();
		}

		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("filemonitors"));

			sqi.addSelectColumn(new Column("filemonitors", "*"));
			sqi.addSelectColumn(new Column("FILECONTAINSASSOCIATION", "*"));
			sqi.addSelectColumn(new Column("FILECONTAINSVALUES", "*"));
			sqi.addSelectColumn(new Column("filemonitorsvsmoid", "*"));
			sqi.addSelectColumn(new Column("FILEMONITORADDNLPROPS", "*"));

			sqi.addJoin(new Join("filemonitors", "FILECONTAINSASSOCIATION", new String[] {"filemonitorid" }, new String[] {"COMMONPOLLID" }, 1));
			sqi.addJoin(new Join("FILECONTAINSASSOCIATION", "filemonitorsvsmoid", new String[] {"COMMONPOLLID" }, new String[] {"filefoldermonitorid" }, 1));
			sqi.addJoin(new Join("FILECONTAINSASSOCIATION", "FILECONTAINSVALUES", new String[] {"FILEASSOCIATIONID" }, new String[] {"FILECONTAINSID" }, 1));
			sqi.addJoin(new Join("filemonitors", "FILEMONITORADDNLPROPS", new String[] {"filemonitorid" }, new String[] {"FILEMONITORID" }, 1));


			Criteria keyCrit = new Criteria(new Column("filemonitorsvsmoid", "deviceid"), moId, 0);
			sqi.setCriteria(keyCrit);
			DataObject dobj = DataAccess.get(sqi);

			Iterator fileMonRows = dobj.getRows("filemonitors");

			while (fileMonRows.hasNext()) {
				Map map = new LinkedHashMap();
				Row fileMonList = (Row) fileMonRows.next();
				String monitorID = ((Long) fileMonList.get("filemonitorid")) + "";
				map.put("MONITOR_ID", monitorID); 
				map.put("Name", "File Monitoring"); // No I18N;
				map.put("filePath", (String) fileMonList.get("filepath"));
				map.put("interval", (Integer) fileMonList.get("pollinterval"));
				Row regexRow = dobj.getRow("FILEMONITORADDNLPROPS", fileMonList);
				// A monitor with no additional-properties row counts as non-regex. Regex monitors
				// are left out only when non-regex monitors are asked for.
				if(regexRow != null){
					Boolean isRegex = (Boolean) regexRow.get("ISREGEX");
					if(isRegex && !isRegexFileMonitor){
						continue;
					}
				}

				Iterator fileContainsAssociationRows = dobj.getRows("FILECONTAINSASSOCIATION",
						new Criteria(new Column("FILECONTAINSASSOCIATION", "COMMONPOLLID"),
								fileMonList.get("filemonitorid"), 0));
				// Each monitor is expected to have an association row, and only the first one
				// found is used.
				Row fileContainsAssoicationRow = null;
				if (fileContainsAssociationRows != null && fileContainsAssociationRows.hasNext()) {
					fileContainsAssoicationRow = (Row) fileContainsAssociationRows.next();
				}
				Iterator fileContainsRows = dobj.getRows("FILECONTAINSVALUES", new Criteria(new Column("FILECONTAINSVALUES", "FILECONTAINSID"), fileContainsAssoicationRow.get("FILEASSOCIATIONID"), 0));
				Row fileContainsRow = null;
				// Only the first contains-value row is read. With none, the map has no
				// search-string or threshold keys.
				if (fileContainsRows != null && fileContainsRows.hasNext()) {
					fileContainsRow = (Row) fileContainsRows.next();
					Boolean matchCaseBool = (Boolean) fileContainsRow.get("MATCHCASE");
					Boolean useRegExpBool = (Boolean) fileContainsRow.get("USEREGEXP");	
					map.put("searchString", (String) fileContainsRow.get("STRINGVALUE"));													
					map.put("matchCase", "" + matchCaseBool.toString());										//No I18N
					map.put("useRegExp", "" + useRegExpBool.toString());											//No I18N
					map.put("alarm_severity", "" + (Integer) fileContainsRow.get("SEVERITY"));				//No I18N
					map.put("consecutive_times", "" + (Integer) fileContainsRow.get("FAILURETHRESHOLD"));			//No I18N
				}				
				if(isRegexFileMonitor) {
					((Map) logFileMonitorData).put(monitorID, map);
				} else {
					((List) logFileMonitorData).add(map);
				}
			}
		} catch (Exception ex) {
			AgentLogger.printErr(1,"Excpetion has occured while getting Logfile Monitors List from DB", ex); 
		}
		return logFileMonitorData;
	}


	private String processCriteriaForAD(String wmiColletorName, String criteria, String collectMachineName) {
		// Only the AD.DB.FileSize collector with a non-null criteria is rewritten. The whole
		// criteria is then replaced by a Name match on the store file path with a trailing slash.
		if (criteria != null && wmiColletorName.equals("AD.DB.FileSize")) {
			String fp = DataCollectionForDevice.getInstance().getADStoreFilePath(collectMachineName);
			fp = DataCollectionForDevice.getInstance().appendSlash(fp);
			criteria = "Name='" + fp + "'";
		}
		return criteria;
	}

	private String processCriteriaForSQ(String criteria, String deviceName, String collectDataName) {
		if (criteria != null) {
			int sqIndex = criteria.indexOf("${SelectQuery");
			if (sqIndex != -1) {
				// The placeholder is read as "${SelectQuery", one separator character, then
				// "queryName.columnName" up to the first "}" in the criteria. So
				// "${SelectQuery:Q.C}" gives query "Q" and column "C". Any earlier "}" in the
				// criteria would cut the name short.
				try {
					// Strings used in the select query placeholder		
					String selectQueryAndSelectColumnName = criteria.substring(sqIndex + 14, criteria.indexOf("}"));
					String selectQueryName = selectQueryAndSelectColumnName.substring(0, selectQueryAndSelectColumnName.indexOf("."));
					String selectColumnName = selectQueryAndSelectColumnName.substring(selectQueryAndSelectColumnName.indexOf(".") + 1, selectQueryAndSelectColumnName.length());

					HashMap criteriaReplaceProps = new HashMap();
					criteriaReplaceProps.put("DEVICENAME", deviceName);
					criteriaReplaceProps.put("INSTANCENAME", getInstanceName(collectDataName).replace("$", "\\$"));

					SelectQuery criSQ = getSelectQuery(selectQueryName, criteriaReplaceProps);
					// If the named query cannot be loaded, the criteria is returned unchanged,
					// placeholder included.
					if (criSQ == null) {
						return criteria;
					}

					DataObject criDO = DataAccess.get(criSQ);
					List selColList = criSQ.getSelectColumns();
					Iterator selColListIte = selColList.iterator();
					while (selColListIte.hasNext()) {
						Column selCol = (Column) selColListIte.next();
						String colName = selCol.getColumnName();
						if (colName.equals(selectColumnName)) {
							String tableAlias = selCol.getTableAlias();
							String tableName = getTableName(criSQ, tableAlias);
							// If no table in the query carries this alias, the alias itself is
							// used as the table name for reading values.
							if (tableName == null) {
								tableName = tableAlias;
							}

							String beforeStr = criteria.substring(0, sqIndex);
							String afterStr = criteria.substring(criteria.indexOf("}") + 1, criteria.length());
							// The placeholder is dropped once, then one OR branch is appended for
							// each selected value. "Name='${SelectQuery:Q.C}'" with values a and b
							// becomes "Name='' OR Name='a' OR Name='b'".
							String variableReplaceCriteria = beforeStr + afterStr;
							Iterator selectedValuesIte = criDO.get(tableName, colName);
							while (selectedValuesIte.hasNext()) {
								String selValue = selectedValuesIte.next().toString();
								variableReplaceCriteria = variableReplaceCriteria + " OR " + beforeStr + selValue + afterStr;
							}
							return variableReplaceCriteria;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return criteria;
	}

	/**
	 * Returns the fourth dot-separated token, or "DEFAULT" if there are fewer than four.
	 * StringTokenizer skips empty tokens, so "h.n.t.i.a" gives "i" and "h..n.t.i" also gives "i".
	 */
	private String getInstanceName(String collectDataName) {
		String instanceName = "DEFAULT";
		// collectMachineName+"."+name+"."+type+"."+instancename+"."+attributename
		StringTokenizer stTo = new StringTokenizer(collectDataName, ".");
		if (stTo.hasMoreTokens()) {
			stTo.nextToken();
			if (stTo.hasMoreTokens()) {
				stTo.nextToken();
				if (stTo.hasMoreTokens()) {
					stTo.nextToken();
					if (stTo.hasMoreTokens()) {
						instanceName = stTo.nextToken();
					}
				}
			}
		}
		return instanceName;
	}

	/**
	 * Returns null on any failure, including an unknown query name, so the caller can fall back to
	 * the raw criteria.
	 */
	private SelectQuery getSelectQuery(String selectQueryName, HashMap criteriaReplaceProps) {
		SelectQuery sq = null;
		try {
			DataObject selectQueryPropsDO = DataAccess.get("SelectQueryProps", new Criteria(new Column("SelectQueryProps", "QUERYNAME"), selectQueryName, 0));

			Long selQueryID = (Long) selectQueryPropsDO.getFirstValue("SelectQueryProps", "QUERYID");

			sq = QueryUtil.getSelectQuery(selQueryID);
			Criteria cri = sq.getCriteria();
			cri = QueryUtil.getTemplateReplacedCriteria(cri, criteriaReplaceProps);
			sq.setCriteria(cri);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return sq;
	}

	/**
	 * Returns null when no table in the query has the given alias.
	 */
	private String getTableName(SelectQuery sq, String tableAlias) {
		String tableName = null;
		Iterator tableListIte = sq.getTableList().iterator();
		while (tableListIte.hasNext()) {
			Table selTable = (Table) tableListIte.next();
			if (selTable.getTableAlias().equals(tableAlias)) {
				tableName = selTable.getTableName();
				break;
			}
		}
		return tableName;
	}


	/**
	 * Returns null when no row matches or the query fails. Only the first row is read.
	 */
	public static String getAgentTypeByMoid(long moid) {
		ResultSet rs = null;
		PreparedStatement stmt = null;

		String agentType = null;
		try {
			String query = "SELECT AGENTTYPE from OpManagerObject inner join ManagedObject on OpManagerObject.NAME=ManagedObject.NAME where MOID=?";
			stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
			stmt.setLong(1, moid);
			rs = stmt.executeQuery();
			if (rs.next()) {
				agentType = rs.getString(1);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ex) {
				OpManagerLogger.printErr(4, "Ignore this error", ex);
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ex) {
				OpManagerLogger.printErr(4, "Ignore this error", ex);
			}
		}
		return agentType;
	}

	public static Vector getPartitions(String oid, String deviceName) {
		Vector toRet = new Vector();
		Map partitionData = null;
		try {
			// Free Disk Space in GB -- used when no oid is given
			if (oid == null || "".equals(oid)) {
				oid = "Free Disk Space in GB";
			}
			WMIClassCache wmiCache = WMIClassCacheHandler.getInstance().getWMIClassCache(oid);
			String nameSpace = wmiCache.getNameSpace();
			String wmiClass = wmiCache.getClassName();
			String expression = wmiCache.getExpression();
			String criteria = wmiCache.getCriteria();
			// Only the first comma-separated field is queried, and a single-field expression is
			// replaced by "Name". So "Name,FreeSpace" and "FreeSpace" both become "Name".
			int index = expression.indexOf(",");
			expression = index == -1 ? "Name" : expression.substring(0, index);
			criteria = criteria == null ? "" : " WHERE " + criteria;
			// The extra clause is appended without parentheses, so it is ORed with the whole WHERE
			// clause. "WHERE DriveType=3" becomes "WHERE DriveType=3 or DriveType=4".
			if (criteria.contains("DriveType")) {
				criteria += " or DriveType=4";
			}
			String wmiQuery = "SELECT " + expression + " FROM " + wmiClass + criteria;
			Properties requestDetails = new Properties();
			requestDetails.setProperty("REQUEST_TYPE", "PROPERTY_UPDATE");
			requestDetails.setProperty("NAMESPACE", nameSpace);
			requestDetails.setProperty("WMIQUERY", wmiQuery);
			requestDetails.setProperty("MONITOR_NAME", "DISK_PARTITION");
			partitionData = (Map) AgentUtil.getDataforRequestViaAgent(requestDetails, deviceName, Boolean.TRUE);
			if (partitionData != null && !partitionData.isEmpty() && !partitionData.containsKey("ErrMsg")) {// No I18N
				boolean isMountedGrph = oid.contains("Mounted Partition");
				List data = (List) partitionData.get("DISK_PARTITION");
				if (data != null && !data.isEmpty()) {
					Iterator itr = data.iterator();
					while (itr.hasNext()) {
						Map dataMap = (Map) itr.next();
						String dataVal = (String) dataMap.get(expression);
						if (dataVal != null) {
							if (isMountedGrph) {
								// For mounted-partition graphs, three-character values such as
								// "C:\" and values starting with "\\?\" are skipped.
								if (dataVal.length() == 3 || dataVal.startsWith("\\\\?\\")) {
									continue;
								}
							}
							// Each partition is returned as a two-element Vector: an empty string
							// first, then the value.
							Vector vec = new Vector();
							vec.addElement("");
							vec.addElement(dataVal);
							toRet.add(vec);
						}
					}
				}
			} else {
				AgentLogger.printLog(1, "Unable to Fetch PartitionList properties Using Agent for device " + deviceName); // No I18N
			}
		} catch (Exception ex) {
			AgentLogger.printErr(1, "Exception while getting PartitionList-MultipleNode Graphs for device " + deviceName, ex); // No I18N
		}
		// Any failure or agent error leaves the result empty rather than null.
		return toRet;
	}


	public static boolean updateAgentType(String agentKey, int typeID) {
		if (agentKey == null || agentKey.equals("")) {
			return false;
		}
		try {

			UpdateQuery updateAgentMap = new UpdateQueryImpl("AgentObject");
			updateAgentMap.setCriteria(new Criteria(new Column("AgentObject", "AGENTKEY"), agentKey, 0));
			updateAgentMap.setUpdateColumn("TYPE", typeID);
			DataAccess.update(updateAgentMap);

			// On an MSP probe, the same update is also forwarded through ITOMEEDataTransfer.
			if (NmsUtil.isMSPProbe) {
							
				ITOMEEDataTransfer.getInstance().sendUpdateQuery(updateAgentMap, 385, 2);
			}

			// Returns true even when no agent row matches the key.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

		public static boolean deleteAgentDetails(String agentKey){

		boolean res = false;
		if (agentKey == null || agentKey.equals("")) {
			return res;
		}
		try{
		
			// A failure deleting pending requests is ignored so the agent row is still removed.
			try
			{
				AgentRequestHandler.getInstance().deleteAgentRequests(agentKey);
			}
			catch(Exception ae)
			{
				ae.printStackTrace();
			}

			// A non-numeric key throws here. The method then returns false, with only the request
			// deletion above already done.
			Long agentKeyLong = Long.parseLong(agentKey);

            Criteria crit = new Criteria(new Column("AgentObject", "AGENTKEY"), agentKeyLong, 0);
			
			DataAccess.delete("AgentObject", crit);
			
			if (NmsUtil.isMSPProbe) {
						
				ITOMEEDataTransfer.getInstance().sendDeleteCriteria(crit, 385, 1);
			}
			
			// Set before the in-memory cleanup, so a failure in any step below still returns true.
			res = true;
			
			// These caches are keyed by the string form of the key.
			AgentConstants.agentKeyVsSessionId.remove(agentKey);
			AgentConstants.agentKeyVsVersion.remove(agentKey);
			
			AgentAvailabilityHandler.agentVsTimeMap.remove(agentKey);
			AgentAvailabilityHandler.infraAgentSCheckerVsTimeMap.remove(agentKey);
			
			AgentUtil.updateAgentLicenseCount();
			
			AgentRequestHandler.getInstance().removeQueryconfChecksum(agentKey);
			AgentUpgradeHandler.getInstance().removeUpgradeEntry(agentKey);
			
			AgentDataProcessor.removeAgentCounters(agentKey);
			
			AgentLogger.printLog(1, "[AgentDetailsUtil::deleteAgentDetails]- Agent for agentKey:: "+agentKey+" has been deleted Successfully.");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return res;
	}

	
}
