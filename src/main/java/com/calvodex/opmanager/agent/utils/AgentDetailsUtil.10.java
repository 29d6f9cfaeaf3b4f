package com.calvodex.opmanager.agent.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AgentDetailsUtil {

    /**
     * Maps agent key to OS for every agent whose status is not 1. Any failure is only printed and
     * the map built so far is returned.
     */
    public static Map<String, String> getAllAgentKeysOS()
    {
        Map<String, String> agentResMap = new HashMap<>();
        try
        {
            SelectQueryImpl sqi = new SelectQueryImpl( new Table("AgentObject"));
            sqi.addSelectColumn(new Column("AgentObject", "AGENTKEY"));
            sqi.addSelectColumn(new Column("AgentObject", "STATUS"));
            sqi.addSelectColumn(new Column("AgentObject", "OS"));
            DataObject dobj = DataAccess.get(sqi);
            Iterator agentItr = dobj.getRows("AgentObject");
            while( agentItr.hasNext() )
            {
                Row agentRow = (Row) agentItr.next();
                int status = (Integer) agentRow.get("STATUS");
                // Agents with status 1 are left out of the map.
                if (status != 1)
                {
                    // Keys are AGENTKEY as a decimal string, e.g. 301 becomes "301".
                    String agentKey = ((Long)agentRow.get("AGENTKEY")).toString();
                    String agentResType = agentRow.getString("OS");
                    // A missing OS is reported as "Windows", so callers never see a null value in
                    // the map.
                    if (agentResType == null) {
                        agentResType = "Windows";
                    }
                    agentResMap.put(agentKey, agentResType);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return agentResMap;
    }
    
    /**
     * Returns the keys of agents matching the status criterion whose mapped managed object has
     * MANAGED = "true". On error the list may be partial or empty.
     */
    public static List getAllDevMappedAgents()
    {
        List<String> toRet = new ArrayList<>();
        try
        {
            SelectQueryImpl sqi = new SelectQueryImpl( new Table("AgentObject"));
            sqi.addSelectColumn(new Column("AgentObject", "AGENTKEY"));
            sqi.addSelectColumn(new Column("AgentObject", "STATUS"));
            sqi.addSelectColumn(new Column("AgentVsMOMappings", "AGENTID"));
            sqi.addSelectColumn(new Column("AgentVsMOMappings", "MOID"));
            sqi.addSelectColumn(new Column("ManagedObject", "MOID"));
            sqi.addSelectColumn(new Column("ManagedObject", "MANAGED"));
            sqi.addJoin(new Join("AgentObject", "AgentVsMOMappings", new String[]{"AGENTKEY"}, new String[]{"AGENTID"}, 2));
            sqi.addJoin(new Join("AgentVsMOMappings", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
            
            Criteria keyCrit1 = new Criteria(new Column("AgentObject", "STATUS"), 1, 1);
            Criteria keyCrit2 = new Criteria(new Column("ManagedObject", "MANAGED"),"true", 0);
            sqi.setCriteria(keyCrit1.and(keyCrit2));
            DataObject dobj = DataAccess.get(sqi);
            Iterator agentItr = dobj.getRows("AgentObject");
            while( agentItr.hasNext() )
            {
                Row agentRow = (Row) agentItr.next();
                toRet.add(((Long)agentRow.get("AGENTKEY")).toString());
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return toRet;
    }
    
    public static boolean updateAgentTypeAndMoMapping(String agentKey, Long mappedDevMoid) {
        if(updateAgentMapping(agentKey, mappedDevMoid))
        {
            // The type is written only after the mapping update succeeds. 3 is the TYPE value
            // getAllAgentDevices filters on.
            return updateAgentType(agentKey, 3);
        }
        return Boolean.FALSE;
        
    }
        public static Map getSPollInfo(String devMoName)
        {
           Map spollInfo = new HashMap();
           if(devMoName == null || devMoName.equals(""))
           {
               return spollInfo;
           }
           ResultSet rs = null;
           PreparedStatement stmt = null;
           try
           {
               String query = "Select ACTIVE,PERIOD from PolledData where AGENT=? AND PROTOCOL='SPOLL' AND OID='2.2.1.16'";               
               stmt = ConnectionPool.getInstance().getPreparedStatement(query);
               stmt.setString(1, devMoName);
               rs=stmt.executeQuery();
               // Only the first matching row is used. With no row, or on error, the map stays
               // empty.
               if (rs.next())
               {
                   // parseBoolean gives true only for "true" in any case, and false for null.
                   spollInfo.put("pollEnabled", Boolean.parseBoolean(rs.getString("ACTIVE")));
                   spollInfo.put("pollPeriod", rs.getInt("PERIOD"));
               }
           }
           catch(Exception e)
           {
                AgentLogger.printErr(1,"getSPollInfo:: Error Occured on getting statusPoll Info for device: "+devMoName,e);
           }
           finally{
               try {
                   if (rs != null) {
                       rs.close();
                   }
               } catch (Exception re) {
                   re.printStackTrace();
               }
               try {
                   if (stmt != null) {
                       stmt.close();
                   }
               } catch (Exception se) {
                   se.printStackTrace();
               }
           }
           return spollInfo;
       }

       public static long getLastUpdateTimeFromCache(String agentKey) {
        long ret = 0;
        String lastUpdatedTime = (String)AgentAvailabilityHandler.agentVsTimeMap.get(agentKey);
        try {
            // Returns 0 when the agent has no cached entry or the cached text is not a number.
            if (lastUpdatedTime != null) {
                ret = Long.valueOf(lastUpdatedTime);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Query failures propagate to the caller. Only per-row failures are caught below.
     */
    public static List getAllAgentDevices() throws Exception
    {
        List agentList = new ArrayList();
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));
        sqi.addSelectColumn(new Column("AgentObject", "AGENTKEY"));
        sqi.addSelectColumn(new Column("AgentObject", "STATUS"));
        sqi.addSelectColumn(new Column("AgentObject", "TYPE"));
        sqi.addSelectColumn(new Column("AgentObject", "OS"));
        sqi.addSelectColumn(new Column("AgentVsMOMappings", "AGENTID"));
        sqi.addSelectColumn(new Column("AgentVsMOMappings", "MOID"));
        sqi.addSelectColumn(new Column("ManagedObject", "*"));
        sqi.addSelectColumn(new Column("TopoObject", "*"));
        sqi.addJoin(new Join("AgentObject", "AgentVsMOMappings", new String[]{"AGENTKEY"}, new String[]{"AGENTID"}, 2));
        sqi.addJoin(new Join("AgentVsMOMappings", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
        sqi.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, 2));
        Criteria keyCrit1 = new Criteria(new Column("AgentObject", "STATUS"), 1, 1);
        Criteria keyCrit2 = new Criteria(new Column("AgentObject", "TYPE"), 3, 0);
        Criteria keyCrit3 = new Criteria(new Column("AgentObject", "OS"), "Windows", 12);
        sqi.setCriteria(keyCrit1.and(keyCrit2.and(keyCrit3)));
        // The list follows this ascending DISPLAYNAME order.
        SortColumn dsSort = new SortColumn("ManagedObject", "DISPLAYNAME", true);
        sqi.addSortColumn(dsSort);
        DataObject dobj = DataAccess.get(sqi);
        // Each row has its own try, so an agent whose mapping, managed object or topo row cannot
        // be resolved is logged and skipped while the others are still returned.
        for(Iterator agentObjItr = dobj.getRows("AgentObject"); agentObjItr.hasNext();)
        {
            try
            {
                Map agentDevProp = new HashMap();
                Row agentObjRow = (Row)agentObjItr.next();
                Row moRow = dobj.getRow("ManagedObject", dobj.getRow("AgentVsMOMappings", agentObjRow));
                Row topoObjRow = dobj.getRow("TopoObject", moRow);
                agentDevProp.put("deviceMoName", moRow.getString("NAME"));
                agentDevProp.put("deviceDisplayName", moRow.getString("DISPLAYNAME") + "[" + topoObjRow.getString("IPADDRESS") + "]");
                int agentStatus = agentObjRow.getInt("STATUS");
                agentDevProp.put("agentStatus", agentStatus);
                agentDevProp.put("agentStatusMSG", getStatusMessage(String.valueOf(agentStatus)));
                agentList.add(agentDevProp);
            }
            catch(Exception ex)
            {
                AgentLogger.printErr(1, "[NTWKPATH MONITOR] :: Exception occured while fetching Agent Device entry from DO. DO:: " + dobj.toString(), ex);
            }
        }

        AgentLogger.printLog(1, "[NTWKPATH MONITOR] :: Retrieved all agent devices successfully!!!");
        return agentList;
    }


    /**
     * Returns the smallest active CLI or SPOLL period for the agent's device, divided by 60.
     */
    public static int getDataCollPollIntervalForItomAgent(String agentKey) {
        int pollPeriod = 1;
        String devMoName = null;
        // A null or empty key, or a key with no mapped device, keeps the default of 1.
        if (agentKey != null && !"".equals(agentKey)) {
            devMoName = getDeviceNameForAgentKey(agentKey);
            if (devMoName == null) {
                return pollPeriod;
            }
            DeviceCache device = DeviceCacheHandler.getInstance().getDevice(devMoName);
            // Availability-node devices return 1440 without querying PolledData.
            if(device != null  && device.getAvailabilityNode())
            {
                 return 1440;
            }
            ResultSet rs = null;
            PreparedStatement stmt = null;
            try {
                String query = "Select MIN(PERIOD) from PolledData where PARENTOBJ=? AND ACTIVE=\'true\' AND PROTOCOL IN ('CLI', 'SPOLL')";
                stmt = ConnectionPool.getInstance().getPreparedStatement(query);
                stmt.setString(1, devMoName);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    // PERIOD is divided by 60 with integer division, so 300 gives 5, 90 gives 1
                    // and anything under 60 gives 0. MIN over no matching rows still returns one
                    // row holding NULL, which getInt reads as 0, so such a device yields 0 rather
                    // than the default 1.
                    pollPeriod = rs.getInt(1)/60;
                }
            } catch (Exception dx) {
                AgentLogger.printErr(1, "[Agent Configuration]- Exception occured while calculating minimum poll interval for overall datacollection of ITOM Linux Agent device : " + devMoName + "agentKey : " + agentKey, dx);
            } 
            finally{
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (Exception re) {
                    re.printStackTrace();
                }
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (Exception se) {
                    se.printStackTrace();
                }
            }
        }
        return pollPeriod;

    }

    /**
     * Any error is logged and reported as false.
     */
    public static boolean isLogFileAgentDevice(long moid) {
        boolean isLogfileAgent = false;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            String query = "select ao.type as AGENTTYPE from agentobject ao inner join agentvsmomappings avmm on ao.agentkey=avmm.agentid WHERE MOID = ?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setLong(1, moid);
            rs = stmt.executeQuery();
            if (rs.next()) {
                String agentType = rs.getString("AGENTTYPE");
                // Compared as text, so the check works whatever SQL type the TYPE column reads
                // back as. Only the first mapped row is examined.
                if(agentType != null && agentType.equalsIgnoreCase("2")){
                    isLogfileAgent = true;
                }
            }
        } catch (Exception e) {
            AgentLogger.printErr(1, "isManagedDevice:: Error Occured on getting Managed status for device: " + moid, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception re) {
                re.printStackTrace();
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception se) {
                se.printStackTrace();
            }
        }
        return isLogfileAgent;
    }

    /**
     * Returns the names of MON-AGENT nodes that match by IP, DNS name, serial number or, when
     * uniqueSysName is set and a display name is given, display name. Errors are logged and give
     * whatever list was built so far.
     */
    public static List getMoNameForInventoryMatch(String serialNo, String dnsName, String displayName, String ipAddress) {
        List moNameList = new ArrayList();
        try {
            String serialNoAliasName = (String) OpManagerServerUtil.fieldAlaisNames.get("SerialNumber");
            StringBuilder query = new StringBuilder();
            ITOMDBParamUtil itomdbParamUtil = ITOMDBParamUtil.getInstance();
            // The values are bound as given with no wildcards added, so (I)LIKE matches the whole
            // value unless the caller passes % or _ itself.
            if (itomdbParamUtil.isPgSQL() || ITOMDBParamUtil.getInstance().isKingbase()) {
                query.append(
                        "SELECT ManagedObject.NAME FROM ManagedObject inner join TopoObject ON TopoObject.NAME = ManagedObject.NAME "
                                + "INNER JOIN OpManagerObject ON ManagedObject.NAME = OpManagerObject.NAME INNER JOIN Node ON "
                                + "ManagedObject.NAME=Node.NAME INNER JOIN customfieldsfordevices ON ManagedObject.NAME=customfieldsfordevices.DEVICENAME "
                                + "where (OpManagerObject.AGENTTYPE is not null and OpManagerObject.AGENTTYPE=\'MON-AGENT\') and "
                                + "(TopoObject.IPADDRESS=? OR Node.DNSNAME ILIKE ? OR OpManagerObject.SERIALNUMBER ILIKE ? OR customfieldsfordevices.")
                        .append(serialNoAliasName).append(" ILIKE ?");
            } else if (itomdbParamUtil.isMSSQL()) {
                query.append(
                        "SELECT ManagedObject.NAME FROM ManagedObject inner join TopoObject ON TopoObject.NAME = ManagedObject.NAME "
                                + "INNER JOIN OpManagerObject ON ManagedObject.NAME = OpManagerObject.NAME INNER JOIN Node ON "
                                + "ManagedObject.NAME=Node.NAME INNER JOIN customfieldsfordevices ON ManagedObject.NAME=customfieldsfordevices.DEVICENAME "
                                + "where (OpManagerObject.AGENTTYPE is not null and OpManagerObject.AGENTTYPE=\'MON-AGENT\') and "
                                + "(TopoObject.IPADDRESS=? OR Node.DNSNAME LIKE ? OR OpManagerObject.SERIALNUMBER LIKE ? OR customfieldsfordevices.")
                        .append(serialNoAliasName).append(" LIKE ?");
            }
            if (DiscoveryUtil.uniqueSysName && !displayName.equals("")) {
                if (itomdbParamUtil.isPgSQL() || ITOMDBParamUtil.getInstance().isKingbase()) {
                    query.append(" OR ManagedObject.DISPLAYNAME ILIKE ?");
                } else if (itomdbParamUtil.isMSSQL()) {
                    query.append(" OR ManagedObject.DISPLAYNAME LIKE ?");
                }
            }
            // Closes the parenthesised OR group opened in the base query, so the ISNODE filter
            // applies to every match rather than to the last alternative only.
            query.append(" ) AND ISNODE=\'true\'");
            AgentLogger.printRegLog(3, "VM Clone Identification - Inventory Match Query : " + query.toString());
            ResultSet rs = null;
            PreparedStatement stmt = null;
            try {
                stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query.toString());
                stmt.setString(1, ipAddress);
                stmt.setString(2, dnsName);
                // The serial number is bound twice, once for OpManagerObject.SERIALNUMBER and once
                // for the custom field column named by the alias.
                stmt.setString(3, serialNo);
                stmt.setString(4, serialNo);
                // This must test exactly the same condition as the clause appended above, or
                // placeholder 5 is either left unbound or has no matching '?'.
                if (DiscoveryUtil.uniqueSysName && !displayName.equals("")) {
                    stmt.setString(5, displayName);
                }
                rs = stmt.executeQuery();
                while (rs.next()) {
                    String moNameInDB = rs.getString("NAME");
                    moNameList.add(moNameInDB);
                }
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (Exception re) {
                    re.printStackTrace();
                }
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (Exception se) {
                    se.printStackTrace();
                }
            }
        } catch (Exception e) {
            AgentLogger.printRegErr(1, "VM Clone Identification - Inventory Match :: Error Occured on identifying MoName for device : " + dnsName, e);
        }
        return moNameList;
    }
    
}
