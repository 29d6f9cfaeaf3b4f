package com.calvodex.opmanager.agent.watchdog;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.server.websocket.NCEndPoint;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * <p> AgentDCWatchdogUtil </p>
 * <p> 
 * Description: <br>
 * Evaluates the agent status for data collection. Accepts a pre-fetched
 * hostname and device moid, and returns a small result map with the agent
 * status and (when DOWN) the human-readable reason.
 * </p>
 *
 */
public class AgentDCWatchdogUtil {
	
	/**
	 * Used only when the WebSocket session is not alive. Communication within the last 80 seconds,
	 * inclusive, still counts as alive.
	 */
	private static final long WS_ALIVE_THRESHOLD_SECS = 80L;
	/**
	 * 6 × 60 = 360 seconds. This is used only for the wording of the down reason, not for the
	 * UP/DOWN decision.
	 */
	private static final long LAST_COMM_UPTODATE_THRESHOLD_SECS = 6L * 60L;
	
	/**
	 * Not instantiable. All members are static.
	 */
	private AgentDCWatchdogUtil(){}
	
	/**
	 * Evaluates the status of the given agent given its hostname and mapped
	 * device moid (which can be null when untracked).
	 *
	 * @return a map with two keys:
	 *         <ul>
	 *             <li>{@code "statusResult"}: {@link Boolean#TRUE} when UP, {@link Boolean#FALSE} when DOWN</li>
	 *             <li>{@code "downReason"}: human-readable reason string when DOWN, absent when UP</li>
	 *         </ul>
	 */
	public static Map<String, Object> evaluateAgentState(String agentKey, String agentHostName, Long devMoid, boolean isCollectingData) {
		try {
			AgentLogger.printLog(3,"[AgentDCWatchdogUtil.evaluateAgentState] :: Evaluating agent state for agentKey:"+agentKey+", agentHostName:"+agentHostName+", devMoid:"+devMoid+", isCollectingData:"+isCollectingData);
			
			// Check-1: MO linked with multiple agents
			List<String> otherAgents = findOtherAgentsForMoid(devMoid, agentKey);
			// The checks run in a fixed order: MOID sharing, then duplicate hostnames, then the
			// agent's own status. The first check that fails decides the result.
			if(!otherAgents.isEmpty()) {
				AgentLogger.printLog(1,"[AgentDCWatchdogUtil.evaluateAgentState] :: devMoid:"+devMoid+" is mapped to multiple agents apart from agentKey:"+agentKey+" -> "+otherAgents);
				String agentListStr = buildAgentListStr(otherAgents);
				String reason = isCollectingData
					? NmsUtil.GetString("opm.agent.dcm.alert.multiplemoidmapping.collecting")+" ["+agentListStr+"]"
					: NmsUtil.GetString("opm.agent.dcm.alert.multiplemoidmapping.notcollecting")+" ["+agentListStr+"]";
				return downResult(reason);
			}
			
			// Check-2: Duplicate agent entries for same hostname
			List<AgentEntry> hostEntries = findAgentEntriesForHostname(agentHostName);
			// Zero or one matching row is not treated as a duplicate.
			if (hostEntries.size() > 1) {
				String properAgentKey = findProperAgentEntry(hostEntries, devMoid, isCollectingData);
				// A null proper key, meaning no entry qualified, selects the same-agent message
				// set.
				boolean properIsDifferentAgent = (properAgentKey != null && !properAgentKey.equals(agentKey));
				AgentLogger.printLog(1,"[AgentDCWatchdogUtil.evaluateAgentState] :: Duplicate entries for hostname:"+agentHostName+", entryCount:"+hostEntries.size()+", properAgentKey:"+properAgentKey+", givenAgentKey:"+agentKey+", properIsDifferentAgent:"+properIsDifferentAgent);
				String reasonKey;
				if(properIsDifferentAgent) {
					reasonKey = isCollectingData
						? "opm.agent.dcm.alert.multiplehostentries.differentagent.collecting"
						: "opm.agent.dcm.alert.multiplehostentries.differentagent.notcollecting";
				} else {
					reasonKey = isCollectingData
						? "opm.agent.dcm.alert.multiplehostentries.collecting"
						: "opm.agent.dcm.alert.multiplehostentries.notcollecting";
				}
				// {0} is the hostname and {1} the entry count. MessageFormat groups digits in
				// large counts.
				return downResult(MessageFormat.format(NmsUtil.GetString(reasonKey), agentHostName, hostEntries.size()));
			}
			
			// Check-3: Status-based check
			return evaluateAgentOwnState(agentKey, isCollectingData);
			
		} catch(Exception ex) {
			AgentLogger.printErr(1,"[AgentDCWatchdogUtil.evaluateAgentState] :: Exception while evaluating state for agentKey:"+agentKey, ex);
			// Any failure during evaluation reports the agent as UP. A lookup error therefore
			// never raises a DOWN result on its own.
			return upResult();
		}
	}
	
