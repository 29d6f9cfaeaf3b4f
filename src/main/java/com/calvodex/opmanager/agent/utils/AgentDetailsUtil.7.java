package com.calvodex.opmanager.agent.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataFetcher;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.AgentMsiHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.WMIDataHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class AgentDetailsUtil {

	public static ExpressionEvaluator ee;

	 
	public static boolean removeDeviceMapping(final String moid) {
		boolean res = false;
		// Returns true only when the update and any forward succeed. A null, empty or non-numeric
		// moid, or any failure, gives false.
		if (moid != null && !moid.equals("")) {
			try {

				Long moidLong = Long.parseLong(moid);
				UpdateQuery updateAgentMap = new UpdateQueryImpl("AgentVsMOMappings");
				updateAgentMap.setCriteria(new Criteria(new Column("AgentVsMOMappings", "MOID"),
						moidLong, 0));
				// Matching rows are kept but get MOID -5 instead of being deleted.
				updateAgentMap.setUpdateColumn("MOID", (long)-5);
				DataAccess.update(updateAgentMap);
				// On an MSP probe the same update is forwarded after the local update succeeds.
				if(NmsUtil.isMSPProbe) {
					ITOMEEDataTransfer.getInstance().sendUpdateQuery(updateAgentMap,
							385,
							2);
				}
				return Boolean.TRUE;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}
 
	public static void deleteAlarmsRelatedToFileMonitor(final String agentKey,
			final Vector monitorList) throws Exception {
		if (agentKey != null && !agentKey.equals("")
				&& monitorList != null && monitorList.size() > 0) {
			for (int i = 0; i < monitorList.size(); i++) {
				Properties monitorDetails = (Properties) monitorList.get(i);
				if (monitorDetails == null || monitorDetails.size() <= 0) {
					continue;
				}

				Long monitorId = (Long) monitorDetails.get("monitorId");
				Long deviceId = (Long) monitorDetails.get("deviceId");
				// The alert entity is keyed only by monitor id, e.g. monitor 42 gives
				// "FileMonitor_FileContains_42". A missing "monitorId" throws and ends the loop.
				String entity = "FileMonitor_FileContains_"
						+ monitorId.toString();

				AlertAPI api = null;

				Alert alert;

				try {
					api = (AlertAPI) NmsWrapperUtil.getAPI("AlertAPI");
					alert = null;
				} catch (Exception e) {
					throw new Exception(e);
				}
				try {
					// An exception while fetching or deleting an alert aborts the whole loop,
					// leaving alarms of earlier monitors already deleted and later ones untouched.
					alert = api.checkOutIfAvailable(entity);
					if (alert != null) {
						api.deleteAlert(alert, true);
					}
				} catch (Exception e) {
					throw new Exception(e);
				}

				// Sent whether or not a local alert was found.
				ITOMEEDataTransfer.getInstance().sendFileFolderAlarm(
						monitorId, deviceId, 335,
						null, null, null);

			}

		}
	}

	public static void deleteAlarmsRelatedToAgentStatus(final String agentKey) {
	}

	/**
	 * Return all the file monitor details associated with all the devices of an
	 * Agent
	 * 
	 * @param agentId
	 *            -The Agent ID
	 * @return Vector<Properties> -Vector containing Properties with File
	 *         MonitorId & Device Mo Id map
	 */
	public static Vector getAllFileMonitorDetailsOfAgent(final String agentId) {
		Vector toReturn = new Vector();
		if (agentId != null && !agentId.equals("")) {

			ResultSet rs = null;
			PreparedStatement stmt = null;

			String query;
			try {

				query = "select filemonitors.FILEMONITORID,filemonitorsvsmoid.DEVICEID from filemonitors join filemonitorsvsmoid "
						+ "on filemonitors.FILEMONITORID = filemonitorsvsmoid.FILEFOLDERMONITORID"
						+ " join AgentVsMOMappings on AgentVsMOMappings.MOID = filemonitorsvsmoid.DEVICEID"
						+ " where AgentVsMOMappings.AGENTID = ?";
				stmt = ConnectionPool.getInstance().getPreparedStatement(query);
				stmt.setLong(1, Long.parseLong(agentId));
				rs = stmt.executeQuery();

				while (rs.next()) {
					Properties monitorDetails = new Properties();
					monitorDetails.put("monitorId", rs.getLong(1));
					monitorDetails.put("deviceId", rs.getLong(2));
					toReturn.add(monitorDetails);
				}

			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
				} catch (Exception e) {
					OpManagerLogger.printErr(4, "Ignore this error", e);
				}
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (Exception e) {
					OpManagerLogger.printErr(4, "Ignore this error", e);
				}
			}
		}

		return toReturn;
	}

	public static void updateStandByServerDetails(
			final HttpServletRequest request) {
		ResultSet rs = null;
		String secServerPort = null;
		String secServerProtocol = null;
		try {
			AgentLogger
					.printLog(
							3,
							"StandBy Server Registration Triggered, Going to update StandBy details in All Agents");
			// This runs before the address checks, so it happens even when the method returns
			// early.
			AgentMsiHandler.getInstance().createAgentDownloadFile();

			String remoteIPAddress = request.getRemoteHost();
			if (remoteIPAddress == null || remoteIPAddress.trim().equals("")) {
				remoteIPAddress = request.getRemoteAddr();
			}

			// A loopback name or this server's own configured address means the standby's address
			// is unknown, so no agent is updated.
			if (remoteIPAddress.equalsIgnoreCase("localhost")
					|| remoteIPAddress.equalsIgnoreCase(NmsUtil
							.GetString("webclient.standard.ipaddress"))) {
				AgentLogger
						.printLog(
								1,
								"Unable to get the StandBy Server IpAddress during StandBy Registration/ Startup");
				return;
			}
			String remoteHostName = InetAddress.getByName(remoteIPAddress)
					.getCanonicalHostName();
			if (remoteHostName == null) {
				remoteHostName = remoteIPAddress;
			}
			// Strips a leading "/" and a trailing dot, e.g. "node1." becomes "node1".
			if (remoteHostName.startsWith("/")) {
				remoteHostName = remoteHostName.substring(1, remoteHostName
						.length());
			}
			if (remoteHostName.endsWith(".")) {
				remoteHostName = remoteHostName.substring(0, remoteHostName
						.length() - 1);
			}
			Properties failoverProps = FailOverUtil.getFailoverDetails();
			// Secondary server details are read only when the failover properties hold more than
			// one entry; otherwise this server's own port and protocol are sent.
			if (failoverProps != null && failoverProps.size() > 1) {
				Properties secServerDetails = (Properties) failoverProps
						.get("Secondary Server");
				if (secServerDetails != null) {
					secServerPort = secServerDetails.getProperty("Port");
					secServerProtocol = secServerDetails
							.getProperty("Protocol");
				}
			}

			if (secServerPort == null) {
				secServerPort = NmsUtil.getWebServerPort();
			}

			if (secServerProtocol == null) {
				secServerProtocol = NmsUtil.getProtocolName();
			}

			String query = "Select AGENTKEY,OS from AgentObject where STATUS!=1";
			rs = ConnectionPool.getInstance().getConnection()
					.createStatement().executeQuery(query);
			Properties reqDetails = null;

			while (rs.next()) {
				String agentResType = rs.getString("OS");
				String agentKey = String.valueOf(rs.getLong("AGENTKEY"));
				// Agents whose OS is not Windows are told to fetch the failover config themselves.
				// Windows agents and rows with a null OS get the details pushed.
				if (agentResType != null
						&& !agentResType.startsWith("Windows")) {
					AgentUtil.sendRequestType(agentKey,
							"FETCH_FAILOVER_CONFIG");
					continue;
				}

				reqDetails = new Properties();
				reqDetails.put("REQUEST_TYPE",
						"SEC_SERVER_INFO");
				reqDetails.put("agentKey", agentKey);
				reqDetails.put("SEC_SERVER_NAME", remoteHostName);
				reqDetails.put("SEC_SERVER_IPADDRESS",
						remoteIPAddress);
				reqDetails.put("SEC_SERVER_PORT", secServerPort);
				reqDetails.put("SEC_SERVER_PROTOCOL",
						secServerProtocol);
				AgentRequestHandler.getInstance().sendRequest(reqDetails);

			}

			AgentLogger
					.printLog(3,
							"StandBy Server details Updation triggered for All Agents successfully.");

		} catch (Exception ex) {
			ex.printStackTrace();
			AgentLogger
					.printErr(
							3,
							"Exception while updating the Standalone Server Details to Agents",
							ex);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				OpManagerLogger.printErr(4, "Ignore this error", e);
			}
		}
	}

	/**
	 * Returns null on failure, which callers must tell apart from an empty result.
	 */
	public static Vector<PolledData> getDeviceSpecificPolledData(Properties match) {
		PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");

		try {
			return pollAPI.getObjects("PolledData", match);
		} catch (Exception ex) {
			AgentLogger.printErr(1,
					"[AgentUtil:] couldn't get polleddata for " + match
							+ " : error : ", ex);
		}
		return null;

	}

	public List deviceSpecificWMIMonitorList(String agentDevMoName, String graphOID) {

		List monitorList = new LinkedList();
		List wmiMultipleNodeDiskGraphs = new ArrayList();

		wmiMultipleNodeDiskGraphs.add("WMI-FreeDiskSpaceInMB");
		wmiMultipleNodeDiskGraphs.add("WMI-FreeDiskSpaceInGB");
		wmiMultipleNodeDiskGraphs.add("WMI-UsedDiskSpaceInMB");
		wmiMultipleNodeDiskGraphs.add("WMI-UsedDiskSpaceInGB");
		wmiMultipleNodeDiskGraphs.add("WMI-TotalDiskSpaceInGB");
		wmiMultipleNodeDiskGraphs.add("WMI-PartitionDetails");
		wmiMultipleNodeDiskGraphs.add("WMI-MountedPartition");
		wmiMultipleNodeDiskGraphs.add("WMI-UsedMountedPartitionSpaceInGB");
		wmiMultipleNodeDiskGraphs.add("WMI-FreeMountedPartitionSpaceInGB");

		StringBuffer monQuery = new StringBuffer();

		monQuery.append(
				"SELECT wp.COLLECTDATANAME, wc.NAMESPACE, wc.CLASSNAME, pd.PERIOD, wp.EXPRESSION, wp.CRITERIA, wp.INSTANCE, pd.POLICYNAME, pd.NAME, pd.THRESHOLD ")
				.append("from WMIPolledData wp join WMIClass wc on wp.CLASSID=wc.CLASSID join PolledData pd on wp.COLLECTDATANAME=pd.OID ")
				.append("where pd.PARENTOBJ=?");

		if (graphOID != null) {
			monQuery.append(" and pd.OID=?");
			monQuery.append(" and pd.NAME=?");
		} else {
			monQuery.append(" and pd.ACTIVE=?");
		}

		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {

			stmt = ConnectionPool.getInstance().getPreparedStatement(monQuery.toString());

			// Parameter positions follow the order in which the clauses were appended above, so
			// the two must change together.
			stmt.setString(1, agentDevMoName);

			// The graphOID is split as "<OID>_PDNAME_<name>", e.g. "WMI-Disk_PDNAME_C:" binds OID
			// "WMI-Disk" and name "C:". Without the marker, substring throws and the outer catch
			// returns an empty list.
			if (graphOID != null) {
				int keyIndex = graphOID.indexOf("_PDNAME_");
				stmt.setString(2, graphOID.substring(0, keyIndex));
				stmt.setString(3, graphOID.substring(keyIndex + "_PDNAME_".length()));
			} else {
				stmt.setString(2, "true");
			}
			rs = stmt.executeQuery();

			String oid = null;
			String nameSpace = null;
			String className = null;
			String expression = null;
			String criteria = null;
			String policyName = null;
			String pdName = null;

			Map map = null;
			Integer pollInterval = null;
			List delTAVariables = null;

			if (rs != null) {
				while (rs.next()) {
					try {
						oid = rs.getString(1);
						nameSpace = rs.getString(2);
						className = rs.getString(3);
						// PERIOD is divided by 60 with integer division, so 300 gives 5 and
						// anything under 60 gives 0.
						pollInterval = (rs.getInt(4) / 60); // converting to
						// minutes
						expression = rs.getString(5);
						criteria = rs.getString(6);
						String instance = rs.getString(7);
						policyName = rs.getString(8);
						pdName = rs.getString(9);

						boolean thresholdEnabled = Boolean.parseBoolean(rs.getString(10));

						// NTP monitors are never put in the list.
						if ("WMI-NTPTimeDrift".equals(pdName) || "WMI-NTPSyncStatus".equals(pdName)) {
							continue;
						}

						Boolean isMultipleTypeNode = Boolean.FALSE;

						// parsing out the variables ....
						Vector expPostFix = ee.convert_toPostFix(expression);

						ArrayList variableColumns = new WMIDataHandler().getVariables(expPostFix);
						AgentLogger.printLog(4,
								"MonitoringAgentUtil: MonitorName::" + oid + " VariableColumns = " + variableColumns);

						ArrayList instanceExpr = null;

						if (instance != null) {
							instanceExpr = new WMIDataHandler().getStringExpressionAsArrayList(instance);

							new WMIDataHandler().mergeVariablesAlone(variableColumns, instanceExpr);
						}

						criteria = processCriteriaForAD(oid, criteria, agentDevMoName);
						criteria = processCriteriaForSQ(criteria, agentDevMoName, oid);
						// A null criteria means no WHERE clause.
						criteria = (criteria == null) ? "" : (" WHERE " + criteria);

						// Disk policies narrow the WMI query to the one instance named by pdName;
						// other multiple-node policies are flagged instead, leaving the query
						// unfiltered.
						if (AgentRequestHandler.defaultWMIMultipleNodeGraphs.contains(policyName)) {
							if (wmiMultipleNodeDiskGraphs.contains(policyName)) {
								DataCollectionForDevice.getInstance();
								criteria = criteria + " and Name='" + DataCollectionForDevice.appendSlash(pdName) + "'";
							} else {
								isMultipleTypeNode = Boolean.TRUE;
							}
						}

						map = new LinkedHashMap();
						map.put("Name", pdName + "\t" + agentDevMoName + "\t"
								+ oid);
						// Collects the token that directly follows each $DELTA in the postfix
						// vector. Instance is set only when such tokens exist, and a leading '$'
						// is dropped, so "$Name" becomes "Name".
						if (expPostFix.contains("$DELTA")) {
							Boolean isDeltACOL = Boolean.FALSE;
							delTAVariables = new ArrayList();
							for (Enumeration enu = expPostFix.elements(); enu
									.hasMoreElements(); ) {
								String token = (String) enu.nextElement();
								if (token.equals("$DELTA")) {
									isDeltACOL = Boolean.TRUE;
								} else if (isDeltACOL) {
									delTAVariables.add(token);
									isDeltACOL = Boolean.FALSE;
								}
							}
							if (delTAVariables.size() > 0) {
								map.put("delTAVariables", delTAVariables);
								if (instanceExpr != null
										&& !instanceExpr.isEmpty()) {

									String varTok = (String) instanceExpr
											.get(0);
									if (varTok.charAt(0) == '$') {
										varTok = varTok.substring(1, varTok
												.length());
									}
									map.put("Instance", varTok);
								}
							}

						}

						map.put("WMIQUERY", "SELECT " + new WMIDataFetcher().getColumnsAsCommaSeparated(variableColumns)
								+ " FROM " + className + criteria);
						map.put("NAMESPACE", nameSpace);
						map.put("interval", pollInterval);
						map.put("deltaTimeNeeded", expPostFix
								.contains("$DELTA_TIME"));
						map.put("isMultipleTypeNode", isMultipleTypeNode.toString());

						// Top processes are requested only for CPU and memory utilization with
						// threshold enabled.
						if (thresholdEnabled && (pdName.equals("WMI-CPUUtilization") || pdName.equals("WMI-MemoryUtilization"))) {
							map.put("topProcessNeeded", thresholdEnabled);
						}

						monitorList.add(map);
					} catch (Exception ex) {
						AgentLogger.printErr(1,
								"Exception occurred while adding the monitor to WMIMonitorList:: devName: " + agentDevMoName
										+ " OID: " + graphOID, ex);
					}
				}
			}
		} catch (Exception ex) {
			AgentLogger.printErr(1,
					"Exception while getting WMIMonitorList for device: " + agentDevMoName,
					ex);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				OpManagerLogger.printErr(4, "Ignore this error", e);
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				OpManagerLogger.printErr(4, "Ignore this error", e);
			}
		}

		return monitorList;
	}

	public static Long getLastUpdatetimeforAgent(String moName){
		// Returns null when the device has no agent key or no agent row, and -1 if any exception
		// occurs. With several rows, the last row's value wins.
		Long lastUpdTime = -1L;
		try{
			String agentKey = getAgentIDForDeviceName(moName);
			if(agentKey == null){
				return null;
			}
			SelectQuery selQ = new SelectQueryImpl(new Table("AgentObject"));
			selQ.addSelectColumn(new Column("AgentObject", "*"));
			Criteria selCrit = new Criteria(new Column("AgentObject", "AGENTKEY"), agentKey, 0);
			selQ.setCriteria(selCrit);
			DataObject dObj = DataAccess.get(selQ);
			if(dObj == null || dObj.isEmpty()){
				return null;
			}
			Iterator agntIter = dObj.getRows("AgentObject");
			while(agntIter.hasNext()){
				Row AGOBJ = (Row) agntIter.next();
				lastUpdTime = (Long) AGOBJ.get("LASTUPDATEDTIME");


			}
		}catch(Exception e){
			
		}
		return lastUpdTime;
	}



}
