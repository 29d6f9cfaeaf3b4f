package com.calvodex.opmanager.agent.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.zoho.toolkit.commons.archive.ZipArchiver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class AgentDetailsUtil {
    private static AgentDetailsUtil utilInstance = null;
    PollAPI pollAPI = null;
    public static ExpressionEvaluator ee = new ExpressionEvaluator();
    private static ZipArchiver archiver = null;

    private static int dataProcessingThreadCount = 10;
    private static int dataProcessingThreadCountHuge = 10;

    private static final int DEFAULT_DATA_PROCESSING_THREAD_COUNT = 10;
    private static final int MAX_DATA_PROCESSING_THREAD_COUNT = 100;
    private static final int AGENT_COUNT_PER_SLAB = 1000;
    private static final int THREAD_COUNT_INCREMENT_PER_SLAB = 10;

    private static Map agentVsThreadNameMappingTxt = new LinkedHashMap();
    private static Map dumperThreadCacheTxt = new LinkedHashMap();
    private static int fDThreadIdTxt = 0;

    private static Map agentVsThreadNameMappingZip = new LinkedHashMap();
    private static Map dumperThreadCacheZip = new LinkedHashMap();
    private static int fDThreadIdZip = 0;

    private static Map agentVsThreadNameMappingTxtHuge = new LinkedHashMap();
    private static Map dumperThreadCacheTxtHuge = new LinkedHashMap();
    private static int fDThreadIdTxtHuge = 0;

    private static Map agentVsThreadNameMappingZipHuge = new LinkedHashMap();
    private static Map dumperThreadCacheZipHuge = new LinkedHashMap();
    private static int fDThreadIdZipHuge = 0;

    private static boolean exitThdAfterCompletion_txtHuge = false;
    private static boolean exitThdAfterCompletion_zipHuge = false;

    public static synchronized AgentDetailsUtil getInstance() {
        if (utilInstance == null) {
            utilInstance = new AgentDetailsUtil();
        }
        return utilInstance;
    }

    private AgentDetailsUtil() {
        try {
            Properties threadsconf = OpmCommonUtil.getInstance().readTheConfFile();
            int agentCount = Integer.parseInt(AgentUtil.getAgentsCount());
            int evaluatedThreadCount = evaluateThreadCountForAgents(agentCount);

            dataProcessingThreadCount = resolveDataProcessingThreadCount(threadsconf, "DATACOLLECTION_AGENT", evaluatedThreadCount);
            dataProcessingThreadCountHuge = resolveDataProcessingThreadCount(threadsconf, "DATACOLLECTION_AGENT_HUGE", evaluatedThreadCount);

            AgentLogger.printLog(1, "[AgentDetailsUtil]:: Data processing thread count initialized. AgentCount:" + agentCount + ", EvaluatedThreadCount:" + evaluatedThreadCount + ", DATACOLLECTION_AGENT:" + dataProcessingThreadCount + ", DATACOLLECTION_AGENT_HUGE:" + dataProcessingThreadCountHuge);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int evaluateThreadCountForAgents(int agentCount) {
        if (agentCount <= 0) {
            return DEFAULT_DATA_PROCESSING_THREAD_COUNT;
        }

        int evaluatedThreadCount = DEFAULT_DATA_PROCESSING_THREAD_COUNT + ((agentCount / AGENT_COUNT_PER_SLAB) * THREAD_COUNT_INCREMENT_PER_SLAB);
        return Math.min(evaluatedThreadCount, MAX_DATA_PROCESSING_THREAD_COUNT);
    }

    private int resolveDataProcessingThreadCount(Properties threadsconf, String confKey, int evaluatedThreadCount) {
        int effectiveThreadCount = evaluatedThreadCount;
        try {
            Object confValue = threadsconf != null ? threadsconf.get(confKey) : null;
            if (confValue instanceof Integer) {
                int configuredThreadCount = Math.min((int) confValue, MAX_DATA_PROCESSING_THREAD_COUNT);
                if (configuredThreadCount > effectiveThreadCount) {
                    effectiveThreadCount = configuredThreadCount;
                }
            }
        } catch (Exception e) {
            AgentLogger.printErr(1, "[AgentDetailsUtil]:: Exception while reading thread count from threads.conf for the key:" + confKey, e);
        }
        return effectiveThreadCount < DEFAULT_DATA_PROCESSING_THREAD_COUNT ? DEFAULT_DATA_PROCESSING_THREAD_COUNT : effectiveThreadCount;
    }

    public static Vector getListOfAgent(String orderBy, int startIndex, int count) {
        Vector output = new Vector();
        ResultSet rs = null;
        try {
            StringBuffer query = new StringBuffer();
            if (ITOMDBParamUtil.getInstance().isPgSQL() || ITOMDBParamUtil.getInstance().isKingbase()) {
                query.append("select * from AgentObject LEFT JOIN AgentVsMOMappings ON AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID LEFT JOIN ManagedObject ON AgentVsMOMappings.MOID = ManagedObject.MOID");
            } else if (ITOMDBParamUtil.getInstance().isMSSQL()) {
                if (startIndex == 0) {
                    query.append("Select Top " + count + " * from AgentObject LEFT JOIN AgentVsMOMappings ON AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID LEFT JOIN ManagedObject ON AgentVsMOMappings.MOID = ManagedObject.MOID");
                } else {
                    query.append("Select Top " + count + " * from AgentObject LEFT JOIN AgentVsMOMappings ON AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID LEFT JOIN ManagedObject ON AgentVsMOMappings.MOID = ManagedObject.MOID where AgentObject.AGENTKEY NOT IN(Select Top " + startIndex + " AgentObject.AGENTKEY from AgentObject LEFT JOIN AgentVsMOMappings ON AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID LEFT JOIN ManagedObject ON AgentVsMOMappings.MOID = ManagedObject.MOID order by " + orderBy + ")");
                }
            }
            if ((ITOMDBParamUtil.getInstance().isPgSQL() || ITOMDBParamUtil.getInstance().isKingbase() || ITOMDBParamUtil.getInstance().isMSSQL()) && orderBy != null && !orderBy.equals("")) {
                query.append(" order by " + orderBy);
            }
            if (count != 0 && (ITOMDBParamUtil.getInstance().isPgSQL() || ITOMDBParamUtil.getInstance().isKingbase())) {
                query.append(" limit ").append(count).append(" offset ").append(startIndex);
            }
            OpManagerLogger.printLog(4,"All Devices Query: "+query.toString());
            rs = ConnectionPool.getInstance().getConnection().createStatement().executeQuery(query.toString());
            while (rs.next()) {
                Long agentkey = rs.getLong("AGENTKEY");
                String hostName = rs.getString("HOSTNAME");
                String status = rs.getString("STATUS");
                String statusMsg=getStatusMessage(status);
                String fullName = rs.getString("FULLNAME");
                Long lastUpdatedTime = getLastUpdateTimeFromCache("" + agentkey);
                if (lastUpdatedTime <= 0L) {
                    lastUpdatedTime = rs.getLong("LASTUPDATEDTIME");
                }
                String lastUpdatedTimeStr = ReportUtil.getInstance().formatDefaultTime(lastUpdatedTime);
                Long timeDiff = rs.getLong("TIMEDIFF");
                String agentVersion = rs.getString("AGENT_VERSION");
                String agentUniqueId = rs.getString("AGENTUNIQUEID");
                Long moid = rs.getLong("MOID");
                Long defaultMappingId = rs.getLong("DEFAULTMAPPINGID");

                String mappedDeviceName = "";
                String mappedDisplayName = "";

                if (moid > 0) {
                    Properties mappedDeviceProps = AgentDetailsUtil.getDevicePropsFromMoid(moid);
                    if (mappedDeviceProps != null && mappedDeviceProps.size() > 0) {
                        mappedDeviceName = (String) mappedDeviceProps.get("deviceName");
                        mappedDisplayName = (String) mappedDeviceProps.get("displayName");
                    }
                }

                String defaultMappedDeviceName="";
                String defaultMappedDeviceDispName="";

                if(defaultMappingId>0){
                    Properties defaultMappingProps=getDevicePropsFromMoid(defaultMappingId);
                    if(defaultMappingProps!=null && defaultMappingProps.size()>0){
                        defaultMappedDeviceName=(String)defaultMappingProps.get("deviceName");
                        defaultMappedDeviceDispName=(String)defaultMappingProps.get("displayName"); 
                    }
                }
                
                Properties agentProps = new Properties();
                agentProps.put("AGENTKEY", agentkey);
                agentProps.put("HOSTNAME", hostName);
                String severity="5";
                if(status.equals("1") || status.equals("2")){
                    severity="1";
                }else if(status.equals("3")) {
                    severity="2";
                }else if(status.equals("4")) {
                    severity="3";
                }
                agentProps.put("STATUS", severity);
                agentProps.put("FULLNAME", fullName);
                agentProps.put("LASTUPDATEDTIME", lastUpdatedTime);
                agentProps.put("lastUpdatedTimeStr", lastUpdatedTimeStr);
                agentProps.put("TIMEDIFF", timeDiff);
                agentProps.put("type", rs.getInt("TYPE"));
                agentProps.put("AGENT_VERSION", agentVersion);
                agentProps.put("AGENTUNIQUEID", agentUniqueId);
                agentProps.put("MOID", moid);
                agentProps.put("mappedDeviceName", "" + mappedDeviceName);
                agentProps.put("mappedDisplayName", "" + mappedDisplayName);
                agentProps.put("DEFAULTMAPPINGID", "" + defaultMappingId);
                agentProps.put("defaultMappedDeviceName", "" + defaultMappedDeviceName);
                agentProps.put("defaultMappedDeviceDispName", "" + defaultMappedDeviceDispName);
                agentProps.put("statusMsg", ""+statusMsg);
                output.add(agentProps);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return output;
    }
    
    public static String getStatusMessage(String status){
        Integer statusCode=Integer.parseInt(status);
        switch(statusCode) {
            case 7: //Agent Removal Pending
                return NmsUtil.GetString("webclient.agent.agent.removal.pending");
            case 1: //Uninstalling agent
                return NmsUtil.GetString("webclient.agent.uninstalling.agent");
            case 2: //Caused by Down device
                return NmsUtil.GetString("webclient.fault.alarms.device.down");
            case 3: //Agent Down
                return NmsUtil.GetString("webclient.agent.down");
            case 4: //Agent not communicating
                return NmsUtil.GetString("webclient.agent.not.communicating");
            case 5: //Clear/Normal
                return NmsUtil.GetString("Clear");
            case 6: //Agent crashed
                return NmsUtil.GetString("webclient.agent.crashed");
            case 8: //Agent registration failure
                return NmsUtil.GetString("webclient.agent.register.failure");
            default:
                return NmsUtil.GetString("Clear");
        }
    }
    
    public static String getDeviceNameFromMoid(Long moid) {
        ResultSet rs1 = null;
        try {
            StringBuffer query1 = new StringBuffer();
            if (ITOMDBParamUtil.getInstance().isPgSQL() || ITOMDBParamUtil.getInstance().isKingbase()) {
                query1.append("select DISPLAYNAME from ManagedObject WHERE MOID = " + moid);
            } else if (ITOMDBParamUtil.getInstance().isMSSQL()) {
                query1.append("select DISPLAYNAME from ManagedObject WHERE MOID = " + moid);
            }
            rs1 = ConnectionPool.getInstance().getConnection().createStatement().executeQuery(query1.toString());
            if (rs1.next()) {
                return "" + rs1.getString("DISPLAYNAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs1 != null) {
                    rs1.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return "-1";
    }
    
    public static String getMOIDFromDeviceName(String name) {
        ResultSet rs1 = null;
        PreparedStatement stmt = null;
        try {
            StringBuffer query1 = new StringBuffer();
            query1.append("select MOID from ManagedObject WHERE NAME = ?");
            stmt = ConnectionPool.getInstance().getPreparedStatement(query1.toString());
            stmt.setString(1, name);
            rs1 = stmt.executeQuery();
            if (rs1.next()) {
                return "" + rs1.getString("MOID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs1 != null) {
                    rs1.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return "-1";
    }
    
    public static Properties getDevicePropsFromMoid(Long moid) {
        Properties deviceProps = new Properties();
        ResultSet rs1 = null;
        try {
            StringBuffer query1 = new StringBuffer();
            query1.append("select * from ManagedObject WHERE MOID = " + moid);
            rs1 = ConnectionPool.getInstance().getConnection().createStatement().executeQuery(query1.toString());
            while (rs1.next()) {
                deviceProps.put("displayName", rs1.getString("DISPLAYNAME"));
                deviceProps.put("deviceName", rs1.getString("NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs1 != null) {
                    rs1.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return deviceProps;
    }
    
    public static boolean updateAgentMapping(String agentKey, Long moid) {
        boolean res = false;
        if (agentKey != null && !agentKey.equals("") && moid != null) {
            try {
                UpdateQuery updateAgentMap = new UpdateQueryImpl("AgentVsMOMappings");
                updateAgentMap.setCriteria(new Criteria(new Column("AgentVsMOMappings", "AGENTID"), agentKey, 0));
                updateAgentMap.setUpdateColumn("MOID", moid);
                DataAccess.update(updateAgentMap);
                if (NmsUtil.isMSPProbe) {
                    ITOMEEDataTransfer.getInstance().sendUpdateQuery(updateAgentMap, 385, 2);
                }
                res = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }
}