	/**
	 * Among the duplicate-hostname entries, picks the proper agent entry:
	 * when collecting, an entry with status 5 and type 3 mapped to the same
	 * device moid, or—if none—the first entry that is alive in the WebSocket
	 * session. Marks the alive entry to UP as a side effect.
	 */
	private static String findProperAgentEntry(List<AgentEntry> hostEntries, Long devMoid, boolean isCollectingData) throws Exception {
		String properAgentKey = null;
		if(isCollectingData) {
			for(AgentEntry entry : hostEntries) {
				if(entry.status == 5 && entry.type == 3) {
					Long moidForEntry = AgentUtil.getMOIDForAgent(entry.agentKey);
					// Prefer the entry that is mapped to the same device moid.
					if(moidForEntry != -1L && moidForEntry.equals(devMoid)) {
						properAgentKey = entry.agentKey;
						break;
					}
				}
			}
		}
		
		// This fallback also runs when not collecting. With no ORDER BY in the hostname query,
		// "first alive" depends on the order the database returns rows.
		if(properAgentKey == null) {
			for(AgentEntry entry : hostEntries) {
				if(isAgentAliveWS(entry.agentKey)) {
					properAgentKey = entry.agentKey;
					AgentLogger.printLog(1,"[AgentDCWatchdogUtil.findProperAgentEntry] :: isAgentAliveWS Passed. Hence resolving it's status to UP. Agentkey:"+entry.agentKey);
					// This writes status 5 for the alive entry even though the caller still
					// returns DOWN for the duplicate hostname.
					AgentStatusHandler.updateAgentStatus(properAgentKey, AgentUtil.getStatusStringValue(5));
					break;
				}
			}
		}
		
		return properAgentKey;
	}
	
