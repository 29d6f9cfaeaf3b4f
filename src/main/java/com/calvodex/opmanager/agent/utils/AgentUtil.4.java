package com.calvodex.opmanager.agent.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.me.opmanager.simulatedata.SimulateData;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.server.websocket.NCEndPoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.swing.table.DefaultTableModel;

public class AgentUtil {
	
	public static int getFilteredAgentsCount(int agentType, int status,int days) {
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		// Stays -1 when the query fails or returns no row, so callers can tell a failure from a
		// real zero.
		int count = -1;
		String query = "SELECT COUNT(AO.AGENTKEY)  FROM AgentObject AO INNER JOIN AgentVsMoMappings AVMO ON AO.AGENTKEY = AVMO.AGENTID WHERE AO.STATUS != ? AND AO.LASTUPDATEDTIME >= ?";

		try {
			// The TYPE filter is added only for a nonzero agentType. The binding of parameter 3
			// below must use the same condition, or the placeholder count will not match.
			if(agentType != 0) {
				query += " AND AO.TYPE = ?";
			}
            // The 24L factor keeps the arithmetic in long. For example, 30 days is 2,592,000,000
            // ms, which is past the int range.
            long noOfDaysAgo = System.currentTimeMillis() - (days * 24L * 60 * 60 * 1000);
			conn =  RelationalAPI.getInstance().getConnection();
			ps = conn.prepareStatement(query);
			ps.setInt(1, status);
			ps.setLong(2, noOfDaysAgo);
			if(agentType != 0) {
				ps.setInt(3, agentType);
			}
			rs = ps.executeQuery();
			if (rs.next()) {
				count = rs.getInt(1);
			}
		} catch (Exception ex) {
			AgentLogger.printErr(1, "[getFilteredAgentsCount] Error while fetching agent count", ex);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				// do nothing;
			}
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Exception e) {
				// do nothing;
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				// do nothing;
			}
		}
		return count;
	}
	
	public static HashMap<Integer, Integer> getAgentsTypeVsCount(){
		HashMap<Integer, Integer> countMap =null;
		try {
		int totalAgents =  getOPMAgentsCount(0);
			// The map stays null when the total is 0 or the count failed (-1). Otherwise key 0
			// holds the total and keys 2 and 3 hold per-type counts.
			if(totalAgents > 0) {
				countMap = new HashMap<>();
				countMap.put(0, totalAgents);
				countMap.put(2, getOPMAgentsCount(2));
				countMap.put(3, getOPMAgentsCount(3));
			}
		}catch(Exception ex) {
			AgentLogger.printErr(1, "[getAgentsTypeVsCount] :: Error occured while getting the agents count", ex);
		}
		return countMap;
	}
	
	
	public static int getOPMAgentsCount(int agentType) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		int count = -1;
		String query = "select count(AGENTKEY) from AgentObject AO inner join AgentVsMoMappings AVMO on AO.AGENTKEY=AVMO.AGENTID where STATUS!=1";
		// Only types 0 to 3 are accepted, and 0 means no TYPE filter. Any other value is logged
		// and returns -1.
		if(agentType >= 0 && agentType <= 3) {
			try {
				if(agentType == 0) {
					ps = NmsUtil.relapi.getPreparedStatement(query);
				}else {
					query += " and TYPE=?";
					ps = NmsUtil.relapi.getPreparedStatement(query);
					ps.setInt(1, agentType);
				}
				rs = ps.executeQuery();
				if (rs.next()) {
					count = rs.getInt(1);
				}
			} catch (Exception ex) {
				AgentLogger.printErr(1, "[GetOPMAgentsCount] :: Error occured while getting agents count for AgentType :: "+String.valueOf(agentType), ex);
			}finally {
				try {
					if (rs != null) {
						rs.close();
					}
				} catch (Exception e) {
	                e.printStackTrace();
				}
			}
		}else {
			AgentLogger.printLog(1, " GetOPMAgentsCount :: The value passed for agentType is invalid "+String.valueOf(agentType));
		}
		return count;
	}
	
	public static boolean checkIfSessionIdExists(String reqSessionId, String agentKey) {
	    // The in-memory map is checked first, and the database is read only when it has no entry.
	    String sessionId = AgentConstants.agentKeyVsSessionId.get(agentKey);// Checking the sessionId from memory to avoid the DB call.
	    
	    if (sessionId == null) {
	        sessionId = AgentDetailsUtil.getAgentSessionId(agentKey); //Getting from database
	    }
	    
	    if (sessionId == null) {
	        AgentLogger.printLog(1, "AgentUtil.checkIfSessionIdExists :: SessionId not exists for AgentKey -> "+agentKey+" reqSessionId -> "+reqSessionId);
	        return false;
	    }
	    
	    if (sessionId.equals(reqSessionId)) {
	        return true; //Valid SessionId
	    }
	    
	    // A match with the AGENT communication key is only logged. The method still returns false,
	    // so only the stored session id ever validates a request.
	    if (PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT").equals(reqSessionId)) {
	        AgentLogger.printLog(1, "AgentUtil.checkIfSessionIdExists :: SessionId matched with Agent Default Authkey for AgentKey -> "+agentKey);
	    }else {
	        AgentLogger.printLog(1, "AgentUtil.checkIfSessionIdExists :: SessionId Mismatch for AgentKey -> "+agentKey+" reqSessionId -> "+reqSessionId);
	    }
	    
	    return false;
	}

	/**
	 * Returns an empty string if key generation throws.
	 */
	public static String generateAgentAuthkey() {
		String commKey = "";
		try {
			commKey = ITOMSecurityUtil.getInstance().getSecureRandomKey();;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return commKey;
	}
	
	public static String getAgentData(HttpServletRequest req) throws IOException {
		String jsonString = "";
		try {
			req.setCharacterEncoding("UTF-16LE");
			ByteArrayOutputStream boas = new ByteArrayOutputStream();
			ServletInputStream inputStream = req.getInputStream();
			int k;
			// Reads the whole body byte by byte, then decodes it as UTF-16LE. An IOException
			// yields an empty string.
			while ((k = inputStream.read()) != -1) {
				boas.write(k);
			}
			inputStream.close();
			jsonString = boas.toString("UTF-16LE");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return jsonString;
	}
	
	public static Properties getAgentAvailProps(String agentMoName) {
		// A result without a "result" property means not available. Simulation mode always reports
		// true.
		Properties availProps = new Properties();
		if (SimulateData.getInstance().simulateAgent) {
			availProps.setProperty("result", "true");
			return availProps;
		}

		try {
			String agentKey = AgentDetailsUtil.getAgentIDForDeviceName(agentMoName);
			AgentLogger.printErr(1,"AgentUtil.getAgentAvailProps :: agentKey -> "+agentKey+ " deviceName -> "+agentMoName);

			if (agentKey == null) {
				return availProps;
			}
			
			// The device-down flag is removed as it is read, so each entry triggers DEVICE_DOWN
			// only once.
			if (AgentStatusHandler.agentVsDevDownMap.containsKey(agentKey)) {
				AgentStatusHandler.agentVsDevDownMap.remove(agentKey);
				availProps.setProperty("DEVICE_DOWN", "true");
				AgentLogger.printErr(1,"AgentUtil.getAgentAvailProps :: End Device Triggered with reboot");
				return availProps;
			}

			// For resource type 1, a live websocket session reports the agent available. Otherwise
			// the code falls through to the last-update check below.
			if (1 == AgentUtil.getAgentResourceType(agentKey)) {
				boolean iswebSocketAlive = NCEndPoint.isClientSessionAlive(agentKey);
				AgentLogger.printErr(1,"AgentUtil.getAgentAvailProps :: isWebsocketSessionAlive -> "+iswebSocketAlive);

				if (iswebSocketAlive) {
					availProps.setProperty("result", "true");
					return availProps;
				}
			}else {
			    Long infraAgentDevAvailCheckerComIntvl = AgentAvailabilityHandler.infraAgentSCheckerVsTimeMap.get(agentKey);
			    if(infraAgentDevAvailCheckerComIntvl != null) {
			        long lastComIntvlInSecs = (System.currentTimeMillis() - infraAgentDevAvailCheckerComIntvl) / 1000;
			        AgentLogger.printErr(1,"AgentUtil.getAgentAvailProps :: InfraAgent : LastComTime interval in Secs - " + lastComIntvlInSecs);

			        // The infra checker's last contact must be within 210 seconds.
			        if(lastComIntvlInSecs <= 210) {
			            availProps.setProperty("result", "true");
			            return availProps;
			        }
			    }
			}

			Long agentLastComInterval = -1L;

			// The cache holds the time as a string. On a cache miss the database value is used,
			// and null or -1 there returns unavailable.
			String comIntvl = (String) AgentAvailabilityHandler.agentVsTimeMap.get(agentKey);
			if (comIntvl == null) {
				AgentLogger.printErr(1,"AgentUtil.getAgentAvailProps :: LastUpdatedTime not present in cache");
				agentLastComInterval = AgentDetailsUtil.getLastUpdatetimeforAgent(agentMoName);
				if(agentLastComInterval == null || agentLastComInterval == -1) {
					AgentLogger.printErr(1,"AgentUtil.getAgentAvailProps :: Returning false due to Websocket & LastupdatedTime in DB not exists.");
					return availProps;
				}
			}else {
				agentLastComInterval = Long.parseLong(comIntvl);
			}
			
			long currentTime = System.currentTimeMillis();

			AgentLogger.printErr(1,"AgentUtil.getAgentAvailProps :: LastUpdatedTime -> "+agentLastComInterval+" currentTime -> "+currentTime);

			// Converted to seconds. For example, a last update 75,000 ms ago gives 75, which is
			// within the 80-second limit.
			long monCommunicationInterval = (currentTime - agentLastComInterval) / 1000;

			AgentLogger.printErr(4,"AgentUtil.getAgentAvailProps :: LastUpdatedTime interval in Secs - " + monCommunicationInterval);
			if (monCommunicationInterval <= 80) {
				availProps.setProperty("result", "true");
			}
		}catch(Exception ex) {
			AgentLogger.printErr(1, "[Availability-Agent device]:- Error occured on processing availability data for device:"+agentMoName, ex);
		}
		return availProps;
	}
	
	
	/**
	 * Columns follow the TreeSet's sorted order. A key missing from a row map gives a null cell.
	 */
	public static DefaultTableModel getAgentDataAsTableModel(List resList, TreeSet<String> tableColumns) {
		DefaultTableModel wmiOpTableModel = new DefaultTableModel(tableColumns.toArray(), 0);
		
		for(Iterator itr = resList.iterator(); itr.hasNext();) {
			Vector values = new Vector();
			Map dataMap =	(Map) itr.next();
			
			for(String col : tableColumns) {
				values.add((String)dataMap.get(col));
			}
			wmiOpTableModel.addRow(values);

		}
		return wmiOpTableModel;
	}
}
