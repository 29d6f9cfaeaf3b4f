/*
 * Reads interface data for agent-monitored devices from the database and prepares it for
 * interval-based polling and availability caching. getIntfDetailsForAgentDevice selects each
 * active IntfStats interface of an agent and hands it to populateIntfMap, which asks
 * getIntfMonitoringInterval for a bucket holding at most 20 entries per interval above 1.
 * getIntfSpollDetails returns only the indexes with status polling on. populateIntfDataInCache
 * stamps availability data reported by an agent with its collection time and stores it under the
 * device name. The instance methods are reached through the lazily created singleton, while the
 * query helpers are static.
 */
package com.calvodex.opmanager.agent.utils;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgentInterfaceUtil {

	private static AgentInterfaceUtil utilInstance = null;
	
	public static synchronized AgentInterfaceUtil getInstance() {
		if(utilInstance == null) {
			utilInstance = new AgentInterfaceUtil();
		}
		return utilInstance;
	}
	
	private AgentInterfaceUtil() { }
	
	/**
	 * Gets details of discovered interfaces on an agent device
	 * @param moName
	 * @return Map of Monitoring Interval vs List of Interface details map
	 */
	public static Map getIntfDetailsForAgentDevice(String moName) {
		// Keys are Integer periods, and each value is a one-element List whose Map links the
		// ifIndex (as a String) to the interface name.
		Map intfData = new HashMap();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			String query = "select IFINDEX,PERIOD,si.NAME from SNMPINTERFACE si inner join POLLEDDATA pd on si.NAME=pd.PARENTOBJ where pd.NAME='IntfStats' and ACTIVE='true' and AGENT=? ";
			stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
			stmt.setString(1,moName);
			rs = stmt.executeQuery();
			while(rs.next()) {
				long ifIndex = rs.getLong(1);
				int period = rs.getInt(2);
				String name = rs.getString(3);
				populateIntfMap(ifIndex,period,name,intfData);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			try{
				if(rs!= null) {
					rs.close();
				}
			}
			catch(Exception e){
				AgentLogger.printErr(4,"getIntfDetailsForAgentDevice :: Failed to close ResultSet!!",e);
			}
			try{
				if(stmt!= null) {
					stmt.close();
				}
			}
			catch(Exception e){
				AgentLogger.printErr(4,"getIntfDetailsForAgentDevice :: Failed to close Connection Statement!!",e);
			}
		}
		return intfData;
	}
	
	/**
	 * Gets status-polled interfaces on an agent device
	 * @param moName
	 * @return List of interface indexes with status polling enabled
	 */
	public static List getIntfSpollDetails(String moName) {
		List intfSpollList = new ArrayList();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			String query = "select IFINDEX from SNMPINTERFACE si inner join POLLEDDATA pd on si.NAME=pd.PARENTOBJ inner join ManagedObject mo on si.name=mo.name where pd.NAME='IntfStats' and ACTIVE='true' and "
					+ "STATUSPOLLENABLED='true' and AGENT=? ";
			stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
			stmt.setString(1,moName);
			rs = stmt.executeQuery();
			while(rs.next()) {
				long ifIndex = rs.getLong(1);
				// Indexes are boxed as Long here, not turned into Strings as in the interval map.
				intfSpollList.add(ifIndex);
			}
		}
		catch(Exception e) {
			// Unlike the interval lookup, any query failure here reaches the caller as an
			// unchecked exception.
			throw new RuntimeException("getIntfSpollDetails :: Failed to fetch status polled interfaces", e);
		}
		finally {
			try{
				if(rs!= null) {
					rs.close();
				}
			}
			catch(Exception e){
				AgentLogger.printErr(4,"getIntfSpollDetails :: Failed to close ResultSet!!",e);
			}
			try{
				if(stmt!= null) {
					stmt.close();
				}
			}
			catch(Exception e){
				AgentLogger.printErr(4,"getIntfSpollDetails :: Failed to close Connection Statement!!",e);
			}
		}
		return intfSpollList;
	}
	
	private static void populateIntfMap(long ifIndex, int period, String moName, Map data) {
		// If the map for a period already holds 20 interfaces, move on to the next lower period
		period = getIntfMonitoringInterval(data,period);
		if(data.containsKey(period)) {
			List<Map> list = (List<Map>) data.get(period);
			// The list always holds a single map at index 0, so new interfaces are merged into
			// that map.
			list.get(0).put(""+ifIndex, moName);
			data.put(period, list);
		}
		else {
			List list = new ArrayList();
			Map nameVsIndex = new HashMap();
			nameVsIndex.put(""+ifIndex, moName);
			list.add(nameVsIndex);
			data.put(period, list);
		}
	}
	
	public List filterAgentDevicesForBulkIntfDisc(List deviceList) {
		List noAgentDevices = new ArrayList();
		// Devices are checked by their toString form, and the result keeps only those not
		// monitored by an agent, in input order.
		for(Object device: deviceList) {
			if(!APIUtil.getInstance().isAgentMonitoredDevice(device.toString())) {
				noAgentDevices.add(device);
			}
		}
		return noAgentDevices;
	}
	
	/**
	 * Each interval bucket above 1 holds at most 20 interfaces, and a full bucket pushes entries to the
	 * next lower interval. Example: 45 interfaces at period 5 end up as 20 at 5, 20 at 4 and 5 at
	 * 3.
	 */
	private static int getIntfMonitoringInterval(Map data,int period) {
		int interval = period;
		boolean isFirstIter = true; 
		// Interval 1 is never checked for size, so it takes every overflow. For example, with 20
		// entries already at period 2, the next interface polled at 2 goes to 1.
		while(interval > 1 && data.containsKey(interval)) {
			List intfList = (List) data.get(interval);
			// empty list: keep this interval on the first check, otherwise step down once more
			if(intfList == null || intfList.isEmpty()) {
				if(!isFirstIter) {
					interval--;
				}
				break;
			}
			int size = ((Map)intfList.get(0)).size();
			// Only an exact count of 20 marks a bucket as full, which works because entries are
			// added one at a time.
			if(size != 20) {
				break;
			}
			interval--;
			isFirstIter = false;
		}
		
		return interval;
	}
	
	public void populateIntfDataInCache(Map data,String agentKey) {
		try {
			// The timestamp is taken out of the caller's map before the device lookup, so it is
			// gone even when no device name is found.
			String dataCollectedTime = (String) data.remove("DataCollectedTime");
			String moName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
			if(moName != null) {
				List availList = (List) data.get(agentKey);
				Map m = (Map) availList.get(0);
				// Key -1 carries the collection time beside the per-interface entries. A missing
				// time makes parseLong throw, which is logged below and leaves the cache
				// unchanged.
				m.put(-1, Long.parseLong(dataCollectedTime));
				AgentConstants.intfAvailabilityCache.put(moName, m);
			}
		}
		catch(Exception e) {
			AgentLogger.printErr(3,"populateIntfDataInCache :: Exception thrown while trying to populate Interface Availability Map!!",e);
		}
	}
	/**
	 * Checks if Interface Discovery is enabled in Discovery Filters
	 */
	public static boolean isInterfaceDiscoveryEnabled(){
		try
		{
			Map intfDiscoveryFilter = DiscoveryUtil.getInstance().getDefIntfFilterMap();
			String intfDiscovery = (String) intfDiscoveryFilter.get("discovery");	
			// Anything other than the exact string "true", including a missing key, counts as
			// disabled, and an exception also gives false.
			if(!"true".equals(intfDiscovery)) {
				return false;
			}
		}
		catch(Exception e){
				AgentLogger.printErr(3,"isInterfaceDiscoveryEnabled :: Exception thrown while checking Interface Discovery in Filter!!",e);
				return false;
		}
		return true;
	}
}