	private static void deleteOtherAgentEntries(List<AgentEntry> hostEntries, String properAgentKey) {
		for(AgentEntry entry : hostEntries) {
			if(!entry.agentKey.equals(properAgentKey)) {
				try {
					boolean deleted = AgentDetailsUtil.deleteAgentDetails(entry.agentKey);
					AgentLogger.printLog(1,"[AgentDCWatchdogUtil.deleteOtherAgentEntries] :: Deleted stale duplicate agent entry agentKey:"+entry.agentKey+", result:"+deleted);
				} catch(Exception ex) {
					AgentLogger.printErr(1,"[AgentDCWatchdogUtil.deleteOtherAgentEntries] :: Exception while deleting stale agent entry agentKey:"+entry.agentKey, ex);
				}
			}
		}
	}
	
	
	/**
	 * Decides the agent's own status from its DB-recorded STATUS, performing
	 * the side effects (status updates, dummy requests).
	 */
	private static Map<String, Object> evaluateAgentOwnState(String agentKey, boolean isCollectingData) {
		int statusCode = toStatusInt(AgentUtil.getAgentProperty(agentKey, "STATUS"));
		// If the STATUS is missing or unreadable, the result is UP, not DOWN.
		if(statusCode == -1) {
			AgentLogger.printLog(1,"[AgentDCWatchdogUtil.evaluateAgentOwnState] :: Could not fetch STATUS for agentKey:"+agentKey);
			return upResult();
		}
		
		if(isCollectingData) {
			if(statusCode == 5) {
				return upResult();
			}
			// status is not in COLLECTING. verify liveness via dummy request and correct the status if reachable.
			if(checkAgentAliveWithDummyRequest(agentKey)) {
				AgentStatusHandler.updateAgentStatus(agentKey, AgentUtil.getStatusStringValue(5));
			}
			return upResult();
		} 
		
		// Not collecting DC
		if(statusCode == 5) {
			if(checkAgentAliveWithDummyRequest(agentKey)) {
				return upResult();
			}
			// Agent tried to be communicated but no response so far. Hence we can say Agent stopped responding.
			if(!isAgentAliveWS(agentKey)) {
				AgentLogger.printLog(1,"[AgentDCWatchdogUtil.evaluateAgentOwnState] :: Agent is not responding to dummy request and also not alive in WS. Hence resolving it's status to NON_COMMUNICATE. Agentkey:"+agentKey);
				String statusStr = AgentUtil.getStatusStringValue(4);
				AgentStatusHandler.updateAgentStatus(agentKey, statusStr);
				// The wording uses the same 6-minute window as the other DOWN statuses below, so a
				// last communication older than 80 seconds can still be reported as up to date.
				return downResult(buildStatusDownReason(statusStr, isLastCommTimeUpToDate(agentKey, LAST_COMM_UPTODATE_THRESHOLD_SECS)));
			}
			// Agent is alive in WS but not responding to the dummy request.
			return downResult(NmsUtil.GetString("opm.agent.dcm.alert.clearbutnotresponding"));
		} 
		if(statusCode == 8) {
			return downResult(NmsUtil.GetString("opm.agent.dcm.alert.registrationfailed"));
		} 
		if(statusCode == 6) {
			return downResult(NmsUtil.GetString("opm.agent.dcm.alert.agentcrashed"));
		}
		// Any other status is DOWN. The message only varies by whether the last communication
		// falls within 6 minutes.
		boolean upToDate = isLastCommTimeUpToDate(agentKey, LAST_COMM_UPTODATE_THRESHOLD_SECS);
		return downResult(buildStatusDownReason(AgentUtil.getStatusStringValue(statusCode), upToDate));
	}
	
	private static String buildStatusDownReason(String status, boolean lastCommUpToDate) {
		String key = lastCommUpToDate
			? "opm.agent.dcm.alert.down.uptodate"
			: "opm.agent.dcm.alert.down.notuptodate";
		return MessageFormat.format(NmsUtil.GetString(key), status);
	}
	
	// ==================== MO vs Agent mapping check =========================
	
