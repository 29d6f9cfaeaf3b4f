package com.calvodex.opmanager.agent.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.operations.dbutil.DBQueryConditionParser;
import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataFetcher;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.calvodex.opmanager.agent.WMIDataHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class AgentDetailsUtil {
  
  /**
   * Must be set before getWMIQueriesForDevice is called.
   */
  public static ExpressionEvaluator ee;
  
  /**
   * Maps each lower-cased name to its original spelling; names differing only in case collapse to
   * one key, and the last one wins.
   */
  private Hashtable getVariableColumnsInLowerCase(ArrayList variableColumns) {
    Hashtable toReturn = new Hashtable();
    Iterator itr = variableColumns.iterator();
    while(itr.hasNext()) {
      String key = (String)itr.next();
      toReturn.put(key.toLowerCase(), key);
    }
    return toReturn;
  }
  
  /**
   * Returns null when no mapping exists, or when agentKey is null or not numeric: Long.valueOf
   * then throws and the catch logs it. Only the first row is read.
   */
  public static String getDeviceNameForAgentKey(String agentKey) {
    String toReturn = null;
    ResultSet rs = null;
    PreparedStatement stmt = null;
    try{
      String query = "SELECT NAME from ManagedObject join AgentVsMOMappings on AgentVsMOMappings.MOID=ManagedObject.MOID where AgentVsMOMappings.AGENTID=?";
      stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
      stmt.setLong(1, Long.valueOf(agentKey));
      rs = stmt.executeQuery();
      if(rs.next()){
        toReturn = rs.getString(1);
      }
    }
    catch(Exception e){
      AgentLogger.printErr(1, "Error Occured on Fetching deviceMoName for AgentKey: " + agentKey, e);
    }finally {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(4,
					"Ignore this error", e);
		}
		
		// Closed in its own try so a failure closing the result set does not skip closing the
		// statement.
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(4,
					"Ignore this error", e);
		}

	}
    return toReturn;
  }
  
  /**
   * Same lookup as getDeviceNameForAgentKey but returns DISPLAYNAME; the same null cases apply.
   */
  public static String getDeviceDisplayNameForAgentKey(String agentKey) {
    String toReturn = null;
    ResultSet rs = null;
    PreparedStatement stmt = null;
    try{
      String query = "SELECT ManagedObject.DISPLAYNAME from ManagedObject join AgentVsMOMappings on AgentVsMOMappings.MOID=ManagedObject.MOID where AgentVsMOMappings.AGENTID=?";
      stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
      stmt.setLong(1, Long.valueOf(agentKey));
      rs = stmt.executeQuery();
      if(rs.next()){
        toReturn = rs.getString(1);
      }
    }
    catch(Exception e){
      AgentLogger.printErr(1, "Error Occured on Fetching deviceMoName for AgentKey: " + agentKey, e);
    }finally {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(4,
					"Ignore this error", e);
		}
		
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(4,
					"Ignore this error", e);
		}

	}
    return toReturn;
  }  
  
  public static List getWMIQueriesForDevice(String deviceName, Vector oids, Map oidIntervalMap) {
    List queries = new LinkedList();
    ResultSet rs = null;
    Statement stmt = null;
    try {
      String nameSpace = "ROOT\\CIMV2";
      String query = "select wp.*, wc.* from WMIPolledData wp left  join WMIClass wc on wp.CLASSID=wc.CLASSID order by  wp.CLASSID, wp.INSTANCE";
      stmt = ConnectionPool.getInstance().getConnection().createStatement();
      rs = stmt.executeQuery(query);
      String tableName = null;
      Hashtable instanceAndExpression = new Hashtable();
      while(rs.next()){
        String wmiColletorName = rs.getString("COLLECTDATANAME");
        // Each matched name is removed from the caller's vector, so a later row with the same name
        // is skipped and the vector afterwards holds only names that found no row.
        if(! oids.contains(wmiColletorName)) {
          continue;
        }
        oids.remove(wmiColletorName);
        String expression = rs.getString("EXPRESSION");
        // ee is only assigned from outside this class; while it is null this throws, the catch
        // below swallows it, and only the queries built from earlier rows are returned.
        Vector expressionPostFix = ee.convert_toPostFix(expression);
        ArrayList variableColumns = new WMIDataHandler().getVariables(expressionPostFix);
        AgentLogger.printLog(4, "MonitoringAgentUtil: VariableColumns = "+variableColumns);
        String criteria = rs.getString("CRITERIA");
        AgentLogger.printLog(4, "MonitoringAgentUtil: Criteria = "+criteria);
        nameSpace = rs.getString("NAMESPACE");
        tableName = rs.getString("CLASSNAME");
        String instance = rs.getString("INSTANCE");
        ArrayList instanceExpr = null;
        // Columns named in the instance expression are merged in so the WMI query also selects
        // them.
        if(instance != null){
          instanceExpr = new WMIDataHandler().getStringExpressionAsArrayList(instance);
          new WMIDataHandler().mergeVariablesAlone(variableColumns, instanceExpr);
        }               
        // A null criteria adds no filter; for example "DriveType=3" becomes " WHERE DriveType=3",
        // giving "SELECT <columns> FROM <CLASSNAME> WHERE DriveType=3".
        criteria = (criteria == null) ? "" : " WHERE "+criteria;
        
        Map map = new LinkedHashMap();
        map.put("Name", rs.getString("COLLECTDATANAME"));
        map.put("wmiQuery", "SELECT "+new WMIDataFetcher().getColumnsAsCommaSeparated(variableColumns)+" FROM "+rs.getString("CLASSNAME")+criteria);
        map.put("nameSpace", nameSpace);
        map.put("oid", wmiColletorName);
        queries.add(map);
      }
      if(! oids.isEmpty()) {
        for(Iterator it = oids.iterator(); it.hasNext();) {
          String s = (String) it.next();
        }
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }finally {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(4,
					"Ignore this error", e);
		}
		
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(4,
					"Ignore this error", e);
		}

	}
    AgentLogger.printLog(4, "MonitoringAgentUtil: WMI Queries to return = "+queries);
    return queries;
  }
  
  /**
   * True only when exactly one mapping matches; zero mappings, several mappings or a failed query
   * all give false.
   */
  public static boolean isAgentDevice(String deviceName){
    boolean toReturn = false;
    ResultSet rs = null;
    PreparedStatement ps = null;
    try{
      String query = "select count(AGENTID) from AgentVsMOMappings avsmom join ManagedObject mo on avsmom.moid = mo.moid where mo.name=?";
      ps = ConnectionPool.getInstance().getPreparedStatement(query);
      ps.setString(1, deviceName);
      rs = ps.executeQuery();
      if(rs.next()){
        int count = rs.getInt(1);
        if( count == 1 ){
          toReturn = true;
        }
      }
    }catch(Exception e){
      e.printStackTrace();
    }finally {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(4,
					"Ignore this error", e);
		}
		
		try {
			if (ps != null) {
				ps.close();
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(4,
					"Ignore this error", e);
		}

	}
    return toReturn;
  }
  
  /**
   * Null or empty input gives null, not an empty map. Each key maps to itself, so duplicates
   * collapse. StringTokenizer skips empty tokens and does not trim, so "1,,2" gives {1, 2} and "1,
   * 2" gives {"1", " 2"}.
   */
  public static HashMap getResourceIDForAgents(String agentKeysAsCSV){
    if(agentKeysAsCSV == null || agentKeysAsCSV.length() == 0){
      return null;
    }
    HashMap toReturn = new HashMap();
    if(agentKeysAsCSV.indexOf(",") != -1){
      StringTokenizer st1 = new StringTokenizer(agentKeysAsCSV,",");
      while(st1.hasMoreTokens())
      {
        String tmpString = st1.nextToken();
        toReturn.put(tmpString, tmpString);
      }
    }else{
      toReturn.put(agentKeysAsCSV, agentKeysAsCSV);
    } 
    return toReturn;
  }
  
  /**
   * If the device has several mappings, the loop keeps the AGENTID of the last row read.
   */
  public static String getAgentIDForDeviceName(String deviceName){
    String toReturn = null;
    ResultSet rs = null;
    PreparedStatement stmt = null;
    try{
      String query = "SELECT avsmom.AGENTID as AGENTID from ManagedObject mo join AgentVsMOMappings avsmom on mo.moid = avsmom.moid where mo.NAME=?";
      stmt = ConnectionPool.getInstance().getPreparedStatement(query);
      stmt.setString(1, deviceName);
      rs = stmt.executeQuery();
      while( rs.next() ){
        toReturn = rs.getString("AGENTID");
      }
    }catch(Exception e){
      e.printStackTrace();
    }finally {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(4,
					"Ignore this error", e);
		}
		
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(4,
					"Ignore this error", e);
		}

	}
    return toReturn;
  }
  
  /**
   * A non-numeric moid makes parseLong throw inside the try, so the result is null rather than an
   * exception.
   */
  public static String getAgentIDForDeviceMoid(String moid){
    if (moid==null) {
    	return null;
    }
    String toReturn = null;
    ResultSet rs = null;
    PreparedStatement stmt = null;
    try{
      String query = "SELECT AGENTID from AgentVsMOMappings where MOID=?";
      stmt = ConnectionPool.getInstance().getPreparedStatement(query);
      stmt.setLong(1, Long.parseLong(moid));
      rs = stmt.executeQuery();
      while( rs.next() ){
        toReturn = rs.getString("AGENTID");
      }
    }catch(Exception e){
      e.printStackTrace();
    }finally {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(4,
					"Ignore this error", e);
		}
		
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(4,
					"Ignore this error", e);
		}

	}
    return toReturn;
  }
  
  public static Vector getLastStatusUpdateTimeForAgents(){
    Vector toReturn = new Vector();
    ResultSet rs = null;
    Statement stmt = null;
    try{
      String query = "Select AGENTKEY, LASTUPDATEDTIME, AgentObject.STATUS as AGENTSTATUS, NAME FROM AgentObject join AgentVsMOMappings on AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID left join ManagedObject on AgentVsMOMappings.moid=ManagedObject.moid where AgentObject.status in (4,5)";
      stmt = ConnectionPool.getInstance().getConnection().createStatement();
      rs = stmt.executeQuery(query);
      // Properties rejects null values, so a null AGENTKEY, LASTUPDATEDTIME or STATUS throws, ends
      // the loop, and only the rows read before it are returned.
      while( rs.next() ){
        Properties prop = new Properties();
        prop.setProperty("AGENTKEY", rs.getString("AGENTKEY"));
        prop.setProperty("LASTUPDATEDTIME", rs.getString("LASTUPDATEDTIME"));
        prop.setProperty("STATUS", rs.getString("AGENTSTATUS"));
        // NAME comes from a left join and may be null, so DEVICENAME is left out for those rows.
        if((rs.getString("NAME")!=null)){
          prop.setProperty("DEVICENAME",rs.getString("NAME"));
        }
        toReturn.add(prop);
      }
    }catch(Exception e){
      e.printStackTrace();
    }finally {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(4,
					"Ignore this error", e);
		}
		
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(4,
					"Ignore this error", e);
		}

	}
    
    return toReturn;
  }
  
   public static boolean updateAgentObjectStatus(String agentKey, int status){
    boolean res = false;
    if( agentKey != null && !agentKey.equals("") ){
      try{
        UpdateQuery updateAgentMap = new UpdateQueryImpl("AgentObject");
        updateAgentMap.setCriteria(new Criteria(new Column("AgentObject", "AGENTKEY"), agentKey, 0));
        updateAgentMap.setUpdateColumn("STATUS", status);
        DataAccess.update(updateAgentMap);
        // The local update has already been committed here; if forwarding throws, the method
        // returns false even though the row changed.
        if(NmsUtil.isMSPProbe){
           ITOMEEDataTransfer.getInstance().sendUpdateQuery(updateAgentMap,385,2);
         }
        res = true;
      }catch(Exception e){
        e.printStackTrace();
      }
    }
    return res;
  }
  
  public static String getAgentKeyForDnsName(String dnsName){
    StringBuilder query = new StringBuilder("select AGENTKEY from AgentObject where ");
    // The name is matched with ILIKE, so case is ignored and any LIKE wildcards in dnsName act as
    // patterns. When several rows match, the last one read wins.
    query.append(DBQueryConditionParser.ILIKE.getConditionQuery("FULLNAME","?"));
    PreparedStatement psquery = null;
    ResultSet rs = null;
    String agentKey = null;
    try{
      psquery = ConnectionPool.getInstance().getConnection().prepareStatement(query.toString());
      psquery.setString(1,dnsName);
     rs = psquery.executeQuery();
      while(rs.next()){
        agentKey = rs.getString("AGENTKEY");
      }
    }catch(Exception e){
      e.printStackTrace();
    }finally {
		try {
			if (rs != null) {
				rs.close();
			}
			if (psquery != null) {
				psquery.close();
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(4,
					"Ignore this error", e);
		}

	}
    return agentKey;
  }
  
  public static boolean removeAgentMapping(String agentKey,boolean deleteAlarms,long state){
    boolean res = false;
    if( agentKey != null && !agentKey.equals("") ){
      try{
        // Alarms are deleted before the mapping is changed, so if the update or parseLong fails
        // afterwards, the alarms are gone and the method still returns false.
        if(deleteAlarms){
          Vector monitorList = getAllFileMonitorDetailsOfAgent(agentKey);
          if(monitorList != null && monitorList.size() > 0){
            deleteAlarmsRelatedToFileMonitor(agentKey,monitorList);
          }
        }
        // A non-numeric agentKey throws here, and the catch turns it into a false return.
        Long agentKeyLong = Long.parseLong(agentKey);
        UpdateQuery updateAgentMap = new UpdateQueryImpl("AgentVsMOMappings");
        updateAgentMap.setCriteria(new Criteria(new Column("AgentVsMOMappings", "AGENTID"), agentKeyLong, 0));
        // the mapping is kept; its MOID is replaced by the given state value
        updateAgentMap.setUpdateColumn("MOID", state);
        DataAccess.update(updateAgentMap);
        if(NmsUtil.isMSPProbe){
           ITOMEEDataTransfer.getInstance().sendUpdateQuery(updateAgentMap,385,2);
         }
        res = true;
      }catch(Exception e){
        e.printStackTrace();
      }
    }
    return res;
  }

}