	private static List<String> findOtherAgentsForMoid(Long devMoid, String agentKey) 
		throws Exception {
		List<String> result = new ArrayList<>();
		// A null MOID yields an empty list, so the first check always passes for an untracked
		// device.
		if(devMoid == null) {
			return result;
		}
		
		String query = "select amo.AGENTID as AGENTID, ao.FULLNAME as FULLNAME from AgentVsMOMappings amo inner join AgentObject ao on ao.AGENTKEY = amo.AGENTID where amo.MOID = ? and amo.AGENTID <> ?";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.prepareStatement(query);
			stmt.setLong(1, devMoid);
			// The agent key must parse as a long. Otherwise NumberFormatException propagates, and
			// evaluateAgentState turns it into UP.
			stmt.setLong(2, Long.parseLong(agentKey));
			rs = stmt.executeQuery();
			while(rs.next()) {
				String otherAgentId = rs.getString("AGENTID");
				String fullName = rs.getString("FULLNAME");
				// Each entry has the form "FULLNAME[AGENTID]", for example "host1[102]".
				result.add(fullName+"["+otherAgentId+"]");
			}
		} finally {
			closeQuietly(rs, stmt, conn);
		}
		return result;
	}
	
	private static String buildAgentListStr(List<String> entries) {
		StringBuilder sb = new StringBuilder();
		// The entries are joined with a bare comma, for example "a[1],b[2]". An empty list gives
		// "".
		for(int i=0;i<entries.size();i++) {
			if(i > 0) {
				sb.append(",");
			}
			sb.append(entries.get(i));
		}
		return sb.toString();
	}
	
	private static List<AgentEntry> findAgentEntriesForHostname(String agentHostName) 
		throws Exception {
		List<AgentEntry> result = new ArrayList<>();
		// A null hostname yields no entries, so the duplicate-hostname check passes.
		if(agentHostName == null) {
			return result;
		}
		
		// Hostnames are matched case-insensitively.
		String query = "select AGENTKEY, STATUS, TYPE from AgentObject where LOWER(HOSTNAME) = LOWER(?)";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.prepareStatement(query);
			stmt.setString(1, agentHostName);
			rs = stmt.executeQuery();
			while(rs.next()) {
				AgentEntry entry = new AgentEntry();
				entry.agentKey = rs.getString("AGENTKEY");
				entry.status = rs.getInt("STATUS");
				entry.type = rs.getInt("TYPE");
				result.add(entry);
			}
		} finally {
			closeQuietly(rs, stmt, conn);
		}
		return result;
	}
	
	private static void closeQuietly(ResultSet rs, PreparedStatement stmt, Connection conn) {
		// Each close has its own try, so a failure closing the result set or statement does not
		// leave the connection open.
		try { if(rs != null) { rs.close(); } } catch(Exception ignore) {}
		try { if(stmt != null) { stmt.close(); } } catch(Exception ignore) {}
		if(conn != null) {
			try { conn.close(); } catch(SQLException ignore) {}
		}
	}

	/**
	 * Checks whether the agent's WebSocket session is alive. When it is not,
	 * the agent's last communication time is considered instead; only when
	 * it's greater than 80 sec is the agent considered not communicating.
	 * Threshold: 80 sec
	 *
	 */
	private static boolean isAgentAliveWS(String agentKey){
		boolean isAlive = false;
		try {
			isAlive = NCEndPoint.isClientSessionAlive(agentKey);
			AgentLogger.printLog(4,"[AgentDCWatchdogUtil.isAgentAliveWS] :: isClientSessionAlive for agentKey -> "+ agentKey +" isAlive -> "+ isAlive);
			
			if(!isAlive) {
				Long agentLastComTime = getLastCommTimeMillis(agentKey);
				if(agentLastComTime != null) {
					long currentTime = System.currentTimeMillis();
					// Integer division truncates. For example, 80,900 ms becomes 80 seconds and
					// still counts as alive.
					long monCommunicationIntervalInSecs = (currentTime - agentLastComTime) / 1000L;
					AgentLogger.printLog(4,"[AgentDCWatchdogUtil.isAgentAliveWS] :: LastUpdatedTime interval in Secs - "+ monCommunicationIntervalInSecs +" for agentKey -> "+ agentKey);
					if (monCommunicationIntervalInSecs <= WS_ALIVE_THRESHOLD_SECS) {
						isAlive = true;
					}
				}
			}
		} catch (Exception ex) {
			AgentLogger.printErr(1,"[AgentDCWatchdogUtil.isAgentAliveWS] :: Exception while checking agent alive status for agentKey:"+agentKey, ex);
		}
		return isAlive;
	}
	
	private static boolean isLastCommTimeUpToDate(String agentKey, long thresholdSecs) {
		Long lastComTime = getLastCommTimeMillis(agentKey);
		if(lastComTime == null) {
			return false;
		}
		// The limit is inclusive after truncation. For example, 360,999 ms becomes 360 seconds and
		// is up to date against the 360-second threshold.
		long intervalInSecs = (System.currentTimeMillis() - lastComTime) / 1000L;
		return intervalInSecs <= thresholdSecs;
	}
	
	private static Long getLastCommTimeMillis(String agentKey) {
		try {
			// The cached value comes first, read as a String. The LASTUPDATEDTIME property is used
			// only when the cache has no entry.
			String agentLastComTimeInCache = (String) AgentAvailabilityHandler.agentVsTimeMap.get(agentKey);
			if(agentLastComTimeInCache == null){
				AgentLogger.printLog(1,"[AgentDCWatchdogUtil.getLastCommTimeMillis] :: LastUpdatedTime not present in cache for agentKey -> "+ agentKey);
				Object lastUpdated = AgentUtil.getAgentProperty(agentKey, "LASTUPDATEDTIME");
				if(lastUpdated == null){
					return null;
				}
				// A non-numeric value ends in the catch below and is reported as null.
				return Long.parseLong(lastUpdated.toString());
			} 
			return Long.parseLong(agentLastComTimeInCache);
		} catch (Exception ex) {
			AgentLogger.printErr(1,"[AgentDCWatchdogUtil.getLastCommTimeMillis] :: Exception while fetching last comm time for agentKey:"+agentKey, ex);
			return null;
		}
	}
	
	// ==================== Dummy request =========================
	
	/**
	 * Send a dummy request to the agent and confirm for agent's alive status.
	 * Even after this check, if agent status is COLLECTING, we can say there might be some issue with DCM.
	 * 
	 */
	private static boolean checkAgentAliveWithDummyRequest(String agentKey) {
		try {
			Properties requestDetails = new Properties();
			requestDetails.put("agentKey", agentKey);
			requestDetails.setProperty("REQUEST_TYPE", "AGENT_DUMMYREQUEST");
			
			Map resultMap =(Map) AgentRequestHandler.getInstance().sendRequestAndFetchResponseFromAgent(requestDetails);
			// A null or empty response is treated as a timeout.
			if(resultMap == null || resultMap.isEmpty()) {
				//Request timed out
				AgentLogger.printLog(3,"[AgentDCWatchdogUtil.checkAgentAliveWithDummyRequest] :: Request timed out. ResultMap is null or empty for agentKey -> "+ agentKey);
				return false;
			} 
			// An ErrMsg reply means another request is already in progress. It is treated as not
			// alive rather than as proof of life.
			if (resultMap.containsKey("ErrMsg")) {
				// Request already in queue
				AgentLogger.printLog(3,"[AgentDCWatchdogUtil.checkAgentAliveWithDummyRequest] :: Request skipped. Since already a request is in progress for agentKey -> "+ agentKey);
				return false;
			} 
			String dummyRequestResult = (String) resultMap.get("AGENT_DUMMYREQUEST");
			if(dummyRequestResult.equals("SUCCESS")) {
				AgentLogger.printLog(3,"[AgentDCWatchdogUtil.checkAgentAliveWithDummyRequest] :: Dummy request succeeded for agentKey -> "+ agentKey);
				return true;
			}
		} catch (Exception e) {
			AgentLogger.printErr(1,"[AgentDCWatchdogUtil.checkAgentAliveWithDummyRequest] :: Exception while sending dummy request to agentKey:"+agentKey, e);
		}
		return false;
	}
	
	// ==================== Utilities =========================
	
	private static int toStatusInt(Object statusObj) {
		// -1 marks a missing or non-numeric status, and callers check for it.
		if(statusObj == null) {
			return -1;
		}
		try {
			return Integer.parseInt(statusObj.toString());
		} catch(Exception ex) {
			return -1;
		}
	}
	
	/**
	 * Each call returns a new mutable map. The UP map has no downReason key.
	 */
	private static Map<String, Object> upResult() {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("statusResult", Boolean.TRUE);
		return result;
	}
	
	private static Map<String, Object> downResult(String downReason) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("statusResult", Boolean.FALSE);
		result.put("downReason", downReason);
		return result;
	}
	
	/**
	 * Holds one AgentObject row as read by the hostname query.
	 */
	private static class AgentEntry {
		String agentKey;
		int status;
		int type;
	}
	
	
}
