package com.calvodex.opmanager.agent.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.networkpath.api.NetworkPathAPIUtil;
import com.adventnet.me.opmanager.networkpath.poll.NetworkPathParserUtil;
import com.adventnet.me.opmanager.operations.dbutil.DBQueryConditionParser;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorObject;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorUtil;
import com.adventnet.me.opmanager.server.filefolder.FolderMonitorObject;
import com.adventnet.me.opmanager.server.hostresource.WMIClassCache;
import com.adventnet.me.opmanager.server.hostresource.WMIClassCacheHandler;
import com.adventnet.me.opmanager.server.process.ProcessPoller;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.script.AgentScriptExecutionHandler;
import com.adventnet.me.opmanager.server.service.NTServicesPoller;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogUtil;
import com.adventnet.me.opmanager.simulatedata.SimulateData;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataFetcher;
import com.adventnet.me.opmanager.wmi.WMIServicesPoller;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.IntfDataStore;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itom.agent.ITOMAgentDCProcessor;
import com.calvodex.itom.agent.util.ITOMAgentUtil;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentDataProcessor;
import com.calvodex.opmanager.agent.AgentDiscoveryHandler;
import com.calvodex.opmanager.agent.AgentMsiHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.AgentWMIProvider;
import com.calvodex.opmanager.agent.WMIDataHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opmanager.server.cache.InterfaceCache;
import com.site24x7.plus.client.util.S247Util;
import com.zoho.toolkit.commons.archive.Entry;
import com.zoho.toolkit.commons.archive.Zip;
import com.zoho.toolkit.commons.archive.ZipArchiver;
import com.zoho.toolkit.commons.archive.ZipExtract;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The counters, agent-to-thread maps and thread caches are static, so every instance routes files
 * through the same worker pools.
 * <p>
 * Turns data maps sent by agents into stored poll data, choosing the storage path from the keys
 * present.
 */
public class AgentDetailsUtil {
    /**
     * Created lazily by getInstance. Every worker thread calls getInstance for each file it
     * handles, so all processing runs on this one object.
     */
    private static AgentDetailsUtil utilInstance = null;
    PollAPI pollAPI = null;
    /**
     * Both WMI query builders below call convert_toPostFix on this single static instance, so
     * every caller and thread shares it.
     */
    public static ExpressionEvaluator ee = new ExpressionEvaluator();
    /**
     * Built on the first processZipData call from FileConstants.ARCHIVER_DIR and reused for every
     * later zip.
     */
    private static ZipArchiver archiver = null;

    // Default for txt data files
    private static int dataProcessingThreadCount = 10;
    // For txt huge data files
    private static int dataProcessingThreadCountHuge = 10;

    /**
     * Floor for both pool sizes: evaluateThreadCountForAgents starts from this value and
     * resolveDataProcessingThreadCount never returns less.
     */
    private static final int DEFAULT_DATA_PROCESSING_THREAD_COUNT = 10;
    /**
     * Upper bound applied both to the agent-count estimate and to any configured value. With 1000
     * agents per slab and 10 threads per slab, the estimate reaches it at 9000 agents (10 + 9*10 =
     * 100).
     */
    private static final int MAX_DATA_PROCESSING_THREAD_COUNT = 100;
    /**
     * Each full block of this many agents adds THREAD_COUNT_INCREMENT_PER_SLAB threads. Partial
     * blocks add nothing because the division is integer division, so 1999 agents still give 10 +
     * 1*10 = 20.
     */
    private static final int AGENT_COUNT_PER_SLAB = 1000;
    private static final int THREAD_COUNT_INCREMENT_PER_SLAB = 10;

    /**
     * Text-file routing: agent key to the name of the worker thread that owns that agent's files.
     * While an agent keeps its entry, all its text files go to one thread and are handled one at a
     * time in the order they were queued.
     */
    private static Map agentVsThreadNameMappingTxt = new LinkedHashMap();
    /**
     * Thread name to the running FileDumperThreadTxt. Its size is compared with
     * dataProcessingThreadCount to decide whether a new thread may be started.
     */
    private static Map dumperThreadCacheTxt = new LinkedHashMap();
    /**
     * Round-robin counter for text thread names. getFDThreadIdTxt cycles it through
     * 1..dataProcessingThreadCount, so names are reused once the pool is full.
     */
    private static int fDThreadIdTxt = 0;

    /**
     * Same agent-to-thread routing as the text maps, used for zip files that are not bulk data or
     * that arrive while the huge data processor is off.
     */
    private static Map agentVsThreadNameMappingZip = new LinkedHashMap();
    /**
     * Thread name to the running FileDumperThreadZip, bounded by dataProcessingThreadCount.
     */
    private static Map dumperThreadCacheZip = new LinkedHashMap();
    /**
     * Counter cycled by getFDThreadIdZip; it is never reset, so names continue from where they
     * stopped.
     */
    private static int fDThreadIdZip = 0;

    /**
     * Routing for bulk text files while AgentDataProcessor.isHugeDataProcessorEnabled is set.
     * clearFileDumperThdsTxtHuge empties this map and its thread cache together, so later bulk
     * files start fresh threads.
     */
    private static Map agentVsThreadNameMappingTxtHuge = new LinkedHashMap();
    /**
     * Thread name to FileDumperThreadTxtHuge, bounded by dataProcessingThreadCountHuge.
     */
    private static Map dumperThreadCacheTxtHuge = new LinkedHashMap();
    /**
     * Not reset by clearFileDumperThdsTxtHuge, so names after a clear continue the cycle and do
     * not restart at 1.
     */
    private static int fDThreadIdTxtHuge = 0;

    /**
     * Routing for bulk zip files. clearFileDumperThdsZipHuge empties it together with its thread
     * cache.
     */
    private static Map agentVsThreadNameMappingZipHuge = new LinkedHashMap();
    /**
     * Thread name to FileDumperThreadZipHuge, bounded by dataProcessingThreadCountHuge.
     */
    private static Map dumperThreadCacheZipHuge = new LinkedHashMap();
    /**
     * Cycled by getFDThreadIdZipHuge and kept across clears, like the other counters.
     */
    private static int fDThreadIdZipHuge = 0;

    /**
     * Synchronized so two threads cannot both see null and build two instances. The constructor
     * reads configuration and the agent count, so the pool sizes are fixed by whichever call comes
     * first and do not follow later changes in agent count.
     */
    public static synchronized AgentDetailsUtil getInstance() {
        if (utilInstance == null) {
            utilInstance = new AgentDetailsUtil();
        }
        return utilInstance;
    }

    /**
     * Sizes the normal and bulk worker pools once. Both start from the same estimate based on the
     * current agent count, and each may be raised, never lowered, by its own key in the threads
     * configuration. Any exception leaves the static defaults of 10 in place for both.
     */
    private AgentDetailsUtil() {
        try {
            Properties threadsconf = OpmCommonUtil.getInstance().readTheConfFile();
            // getAgentsCount returns text. A non-numeric value throws here, and the catch below
            // then keeps both counts at their initial 10.
            int agentCount = Integer.parseInt(AgentUtil.getAgentsCount());
            int evaluatedThreadCount = evaluateThreadCountForAgents(agentCount);

            // The normal text and zip pools share the DATACOLLECTION_AGENT count, and both bulk
            // pools share DATACOLLECTION_AGENT_HUGE.
            dataProcessingThreadCount = resolveDataProcessingThreadCount(threadsconf, "DATACOLLECTION_AGENT", evaluatedThreadCount);
            dataProcessingThreadCountHuge = resolveDataProcessingThreadCount(threadsconf, "DATACOLLECTION_AGENT_HUGE", evaluatedThreadCount);

            AgentLogger.printLog(1, "[AgentDetailsUtil]:: Data processing thread count initialized. AgentCount:" + agentCount + ", EvaluatedThreadCount:" + evaluatedThreadCount + ", DATACOLLECTION_AGENT:" + dataProcessingThreadCount + ", DATACOLLECTION_AGENT_HUGE:" + dataProcessingThreadCountHuge);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Estimate: 10 threads plus 10 more per full 1000 agents, capped at 100. For example 2500
     * agents give 10 + 2*10 = 30, and 15000 agents give 160, which is cut to 100. Zero or negative
     * counts return 10 directly.
     */
    private int evaluateThreadCountForAgents(int agentCount) {
        if (agentCount <= 0) {
            return DEFAULT_DATA_PROCESSING_THREAD_COUNT;
        }

        // The division runs before the multiplication, so only whole slabs count.
        int evaluatedThreadCount = DEFAULT_DATA_PROCESSING_THREAD_COUNT + ((agentCount / AGENT_COUNT_PER_SLAB) * THREAD_COUNT_INCREMENT_PER_SLAB);
        return Math.min(evaluatedThreadCount, MAX_DATA_PROCESSING_THREAD_COUNT);
    }

    /**
     * Returns the larger of the estimate and the configured value, with the configured value
     * capped at 100 and the result never below 10. Only a value held as an Integer is considered;
     * a value of any other type fails the instanceof test and the estimate stays in force. A null
     * Properties also keeps the estimate.
     */
    private int resolveDataProcessingThreadCount(Properties threadsconf, String confKey, int evaluatedThreadCount) {
        int effectiveThreadCount = evaluatedThreadCount;
        try {
            Object confValue = threadsconf != null ? threadsconf.get(confKey) : null;
            if (confValue instanceof Integer) {
                // Example: estimate 20 and configured 150 give min(150, 100) = 100, which beats
                // 20, so 100 is used; a configured 15 is below 20 and is ignored.
                int configuredThreadCount = Math.min((int) confValue, MAX_DATA_PROCESSING_THREAD_COUNT);
                if (configuredThreadCount > effectiveThreadCount) {
                    effectiveThreadCount = configuredThreadCount;
                }
            }
        } catch (Exception e) {
            AgentLogger.printErr(1, "[AgentDetailsUtil]:: Exception while reading thread count from threads.conf for the key:" + confKey, e);
        }
        // The estimate from evaluateThreadCountForAgents is already at least 10, so this floor
        // only matters for a smaller estimate passed by another caller.
        return effectiveThreadCount < DEFAULT_DATA_PROCESSING_THREAD_COUNT ? DEFAULT_DATA_PROCESSING_THREAD_COUNT : effectiveThreadCount;
    }

    /**
     * Reads one page of agents, each left-joined to its device mapping and managed object, and
     * returns one Properties per row. Paging differs per database: the isPgSQL/isKingbase path
     * appends limit and offset, while the isMSSQL path takes Top count rows and skips the first
     * startIndex keys with a NOT IN subquery. For any other database type no query text is built.
     * Errors are printed and the rows collected so far are returned.
     */
    public static Vector getListOfAgent(String orderBy, int startIndex, int count) {
        Vector output = new Vector();
        ResultSet rs = null;
        Statement stmt = null;
        try {
            StringBuffer query = new StringBuffer();
            // Both database checks are made again further down, so a new database type must be
            // added in all three places to get ordering and paging.
            if (ITOMDBParamUtil.getInstance().isPgSQL() || ITOMDBParamUtil.getInstance().isKingbase()) {
                query.append("select * from AgentObject LEFT JOIN AgentVsMOMappings ON AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID LEFT JOIN ManagedObject ON AgentVsMOMappings.MOID = ManagedObject.MOID");
            } else if (ITOMDBParamUtil.getInstance().isMSSQL()) {
                // The isMSSQL path has no offset clause here: page one is just Top count rows, and
                // later pages exclude the keys of the first startIndex rows taken in the same
                // orderBy order.
                if (startIndex == 0) {
                    query.append("Select Top " + count + " * from AgentObject LEFT JOIN AgentVsMOMappings ON AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID LEFT JOIN ManagedObject ON AgentVsMOMappings.MOID = ManagedObject.MOID");
                } else {
                    query.append("Select Top " + count + " * from AgentObject LEFT JOIN AgentVsMOMappings ON AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID LEFT JOIN ManagedObject ON AgentVsMOMappings.MOID = ManagedObject.MOID where AgentObject.AGENTKEY NOT IN(Select Top " + startIndex + " AgentObject.AGENTKEY from AgentObject LEFT JOIN AgentVsMOMappings ON AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID LEFT JOIN ManagedObject ON AgentVsMOMappings.MOID = ManagedObject.MOID order by " + orderBy + ")");
                }
            }
            // The order by is appended only when orderBy is non-empty. On the isMSSQL path with
            // startIndex above 0 this sorts the outer query, while the subquery text already
            // carries its own order by.
            if ((ITOMDBParamUtil.getInstance().isPgSQL() || ITOMDBParamUtil.getInstance().isKingbase() || ITOMDBParamUtil.getInstance().isMSSQL()) && orderBy != null && !orderBy.equals("")) {
                query.append(" order by " + orderBy);
            }
            // A count of 0 means no limit on the isPgSQL/isKingbase path.
            if (count != 0 && (ITOMDBParamUtil.getInstance().isPgSQL() || ITOMDBParamUtil.getInstance().isKingbase())) {
                query.append(" limit ").append(count).append(" offset ").append(startIndex);
            }
            OpManagerLogger.printLog(4,"All Devices Query: "+query.toString());
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query.toString());
            while (rs.next()) {
                Long agentkey = rs.getLong("AGENTKEY");
                String hostName = rs.getString("HOSTNAME");
                String status = rs.getString("STATUS");
                String statusMsg=getStatusMessage(status);
                String fullName = rs.getString("FULLNAME");
                // The in-memory time kept by AgentAvailabilityHandler wins. The stored
                // LASTUPDATEDTIME is used only when getLastUpdateTimeFromCache returns 0 or less,
                // which it does when the agent has no cached entry.
                Long lastUpdatedTime = getLastUpdateTimeFromCache("" + agentkey);
                if (lastUpdatedTime <= 0L) {
                    lastUpdatedTime = rs.getLong("LASTUPDATEDTIME");
                }
                String lastUpdatedTimeStr = ReportUtil.getInstance().formatDefaultTime(lastUpdatedTime);
                Long timeDiff = rs.getLong("TIMEDIFF");
                String agentVersion = rs.getString("AGENT_VERSION");
                String agentUniqueId = rs.getString("AGENTUNIQUEID");
                // getLong returns 0 for a SQL NULL, so an agent with no mapping row gets moid 0
                // and the device lookup below is skipped.
                Long moid = rs.getLong("MOID");
                Long defaultMappingId = rs.getLong("DEFAULTMAPPINGID");

                String mappedDeviceName = "";
                String mappedDisplayName = "";

                // Only positive MOIDs are resolved; non-positive values mean the agent is not
                // mapped to a device, matching the MOID < 0 test used by getNotMappedAgentList.
                if (moid > 0) {
                    Properties mappedDeviceProps = AgentDetailsUtil.getDevicePropsFromMoid(moid);
                    if (mappedDeviceProps != null && mappedDeviceProps.size() > 0) {
                        mappedDeviceName = (String) mappedDeviceProps.get("deviceName");
                        mappedDisplayName = (String) mappedDeviceProps.get("displayName");
                    }
                }

                String defaultMappedDeviceName="";
                String defaultMappedDeviceDispName="";

                // DEFAULTMAPPINGID is resolved the same way into a second pair of names.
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
                // Raw STATUS is folded into a severity: 1 or 2 give 1, 3 gives 2, 4 gives 3, and
                // everything else gives 5. Unlike getAgentDetails, status 6 falls through to 5
                // here.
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
                // Concatenating with "" makes each value a String and turns a null name into the
                // text "null", because a Properties table cannot hold a null value.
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
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return output;
    }
    
    /**
     * Maps a numeric status string to a localized message through NmsUtil.GetString. Unknown codes
     * fall back to the same Clear message as 5. A null or non-numeric status throws
     * NumberFormatException to the caller.
     */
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
    
    /**
     * Returns the DISPLAYNAME column, not the NAME, or "-1" when no row matches or the query
     * fails. A NULL DISPLAYNAME comes back as the text "null" because of the "" + prefix.
     */
    public static String getDeviceNameFromMoid(Long moid) {
        ResultSet rs1 = null;
        try {
            StringBuffer query1 = new StringBuffer();
            // Both database branches build the same text; any other database type leaves the query
            // empty.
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
    
    /**
     * Looks up the MOID for an exact NAME with a bound parameter and returns it as text, or "-1"
     * when nothing matches or the query fails. processJSONString checks for this "-1" before
     * parsing the value as a long.
     */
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
    
    /**
     * Returns displayName and deviceName for the MOID, or an empty Properties when no row matches
     * or the query fails. Callers test size() > 0 before reading the names.
     */
    public static Properties getDevicePropsFromMoid(Long moid) {
        Properties deviceProps = new Properties();
        ResultSet rs1 = null;
        Statement stmt1 = null;
        try {
            StringBuffer query1 = new StringBuffer();
            query1.append("select * from ManagedObject WHERE MOID = " + moid);
            stmt1 = ConnectionPool.getInstance().getConnection().createStatement();
            rs1 = stmt1.executeQuery(query1.toString());
            // MOID is unique in practice, but if several rows matched the last one read would win.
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
            try {
                if (stmt1 != null) {
                    stmt1.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return deviceProps;
    }
    
    /**
     * Points the agent's mapping row at a new MOID and, on a probe, sends the same update onward.
     * Returns true once the update ran without throwing, whether or not a row matched. A null or
     * empty key, or a null moid, returns false without touching the database.
     */
    public static boolean updateAgentMapping(String agentKey, Long moid) {
        boolean res = false;
        if (agentKey != null && !agentKey.equals("") && moid != null) {
            try {
                UpdateQuery updateAgentMap = new UpdateQueryImpl("AgentVsMOMappings");
                // Matches the mapping row by AGENTID, so one agent has at most the one MOID it is
                // updated to here.
                updateAgentMap.setCriteria(new Criteria(new Column("AgentVsMOMappings", "AGENTID"), agentKey, 0));
                updateAgentMap.setUpdateColumn("MOID", moid);
                DataAccess.update(updateAgentMap);
                // The probe copy is sent only after the local update succeeded, because an
                // exception above skips it.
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

    /**
     * Cycles 1, 2, …, dataProcessingThreadCount and back to 1. With a pool of 3 the calls return
     * 1, 2, 3, 1, 2. The counter is static while the lock is on the instance; all callers reach it
     * through the singleton, so the one lock covers it.
     */
    private synchronized int getFDThreadIdTxt() {
        if (fDThreadIdTxt < dataProcessingThreadCount) {
            fDThreadIdTxt++;
        } else {
            fDThreadIdTxt = 1;
        }
        return fDThreadIdTxt;
    }

    /**
     * Same cycle for bulk text names, bounded by dataProcessingThreadCountHuge.
     */
    private synchronized int getFDThreadIdTxtHuge() {
        if (fDThreadIdTxtHuge < dataProcessingThreadCountHuge) {
            fDThreadIdTxtHuge++;
        } else {
            fDThreadIdTxtHuge = 1;
        }
        return fDThreadIdTxtHuge;
    }

    /**
     * Same cycle for normal zip names.
     */
    private synchronized int getFDThreadIdZip() {
        if (fDThreadIdZip < dataProcessingThreadCount) {
            fDThreadIdZip++;
        } else {
            fDThreadIdZip = 1;
        }
        return fDThreadIdZip;
    }

    /**
     * Same cycle for bulk zip names.
     */
    private synchronized int getFDThreadIdZipHuge() {
        if (fDThreadIdZipHuge < dataProcessingThreadCountHuge) {
            fDThreadIdZipHuge++;
        } else {
            fDThreadIdZipHuge = 1;
        }
        return fDThreadIdZipHuge;
    }

    /**
     * Routes one uploaded zip to a worker thread chosen by the agent key in its file name. An
     * agent keeps the thread it was first given; while the pool has room each new agent gets a new
     * thread, and after that new agents share existing threads by round-robin name. A file with
     * another extension, a non-numeric key or an agent missing from the device cache is counted as
     * a failure, and in the last case the file is also deleted.
     */
    public void addZipFilesInThreadQueue(String canonicalfileName, boolean isBulkData) {
        try {
            // Counted before any check, so every call adds one to the zip queue total whether or
            // not the file is accepted.
            AgentDataProcessor.filesInQueue_zip++;
            if (canonicalfileName.endsWith(".zip")) {
                // The key is the second-to-last underscore-separated part; when that part is
                // "Upload" the one before it is used. For example x_123_Upload_9.zip splits into
                // x, 123, Upload, 9.zip and yields 123. A name with no underscore throws here, and
                // the catch counts it as a failure.
                String[] splitList = canonicalfileName.split("_");
                String agentKey = splitList[splitList.length - 2];
                if ("Upload".equals(agentKey)) {
                    agentKey = splitList[splitList.length - 3];
                }
                if (agentKey != null && APIUtil.getInstance().isNumber(agentKey)) {
                    if (AgentUtil.isAgentDeviceInCache(agentKey)) {
                        AgentLogger
                                .printLog(4,
                                        "[addZipFilesInThreadQueue]:: Going to Add zip file to the zip processing thread. AgentKey - "
                                                + agentKey + " File - " + canonicalfileName);
                        // Bulk zips use the bulk pool only while the huge data processor is
                        // enabled; otherwise they share the normal zip pool.
                        if (isBulkData && AgentDataProcessor.isHugeDataProcessorEnabled) {

                            String threadName = (String) agentVsThreadNameMappingZipHuge.get(agentKey);

                            FileDumperThreadZipHuge thread = null;

                            // A new thread is made only for an agent with no thread yet and only
                            // while the pool has room. Example with a pool of 2: agents A and B
                            // start threads _1 and _2, then agent C finds the pool full, takes the
                            // next round-robin name _1 and shares A's thread.
                            if (threadName == null && dumperThreadCacheZipHuge.size() < dataProcessingThreadCountHuge) {
                                thread = new FileDumperThreadZipHuge("OPMAgent_FileDumperThreadZipHuge_"
                                        + getFDThreadIdZipHuge());
                                // The file is queued and both maps are filled before start, so the
                                // new thread finds work on its first pass and its name is already
                                // known to later calls.
                                thread.addToFilesList(canonicalfileName);
                                agentVsThreadNameMappingZipHuge.put(agentKey, thread.getName());
                                dumperThreadCacheZipHuge.put(thread.getName(), thread);
                                thread.start();
                            } else {
                                // Pool full: the agent is given the next round-robin name. Since
                                // the threads that filled the pool took consecutive names out of
                                // the same cycle, that name belongs to a thread already in the
                                // cache.
                                if (threadName == null) {
                                    threadName = "OPMAgent_FileDumperThreadZipHuge_" + getFDThreadIdZipHuge();
                                    agentVsThreadNameMappingZipHuge.put(agentKey, threadName);
                                }
                                thread = (FileDumperThreadZipHuge) dumperThreadCacheZipHuge.get(threadName);
                                thread.addToFilesList(canonicalfileName);
                                // The worker may be blocked in wait on this monitor after finding
                                // its queue empty; notifyAll wakes it so it polls again.
                                synchronized (thread.waitForFilesToAdd) {
                                    thread.waitForFilesToAdd.notifyAll();
                                }
                            }
                        } else {
                            String threadName = (String) agentVsThreadNameMappingZip.get(agentKey);

                            FileDumperThreadZip thread = null;

                            if (threadName == null && dumperThreadCacheZip.size() < dataProcessingThreadCount) {
                                thread = new FileDumperThreadZip("OPMAgent_FileDumperThreadZip_" + getFDThreadIdZip());
                                thread.addToFilesList(canonicalfileName);
                                agentVsThreadNameMappingZip.put(agentKey, thread.getName());
                                dumperThreadCacheZip.put(thread.getName(), thread);
                                thread.start();
                            } else {
                                if (threadName == null) {
                                    threadName = "OPMAgent_FileDumperThreadZip_" + getFDThreadIdZip();
                                    agentVsThreadNameMappingZip.put(agentKey, threadName);
                                }
                                thread = (FileDumperThreadZip) dumperThreadCacheZip.get(threadName);
                                thread.addToFilesList(canonicalfileName);
                                synchronized (thread.waitForFilesToAdd) {
                                    thread.waitForFilesToAdd.notifyAll();
                                }
                            }
                            // The per-agent zip count is raised only on the normal path.
                            // FileDumperThreadZip lowers it after processing, while the bulk path
                            // neither raises nor lowers it.
                            AgentDataProcessor.incrementAgentZipFilesInQueue(agentKey);
                        }
                    } else {
                        AgentDataProcessor.processingFailedCount_zip++;
                        AgentLogger
                                .printLog(1,
                                        "[addZipFilesInThreadQueue]:: Agent with agentkey " + agentKey
                                                + " is not present in cache and hence skipping file Process!!!");
                        // Files from agents not in the device cache are deleted so they do not
                        // pile up in the upload folder.
                        new File(canonicalfileName).delete();
                    }
                } else {
                    // A non-numeric key leaves the file on disk; only the failure count and the
                    // log record the rejection.
                    AgentDataProcessor.processingFailedCount_zip++;
                    AgentLogger.printLog(1,
                            "[addZipFilesInThreadQueue]:: Invalid AgentID. FileName - " + canonicalfileName
                                    + " and hence skipping file Process!!!");
                }
            } else {
                AgentDataProcessor.processingFailedCount_zip++;
                AgentLogger.printLog(1,
                        "[addZipFilesInThreadQueue]:: unknown file found " + canonicalfileName
                                + " and hence skipping file Process!!!");
            }
        } catch (Exception zp) {
            AgentDataProcessor.processingFailedCount_zip++;
            AgentLogger
                    .printErr(
                            1,
                            "[addZipFilesInThreadQueue]:: Exception occured while adding zip files to data processing thread queue for file "
                                    + canonicalfileName, zp);
        }
    }


    /**
     * Reads one agent with its mapping and returns lower-camel keys. Names for the mapped and
     * default devices come from DeviceCacheHandler, not the database, and are omitted when the
     * cache has no entry. An empty Properties is returned for a null or empty key or when no row
     * matches; a non-numeric key throws inside the try and also yields an empty result.
     */
    public static Properties getAgentDetails(String agentKey) {
        Properties outputProps = new Properties();
        if (agentKey != null && !agentKey.equals("")) {
            ResultSet rs = null;
            PreparedStatement stmt = null;
            try {
                StringBuffer query = new StringBuffer();
                query.append("select * from AgentObject LEFT JOIN AgentVsMOMappings ON AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID WHERE AgentObject.AGENTKEY=?");
                stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
                stmt.setLong(1, Long.parseLong(agentKey));
                rs = stmt.executeQuery();
                while (rs.next()) {
                    outputProps.put("agentKey", agentKey);
                    outputProps.put("hostName", rs.getString("HOSTNAME"));
                    // map the agent status to a severity
                    String status = rs.getString("STATUS");
                    // Same folding as getListOfAgent except that status 6 also maps to 1: 1, 2 or
                    // 6 give 1, 3 gives 2, 4 gives 3, and anything else gives 5.
                    // handleAgentDeletion relies on this folded value, not the raw STATUS.
                    String severity = "5";
                    if (status.equals("1") || status.equals("2") || status.equals("6")) {
                        severity = "1";
                    } else if (status.equals("3")) {
                        severity = "2";
                    } else if (status.equals("4")) {
                        severity = "3";
                    }
                    outputProps.put("status", severity);
                    outputProps.put("statusMsg", getStatusMessage(rs.getString("STATUS")) + "");
                    outputProps.put("fullName", rs.getString("FULLNAME"));
                    // Cached time first; the database time is read only when the cache gives 0 or
                    // less.
                    long lastUpdatedTime = getLastUpdateTimeFromCache(agentKey);
                    if (lastUpdatedTime <= 0) {
                        lastUpdatedTime = rs.getLong("LASTUPDATEDTIME");
                    }
                    outputProps.put("lastUpdatedTime", lastUpdatedTime);
                    String lastUpdatedTimeStr = ReportUtil.getInstance().formatDefaultTime(lastUpdatedTime);
                    outputProps.put("lastUpdatedTimeStr", lastUpdatedTimeStr);
                    outputProps.put("timeDiff", rs.getLong("TIMEDIFF"));
                    outputProps.put("isMasterAgent", rs.getString("ISMASTERAGENT"));
                    outputProps.put("agentVersion", rs.getString("AGENT_VERSION"));
                    outputProps.put("agentUniqueId", rs.getString("AGENTUNIQUEID"));
                    outputProps.put("type", rs.getInt("TYPE"));
                    outputProps.put("agentOS", rs.getString("OS"));
                    Long defaultMappingId = rs.getLong("DEFAULTMAPPINGID");
                    // getLong gives 0 for a NULL default mapping, so no cache lookup happens for
                    // it.
                    if (defaultMappingId > 0) {
                        DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(defaultMappingId);
                        if (deviceCache != null) {
                            outputProps.put("defaultMappingDeviceName", deviceCache.getName());
                            outputProps.put("defaultMappingDeviceDispName", deviceCache.getDisplayName());
                        }
                    }
                    Long moId = rs.getLong("MOID");
                    if (moId > 0) {
                        DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(moId);
                        if (deviceCache != null) {
                            outputProps.put("moIdDeviceName", deviceCache.getName());
                            outputProps.put("moIdDisplayName", deviceCache.getDisplayName());
                        }
                    }
                    // moId and defaultMappingId are stored even when 0, so callers can read them
                    // without a null check whenever a row was found.
                    outputProps.put("moId", moId);
                    outputProps.put("defaultMappingId", defaultMappingId);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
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
        }
        return outputProps;
    }

    /**
     * Returns AGENTSESSIONID for the key, or an empty string when no row exists or the lookup
     * fails; a NULL column comes back as null.
     */
    public static String getAgentSessionId(String agentKey) {
        String sessionId = "";
        try {
            Criteria criteria = new Criteria(new Column("AgentObject", "AGENTKEY"), agentKey, 0);

            DataObject dObj = DataAccess.get("AgentObject", criteria);
            if (dObj != null) {
                if (!dObj.isEmpty()) {
                    sessionId = (String) dObj.getRow("AgentObject").get("AGENTSESSIONID");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sessionId;
    }

    /**
     * Lists agents whose mapping row holds a negative MOID, keyed by agent key with the host name
     * as value. The LinkedHashMap keeps the FULLNAME order of the query. The prepared statement
     * comes from the shared relapi pool and is handed back in finally on every path.
     */
    public static Map getNotMappedAgentList() {

        Map devicesMap = new LinkedHashMap();
        String wmiDevQry;
        ResultSet rs = null;
        wmiDevQry = new String(
                "select * from AgentObject join AgentVsMOMappings on AgentObject.AGENTKEY=AgentVsMOMappings.AGENTID and MOID < 0 "
                        + "ORDER BY FULLNAME");

        int prepareStmtForWMIDevicesQueryID = NmsUtil.relapi.getPreparedStatementID(wmiDevQry);

        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForWMIDevicesQueryID);
        try {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            // Agent keys are unique, so each row adds one entry.
            while (rs.next()) {
                devicesMap.put(rs.getString("AGENTKEY"), rs.getString("HOSTNAME"));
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
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return devicesMap;
    }

    /**
     * Lists devices an agent could be mapped to: devices with no poller mapping and not already
     * mapped to an agent with a positive MOID, from the listed vendor names or the listed virtual
     * machine types, excluding host, node and cluster level virtual types. Values are
     * DISPLAYNAME[IPADDRESS] keyed by MOID, in display name order.
     */
    public static Map getNotMappedDeviceList() {

        Map devicesMap = new LinkedHashMap();
        String monitorEntityQry;
        ResultSet rs = null;
        monitorEntityQry = new String(
                "select MOID,DISPLAYNAME,IPADDRESS from ManagedObject join TopoObject on ManagedObject.NAME=TopoObject.NAME join "
                        + "OpManagerObject on ManagedObject.NAME=OpManagerObject.NAME join VENDORDETAILS on OpManagerObject.VENDORID=VENDORDETAILS.VENDORID LEFT JOIN PollerToDeviceMapping ON PollerToDeviceMapping.DEVICEMOID = ManagedObject.MOID where PollerToDeviceMapping.POLLERID IS NULL "
                        + "and MOID NOT IN (select MOID from AgentVsMOMappings where MOID>0) "
                        + "and (VENDORDETAILS.NAME IN ('Microsoft','Linux','Sun Microsystems','IBM','net-snmp','Apple','Apple Computer, Inc.')  "
                        + "OR (VENDORDETAILS.NAME in ('Nutanix','VMware','Proxmox') AND OpManagerObject.VirtualType in ('Nutanix-VM','VMware-VM','Proxmox-VM'))) "
                        + "AND OpManagerObject.VirtualType not in ('VMware-vCenter','VMware-Host','HyperV-Host','Nutanix-PrismCentral','Nutanix-Cluster','Nutanix-Host','Xen-Host','Proxmox-Node') "
                        + "order by DISPLAYNAME");
        int prepareStmtForWMIDevicesQueryID = NmsUtil.relapi.getPreparedStatementID(monitorEntityQry);
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForWMIDevicesQueryID);
        try {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            while (rs.next()) {
                // A device is left out only when all three OpenFW checks hold, so OpenFW devices
                // still appear whenever the migration setting does not disable them.
                if (!(OpenFWUtil.getInstance().isOpenFWEnabled()
                        && OpenFWUtil.getInstance().isAgentMigrationDisabledForOpenFWDevices() && OpenFWUtil
                            .getInstance().isOpenFWDevice(rs.getLong("MOID")))) {
                    devicesMap.put(rs.getString("MOID"), rs.getString("DISPLAYNAME") + "[" + rs.getString("IPADDRESS")
                            + "]");
                }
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
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return devicesMap;
    }

    /**
     * Computes page numbers and the 1-based row range for one page of size limit. Example:
     * totalCount 25, limit 10, currentPage 2 give 3 pages, previous 1, next 3 and rows 11 to 20;
     * page 3 gives previous 2, next 0 and rows 21 to 25. A currentPage of 0 means page 1, a page
     * past the end is clamped to the last, and limit must be positive whenever totalCount exceeds
     * it because it is used as a divisor.
     */
    public static Properties getPageParameters(int totalCount, int limit, int currentPage) {
        Properties PageParams = new Properties();

        // An empty result gets all zeros, including currentPage, so callers can tell it apart from
        // page 1.
        if (totalCount == 0) {
            PageParams.put("currentPage", 0);
            PageParams.put("NoOfPages", 0);
            PageParams.put("totalCount", 0);
            PageParams.put("previousPage", 0);
            PageParams.put("nextPage", 0);
            PageParams.put("startLimit", 0);
            PageParams.put("endLimit", 0);
            return PageParams;
        }
        PageParams.put("totalCount", totalCount);
        int maxPages = 1;
        int previousPage = 0;
        int nextPage = 0;
        if (currentPage == 0) {
            currentPage = 1;
        }
        int startLimit = 0;
        int endLimit = 0;

        // Page count is the ceiling of totalCount / limit: 25 / 10 gives 2 with a remainder, so 3
        // pages.
        if (totalCount > limit) {
            maxPages = totalCount / limit;
            if ((totalCount % limit) != 0) {
                maxPages++;
            }
            if (currentPage > maxPages) {
                currentPage = maxPages;
            }
            // for the requests as 1st page
            if (currentPage == 1) {
                nextPage = currentPage + 1;
                startLimit = 1;
                endLimit = limit;
            } else if (currentPage == maxPages) {
                previousPage = currentPage - 1;
                startLimit = (previousPage * limit) + 1;
                endLimit = totalCount;
            } else {
                previousPage = currentPage - 1;
                nextPage = currentPage + 1;
                startLimit = (previousPage * limit) + 1;
                endLimit = startLimit + limit - 1;
            }
        } else {
            // Everything fits on one page, so any requested page becomes 1 and neither a previous
            // nor a next page is set.
            currentPage = 1;
            startLimit = 1;
            endLimit = totalCount;

        }
        PageParams.put("currentPage", currentPage);
        PageParams.put("NoOfPages", maxPages);
        PageParams.put("previousPage", previousPage);
        PageParams.put("nextPage", nextPage);
        PageParams.put("startLimit", startLimit);
        PageParams.put("endLimit", endLimit);
        return PageParams;
    }

    /**
     * Moves the zip into the extraction folder, checks it against the agent's stored zip password,
     * extracts the .txt entries and queues each one through addTxtFilesInThreadQueue. Encrypted
     * archives must open with that password and only encrypted .txt entries are taken; unencrypted
     * archives are read with java.util.zip and are accepted only for isMEInfraAgent files or
     * agents whose known version is below a fixed threshold. The returned result carries the agent
     * key so the worker can adjust per-agent counters.
     */
    public FileProcessResult processZipData(String fileName, boolean isBulkData) {

        String fileToUnzip = null;
        File fileToUnzipFile = null;
        ZipFile zipfile = null;
        boolean unencryptedZipFile = false;
        boolean fileProcessed = false;

        boolean isMEInfraAgent = false;
        String agentKeyInZip = null;

        try {
            // moveFiles returns null only when it throws; then nothing else runs and the result
            // reports failure with a null agent key.
            fileToUnzip = moveFiles(fileName);

            if (fileToUnzip != null) {
                fileToUnzipFile = new File(fileToUnzip);
                // Same key rule as addZipFilesInThreadQueue. The Upload form, or a file name
                // containing Pluginspp_<key> or Plugins_<key>, sets isMEInfraAgent.
                String[] splitList = fileToUnzip.split("_");
                agentKeyInZip = splitList[splitList.length - 2];
                if ("Upload".equals(agentKeyInZip)) {
                    agentKeyInZip = splitList[splitList.length - 3];
                    isMEInfraAgent = true;
                } else if (fileName.contains("Pluginspp_" + agentKeyInZip) || fileName.contains("Plugins_" + agentKeyInZip)) {
                    isMEInfraAgent = true;
                }
                // With no stored zip password the file is left in the extraction folder and
                // reported as failed.
                String AgentZipPassword = AgentUtil.getAgentPassword(agentKeyInZip);
                if (AgentZipPassword == null || AgentZipPassword.equals("")) {
                    AgentLogger.printErr(1, "[Data collection]:: File Operation Skipped, since zip key is not generated for this agent :: " + agentKeyInZip);
                    return new FileProcessResult(fileProcessed, agentKeyInZip);
                }
                // Extraction target; its canonical form is the prefix every entry path must keep.
                String filePath = PureUtils.rootDir + "agent" + File.separator + "data" + File.separator + "extracted";
                String canonicalDestinationFilepath = new File(filePath).getCanonicalPath();

                Path fileToUnzipPath = fileToUnzipFile.toPath();

                Vector<String> archiveContents = new Vector();
                ArrayList<Entry> archiveContentsList = null;

                // Built lazily and kept in a static field, so all zip workers share one archiver
                // after the first call.
                if (archiver == null) {
                    archiver = Zip.archiverBaseDir(new File(FileConstants.ARCHIVER_DIR).toPath());
                }
                // For isMEInfraAgent files, only names containing Agentpp_<key>_Upload_ or
                // Pluginspp_<key> are held to the encryption test; any other such file is treated
                // as unencrypted whatever its content.
                if (isMEInfraAgent) {
                    unencryptedZipFile = (!fileName.contains("Agentpp_" + agentKeyInZip + "_Upload_") && !fileName.contains("Pluginspp_" + agentKeyInZip)) || !archiver.isEncrypted(fileToUnzipPath);
                } else {
                    unencryptedZipFile = !archiver.isEncrypted(fileToUnzipPath);
                }
                AgentLogger.printLog(1, "[Data collection]:: File unzip : " + fileToUnzipPath + " isMEInfraAgent : " + isMEInfraAgent + " unencryptedZipFile : " + unencryptedZipFile);

                if (unencryptedZipFile) {
                    String agentVersion = AgentConstants.agentKeyVsVersion.get(agentKeyInZip);
                    // Unencrypted input is refused and deleted for agents without isMEInfraAgent
                    // whose version is unknown or at least 9186; lower versions pass. A
                    // non-numeric version string throws and lands in the outer catch, which also
                    // deletes the file.
                    if (!isMEInfraAgent && (agentVersion == null || Long.parseLong(agentVersion) >= 9186L)) {
                        AgentLogger.printLog(1, "[Data collection]:: Basic zipfile data process is not allowed for this agent " + agentKeyInZip + " AgentVersion::" + agentVersion);
                        fileToUnzipFile.delete();
                        return new FileProcessResult(fileProcessed, agentKeyInZip);
                    }
                    zipfile = new ZipFile(fileToUnzip);
                    // Only names ending in .txt are kept. Their paths are checked in the loop
                    // below before anything is written.
                    for (Enumeration e = zipfile.entries(); e.hasMoreElements();) {
                        ZipEntry entry = (ZipEntry) e.nextElement();
                        String zipElement = entry.getName();
                        if (zipElement.endsWith(".txt")) {
                            archiveContents.addElement(zipElement);
                        }
                    }
                } else {
                    // A wrong password deletes the zip and reports failure without extracting
                    // anything.
                    if (archiver.isPasswordCorrect(fileToUnzipPath, AgentZipPassword.toCharArray())) {
                        archiveContentsList = (ArrayList) archiver.getArchiveEntries(fileToUnzipPath);
                        for (int arc = 0; arc < archiveContentsList.size(); arc++) {
                            // Entries that are not encrypted inside an encrypted archive are
                            // logged and skipped rather than extracted.
                            if (archiveContentsList.get(arc).isEncrypted()) {
                                String zipElement = archiveContentsList.get(arc).entryName();
                                if (zipElement.endsWith(".txt")) {
                                    // One entry resolving outside the extraction folder rejects
                                    // the whole archive before extraction starts; the zip stays on
                                    // disk on this path.
                                    String canonicalEntryPath = new File(filePath + File.separator + zipElement).getCanonicalPath();
                                    // Reject entries that resolve outside the extraction directory
                                    if (!canonicalEntryPath.startsWith(canonicalDestinationFilepath + File.separator)) {
                                        AgentLogger.printErr(1, "[Data collection]:: Zip entry path traversal detected: " + zipElement
                                                + " resolved to " + canonicalEntryPath + " which is outside " + canonicalDestinationFilepath);
                                        return new FileProcessResult(fileProcessed, agentKeyInZip);
                                    }
                                    archiveContents.addElement(zipElement);
                                }
                            } else {
                                AgentLogger.printLog(1, "[Data collection]:: The provided file " + archiveContentsList.get(arc).entryName() + " under the zip " + fileName + " is not encrypted and hence skipping file Process!!!");
                            }
                        }
                        // Extracts only the collected entry names in one pass. A failure there is
                        // counted inside unzipWithPassword, and the loop below then finds no file
                        // and queues nothing for it.
                        unzipWithPassword(fileToUnzipPath, filePath, archiveContents, AgentZipPassword, archiver);
                    } else {
                        AgentLogger.printLog(1, "[Data collection]:: The provided Zip Key is invalid for the file " + fileName + " and hence skipping file Process!!!");
                        fileToUnzipFile.delete();
                        return new FileProcessResult(fileProcessed, agentKeyInZip);
                    }
                }

                if (isMEInfraAgent) {
                    // isMEInfraAgent entries are sorted by the collection time read from each
                    // entry name, so older data is queued first.
                    Collections.sort(archiveContents, Comparator.comparing(fName -> S247Util.getDcTimeFromFCFileName(fName).longValue()));
                }
                for (int i = 0; i < archiveContents.size(); i++) {
                    String fileToLoad = archiveContents.get(i);
                    File txtFile = new File(filePath + File.separator + fileToLoad);
                    String canonicalDestinationFile = txtFile.getCanonicalPath();
                    // Each entry must resolve under the extraction folder and under the
                    // server.home directory; otherwise the run stops through the outer catch,
                    // which deletes the zip. Entries queued before that point stay queued.
                    if (!canonicalDestinationFile.startsWith(canonicalDestinationFilepath + File.separator)
                            || !canonicalDestinationFile.startsWith(new File(System.getProperty("server.home")).getCanonicalPath())) {
                        throw new Exception("Zip Entry name is outside of the target directory: " + fileToLoad);
                    }
                    try {
                        if (unencryptedZipFile) {
                            // The unencrypted branch extracts entry by entry here; the encrypted
                            // branch already extracted everything above.
                            unzip(zipfile, new ZipEntry(fileToLoad), canonicalDestinationFilepath);
                        }
                        // Queued with the caller's bulk flag, so text from a bulk zip goes to the
                        // bulk text pool when that pool is enabled.
                        if (txtFile.exists()) {
                            AgentLogger.printLog(4, "[Data collection]:: Adding dc txt file in Queue. AgentKey : " + agentKeyInZip + " FileName : " + canonicalDestinationFile + " isBulkData : " + isBulkData);
                            addTxtFilesInThreadQueue(canonicalDestinationFile, isBulkData, agentKeyInZip);
                        }
                    } catch (Exception ex) {
                        // A failing entry is removed and the loop continues with the next one.
                        if (txtFile.exists()) {
                            txtFile.delete();
                        }
                        ex.printStackTrace();
                    }
                }
                if (unencryptedZipFile && (zipfile != null)) {
                    zipfile.close();
                }
                // Success means the loop finished; individual entries may still have failed.
                fileProcessed = true;
                fileToUnzipFile.delete();
            }

        } catch (Exception e) {
            // Exception path: close the zip handle if one was opened and delete the archive so it
            // is not handled again.
            e.printStackTrace();
            try {
                if (unencryptedZipFile && (zipfile != null)) {
                    zipfile.close();
                }
            } catch (Exception zf) {
                zf.printStackTrace();
            }
            if (fileToUnzipFile != null && fileToUnzipFile.exists()) {
                fileToUnzipFile.delete();
            }
        } catch (Throwable t) {
            // Throwable is caught too, so errors get the same cleanup and the calling worker
            // thread keeps running.
            t.printStackTrace();
            try {
                if (unencryptedZipFile && (zipfile != null)) {
                    zipfile.close();
                }
            } catch (Exception zf) {
                zf.printStackTrace();
            }
            if (fileToUnzipFile != null && fileToUnzipFile.exists()) {
                fileToUnzipFile.delete();
            }
        }
        return new FileProcessResult(fileProcessed, agentKeyInZip);
    }
    
    /**
     * Immutable pair returned to the worker threads: whether processing succeeded, and the agent
     * key, which is null when it could not be determined.
     */
    private static class FileProcessResult {

        public final boolean success;
        public final String agentKey;
        
        public FileProcessResult(boolean success,String agentKey)  {
            this.success = success;
            this.agentKey = agentKey;
             
        }
    }

    /**
     * Queues a text file with the bulk flag off; passing a null key is harmless because the
     * overload reads the key from the file name.
     */
    public void addTxtFilesInThreadQueue(String canonicalfileName) {
        addTxtFilesInThreadQueue(canonicalfileName, false,null);
    }

    /**
     * Same routing scheme as addZipFilesInThreadQueue, for text files. The agentKey parameter is
     * overwritten from the file name at once, so callers cannot choose it. The method is
     * synchronized on the singleton, so routing decisions for text files do not interleave.
     */
    public synchronized void addTxtFilesInThreadQueue(String canonicalfileName, boolean isBulkData,String agentKey) {
        try {
            AgentDataProcessor.filesInQueue_txt++;
            if (canonicalfileName.endsWith(".txt")) {
                // See getAgentKeyFromTxtFileName for the accepted name shapes.
                agentKey = getAgentKeyFromTxtFileName(canonicalfileName);
                if (agentKey != null && APIUtil.getInstance().isNumber(agentKey)) {
                    if (AgentUtil.isAgentDeviceInCache(agentKey)) {
                        AgentLogger.printLog(4, "[addTxtFilesInThreadQueue]:: Going to Add dc txt file to the data processing thread. AgentKey - " + agentKey + " File - " + canonicalfileName);
                        if (isBulkData && AgentDataProcessor.isHugeDataProcessorEnabled) {
                            String threadName = (String) agentVsThreadNameMappingTxtHuge.get(agentKey);
                            FileDumperThreadTxtHuge thread = null;
                            // Same rule as the zip path: a new thread only for an unrouted agent
                            // and only while the pool has room, otherwise a shared round-robin
                            // thread.
                            if (threadName == null && dumperThreadCacheTxtHuge.size() < dataProcessingThreadCountHuge) {
                                thread = new FileDumperThreadTxtHuge("OPMAgent_FileDumperThreadTxtHuge_" + getFDThreadIdTxtHuge());
                                thread.addToFilesList(canonicalfileName);
                                agentVsThreadNameMappingTxtHuge.put(agentKey, thread.getName());
                                dumperThreadCacheTxtHuge.put(thread.getName(), thread);
                                thread.start();
                            } else {
                                if (threadName == null) {
                                    threadName = "OPMAgent_FileDumperThreadTxtHuge_" + getFDThreadIdTxtHuge();
                                    agentVsThreadNameMappingTxtHuge.put(agentKey, threadName);
                                }
                                thread = (FileDumperThreadTxtHuge) dumperThreadCacheTxtHuge.get(threadName);
                                thread.addToFilesList(canonicalfileName);
                                synchronized (thread.waitForFilesToAdd) {
                                    thread.waitForFilesToAdd.notifyAll();
                                }
                            }
                        } else {
                            String threadName = (String) agentVsThreadNameMappingTxt.get(agentKey);
                            FileDumperThreadTxt thread = null;
                            if (threadName == null && dumperThreadCacheTxt.size() < dataProcessingThreadCount) {
                                thread = new FileDumperThreadTxt("OPMAgent_FileDumperThreadTxt_" + getFDThreadIdTxt());
                                thread.addToFilesList(canonicalfileName);
                                agentVsThreadNameMappingTxt.put(agentKey, thread.getName());
                                dumperThreadCacheTxt.put(thread.getName(), thread);
                                thread.start();
                            } else {
                                if (threadName == null) {
                                    threadName = "OPMAgent_FileDumperThreadTxt_" + getFDThreadIdTxt();
                                    agentVsThreadNameMappingTxt.put(agentKey, threadName);
                                }
                                thread = (FileDumperThreadTxt) dumperThreadCacheTxt.get(threadName);
                                thread.addToFilesList(canonicalfileName);
                                synchronized (thread.waitForFilesToAdd) {
                                    thread.waitForFilesToAdd.notifyAll();
                                }
                            }
                            // Raised only for the normal text pool. FileDumperThreadTxt lowers it
                            // with the key it recomputes from the same file name, so both sides
                            // use the same rule.
                            AgentDataProcessor.incrementAgentTxtFilesInQueue(agentKey);
                        }
                    } else {
                        AgentDataProcessor.processingFailedCount_txt++;
                        AgentLogger.printLog(1, "[addTxtFilesInThreadQueue]:: Agent with agentkey " + agentKey + " is not present in cache and hence skipping file Process!!!");
                        // Unknown agents' files are deleted; a non-numeric key below leaves the
                        // file in place.
                        new File(canonicalfileName).delete();
                    }
                } else {
                    AgentDataProcessor.processingFailedCount_txt++;
                    AgentLogger.printLog(1, "[addTxtFilesInThreadQueue]:: Invalid Agent. AgentKey - " + agentKey + " File - " + canonicalfileName + " and hence skipping file Process!!!");
                }

            } else {
                AgentDataProcessor.processingFailedCount_txt++;
                AgentLogger.printLog(1, "[addTxtFilesInThreadQueue]:: unknown file found " + canonicalfileName + " and hence skipping file Process!!!");
            }
        } catch (Exception zp) {
            AgentDataProcessor.processingFailedCount_txt++;
            AgentLogger.printErr(1, "[addTxtFilesInThreadQueue]:: Exception occured while adding txt files to data processing thread queue for file " + canonicalfileName, zp);
        }
    }

    /**
     * Default is the second-to-last underscore part. Plugin_ names carry the key last, before
     * .txt; EVENTLOGDC, FILEMTR and FOLDERMTR names carry the marker in that slot and the key one
     * before it; a millis marker puts the key four from the end. Examples: a_Plugin_5_77.txt gives
     * 77, a_42_FILEMTR_1.txt gives 42, and a_42_b_millis_1.txt gives 42.
     */
    private static String getAgentKeyFromTxtFileName(String canonicalfileName) {
        String[] splitList = canonicalfileName.split("_");
        String agentKey = splitList[splitList.length - 2];
        // The Plugin_ test looks at the whole path, not only the file name.
        if (canonicalfileName.contains("Plugin_")) {
            agentKey = splitList[splitList.length - 1].replace(".txt", "");
        } else if ("EVENTLOGDC".equals(agentKey) || "FILEMTR".equals(agentKey) || "FOLDERMTR".equals(agentKey)) {
            agentKey = splitList[splitList.length - 3];
        } else if ("millis".equals(agentKey)) {
            agentKey = splitList[splitList.length - 4];
        }
        return agentKey;
    }

    /**
     * Asks every bulk text thread to stop once its queue is empty, logs which agents each one
     * served, then forgets both maps so the next bulk file starts a fresh thread.
     */
    public synchronized void clearFileDumperThdsTxtHuge() {
        for (Object thd : dumperThreadCacheTxtHuge.values()) {
            ((FileDumperThreadTxtHuge) thd).exitAfterCompletion = true;
        }
        AgentLogger.printErr(1, " Thread VS agentKeys in txt files processor HugeDump -> " + changeValuesToKeysInHashMap(agentVsThreadNameMappingTxtHuge));
        agentVsThreadNameMappingTxtHuge.clear();
        dumperThreadCacheTxtHuge.clear();
    }

    /**
     * Same stop-after-drain request and map reset as clearFileDumperThdsTxtHuge, for the bulk zip
     * pool.
     */
    public void clearFileDumperThdsZipHuge() {
        for (Object thd : dumperThreadCacheZipHuge.values()) {
            ((FileDumperThreadZipHuge) thd).exitAfterCompletion = true;
        }
        AgentLogger.printErr(1, " Thread VS agentKeys in zip files processor HugeDump -> " + changeValuesToKeysInHashMap(agentVsThreadNameMappingZipHuge));
        agentVsThreadNameMappingZipHuge.clear();
        dumperThreadCacheZipHuge.clear();
    }

    /**
     * Inverts agent-to-thread into thread-to-set-of-agents for logging. Example: {1=T1, 2=T1,
     * 3=T2} becomes {T1=[1, 2], T2=[3]}.
     */
    private HashMap changeValuesToKeysInHashMap(Map map) {
        HashMap hashMap = new HashMap();
        Set keys = map.keySet();
        Iterator itr = keys.iterator(); //Key - AgentKey, Values - Thread Name
        while (itr.hasNext()) {
            Object agentKey = itr.next();
            String value = (String) map.get(agentKey);
            HashSet agentKeys = hashMap.containsKey(value) ? (HashSet) hashMap.get(value) : new HashSet();
            agentKeys.add(agentKey);
            hashMap.put(value, agentKeys);
        }
        return hashMap;
    }

    /**
     * Logs only the normal text and zip pools; the bulk pools are logged when they are cleared.
     */
    public void printAgentVsThreadMap() {
        AgentLogger.printErr(1, "================================================ Thread Name Vs Agents ============================================\n");
        AgentLogger.printErr(1, " Thread VS agentKeys for txt files processor -> " + changeValuesToKeysInHashMap(agentVsThreadNameMappingTxt));
        AgentLogger.printErr(1, "============================================================================================");
        AgentLogger.printErr(1, " Thread VS agentKeys in zip files processor -> " + changeValuesToKeysInHashMap(agentVsThreadNameMappingZip));
        AgentLogger.printErr(1, "============================================================================================");
    }

    /**
     * Moves the upload into the extraction folder under the same file name, creating the folder if
     * needed, and returns the canonical target path. null is returned only when an exception is
     * thrown.
     */
    private String moveFiles(String fileName) {
        String retFile = null;
        try {
            File inputFile = new File(fileName);
            String outputDirName = PureUtils.rootDir + "agent" + File.separator + "data" + File.separator + "extracted";
            String outputFileName = outputDirName + File.separator + inputFile.getName();
            File outputDir = new File(outputDirName);
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            File outputFile = new File(outputFileName);
            // renameTo replaces the file's location rather than copying it, so the original upload
            // path no longer holds it after a successful move.
            inputFile.renameTo(outputFile);
            retFile = outputFile.getCanonicalPath();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return retFile;
    }

    /**
     * Worker for normal text files: takes names from its queue in order, processes each file that
     * still exists through the singleton, deletes it and updates the global and per-agent
     * counters. It loops for the life of the process; unlike the bulk variant it has no stop flag.
     */
    static class FileDumperThreadTxt extends Thread {

        private ConcurrentLinkedQueue filesList = new ConcurrentLinkedQueue();
        /**
         * Producers call notifyAll on this object after adding a file, and the worker waits on it
         * when its queue is empty.
         */
        public Object waitForFilesToAdd = new Object();

        public FileDumperThreadTxt(String threadName) {
            super(threadName);
        }

        public void addToFilesList(String fileName) {
            filesList.add(fileName);
        }

        public void run() {
            // Two loops: an exception from one file ends the inner loop, the outer catch prints it
            // and the outer loop restarts the inner one, so the thread keeps serving its queue.
            while (true) {
                try {
                    while (true) {
                        if (!filesList.isEmpty()) {
                            String fileName = (String) filesList.poll();
                            // The key is taken before the existence check, so the per-agent count
                            // is lowered even for a file that has vanished.
                            String queuedAgentKey = getAgentKeyFromTxtFileName(fileName);
                            File file = new File(fileName);
                            if (file.exists()) {
                              	 FileProcessResult result = AgentDetailsUtil.getInstance().processData(file);
                                 if (result.success) {
                                     AgentDataProcessor.processedFileCount_txt++;
                                 } else {
                                     AgentDataProcessor.processingFailedCount_txt++;
                                 }
                                 // The file is deleted whether or not processing succeeded, so
                                 // failed data is not tried again.
                                 file.delete();
                            } else {
                                AgentDataProcessor.processingFailedCount_txt++;
                            }
                            if (queuedAgentKey != null) {
                                AgentDataProcessor.decrementAgentTxtFilesInQueue(queuedAgentKey);
                            }
                        } else {
                            try {
                                synchronized (waitForFilesToAdd) {
                                    // Waits with no timeout; only a notifyAll from a producer
                                    // wakes it.
                                    waitForFilesToAdd.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Bulk text worker: same processing as FileDumperThreadTxt but without per-agent counter
     * updates, and it returns once exitAfterCompletion is set and its queue is empty.
     */
    static class FileDumperThreadTxtHuge extends Thread {

        private ConcurrentLinkedQueue filesList = new ConcurrentLinkedQueue();
        /**
         * volatile so the flag set by the clear method on another thread is seen by this loop.
         */
        volatile boolean exitAfterCompletion = false;
        public Object waitForFilesToAdd = new Object();

        public FileDumperThreadTxtHuge(String threadName) {
            super(threadName);
        }

        public void addToFilesList(String fileName) {
            filesList.add(fileName);
        }

        public void run() {
            while (true) {
                try {
                    while (true) {
                        // The stop flag is tested only when the queue is empty, so files already
                        // queued are processed first.
                        if (!filesList.isEmpty()) {
                            String fileName = (String) filesList.poll();
                            File file = new File(fileName);
                            if (file.exists()) {
                                FileProcessResult result = AgentDetailsUtil.getInstance().processData(file);
                                if (result.success) {
                                    AgentDataProcessor.processedFileCount_txt++;
                                } else {
                                    AgentDataProcessor.processingFailedCount_txt++;
                                }
                                file.delete();
                            } else {
                                AgentDataProcessor.processingFailedCount_txt++;
                            }
                        } else if (exitAfterCompletion) {
                            // Queue drained after a clear request: stop this thread
                            return;
                        } else {
                            try {
                                synchronized (waitForFilesToAdd) {
                                    waitForFilesToAdd.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Normal zip worker: passes each queued name to processZipData with the bulk flag off, counts
     * the outcome and lowers the per-agent zip count using the key from the result.
     */
    static class FileDumperThreadZip extends Thread {

        private ConcurrentLinkedQueue filesList = new ConcurrentLinkedQueue();
        public Object waitForFilesToAdd = new Object();

        public FileDumperThreadZip(String threadName) {
            super(threadName);
        }

        public void addToFilesList(String fileName) {
            AgentLogger.printLog(4, "[addZipFilesInThreadQueue]:: DC ZipFile Added to processing thread filelist. File - " + fileName);
            filesList.add(fileName);
        }

        public void run() {
            while (true) {
                try {
                    while (true) {
                        if (!filesList.isEmpty()) {
                            String fileName = (String) filesList.poll();
                            // No existence check here; processZipData does its own moving and
                            // reports failure through the result.
                            FileProcessResult result = AgentDetailsUtil.getInstance().processZipData(fileName, false);
                            if (result.success) {
                                AgentDataProcessor.processedFileCount_zip++;
                            } else {
                                AgentDataProcessor.processingFailedCount_zip++;
                            }
                            // A null key, which processZipData returns when moveFiles failed,
                            // leaves the per-agent count unchanged.
                            if (result.agentKey != null) {
                                AgentDataProcessor.decrementAgentZipFilesInQueue(result.agentKey);
                            }
                        } else {
                            try {
                                synchronized (waitForFilesToAdd) {
                                    waitForFilesToAdd.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Exclusively for processing huge zip files
     */
    static class FileDumperThreadZipHuge extends Thread {

        /**
         * Filled by addZipFilesInThreadQueue and drained only by this thread.
         */
        private ConcurrentLinkedQueue filesList = new ConcurrentLinkedQueue();
        /**
         * Set by clearFileDumperThdsZipHuge; volatile so this thread sees it.
         */
        volatile boolean exitAfterCompletion = false;
        public Object waitForFilesToAdd = new Object();

        public FileDumperThreadZipHuge(String threadName) {
            super(threadName);
        }

        public void addToFilesList(String fileName) {
            filesList.add(fileName);
            String log = "[addZipFilesInThreadQueue]:: DC ZipFile Added to Huge processing thread filelist. File - " + fileName;
            AgentLogger.printLog(4, log);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // Drains the whole queue first, then either stops on the flag or waits for a
                    // producer's notify, so files already queued are processed before any exit.
                    while (!filesList.isEmpty()) {
                        String fileName = (String) filesList.poll();
                        FileProcessResult result = AgentDetailsUtil.getInstance().processZipData(fileName, true);
                        if (result.success) {
                            AgentDataProcessor.processedFileCount_zip++;
                        } else {
                            AgentDataProcessor.processingFailedCount_zip++;
                        }
                    }
                    // break leaves the outer while, ending run and the thread.
                    if (exitAfterCompletion) {
                        break;
                    }
                    try {
                        synchronized (waitForFilesToAdd) {
                            waitForFilesToAdd.wait();
                        }
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Extracts only the listed entries into outputDir with the given password, ignoring warnings
     * while reading file sizes. Any failure is counted as a zip failure and printed, not thrown,
     * so the caller learns of it only through the missing output files.
     */
    private void unzipWithPassword(Path zipFileName, String outputDir, List<String> entriesToInclude, String password, ZipArchiver archiver) {
        try {
            ZipExtract zipExtract = Zip.extractBuilder()
                    .archiveFile(zipFileName)
                    .destination(new File(outputDir).toPath())
                    .password(password)
                    .ignoreWarningsWhileReadingFileSize(true)
                    .entriesToInclude(entriesToInclude)
                    .build();

            archiver.extract(zipExtract);
        } catch (Exception e) {
            AgentDataProcessor.processingFailedCount_zip++;
            e.printStackTrace();
        }
    }

    /**
     * Writes one entry under outputDir, refusing any entry whose resolved path leaves that folder;
     * an empty or blank outputDir falls back to the two-argument form and its fixed extraction
     * folder. Backslashes in entry names become forward slashes first. The entry is read fully
     * into memory and written in one call.
     */
    private void unzip(ZipFile zf, ZipEntry entry, String outputDir) {
        BufferedInputStream zip = null;
        FileOutputStream raf = null;
        try {
            byte[] buff = null;
            if (outputDir == null || outputDir.trim().length() == 0) {
                unzip(zf, entry);
                return;
            }
            // Directory entries are skipped; makeParentDirs creates folders as files need them.
            if (!entry.isDirectory()) {
                String name = entry.getName();
                name = name.replace('\\', '/');

                String canonicalDestinationFilepath = new File(outputDir + File.separator + name).getCanonicalPath();
                // outputDir is not canonicalized here, so this prefix test needs a canonical
                // outputDir; processZipData passes the canonical extraction path.
                if (!canonicalDestinationFilepath.startsWith(outputDir + File.separator)) {
                    throw new Exception("Zip Entry is outside of the target directory: " + entry.getName());
                }
                // makeParentDirs always uses the fixed extraction folder, not outputDir; the two
                // are the same folder for processZipData's call.
                makeParentDirs(name);
                zip = new BufferedInputStream(zf.getInputStream(entry));
                byte[] buffer = new byte[1024];
                buff = getByteArr(zip, buffer);
                zip.close();
                raf = new FileOutputStream(outputDir + File.separator + name);
                raf.write(buff);
                raf.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zip != null || raf != null) {
                try {
                    zip.close();
                    raf.close();
                } catch (Exception ex) {
                    OpManagerLogger.printErr(4, "Ignore this error", ex);
                }
            }
        }
    }

    /**
     * Same extraction as the three-argument form into the fixed extraction folder. Here the folder
     * is canonicalized before the prefix test and the entry is written to its canonical path.
     */
    private void unzip(ZipFile zf, ZipEntry entry) {
        BufferedInputStream zip = null;
        FileOutputStream raf = null;
        String outputDir = PureUtils.rootDir + "agent" + File.separator + "data" + File.separator + "extracted";
        try {
            byte[] buff = null;
            if (!entry.isDirectory()) {
                String name = entry.getName();
                name = name.replace('\\', '/');

                String canonicalDestinationFilepath = new File(outputDir + File.separator + name).getCanonicalPath();
                // The separator appended to the canonical folder stops a sibling such as
                // extracted2 from passing the prefix test.
                if (!canonicalDestinationFilepath.startsWith(new File(outputDir).getCanonicalPath() + File.separator)) {
                    throw new Exception("Zip Entry is outside of the target directory: " + entry.getName());
                }
                makeParentDirs(name);
                zip = new BufferedInputStream(zf.getInputStream(entry));
                byte[] buffer = new byte[1024];
                buff = getByteArr(zip, buffer);
                zip.close();
                raf = new FileOutputStream(canonicalDestinationFilepath);
                raf.write(buff);
                raf.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zip != null || raf != null) {
                try {
                    zip.close();
                    raf.close();
                } catch (Exception ex) {
                    OpManagerLogger.printErr(4, "Ignore this error", ex);
                }
            }
        }
    }

    /**
     * Reads the stream to its end into a byte array, one buffer at a time; a fresh 1024-byte
     * buffer is used after the first read. An empty entry returns an empty array.
     */
    private static byte[] getByteArr(BufferedInputStream zis, byte[] buffer) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int len = 0;
        String str = "";
        // read returns -1 only at end of stream, so a read of 0 bytes keeps looping.
        while ((len = zis.read(buffer)) >= 0) {
            str = new String(buffer);
            baos.write(buffer, 0, len);
            buffer = new byte[1024];
        }
        return baos.toByteArray();
    }

    /**
     * Creates the folders named by the part of the entry name before its last slash, under the
     * fixed extraction folder and after the same containment check; a name with no slash needs no
     * folder. Errors are printed and swallowed, so the later file write fails instead. Example:
     * a/b/c.txt creates a/b.
     */
    private void makeParentDirs(String name) {
        try {
            String outputDir = PureUtils.rootDir + "agent" + File.separator + "data" + File.separator + "extracted";
            int index = -1;
            // Only forward slashes are searched; the unzip methods convert backslashes before
            // calling this.
            if ((index = name.lastIndexOf("/")) != -1) {
                String dir = name.substring(0, index);
                if (!dir.equals("") && dir != null) {
                    String canonicalDestinationFilepath = new File(outputDir + File.separator + dir).getCanonicalPath();
                    if (!canonicalDestinationFilepath.startsWith(new File(outputDir).getCanonicalPath() + File.separator)) {
                        throw new Exception("Zip Entry is outside of the target directory: " + name);
                    }
                    File f = new File(canonicalDestinationFilepath);
                    if (!f.isDirectory()) {
                        f.mkdirs();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads a text file as UTF-16LE and picks a handler from the file name or content: agent DC
     * files go to ITOMAgentDCProcessor, plugin DC files to processPluginDCData, a FOLDERMTR file
     * holding a script timeout message is logged and reported as failed, and everything else is
     * parsed as JSON and passed to processJSONString. The agent key in the result comes from the
     * file name for the first two kinds and from the AGENTKEY field otherwise.
     */
    public FileProcessResult processData(File file) {
        boolean toReturn = false;
        String agentKey = null;
        BufferedReader fis = null;
        StringBuffer baos1;
        baos1 = new StringBuffer();
        try {
            // The file must be UTF-16LE; any other encoding produces text that fails JSON parsing
            // and ends in the catch with a false result.
            fis = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-16LE"));
            String temp = null;
            while ((temp = fis.readLine()) != null) {
                // Lines are joined without separators, so the JSON must not rely on line breaks
                // inside string values.
                baos1.append(new String(temp.getBytes("UTF-16LE"), "UTF-16LE"));
            }
            AgentLogger.printLog(4, "[Data collection]:: Going to process dc txt file. File : " + file.getCanonicalPath());
            String fileName = file.getName();
            String[] splitList = fileName.split("_");
            if (ITOMAgentUtil.getInstance().isITOMAgentDCFile(fileName)) {
                // Agent DC names carry the key fourth from the end; plugin names carry the key
                // last and the script ID fourth from the end. For p_S1_x_y_55.txt the plugin key
                // is 55 and the script ID S1.
                agentKey = splitList[splitList.length - 4];
                ITOMAgentDCProcessor dcProcessor = new ITOMAgentDCProcessor();
                if (dcProcessor.initializeData(fileName, baos1.toString())) {
                    toReturn = dcProcessor.processData();
                }
            } else if (ITOMAgentUtil.getInstance().isITOMAgentPluginDCFile(fileName)) {
                agentKey = splitList[splitList.length - 1].replace(".txt", "");
                toReturn = processPluginDCData(baos1.toString(), agentKey, splitList[splitList.length - 4]);
            } else if (fileName.contains("FOLDERMTR") && baos1.toString().contains("Script execution time was exceeded on script")) {
                // Keep only the JSON part before the timeout message and close it
                String str = baos1.substring(0, baos1.indexOf("Script execution time was exceeded on script")) + "}}";
                // The text before the timeout message plus two closing braces must form valid
                // JSON; otherwise parsing throws and the catch reports failure with a null key.
                Map folderMtrMap = jsonToMap(str);
                agentKey = (String) folderMtrMap.get("AGENTKEY");
                AgentLogger.printLog(1, "AgentDetailsUtil.processData :: Execution of Folder Monitor "+folderMtrMap.get("MONITORID")+ " got timed out. No data processed further!!");
                toReturn = false;
            } else {
                // jsonToMap returns a HashMap, which processJSONString needs for its clone casts.
                Map jsonMap = jsonToMap(baos1.toString());
                agentKey = (String) jsonMap.get("AGENTKEY");
                toReturn = processJSONString(jsonMap, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    OpManagerLogger.printErr(4, "Ignore this error", e);
                }
            }
        }
        return new FileProcessResult(toReturn, agentKey);
    }

    /**
     * Same as the four-argument form with no timeout value, so a timed-out script gets the default
     * timeout message.
     */
    public boolean processPluginDCData(String jsonStr, String agentKey, String scriptId) {
        return processPluginDCData(jsonStr, agentKey, scriptId, null);
    }

    /**
     * Rebuilds plugin output as a SCRIPTMONITOR_DC map for processJSONString: data becomes
     * OUTPUTDATA and ct becomes DATACOLLECTTIME. The data and timedout fields must be present,
     * because toString and the Boolean unboxing would throw without them and the method would
     * return false.
     */
    public boolean processPluginDCData(String jsonStr, String agentKey, String scriptId, Integer scriptTimeout) {
        try {
            AgentLogger.printLog(4, "[AgentDetailsUtil::processPluginDCData] - Going to Process Plugin DC JsonData for agentKey " + agentKey + " scriptId " + scriptId + " Jsondata:: " + jsonStr);
            Map dataMap = jsonToMap(jsonStr);
            Map scriptMap = new HashMap();
            scriptMap.put("AGENTKEY", agentKey);
            scriptMap.put("MONITOR_NAME", "SCRIPTMONITOR_DC");
            scriptMap.put("SCRIPTID", scriptId);
            scriptMap.put("OUTPUTDATA", dataMap.get("data").toString());
            Long collectedTime = (Long) dataMap.get("ct");
            if (collectedTime != null) {
                scriptMap.put("DATACOLLECTTIME", String.valueOf(collectedTime));
            }
            // An exit_code in the data is used as is; only when it is absent does result decide.
            Integer exitCode = (Integer) dataMap.get("exit_code");
            if (exitCode == null) {
                // result true gives 0, while false or a missing result gives 4.
                exitCode = dataMap.get("result") != null && (Boolean) dataMap.get("result") ? 0 : 4;
            }
            scriptMap.put("EXIT_CODE", exitCode);
            String scriptErr = (String) dataMap.get("error");
            // A timeout with an empty, "-" or generic "timeout occurred" error text gets a
            // localized message, with scriptTimeout filled in when given; any other error text is
            // kept even when the script timed out.
            if ((Boolean) dataMap.get("timedout") && (scriptErr == null || "".equals(scriptErr) || "-".equals(scriptErr) || "timeout occurred".equalsIgnoreCase(scriptErr))) {
                if (scriptTimeout != null) {
                    scriptMap.put("ERRORMSG", MessageFormat.format(NmsUtil.GetString("webclient.script.timeout"), scriptTimeout));
                } else {
                    scriptMap.put("ERRORMSG", NmsUtil.GetString("webclient.script.timeout.default"));
                }
            } else {
                scriptMap.put("ERRORMSG", scriptErr);
            }
            return processJSONString(scriptMap, null);
        } catch (Exception e) {
            AgentLogger.printErr(1, "[AgentDetailsUtil::processPluginDCData] : Exception while processing plugin DC data", e);
        }
        return false;
    }

    /**
     * Parses a JSON object into plain Java maps and lists, converting nested objects and arrays
     * all the way down so callers can cast to Map and List. Invalid JSON throws to the caller.
     */
    public static Map<String, Object> jsonToMap(String str) throws Exception {
        JSONObject jsonObj = new JSONObject(str);
        Map<String, Object> map = getMap(jsonObj);
        return map;
    }

    /**
     * Walks the keys of one object; values that are neither objects nor arrays are kept as
     * org.json returns them.
     */
    private static Map<String, Object> getMap(JSONObject jsonObj) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator keysIter = jsonObj.keys();
        while (keysIter.hasNext()) {
            String key = (String) keysIter.next();
            Object value = jsonObj.get(key);
            if (value instanceof JSONObject) {
                value = getMap((JSONObject) value);
            } else if (value instanceof JSONArray) {
                value = getList((JSONArray) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Same conversion for arrays, keeping element order.
     */
    private static List getList(JSONArray jsonArr) throws Exception {
        List list = new ArrayList();
        int len = jsonArr.length();
        for (int i = 0; i < len; i++) {
            Object value = jsonArr.get(i);
            if (value instanceof JSONArray) {
                value = getList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = getMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

	/**
	 * Stores one agent data map. The device comes from the agent key, then the first matching key
	 * picks the path: Process.Info, windows_services, the three application service lists,
	 * FILEMONITOR, EVENTLOG_DC, network path, the four NTP script cases, other script monitors,
	 * FOLDERMONITOR, INTERFACE, and finally the WMI store for anything else. Order matters because
	 * a map can hold several of these keys. AGENTKEY and ACTION_TO_CALL are removed from the
	 * caller's map, and any error returns false.
	 */
	@SuppressWarnings("rawtypes")
	public boolean processJSONString(Map map, Vector result) {
		try {
			String agentKey = (String) map.remove("AGENTKEY");
			// An unmapped or unknown agent gives a null name and the data is dropped with a false
			// result.
			String deviceName = getDeviceNameForAgentKey(agentKey);

			if(deviceName == null || deviceName.equals("")){
				AgentLogger.printLog(3, "[AgentDetailsUtil::processJSONString]"
						+ " - returned without updating the Collected data because deviceName is " +
						deviceName + " for agentKey " + agentKey);
				return false;
			}

			AgentLogger.printLog(4, "[AgentDetailsUtil::processJSONString] "
					+ "- Going to Process JsonData for device " + deviceName + " AgentKey::" + agentKey + " Jsondata:: " + map.toString());

			// Read before the monitor paths so every path below can use the same parsed collection
			// time.
			String dataCollectionTime = (String) map.get("DATACOLLECTTIME");
			map.remove("ACTION_TO_CALL");

			// Without DATACOLLECTTIME the processing time is used.
			long collectionTime = System.currentTimeMillis();
			if (dataCollectionTime != null) {
				collectionTime = Long.parseLong(dataCollectionTime);
				// Values below this are in seconds; convert them to milliseconds
				if (collectionTime < 1000000000000L) {
					// Example: 1700000000 is below 10^12, so it becomes 1700000000000; a value of
					// 1700000000000 is left as is.
					collectionTime = collectionTime * 1000L;
				}
			}

			// Any ERRORMSG, or WMISTATUS when ERRORMSG is absent, other than NO ERROR in any case
			// marks the data as an error. Only the process and service paths below act on this
			// flag; the others pass the error text on in the map.
			Boolean nodataErr = false; //Error Message Sent to Server while doing WMI Call
			String errorMsg = (String) map.get("ERRORMSG");

			errorMsg = errorMsg == null ? (String) map.get("WMISTATUS") : errorMsg;
			if (errorMsg != null && !errorMsg.equalsIgnoreCase("NO ERROR")) {
				nodataErr = true;
			}

			Map processData = null;

			// The process path needs a HashMap from the caller, because it clones through a
			// HashMap cast.
			if(map.containsKey("Process.Info")) {
				if(nodataErr) {
					AgentLogger.printLog(1, "[ProcessJsonString]-Error Occured on executing the WMI Query for device : "+deviceName+ " Monitor : Process.info Error:: "+errorMsg);
					return false;
				}
				// The shallow clone keeps the caller's map free of the deviceName key added next;
				// nested maps and lists are shared.
				processData = (Map)((HashMap)map).clone();
				processData.put("deviceName", deviceName);
				ProcessPoller.getInstance().storeProcessDC_AgentProtocol(processData);
			}
			else if(map.containsKey("windows_services") ||
					(map.containsKey("MONITOR_NAME") && map.get("MONITOR_NAME").equals("windows_services"))) {
				if(nodataErr) {
					AgentLogger.printLog(1, "[ProcessJsonString]-Error Occured on executing the WMI Query for device : "+deviceName+ " Monitor : windows_services Error:: "+errorMsg);
					return false;
				}
				processData = (Map)((HashMap)map).clone();
				processData.put("deviceName", deviceName);
				new NTServicesPoller().saveNTpollsUsingAgent(processData);
			}
			else if(map.containsKey("mssql_services")){
				if(nodataErr) {
					AgentLogger.printLog(1, "[ProcessJsonString]-Error Occured on executing the WMI Query for device : "+deviceName+ " Monitor : mssql_services Error:: "+errorMsg);
					return false;
				}
				// Application service lists use a fresh map holding only the device, the
				// collection time text, an application label and the service list.
				processData = new HashMap();
				processData.put("deviceName", deviceName);
				processData.put("DATACOLLECTTIME", map.get("DATACOLLECTTIME"));
				processData.put("applicationName", "MSSQL");
				processData.put("applicationServices", map.get("mssql_services"));
				new WMIServicesPoller().saveServicesPollsUsingAgent(processData);
			}
			else if(map.containsKey("AD_services")){
				if(nodataErr) {
					AgentLogger.printLog(1, "[ProcessJsonString]-Error Occured on executing the WMI Query for device : "+deviceName+ " Monitor : AD_services Error:: "+errorMsg);
					return false;
				}
				processData = new HashMap();
				processData.put("deviceName", deviceName);
				processData.put("DATACOLLECTTIME", map.get("DATACOLLECTTIME"));
				processData.put("applicationName", "AD");
				processData.put("applicationServices", map.get("AD_services"));
				new WMIServicesPoller().saveServicesPollsUsingAgent(processData);
			}
			else if(map.containsKey("exchange_services")){
				if(nodataErr) {
					AgentLogger.printLog(1, "[ProcessJsonString]-Error Occured on executing the WMI Query for device : "+deviceName+ " Monitor : exchange_services Error:: "+errorMsg);
					return false;
				}
				processData = new HashMap();
				processData.put("deviceName", deviceName);
				processData.put("DATACOLLECTTIME", map.get("DATACOLLECTTIME"));
				processData.put("applicationName", "Exchange");
				processData.put("applicationServices", map.get("exchange_services"));
				new WMIServicesPoller().saveServicesPollsUsingAgent(processData);
			}
			else if(map.containsKey("FILEMONITOR")) {
				// File monitor data needs the monitor object from the per-device cache; on a miss
				// the device's monitors are loaded by MOID and cached only when at least one
				// exists, so an empty result is looked up again next time.
				Map fileAttrData = (Map) map.get("FILEMONITOR");
				String monId = (String) map.get("MONITORID");
				Map fileMonMap = (Map) AgentConstants.fileMonitorCache.get(deviceName);
				if(fileMonMap == null) {
					String devMoid = getMOIDFromDeviceName(deviceName);
					if(devMoid != null && !devMoid.equals("-1")) {
						fileMonMap = FileMonitorDBUtil.getAllFileMonitorsForDevice(Long.parseLong(devMoid));
						if(fileMonMap != null && !fileMonMap.isEmpty()) {
							AgentConstants.fileMonitorCache.put(deviceName, fileMonMap);
						}
					}
				}

				if(monId != null && fileMonMap != null && !fileMonMap.isEmpty()) {
					// MONITORID arrives as text while the cache is keyed by Long, so it is parsed
					// first; a non-numeric ID throws and ends in the outer catch.
					FileMonitorObject fileObj = (FileMonitorObject) fileMonMap.get(Long.parseLong(monId));
					if(fileObj == null) {
						AgentLogger.printLog(1, "[AgentDetailsUtil::processJSONString]-FileMonitor-Unable to process dataCollection since fileMonitor's cache is Missing");
						return false;
					}
					else {
						// The agent's collection time, not the processing time, is recorded as the
						// last poll.
						fileObj.setLastPolledTime(collectionTime);
						FileMonitorUtil.saveFileMonDataUsingAgent(fileObj,fileAttrData);
					}
				} else {
					AgentLogger.printLog(1, "[AgentDetailsUtil::processJSONString]-FileMonitor-Unable to process dataCollection since fileMonitor's deviceCache or MonitorId is Missing");
					return false;
				}
			}
			else if(map.containsKey("EVENTLOG_DC")) {
				// EVENTLOG_DC must be a JSON array; jsonToMap has already turned it into a List.
				List eventList = (List)map.get("EVENTLOG_DC");
				if(eventList.isEmpty()) {
					AgentLogger.printLog(1, "[AgentDetailsUtil::processJSONString]-Unable to process EventLog dataCollection since " +
							"EVENTLOG_DC data is Missing");
					return false;
				}
				// The event log parser's result is returned directly instead of the common true.
				return EventLogUtil.getInstance().parseEventsFromAgent(deviceName, eventList);
			}
			else if (map.containsKey("MONITOR_NAME") && map.get("MONITOR_NAME").equals("NTWKPATH_DC")) {//Network Path DC 
				String npPDName = (String) map.get("PDName");

				if(npPDName != null && !"".equals(npPDName)){
					NetworkPathParserUtil parserUtil = new NetworkPathParserUtil();
					if(parserUtil.setPollDetails(npPDName,collectionTime)){
						return parserUtil.npDataSaver_Agent(map, deviceName);
					} else {
						return false;
					}
				}
				else {
					AgentLogger.printErr(1,"[NTWKPATH MONITOR] :: NTWKPATH Polling failed for device ::"+deviceName+" AgentKey::"+agentKey+" Err - Invalid PD Name");  
					return false;
				}
			}
			else if (map.containsKey("MONITOR_NAME") && map.get("MONITOR_NAME").equals("SCRIPTMONITOR_DC") && 
					map.containsKey("PDName") && 
					((String) map.get("PDName")).contains("WMI-NTPTimeDrift")) {
				// Intercept WMI-NTPTimeDrift data: extract the drift value from script output
				// and convert to a proper WMI data structure for the Polling Engine WMI/WMIImproved pipeline
				String ntpPDName = (String) map.get("PDName");
				// This case is checked before the generic script case below, so script data with a
				// WMI-NTPTimeDrift PD name never reaches the script handler.
				String outputData = (String) map.get("OUTPUTDATA");
				String errMsg = (String) map.get("ERRORMSG");

				if (outputData != null && !outputData.trim().isEmpty()) {
					// Parse drift value from the first output line of the form "NTPTimeDrift <value>"
					String ntpDriftValue = null;
					// Example: output lines "info" and "NTPTimeDrift -0.25 s" give "-0.25"; a line
					// holding only "NTPTimeDrift" stops the scan with no value.
					String[] lines = outputData.split("\n");
					for (String line : lines) {
						line = line.trim();
						if (line.startsWith("NTPTimeDrift")) {
							String[] parts = line.split("\\s+");
							if (parts.length >= 2) {
								ntpDriftValue = parts[1].trim();
							}
							break;
						}
					}
					// Allows an optional minus sign and decimals but no plus sign or exponent:
					// -0.25 and 3 pass, +1 and 1e-3 do not.
					if (ntpDriftValue != null && ntpDriftValue.matches("-?\\d+(\\.\\d+)?")) {
						// Convert to WMI data structure: Map with PD name -> List of Maps with field values
						Map wmiDataMap = new HashMap();
						List dataList = new ArrayList();
						Map row = new HashMap();
						row.put("NTPTimeDrift", ntpDriftValue);
						dataList.add(row);
						wmiDataMap.put(ntpPDName, dataList);
						wmiDataMap.put("DATACOLLECTTIME", map.get("DATACOLLECTTIME"));
						return AgentWMIProvider.getInstance().storeDataForWMIImproved(deviceName, wmiDataMap, collectionTime, result);
					} else {
						AgentLogger.printErr(1, "[NTPTimeDrift-Agent] Invalid drift value from script output: " + outputData + " for device: " + deviceName);
						// Still try to store as error
						Map wmiDataMap = new HashMap();
						// Invalid output still reaches the WMI store, as a map with MONITOR_NAME
						// and ERRORMSG, and that call's result is returned.
						wmiDataMap.put("MONITOR_NAME", ntpPDName);
						wmiDataMap.put("ERRORMSG", "Invalid NTP drift value: " + ntpDriftValue);
						return AgentWMIProvider.getInstance().storeDataForWMIImproved(deviceName, wmiDataMap, collectionTime, result);
					}
				} else {
					AgentLogger.printErr(1, "[NTPTimeDrift-Agent] No output from NTP script for device: " + deviceName + " Error: " + errMsg);
					Map wmiDataMap = new HashMap();
					wmiDataMap.put("MONITOR_NAME", ntpPDName);
					// Falls back to a fixed message when the script sent no error text.
					wmiDataMap.put("ERRORMSG", errMsg != null ? errMsg : "No output from NTP script");
					return AgentWMIProvider.getInstance().storeDataForWMIImproved(deviceName, wmiDataMap, collectionTime, result);
				}
			}
			else if (map.containsKey("MONITOR_NAME") && map.get("MONITOR_NAME").equals("SCRIPTMONITOR_DC") && 
					map.containsKey("PDName") && 
					((String) map.get("PDName")).contains("WMI-NTPSyncStatus")) {
				// Intercept WMI-NTPSyncStatus data: extract the sync status value from script output
				// and convert to a proper WMI data structure for the Polling Engine WMI/WMIImproved pipeline
				String ntpSyncPDName = (String) map.get("PDName");
				// Same flow as the drift case, except that any non-empty token after NTPSyncStatus
				// is accepted with no format check.
				String outputData = (String) map.get("OUTPUTDATA");
				String errMsg = (String) map.get("ERRORMSG");

				if (outputData != null && !outputData.trim().isEmpty()) {
					// Parse sync status value from the first output line of the form "NTPSyncStatus <value>"
					String ntpSyncValue = null;
					String[] lines = outputData.split("\n");
					for (String line : lines) {
						line = line.trim();
						if (line.startsWith("NTPSyncStatus")) {
							String[] parts = line.split("\\s+");
							if (parts.length >= 2) {
								ntpSyncValue = parts[1].trim();
							}
							break;
						}
					}
					// parts[1] cannot be empty after splitting on whitespace, so this test mainly
					// rejects the null left when no value followed the label.
					if (ntpSyncValue != null && !ntpSyncValue.isEmpty()) {
						// Convert to WMI data structure: Map with PD name -> List of Maps with field values
						Map wmiDataMap = new HashMap();
						List dataList = new ArrayList();
						Map row = new HashMap();
						row.put("NTPSyncStatus", ntpSyncValue);
						dataList.add(row);
						wmiDataMap.put(ntpSyncPDName, dataList);
						wmiDataMap.put("DATACOLLECTTIME", map.get("DATACOLLECTTIME"));
						return AgentWMIProvider.getInstance().storeDataForWMIImproved(deviceName, wmiDataMap, collectionTime, result);
					} else {
						AgentLogger.printErr(1, "[NTPSyncStatus-Agent] Invalid sync status value from script output: " + outputData + " for device: " + deviceName);
						// Still try to store as error
						Map wmiDataMap = new HashMap();
						wmiDataMap.put("MONITOR_NAME", ntpSyncPDName);
						wmiDataMap.put("ERRORMSG", "Invalid NTP sync status value: " + ntpSyncValue);
						return AgentWMIProvider.getInstance().storeDataForWMIImproved(deviceName, wmiDataMap, collectionTime, result);
					}
				} else {
					AgentLogger.printErr(1, "[NTPSyncStatus-Agent] No output from NTP script for device: " + deviceName + " Error: " + errMsg);
					Map wmiDataMap = new HashMap();
					wmiDataMap.put("MONITOR_NAME", ntpSyncPDName);
					wmiDataMap.put("ERRORMSG", errMsg != null ? errMsg : "No output from NTP script");
					return AgentWMIProvider.getInstance().storeDataForWMIImproved(deviceName, wmiDataMap, collectionTime, result);
				}
			}
			else if (map.containsKey("MONITOR_NAME") && map.get("MONITOR_NAME").equals("SCRIPTMONITOR_DC") &&
					map.containsKey("SCRIPTID") &&
					String.valueOf(map.get("SCRIPTID")).contains("NTPTimeDrift")) {
				// Intercept CLI-NTPTimeDrift data for ITOM Agent devices:
				// Parse drift value from script output, find the active CLI PD, and store data
				AgentLogger.printLog(1, "[CLI-NTPTimeDrift-ITOMAgent] Entered CLI-NTPTimeDrift interception block");
				// Reached only when the PD-name NTP cases did not match, so it covers script data
				// whose SCRIPTID contains NTPTimeDrift; unlike those cases, the value goes
				// straight into the CLI PolledData instead of the WMI store.
				String outputData = (String) map.get("OUTPUTDATA");
				String errMsg = (String) map.get("ERRORMSG");
				AgentLogger.printLog(1, "[CLI-NTPTimeDrift-ITOMAgent] deviceName=" + deviceName + ", outputData=" + outputData + ", errMsg=" + errMsg);

				String agentDevMoName = deviceName;
				if (agentDevMoName == null || agentDevMoName.isEmpty()) {
					AgentLogger.printErr(1, "[CLI-NTPTimeDrift-ITOMAgent] Unable to resolve device name");
					return false;
				}

				if (outputData != null && !outputData.trim().isEmpty()) {
					// Parse drift value from the first output line of the form "NTPTimeDrift <value>"
					String ntpDriftValue = null;
					String[] lines = outputData.split("\n");
					for (String line : lines) {
						line = line.trim();
						if (line.startsWith("NTPTimeDrift")) {
							String[] parts = line.split("\\s+");
							if (parts.length >= 2) {
								ntpDriftValue = parts[1].trim();
							}
							break;
						}
					}
					AgentLogger.printLog(1, "[CLI-NTPTimeDrift-ITOMAgent] Parsed ntpDriftValue=" + ntpDriftValue);

					if (ntpDriftValue != null && ntpDriftValue.matches("-?\\d+(\\.\\d+)?")) {
						// Find the active CLI-NTPTimeDrift PD
						try {
							// Looks for an active CLI-NTPTimeDrift PD under this device; only the
							// first match is used.
							PollAPI pollAPI = (PollAPI) com.adventnet.nms.util.NmsUtil.getAPI("PollAPI");
							Properties matchProp = new Properties();
							matchProp.setProperty("parentObj", agentDevMoName);
							matchProp.setProperty("name", "CLI-NTPTimeDrift");
							matchProp.setProperty("protocol", "CLI");
							matchProp.setProperty("active", "true");
							Vector ntpPDs = pollAPI.getObjects("PolledData", matchProp);
							AgentLogger.printLog(1, "[CLI-NTPTimeDrift-ITOMAgent] PD lookup count=" + (ntpPDs != null ? ntpPDs.size() : "null"));

							if (ntpPDs != null && !ntpPDs.isEmpty()) {
								PolledData ntpPD = (PolledData) ntpPDs.get(0);
								double driftValue = Double.parseDouble(ntpDriftValue.trim());
								CollectedInfo cinfo = new CollectedInfo();
								cinfo.setAgent(agentDevMoName);
								cinfo.setTime(collectionTime);
								cinfo.setStoreTime(System.currentTimeMillis());
								// For PDs with statistics enabled, the schedule time is set to the
								// collection time and the thread ID is tagged with this thread's
								// ID before the value is recorded.
								if (ntpPD.isStatsEnabled()) {
									ntpPD.setScheduleTime(collectionTime);
									ntpPD.setThreadProcessID("CLI-NTPTimeDrift-" + Thread.currentThread().getId());
								}
								cinfo.setValue(ntpPD, driftValue, "NTPTimeDrift");
								new StoreData(cinfo);
								AgentLogger.printLog(1, "[CLI-NTPTimeDrift-ITOMAgent] Stored drift=" + driftValue + "s for device=" + agentDevMoName);
								return true;
							} else {
								AgentLogger.printErr(1, "[CLI-NTPTimeDrift-ITOMAgent] CLI-NTPTimeDrift PD not found for device: " + agentDevMoName);
								return false;
							}
						} catch (Exception pdEx) {
							AgentLogger.printErr(1, "[CLI-NTPTimeDrift-ITOMAgent] Exception resolving/storing PD for device: " + agentDevMoName, pdEx);
							return false;
						}
					} else {
						AgentLogger.printErr(1, "[CLI-NTPTimeDrift-ITOMAgent] Invalid drift value from script output: " + ntpDriftValue + " for device: " + agentDevMoName);
						return false;
					}
				} else {
					AgentLogger.printErr(1, "[CLI-NTPTimeDrift-ITOMAgent] No output from NTP script for device: " + agentDevMoName + " Error: " + errMsg);
					return false;
				}
			}
			else if (map.containsKey("MONITOR_NAME") && map.get("MONITOR_NAME").equals("SCRIPTMONITOR_DC") &&
					map.containsKey("SCRIPTID") &&
					String.valueOf(map.get("SCRIPTID")).contains("NTPSyncStatus")) {
				// Intercept CLI-NTPSyncStatus data for ITOM Agent devices:
				// Parse sync status value from script output, find the active CLI PD, and store data
				String outputData = (String) map.get("OUTPUTDATA");
				String errMsg = (String) map.get("ERRORMSG");
				String agentDevMoName = deviceName;
				if (agentDevMoName == null || agentDevMoName.isEmpty()) {
					AgentLogger.printErr(1, "[CLI-NTPSyncStatus-ITOMAgent] Unable to resolve device name");
					return false;
				}

				if (outputData != null && !outputData.trim().isEmpty()) {
					// Parse sync status value from the first output line of the form "NTPSyncStatus <value>"
					String ntpSyncValue = null;
					String[] lines = outputData.split("\n");
					for (String line : lines) {
						line = line.trim();
						if (line.startsWith("NTPSyncStatus")) {
							String[] parts = line.split("\\s+");
							if (parts.length >= 2) {
								ntpSyncValue = parts[1].trim();
							}
							break;
						}
					}
					// Only SYNCED or NOT_SYNCED, in any case, is accepted, and the value is stored
					// as text rather than a number.
					if (ntpSyncValue != null && ("SYNCED".equalsIgnoreCase(ntpSyncValue) || "NOT_SYNCED".equalsIgnoreCase(ntpSyncValue))) {
						// Find the active CLI-NTPSyncStatus PD
						try {
							PollAPI pollAPI = (PollAPI) com.adventnet.nms.util.NmsUtil.getAPI("PollAPI");
							Properties matchProp = new Properties();
							matchProp.setProperty("parentObj", agentDevMoName);
							matchProp.setProperty("name", "CLI-NTPSyncStatus");
							matchProp.setProperty("protocol", "CLI");
							matchProp.setProperty("active", "true");
							Vector syncPDs = pollAPI.getObjects("PolledData", matchProp);

							if (syncPDs != null && !syncPDs.isEmpty()) {
								PolledData syncPD = (PolledData) syncPDs.get(0);
								// Store as String value using CollectedInfo system
								CollectedInfo cinfo = new CollectedInfo();
								cinfo.setAgent(agentDevMoName);
								cinfo.setTime(collectionTime);
								cinfo.setStoreTime(System.currentTimeMillis());
								if (syncPD.isStatsEnabled()) {
									syncPD.setScheduleTime(collectionTime);
									syncPD.setThreadProcessID("CLI-NTPSyncStatus-" + Thread.currentThread().getId());
								}
								cinfo.setValue(syncPD, ntpSyncValue, "NTPSyncStatus");
								new StoreData(cinfo);
								AgentLogger.printLog(3, "[CLI-NTPSyncStatus-ITOMAgent] Stored syncStatus=" + ntpSyncValue + " for device=" + agentDevMoName);
								return true;
							} else {
								AgentLogger.printErr(1, "[CLI-NTPSyncStatus-ITOMAgent] CLI-NTPSyncStatus PD not found for device: " + agentDevMoName);
								return false;
							}
						} catch (Exception pdEx) {
							AgentLogger.printErr(1, "[CLI-NTPSyncStatus-ITOMAgent] Exception resolving/storing PD for device: " + agentDevMoName, pdEx);
							return false;
						}
					} else {
						AgentLogger.printErr(1, "[CLI-NTPSyncStatus-ITOMAgent] Invalid sync status value: " + ntpSyncValue + " for device: " + agentDevMoName);
						return false;
					}
				} else {
					AgentLogger.printErr(1, "[CLI-NTPSyncStatus-ITOMAgent] No output from NTP script for device: " + agentDevMoName + " Error: " + errMsg);
					return false;
				}
			}
			else if (map.containsKey("MONITOR_NAME") && (map.get("MONITOR_NAME").equals("SCRIPTMONITOR_DC") || map.get("MONITOR_NAME").equals("SCRIPT_TESTMONITOR"))) {
				// Remaining script data, including SCRIPT_TESTMONITOR, goes to the script handler
				// together with the caller's result vector.
				return AgentScriptExecutionHandler.getInstance().parseAndStoreData(deviceName, map, collectionTime, result);
			}
			else if(map.containsKey("FOLDERMONITOR")) {
				// Same cache-then-database lookup as the file monitor case, against the folder
				// monitor cache.
				Map fileAttrData = (Map) map.get("FOLDERMONITOR");
				String monId = (String) map.get("MONITORID");
				Map folderMonMap = (Map) AgentConstants.folderMonitorCache.get(deviceName);
				if(folderMonMap == null) {
					String devMoid = getMOIDFromDeviceName(deviceName);
					if(devMoid != null && !devMoid.equals("-1")) {
						folderMonMap = FileMonitorDBUtil.getAllFolderMonitorsForDevice(Long.parseLong(devMoid));
						if(folderMonMap != null && !folderMonMap.isEmpty()) {
							AgentConstants.folderMonitorCache.put(deviceName, folderMonMap);
						}
					}
				}

				if(monId != null && folderMonMap != null && !folderMonMap.isEmpty()) {
					FolderMonitorObject folderObj = (FolderMonitorObject) folderMonMap.get(Long.parseLong(monId));
					if(folderObj == null) {
						AgentLogger.printLog(1, "[AgentDetailsUtil::processJSONString]-FolderMonitor-Unable to process dataCollection since folderMonitor's cache is Missing");
						return false;
					}
					else {
						folderObj.setLastPolledTime(collectionTime);
						FileMonitorUtil.saveFolderMonDataUsingAgent(folderObj, fileAttrData);
					}
				} else {
					AgentLogger.printLog(1, "[AgentDetailsUtil::processJSONString]-FolderMonitor-Unable to process dataCollection since folderMonitor's deviceCache or MonitorId is Missing");
					return false;
				}
			}	  
			else if(map.containsKey("INTERFACE")) {
				// Each interface row is stored separately: a bad row is printed and skipped
				// without failing the rest, and the method still returns true.
				List dataList = (List)map.get("INTERFACE");
				Timestamp timestamp = new Timestamp(collectionTime);
				for (Object obj : dataList) {
					Map m = (Map)obj;
					try {
						String intfName = (String) m.remove("MOName");
						SnmpInterface snmpInterface = null;
						TopoAPI topo = null;

						try {
							topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
							snmpInterface = (SnmpInterface) topo.getByName(intfName);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Rows whose MOName is missing or unknown to the topology are skipped.
						if(snmpInterface == null || intfName == null || intfName.equals("")){
							AgentLogger.printErr(1, "[AgentDetailsUtil::processJSONString]-InterfaceMonitor-intfName is not found in the collected data!!");
							continue;
						}

						// Speeds arrive as text and are written to the interface object only when
						// they differ from the current values.
						if(m.containsKey("ifSpeedIn") && m.containsKey("ifSpeedOut")) {
							String ifSpeedIn = (String) m.remove("ifSpeedIn");
							String ifSpeedOut = (String) m.remove("ifSpeedOut");
							if(snmpInterface.getIfSpeedIn() != Long.parseLong(ifSpeedIn)){
								snmpInterface.setIfSpeedIn(Long.parseLong(ifSpeedIn));
							}
							if(snmpInterface.getIfSpeedOut() != Long.parseLong(ifSpeedOut)){
								snmpInterface.setIfSpeedOut(Long.parseLong(ifSpeedOut));
							}
						}
						InterfaceCache intfCache = new InterfaceCache(DeviceCacheHandler.getInstance().getDevice(deviceName), snmpInterface);
						HashMap ret = new HashMap();
						// ADMINSTATUS, OPERSTATUS, ifIndex and counter must be JSON integers and
						// deltaTime a string; any other type throws and skips the row.
						int adminStatus = (Integer)m.remove("ADMINSTATUS");
						int operStatus = (Integer)m.remove("OPERSTATUS");
						int index = (Integer)m.remove("ifIndex");
						String deltaTime = (String)m.remove("deltaTime");
						int counter = (Integer)m.remove("counter");	
						// A counter of 1 sets the interface's HcTraffic flag and saves it with
						// topo.updateObject, once; later rows find the flag already set.
						if(counter == 1 && !snmpInterface.getHcTraffic()){
							snmpInterface.setHcTraffic(true);
							topo.updateObject(snmpInterface);
						}
						// Every key left after the removals above must hold numeric text; all are
						// stored as Long values.
						for (Object key : m.keySet()) {
							ret.put(key, Long.parseLong((String)m.get(key)));
						}
						ret.put("ADMINSTATUS", adminStatus);
						ret.put("OPERSTATUS", operStatus);
						ret.put("collectionTime", timestamp);
						ret.put("ifIndex", index);
						// deltaTime is multiplied by 1000, so "60" becomes 60000.
						ret.put("deltaTime", Long.parseLong(deltaTime)*1000);
						new IntfDataStore(ret, intfCache, false, false);
					} catch (Exception e) {	  
						e.printStackTrace();
					}
				}
			}
			else {
				// Anything not matched above is treated as WMI data.
				return AgentWMIProvider.getInstance().storeDataForWMIImproved(deviceName, map, collectionTime, result);
			}
			// Paths that do not return their own result report success here.
			return true;
		} catch (Exception ex) {
			AgentLogger.printErr(1, "[AgentDetailsUtil::processJSONString] - Error has"
					+ " Occured by ModuleWise Proccessing the JsonData for Data::" + map.toString(), ex);
		}
		return false;
	}
  
  /**
   * Maps each lower-cased column name to its original spelling, so a case-insensitive lookup can
   * recover it; names that differ only in case keep the last one.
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
   * Returns the managed object NAME mapped to the agent, or null when there is no mapping, the key
   * is not numeric or the query fails; with several rows only the first counts.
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
   * Same lookup as getDeviceNameForAgentKey, returning the DISPLAYNAME instead of the NAME.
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
  
  /**
   * Builds one WMI query entry per requested collector name found in WMIPolledData, in class and
   * instance order. Each name found is removed from oids, so afterwards the caller's vector holds
   * only names with no definition, and repeated rows for a name are used once.
   */
  public static List getWMIQueriesForDevice(String deviceName, Vector oids, Map oidIntervalMap) {
    List queries = new LinkedList();
    ResultSet rs = null;
    Statement stmt = null;
    try {
      // Default namespace, replaced by each row's NAMESPACE as rows are read.
      String nameSpace = "ROOT\\CIMV2";
      String query = "select wp.*, wc.* from WMIPolledData wp left  join WMIClass wc on wp.CLASSID=wc.CLASSID order by  wp.CLASSID, wp.INSTANCE";
      stmt = ConnectionPool.getInstance().getConnection().createStatement();
      rs = stmt.executeQuery(query);
      String tableName = null;
      Hashtable instanceAndExpression = new Hashtable();
      while(rs.next()){
        String wmiColletorName = rs.getString("COLLECTDATANAME");
        if(! oids.contains(wmiColletorName)) {
          continue;
        }
        // Removing the name makes a later row with the same COLLECTDATANAME fail the contains test
        // above.
        oids.remove(wmiColletorName);
        String expression = rs.getString("EXPRESSION");
        Vector expressionPostFix = ee.convert_toPostFix(expression);
        // Query columns are the variables in the expression plus any in the instance expression.
        ArrayList variableColumns = new WMIDataHandler().getVariables(expressionPostFix);
        AgentLogger.printLog(4, "MonitoringAgentUtil: VariableColumns = "+variableColumns);
        String criteria = rs.getString("CRITERIA");
        AgentLogger.printLog(4, "MonitoringAgentUtil: Criteria = "+criteria);
        nameSpace = rs.getString("NAMESPACE");
        tableName = rs.getString("CLASSNAME");
        String instance = rs.getString("INSTANCE");
        ArrayList instanceExpr = null;
        if(instance != null){
          instanceExpr = new WMIDataHandler().getStringExpressionAsArrayList(instance);
          new WMIDataHandler().mergeVariablesAlone(variableColumns, instanceExpr);
        }               
        // A NULL criteria gives no WHERE clause; a row with class C and criteria K=1 yields SELECT
        // <columns> FROM C WHERE K=1.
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
   * True only when exactly one agent mapping points at a managed object with this name; zero or
   * several mappings give false, as does a query error.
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
        // A count of 2 or more is treated the same as 0.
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
   * Splits a comma list into a map whose keys and values are the same token; null or empty input
   * returns null. Tokens are not trimmed, and StringTokenizer drops empty tokens between commas.
   * Example: "3,5" gives {3=3, 5=5}, and "3,,5" gives the same.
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
   * Returns the agent ID mapped to the named device, or null when there is none or the query
   * fails.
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
      // All rows are read, so with several mappings the last row wins.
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
   * Same as getAgentIDForDeviceName but keyed by MOID. A null moid returns null at once; a
   * non-numeric one throws inside the try and also gives null.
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
  
  /**
   * Returns key, last update time and status for agents with STATUS 4 or 5, adding DEVICENAME only
   * when the mapped object exists.
   */
  public static Vector getLastStatusUpdateTimeForAgents(){
    Vector toReturn = new Vector();
    ResultSet rs = null;
    Statement stmt = null;
    try{
      String query = "Select AGENTKEY, LASTUPDATEDTIME, AgentObject.STATUS as AGENTSTATUS, NAME FROM AgentObject join AgentVsMOMappings on AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID left join ManagedObject on AgentVsMOMappings.moid=ManagedObject.moid where AgentObject.status in (4,5)";
      stmt = ConnectionPool.getInstance().getConnection().createStatement();
      rs = stmt.executeQuery(query);
      while( rs.next() ){
        Properties prop = new Properties();
        prop.setProperty("AGENTKEY", rs.getString("AGENTKEY"));
        // setProperty cannot take a null value, so a NULL LASTUPDATEDTIME throws and the rows read
        // so far are returned.
        prop.setProperty("LASTUPDATEDTIME", rs.getString("LASTUPDATEDTIME"));
        prop.setProperty("STATUS", rs.getString("AGENTSTATUS"));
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
  
   /**
    * Sets STATUS for one agent and mirrors the update on a probe; true means the update call did
    * not throw.
    */
   public static boolean updateAgentObjectStatus(String agentKey, int status){
    boolean res = false;
    if( agentKey != null && !agentKey.equals("") ){
      try{
        UpdateQuery updateAgentMap = new UpdateQueryImpl("AgentObject");
        updateAgentMap.setCriteria(new Criteria(new Column("AgentObject", "AGENTKEY"), agentKey, 0));
        updateAgentMap.setUpdateColumn("STATUS", status);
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
  
  /**
   * Finds the agent whose FULLNAME matches dnsName through the ILIKE condition built by
   * DBQueryConditionParser; when several rows match, the last one read wins, and null means no
   * match or an error.
   */
  public static String getAgentKeyForDnsName(String dnsName){
    StringBuilder query = new StringBuilder("select AGENTKEY from AgentObject where ");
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
  
  /**
   * Optionally deletes file-monitor alarms for the agent's devices, then sets the agent's mapping
   * MOID to the given state value and mirrors it on a probe. An alarm deletion error throws, so
   * the mapping is then left unchanged and false is returned.
   */
  public static boolean removeAgentMapping(String agentKey,boolean deleteAlarms,long state){
    boolean res = false;
    if( agentKey != null && !agentKey.equals("") ){
      try{
        if(deleteAlarms){
          Vector monitorList = getAllFileMonitorDetailsOfAgent(agentKey);
          if(monitorList != null && monitorList.size() > 0){
            deleteAlarmsRelatedToFileMonitor(agentKey,monitorList);
          }
        }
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

	 
	/**
	 * Detaches whichever agent mapping points at this MOID by writing -5 into its MOID while
	 * keeping the row, so that agent then appears in getNotMappedAgentList. Returns true once the
	 * update ran.
	 */
	public static boolean removeDeviceMapping(final String moid) {
		boolean res = false;
		if (moid != null && !moid.equals("")) {
			try {

				Long moidLong = Long.parseLong(moid);
				UpdateQuery updateAgentMap = new UpdateQueryImpl("AgentVsMOMappings");
				updateAgentMap.setCriteria(new Criteria(new Column("AgentVsMOMappings", "MOID"),
						moidLong, 0));
				updateAgentMap.setUpdateColumn("MOID", (long)-5);
				DataAccess.update(updateAgentMap);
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
 
	/**
	 * For each monitor entry, deletes the FileMonitor_FileContains_<id> alert if one exists and
	 * then sends a file or folder alarm message for the monitor and device. The first failure to
	 * get the API or delete an alert throws, so later monitors are not handled.
	 */
	public static void deleteAlarmsRelatedToFileMonitor(final String agentKey,
			final Vector monitorList) throws Exception {
		if (agentKey != null && !agentKey.equals("")
				&& monitorList != null && monitorList.size() > 0) {
			for (int i = 0; i < monitorList.size(); i++) {
				Properties monitorDetails = (Properties) monitorList.get(i);
				if (monitorDetails == null || monitorDetails.size() <= 0) {
					continue;
				}

				// Both values are Long because getAllFileMonitorDetailsOfAgent stores them with
				// getLong.
				Long monitorId = (Long) monitorDetails.get("monitorId");
				Long deviceId = (Long) monitorDetails.get("deviceId");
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
					// checkOutIfAvailable returns null when no such alert exists, and then nothing
					// is deleted.
					alert = api.checkOutIfAvailable(entity);
					if (alert != null) {
						api.deleteAlert(alert, true);
					}
				} catch (Exception e) {
					throw new Exception(e);
				}

				// Sent for every monitor, whether or not an alert was found.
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

				// Joins monitors to their devices and the devices to the agent's mapping, so only
				// monitors on the device currently mapped to the agent are returned; a negative
				// MOID in the mapping matches none.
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

	/**
	 * Takes the standby server's address from the incoming request, resolves its host name and
	 * tells every agent not in status 1 about it. Agents whose OS is known and not Windows are
	 * asked to fetch the failover config themselves; the rest, including those with no OS
	 * recorded, get a SEC_SERVER_INFO request with name, address, port and protocol. Port and
	 * protocol come from the failover details when present, else from this server's own settings.
	 */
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
			AgentMsiHandler.getInstance().createAgentDownloadFile();

			String remoteIPAddress = request.getRemoteHost();
			if (remoteIPAddress == null || remoteIPAddress.trim().equals("")) {
				remoteIPAddress = request.getRemoteAddr();
			}

			// A request from localhost, or from the address stored under the
			// webclient.standard.ipaddress resource key, gives no usable standby address, so the
			// method stops without contacting any agent.
			if (remoteIPAddress.equalsIgnoreCase("localhost")
					|| remoteIPAddress.equalsIgnoreCase(NmsUtil
							.GetString("webclient.standard.ipaddress"))) {
				AgentLogger
						.printLog(
								1,
								"Unable to get the StandBy Server IpAddress during StandBy Registration/ Startup");
				return;
			}
			// Reverse lookup of the address; a leading slash and a trailing dot are stripped, so
			// "node1." becomes "node1".
			String remoteHostName = InetAddress.getByName(remoteIPAddress)
					.getCanonicalHostName();
			if (remoteHostName == null) {
				remoteHostName = remoteIPAddress;
			}
			if (remoteHostName.startsWith("/")) {
				remoteHostName = remoteHostName.substring(1, remoteHostName
						.length());
			}
			if (remoteHostName.endsWith(".")) {
				remoteHostName = remoteHostName.substring(0, remoteHostName
						.length() - 1);
			}
			Properties failoverProps = FailOverUtil.getFailoverDetails();
			// More than one entry must be present before the Secondary Server entry is read.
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

			// Agents in status 1 are skipped.
			String query = "Select AGENTKEY,OS from AgentObject where STATUS!=1";
			rs = ConnectionPool.getInstance().getConnection()
					.createStatement().executeQuery(query);
			Properties reqDetails = null;

			while (rs.next()) {
				String agentResType = rs.getString("OS");
				String agentKey = String.valueOf(rs.getLong("AGENTKEY"));
				// The OS test is a case-sensitive prefix match on Windows.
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
	 * Returns the PolledData objects matching the given properties, or null when the lookup
	 * throws.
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

	/**
	 * Builds the WMI monitor list sent to an agent for one device: with graphOID null, every
	 * active WMI PD on the device; otherwise the one PD named by graphOID in the form
	 * <oid>_PDNAME_<pdName>. Each entry carries a tab-joined name, the WMI query, namespace,
	 * interval in minutes and delta settings. WMI-NTPTimeDrift and WMI-NTPSyncStatus PDs are left
	 * out.
	 */
	public List deviceSpecificWMIMonitorList(String agentDevMoName, String graphOID) {

		List monitorList = new LinkedList();
		List wmiMultipleNodeDiskGraphs = new ArrayList();

		// Disk policies in this list get one query per partition narrowed by Name; other policies
		// from defaultWMIMultipleNodeGraphs are flagged as multiple-type nodes instead.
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

		// The two forms bind different parameters, so the setString calls below must follow the
		// same branch.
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

			stmt.setString(1, agentDevMoName);

			if (graphOID != null) {
				// Example: graphOID "Disk.Free_PDNAME_C:" binds OID "Disk.Free" and NAME "C:".
				// Without the marker indexOf returns -1, substring throws, and an empty list is
				// returned.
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
						// Integer division: a PERIOD of 300 gives 5 and 90 gives 1.
						pollInterval = (rs.getInt(4) / 60); // converting to
						// minutes
						expression = rs.getString(5);
						criteria = rs.getString(6);
						String instance = rs.getString(7);
						policyName = rs.getString(8);
						pdName = rs.getString(9);

						boolean thresholdEnabled = Boolean.parseBoolean(rs.getString(10));

						// Skipped before any parsing, so these PDs add nothing to the list.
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

						// Criteria placeholders are resolved in two steps: the AD.DB.FileSize rule
						// first, then any ${SelectQuery template.
						criteria = processCriteriaForAD(oid, criteria, agentDevMoName);
						criteria = processCriteriaForSQ(criteria, agentDevMoName, oid);
						criteria = (criteria == null) ? "" : (" WHERE " + criteria);

						// Appends an exact Name match for the PD's partition, with the name
						// prepared by appendSlash.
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
						// Each token right after $DELTA is recorded as a delta variable. Example:
						// tokens [$DELTA, A, $DELTA, B, /] give [A, B].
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
									// The instance variable is sent without its leading $.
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

						// topProcessNeeded is sent only for CPU and memory utilization PDs with
						// thresholds on.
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

	/**
	 * Returns LASTUPDATEDTIME from the agent row mapped to the named device. null means no agent
	 * or no row was found, and -1 means the lookup threw.
	 */
	public static Long getLastUpdatetimeforAgent(String moName){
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

	/*
	 * Returns the log file monitors associated with the device of the given MO id.
	 * For regular expression file monitors a map of monitor id to monitor details
	 * is returned, otherwise a list of monitor details (regex monitors skipped).
	 */
	public static Object getAllLogFileMonitorsForDevice(Long moId, boolean isRegexFileMonitor) {
		// A null MOID returns a bare Object, which is neither a Map nor a List, so callers must
		// check the type before casting.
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
				// The string form of filemonitorid is used both in the entry and as its key in the
				// map form.
				String monitorID = ((Long) fileMonList.get("filemonitorid")) + "";
				map.put("MONITOR_ID", monitorID); 
				map.put("Name", "File Monitoring"); // No I18N;
				map.put("filePath", (String) fileMonList.get("filepath"));
				map.put("interval", (Integer) fileMonList.get("pollinterval"));
				// Regex monitors are skipped only for the list form; a monitor with no
				// additional-properties row is kept.
				Row regexRow = dobj.getRow("FILEMONITORADDNLPROPS", fileMonList);
				if(regexRow != null){
					Boolean isRegex = (Boolean) regexRow.get("ISREGEX");
					if(isRegex && !isRegexFileMonitor){
						continue;
					}
				}

				Iterator fileContainsAssociationRows = dobj.getRows("FILECONTAINSASSOCIATION",
						new Criteria(new Column("FILECONTAINSASSOCIATION", "COMMONPOLLID"),
								fileMonList.get("filemonitorid"), 0));
				Row fileContainsAssoicationRow = null;
				if (fileContainsAssociationRows != null && fileContainsAssociationRows.hasNext()) {
					fileContainsAssoicationRow = (Row) fileContainsAssociationRows.next();
				}
				// Only the first association row and its first value row are used; a monitor
				// without a value row is still returned with only its basic fields.
				Iterator fileContainsRows = dobj.getRows("FILECONTAINSVALUES", new Criteria(new Column("FILECONTAINSVALUES", "FILECONTAINSID"), fileContainsAssoicationRow.get("FILEASSOCIATIONID"), 0));
				Row fileContainsRow = null;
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
				// The map form keys entries by monitor ID, so a later row for the same monitor
				// replaces an earlier one, while the list form keeps both.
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


	/**
	 * For AD.DB.FileSize with a criteria present, replaces the whole criteria with a Name match on
	 * the database file path of the collecting machine; other collectors pass through unchanged.
	 */
	private String processCriteriaForAD(String wmiColletorName, String criteria, String collectMachineName) {
		if (criteria != null && wmiColletorName.equals("AD.DB.FileSize")) {
			String fp = DataCollectionForDevice.getInstance().getADStoreFilePath(collectMachineName);
			fp = DataCollectionForDevice.getInstance().appendSlash(fp);
			criteria = "Name='" + fp + "'";
		}
		return criteria;
	}

	/**
	 * Expands a ${SelectQuery.<name>.<column>} placeholder: runs the saved select query with
	 * DEVICENAME and INSTANCENAME filled in, then returns the criteria with the placeholder
	 * removed followed by one OR copy per selected value. Example: Name='${SelectQuery.Q.C}' with
	 * values a and b gives Name='' OR Name='a' OR Name='b'. Any failure, a missing query or a
	 * column not in the query returns the criteria unchanged.
	 */
	private String processCriteriaForSQ(String criteria, String deviceName, String collectDataName) {
		if (criteria != null) {
			int sqIndex = criteria.indexOf("${SelectQuery");
			if (sqIndex != -1) {
				// sqIndex + 14 skips the 13 characters of ${SelectQuery and one separator after
				// them, and the text runs to the first closing brace in the criteria.
				try {
					// Strings used in the select query placeholder		
					String selectQueryAndSelectColumnName = criteria.substring(sqIndex + 14, criteria.indexOf("}"));
					// The first dot splits the query name from the column name, so a query name
					// cannot contain a dot.
					String selectQueryName = selectQueryAndSelectColumnName.substring(0, selectQueryAndSelectColumnName.indexOf("."));
					String selectColumnName = selectQueryAndSelectColumnName.substring(selectQueryAndSelectColumnName.indexOf(".") + 1, selectQueryAndSelectColumnName.length());

					HashMap criteriaReplaceProps = new HashMap();
					criteriaReplaceProps.put("DEVICENAME", deviceName);
					// Any $ in the instance name is escaped with a backslash before template
					// replacement.
					criteriaReplaceProps.put("INSTANCENAME", getInstanceName(collectDataName).replace("$", "\\$"));

					// A null query means the name was not found or could not be prepared.
					SelectQuery criSQ = getSelectQuery(selectQueryName, criteriaReplaceProps);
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
							if (tableName == null) {
								tableName = tableAlias;
							}

							// The text around the placeholder is reused for every value; the
							// placeholder must appear only once because both indexOf calls find
							// the first occurrence.
							String beforeStr = criteria.substring(0, sqIndex);
							String afterStr = criteria.substring(criteria.indexOf("}") + 1, criteria.length());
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
	 * Returns the fourth dot-separated token, or DEFAULT when there are fewer than four. Example:
	 * m.n.t.inst.attr gives inst, while a.b.c gives DEFAULT.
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
	 * Loads the saved query by name, fills its criteria template from the given values and returns
	 * it; any exception is printed and null is returned.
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
	 * Finds the real table name for an alias in the query's table list; null when none matches,
	 * and the caller then uses the alias itself.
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
	 * Returns the AGENTTYPE of the device's object row, or null when there is none or the query
	 * fails.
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

	/**
	 * Asks the device's agent for partition names using the WMI class cached for oid, and returns
	 * each as a two-element Vector with an empty first element and the name second. Errors or an
	 * ErrMsg reply give an empty Vector.
	 */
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
			int index = expression.indexOf(",");
			// Only the first column of the cached expression is queried, or Name when the
			// expression has no comma.
			expression = index == -1 ? "Name" : expression.substring(0, index);
			criteria = criteria == null ? "" : " WHERE " + criteria;
			// The OR is appended after the whole criteria without parentheses, so DriveType=4 rows
			// are added regardless of the other conditions.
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
				// For Mounted Partition graphs, names of exactly three characters and names
				// starting with \\?\ are dropped.
				boolean isMountedGrph = oid.contains("Mounted Partition");
				List data = (List) partitionData.get("DISK_PARTITION");
				if (data != null && !data.isEmpty()) {
					Iterator itr = data.iterator();
					while (itr.hasNext()) {
						Map dataMap = (Map) itr.next();
						String dataVal = (String) dataMap.get(expression);
						if (dataVal != null) {
							if (isMountedGrph) {
								if (dataVal.length() == 3 || dataVal.startsWith("\\\\?\\")) {
									continue;
								}
							}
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
		return toRet;
	}


	/**
	 * Writes TYPE for the agent and mirrors it on a probe; getAgentTypeDetail names types 1, 2 and
	 * 3.
	 */
	public static boolean updateAgentType(String agentKey, int typeID) {
		if (agentKey == null || agentKey.equals("")) {
			return false;
		}
		try {

			UpdateQuery updateAgentMap = new UpdateQueryImpl("AgentObject");
			updateAgentMap.setCriteria(new Criteria(new Column("AgentObject", "AGENTKEY"), agentKey, 0));
			updateAgentMap.setUpdateColumn("TYPE", typeID);
			DataAccess.update(updateAgentMap);

			if (NmsUtil.isMSPProbe) {
							
				ITOMEEDataTransfer.getInstance().sendUpdateQuery(updateAgentMap, 385, 2);
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

		/**
		 * Removes the agent row and then clears its in-memory records: session, version,
		 * availability times, query-config checksum, upgrade entry and per-agent counters, and
		 * recounts the license. Pending requests are deleted first, and their failure does not
		 * stop the rest.
		 */
		public static boolean deleteAgentDetails(String agentKey){

		boolean res = false;
		if (agentKey == null || agentKey.equals("")) {
			return res;
		}
		try{
		
			try
			{
				AgentRequestHandler.getInstance().deleteAgentRequests(agentKey);
			}
			catch(Exception ae)
			{
				ae.printStackTrace();
			}

			// A non-numeric key throws here, before anything is deleted, and false is returned.
			Long agentKeyLong = Long.parseLong(agentKey);

            Criteria crit = new Criteria(new Column("AgentObject", "AGENTKEY"), agentKeyLong, 0);
			
			DataAccess.delete("AgentObject", crit);
			
			if (NmsUtil.isMSPProbe) {
						
				ITOMEEDataTransfer.getInstance().sendDeleteCriteria(crit, 385, 1);
			}
			
			// Set before the cache cleanup, so an exception there still returns true.
			res = true;
			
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

    /**
     * Detaches the agent from the given device and then either uninstalls or deletes it, recording
     * one audit entry either way. The MOID is taken from the argument or, when null, from the
     * device cache by name. An agent whose folded severity from getAgentDetails is 5 is reset to
     * type 1, unmapped and told to uninstall; any other agent is deleted outright.
     */
    public static void handleAgentDeletion(String agentDevName,String devMoid)
    {
        Properties properties = new Properties();
        properties.put("OPERATIONID", ""+OpManagerServerUtil.auditOperations.get("webclient.audit.agent.delete"));
        properties.put("TIME", ""+System.currentTimeMillis());
        properties.put("USERNAME", "System");
        properties.put("MOID", "-1");
        properties.put("LEVEL", 1);
        String agentKey = null;
        boolean isSucceed = false;
        try {
            properties.put("CLIENTADDRESS", com.adventnet.nms.util.NmsUtil.localHostName);

            // Caches keyed by device name are cleared only when a name is given.
            if(agentDevName != null) {
                AgentConstants.fileMonitorCache.remove(agentDevName);
                AgentConstants.folderMonitorCache.remove(agentDevName);
                ITOMAgentUtil.getInstance().removeAddPartitionForDevice(agentDevName);
                NetworkPathAPIUtil.getInstance().UnManageNetworkPathForAgent(agentDevName);
                // When both name and MOID are null, the key lookup below gets null and returns
                // null, which leads to the failure audit.
                if (devMoid == null) {
                    DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(agentDevName);
                    if (deviceCache != null) {
                        devMoid = String.valueOf(deviceCache.getMoID());
                    }
                }
            }
            // The agent is looked up by the MOID given or resolved from the name.
            agentKey = getAgentIDForDeviceMoid(devMoid);
            // Runs after the key lookup because it overwrites the MOID that lookup searched by,
            // and it runs even when no agent was found.
            removeDeviceMapping(devMoid);
            if(agentKey == null){
                AgentLogger.printLog(1,"[handleAgentDeletion::] Agent deletion Operation failed., unable to fetch agentKey for device: "+agentDevName);
            } else {
                ITOMCacheUtil.getInstance().remove("AgentZipPassword", agentKey);//NO I18N
                AgentRequestHandler.getInstance().removeQueryconfChecksum(agentKey);
                AgentDataProcessor.removeAgentCounters(agentKey);
                AgentStatusHandler.agentVsDevDownMap.remove(agentKey);
                // Only the normal pools' routing is dropped here; bulk routing is left to the
                // clear methods.
                agentVsThreadNameMappingTxt.remove(agentKey);
                agentVsThreadNameMappingZip.remove(agentKey);
                // getAgentDetails gives the folded severity, not the raw STATUS. An empty result
                // makes the get below return null and throw, which ends in the failure audit.
                Properties prop = getAgentDetails(agentKey);
                int agentStatus = Integer.parseInt(prop.get("status").toString());
                if(agentDevName == null){
                    agentDevName =(String)prop.get("hostName");
                }
                // Severity 5 covers raw statuses 5, 7, 8 and any other value outside 1 to 4 and 6.
                if(agentStatus == 5){
                    updateAgentType(agentKey, 1);
                    updateAgentMapping(agentKey,-5L);
                    AgentStatusHandler.updateAgentStatus(agentKey, "UNINSTALL",null);
                    AgentUtil.sendRequestType(agentKey, "DELETE_DEVICE");     // NO I18N
                    properties.put("DESCRIPTION", MessageFormat.format(com.adventnet.nms.util.NmsUtil.GetString("webclient.agent.audit.delete.success.up.monagent"), agentDevName));
                }else{
                    deleteAgentDetails(agentKey);
                    properties.put("DESCRIPTION",MessageFormat.format(com.adventnet.nms.util.NmsUtil.GetString("webclient.agent.audit.delete.success.down.monagent"),agentDevName));
                }
                AgentLogger.printLog(1,"[handleAgentDeletion::] Agent deletion Operation has done Successfully for Agent MappedDevice:"+agentDevName);
                isSucceed = true;
            }
        } catch (Exception ex) {
            AgentLogger.printErr(1,"[handleAgentDeletion::] Error has Occured during Agent deletion Operation for Agent MappedDevice:"+agentDevName,ex);
        }
        // The failure description names the device when one is known.
        if(!isSucceed){
            if(agentDevName != null){
                properties.put("DESCRIPTION",MessageFormat.format(com.adventnet.nms.util.NmsUtil.GetString("webclient.agent.audit.delete.failed"), agentDevName));
            }else {
                properties.put("DESCRIPTION", com.adventnet.nms.util.NmsUtil.GetString("webclient.agent.delete.failed"));
            }
        }
        // Written on success and failure alike.
        AuditUtil.getInstance().auditEntry(properties);
    }

    /**********************************************
     * @return Map
     * Returns the agent version map and two lists of agents:
     * 1.Installed agents
     * 2.Uninstalled agents
     */
    
    public static Map getAgentList(String selCustomerID){
        Map toRet = new HashMap();
        List validAgentList = new ArrayList();
        List unInstallAgentList = new ArrayList();
        boolean isCustomerNameNeeded = com.adventnet.nms.util.NmsUtil.isMSPCentral;
        try {
            Map agentVersionMap = AgentUpgradeHandler.getInstance().getCentralAgentVersion();
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));
            sqi.addSelectColumn(new Column("AgentObject", "*"));// NO I18N
            sqi.addSelectColumn(new Column("AgentVsMOMappings", "*"));// No I18N
            sqi.addSelectColumn(new Column("ManagedObject", "NAME"));// No I18N
            sqi.addSelectColumn(new Column("ManagedObject", "DISPLAYNAME"));// No I18N
            sqi.addSelectColumn(new Column("ManagedObject", "OWNERNAME"));// No I18N
            sqi.addSelectColumn(new Column("ManagedObject", "MOID"));// No I18N
            sqi.addSelectColumn(new Column("TopoObject", "NAME"));// No I18N
            sqi.addSelectColumn(new Column("TopoObject", "OWNERNAME"));// No I18N
            sqi.addSelectColumn(new Column("TopoObject", "IPADDRESS"));// NO I18N
            sqi.addJoin(new Join("AgentObject", "AgentVsMOMappings", new String[]{"AGENTKEY"}, new String[]{"AGENTID"}, 1));// No I18N
            sqi.addJoin(new Join("AgentVsMOMappings", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));// No I18N
            sqi.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, 1));
            // A customer of "-1" means no filter; when the filter applies, customer names are not
            // added because every row has the same one.
            if (com.adventnet.nms.util.NmsUtil.isMSPCentral && selCustomerID != null && !selCustomerID.equals("-1")) {
                sqi.setCriteria(new Criteria(new Column("AgentObject", "CUSTOMERNAME"), selCustomerID, 0));
                isCustomerNameNeeded = false;
            }
            DataObject dobj = DataAccess.get(sqi);
            Iterator agentItr = dobj.getRows("AgentObject");// No I18N
            Map probeIDVsProbeName = new HashMap();
            Map customerIDVsCustomerName = new HashMap();
            while(agentItr.hasNext()) {
                Map agentMap = new HashMap();
                Row agentRow = (Row) agentItr.next();
                String agentKey = ((Long) agentRow.get("AGENTKEY")).toString();// No I18N
                agentMap.put("AGENT_NAME", (String) agentRow.get("HOSTNAME"));// No I18N
                agentMap.put("AGENTKEY", agentKey);// No I18N
                Row agentVsMORow = dobj.getRow("AgentVsMOMappings", agentRow);
                // With no device row, the host name stands in for the display name and the default
                // mapping ID for the MOID.
                Row moRow = dobj.getRow("ManagedObject", agentVsMORow);
                if (moRow != null) {
                    agentMap.put("AGENT_MONAME", (String) moRow.get("NAME"));// No I18N
                    agentMap.put("AGENT_MODISPLAYNAME", (String) moRow.get("DISPLAYNAME"));// No I18N
                    agentMap.put("MOID", ((Long) moRow.get("MOID")).toString());// No I18N
                    Row agentIPRow = dobj.getRow("TopoObject", moRow);
                    if (agentIPRow != null) {
                        agentMap.put("MAPPED_IPADDRESS", (String) agentIPRow.get("IPADDRESS"));
                    } else {
                        agentMap.put("MAPPED_IPADDRESS", "");
                    }
                } else {
                    agentMap.put("MAPPED_IPADDRESS", "");
                    agentMap.put("AGENT_MODISPLAYNAME", (String) agentRow.get("HOSTNAME"));
                    if(agentVsMORow != null) {
                        agentMap.put("MOID", ((Long) agentVsMORow.get("DEFAULTMAPPINGID")).toString());// No I18N
                    }
                }
                // SimulateData mode reports every agent as status 5 with the current time.
                String status = SimulateData.getInstance().simulateAgent ? "5" : ((Integer) agentRow.get("STATUS")).toString();// No I18N
                agentMap.put("STATUS", status);// No I18N
                agentMap.put("STATUSMSG", getStatusMessage(status));// No I18N
                int type = (Integer) agentRow.get("TYPE");
                agentMap.put("AGENTTYPE", getAgentTypeDetail(type));   // No I18N
                Long lastUpdatedTime = SimulateData.getInstance().simulateAgent ?  System.currentTimeMillis() : getLastUpdateTimeFromCache(agentKey);// No I18N
                if(lastUpdatedTime <=0){
                    lastUpdatedTime = (Long) agentRow.get("LASTUPDATEDTIME");// No I18N
                }
                String lastUpdatedTimeStr = ReportUtil.getInstance().formatDefaultTime(lastUpdatedTime);
                agentMap.put("LASTUPDATEDTIME", lastUpdatedTimeStr);// No I18N

                String agentOS = agentRow.getString("OS");// No I18N
                String agentVersion= agentRow.getString("AGENT_VERSION");// No I18N
                // Upgrade state: 5 when the version equals the latest for its OS family, 1 when
                // below the mandatory version, otherwise 2; an unknown OS or version keeps 5. OS
                // names containing windows in any case use the Windows versions, all others the
                // Linux ones.
                String upgradeStatus = "5";// No I18N
                AgentGlobalSettingsUtil agentSettingsUtil = AgentGlobalSettingsUtil.getInstance();
                if(agentOS != null && agentVersion != null){
                    String latestVersion = null;
                    String mandatoryVersion = null;
                    if(agentOS.toLowerCase().contains("windows")){   // NO I18N
                        latestVersion = (String) agentVersionMap.get("winAgentVersion");
                        mandatoryVersion = agentSettingsUtil.getWindowsMandatoryVersion();
                    }else{
                        latestVersion = (String) agentVersionMap.get("linAgentVersion");
                        mandatoryVersion = agentSettingsUtil.getLinuxMandatoryVersion();
                    }
                    if(latestVersion != null && agentVersion.equals(latestVersion)){
                        upgradeStatus = "5";    // NO I18N
                    }else if(mandatoryVersion != null && !mandatoryVersion.isEmpty() && agentSettingsUtil.isVersionLessThan(agentVersion,mandatoryVersion)){
                        upgradeStatus = "1";   // NO I18N
                    }else {
                        upgradeStatus = "2";   // NO I18N
                    }
                }
                agentMap.put("UPGRADE_STATUS", upgradeStatus);  // NO I18N
                agentMap.put("AGENT_OS", agentOS);// NO I18N
                agentMap.put("VERSION", agentVersion);// NO I18N

                // Names are cached per ID in local maps, so each probe or customer is looked up
                // once per call.
                if(com.adventnet.nms.util.NmsUtil.isMSPCentral) {
                    long probeID = (long)agentRow.get("PROBEID");// No I18N
                    String customerID =  agentRow.getString("CUSTOMERNAME");// No I18N
                    if(!probeIDVsProbeName.containsKey(probeID)){
                        probeIDVsProbeName.put(probeID, OpmeeHandler.getInstance().getProbeDisplayName(probeID));
                    }
                    agentMap.put("PROBENAME", probeIDVsProbeName.get(probeID));// No I18N

                    if(isCustomerNameNeeded){
                        if(!customerIDVsCustomerName.containsKey(customerID)){
                            customerIDVsCustomerName.put(customerID,OpmeeHandler.getInstance().getCustomerName(customerID));
                        }
                        agentMap.put("CUSTOMERNAME", customerIDVsCustomerName.get(customerID));// No I18N
                    }
                }

                // Status 1 rows go only to the uninstalled list.
                if(status.equals("1")) {
                    unInstallAgentList.add(agentMap);
                    continue;
                }
                validAgentList.add(agentMap);
            }
            toRet.put("agentVersionMap", agentVersionMap);
            toRet.put("installedAgents", validAgentList);
            toRet.put("uninstalledAgents", unInstallAgentList);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }
    
    
    
    /*********************************************************
     * Returning Agent Type String for type given by int number
     */
    
    public static String getAgentTypeDetail(int type){
         String agentType = "";
         if(type == 1){
            agentType = "Idle Agent";
         } else if(type == 2){
            agentType = "Log File Agent";
         } else if(type == 3){
            agentType = "Monitoring Agent"; 
         }
         return agentType;
    } 
    
    /**********************************************************
     *   GETTING HOSTNAMES OF ALL AGENTS THAT ARE NOT UNINSTALLED
     *  
     */
    
    
    public static List getAllAgentHostNames(){
        List toRet = new ArrayList();
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));
            sqi.addSelectColumn(new Column("AgentObject", "AGENTKEY"));// NO I18N
            sqi.addSelectColumn(new Column("AgentObject", "STATUS"));  // NO I18N
            sqi.addSelectColumn(new Column("AgentObject", "HOSTNAME"));  // NO I18N
            DataObject dobj = DataAccess.get(sqi);
            Iterator agentItr = dobj.getRows("AgentObject");      // No I18N
            while(agentItr.hasNext()) {
                Row agentRow = (Row) agentItr.next();
               int status = (int) agentRow.get("STATUS");// No I18N
               if(status != 1){
                   Map agentMap = new HashMap();
                    String agentKey = ((Long) agentRow.get("AGENTKEY")).toString();// No I18N
                    String hostName = (String) agentRow.get("HOSTNAME");//NO I18N
                    agentMap.put("agentKey", agentKey);
                    agentMap.put("deviceName", hostName);
                    toRet.add(agentMap);
               }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return toRet;
   
   }

    /**
     * Decides whether discovering a device reported by an agent may go ahead. Any existing node
     * matching by name, IP (main or listed), display name when unique system names are on, or DNS
     * name blocks it, unless the match is an agent-monitored device with the same DNS name or a
     * known serial number, or auto-mapping finds an agentless device with the same serial number
     * or the same DNS name and IP. Null or empty name or IP returns null.
     */
    public static Map allowAgentDevDiscovery(String deviceName,String ipaddress,String displayName,String ipAddressList,String serialNo){

        if (deviceName == null || deviceName.equals("") || ipaddress == null || ipaddress.equals("")){
            return null;
        }

        Map resultMap = new HashMap();
        resultMap.put("canProceedDiscover","true"); // default true

        Properties deviceProps = DiscoveryUtil.getInstance().getDeviceNameAndDisplayNameVIAAgent(displayName,deviceName);
        deviceName = deviceProps.getProperty("DeviceName",deviceName);
        displayName = deviceProps.getProperty("DisplayName",displayName);

        String domainName = com.adventnet.nms.util.NetWatchUtil.getDomainName("");
        String opmObjName = com.adventnet.nms.util.NetWatchUtil.getRealName(deviceName, domainName).toLowerCase().trim();
        // Extra IPs arrive comma-separated with spaces removed, so a list like "a, b" becomes [a,
        // b].
        List<String> ipAddrList = (ipAddressList != null && !ipAddressList.equals("")) ? Arrays.asList(ipAddressList.replace(" ", "").split(",")) : new ArrayList<>(); //No I18N
        String ipAddrName = "";
        ResultSet rs = null;
        PreparedStatement stmt = null;
        int queryIndex = 0;
        try {
            String query = " Select AGENTTYPE,OpManagerObject.NAME,Node.DNSNAME,TopoObject.IPADDRESS from TopoObject "+		// No I18n
                    " INNER JOIN ManagedObject ON TopoObject.NAME = ManagedObject.NAME "+ // No I18n
                    " INNER JOIN OpManagerObject ON ManagedObject.NAME = OpManagerObject.NAME "+ // No I18n
                    " INNER JOIN Node ON ManagedObject.NAME=Node.NAME "+   // No I18n
                    " LEFT JOIN PollerToDeviceMapping ON PollerToDeviceMapping.DEVICEMOID = ManagedObject.MOID "+      // No I18n
                    " where PollerToDeviceMapping.POLLERID IS NULL and (ManagedObject.NAME like ?";     // No I18n
            // ipaddress was already checked non-empty, so this block always runs; it adds one
            // placeholder per listed IP after the main one.
            if(ipaddress != null && !ipaddress.equals("")){
                query += " OR ManagedObject.NAME = ? OR IPADDRESS in (?";     // No I18n
                ipAddrName =  com.adventnet.nms.util.NetWatchUtil.getRealName(ipaddress, domainName).toLowerCase().trim();
                if(!ipAddrList.isEmpty()) {
                    for(int i=0;i<ipAddrList.size();i++){
                        query += ",?"; //NO I18N
                    }
                }
                query += ")"; // No I18N
            }
            // The same condition guards the setString below, keeping placeholders and parameters
            // in step.
            if(DiscoveryUtil.uniqueSysName && !displayName.equals("")) {
                query += " OR ManagedObject.DISPLAYNAME = ?";
            }
            query += " OR Node.DNSNAME = ?";    // No I18N
            // AND binds tighter than OR, so ISNODE='true' applies only to the DNSNAME test inside
            // the parentheses.
            query += "  AND ISNODE='true')"; // No I18N
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            // Parameters are set in the order the placeholders were appended: name pattern, real
            // IP name, IP, each listed IP, display name, DNS name.
            stmt.setString(++queryIndex, opmObjName);
            if(ipaddress != null && !ipaddress.equals("")) {
                stmt.setString(++queryIndex, ipAddrName);
                stmt.setString(++queryIndex, ipaddress);
                if(!ipAddrList.isEmpty()){
                    for(int i = 0;i<ipAddrList.size();i++){
                        stmt.setString(++queryIndex, ipAddrList.get(i));
                    }
                }
            }
            if(DiscoveryUtil.uniqueSysName && !displayName.equals("")) {
                stmt.setString(++queryIndex, displayName);
            }
            stmt.setString(++queryIndex, deviceName);
            rs = stmt.executeQuery();
            while(rs.next())
            {
                // Any matching row blocks by default; the checks below may reopen it, and a break
                // keeps the first row that does.
                resultMap.put("canProceedDiscover","false");
                String agentTypeInDB = rs.getString("AGENTTYPE");	// NO I18N
                String devMoNameInDB = rs.getString("NAME");	// NO I18N
                String dnsNameInDB = rs.getString("DNSNAME");	// NO I18N
                String ipAddrInDB = rs.getString("IPADDRESS");	// NO I18N
                // For agent-monitored rows, the same DNS name or a device already holding this
                // serial number counts as a reinstall; otherwise the old DNS name is recorded and
                // the row keeps blocking.
                if("MON-AGENT".equalsIgnoreCase(agentTypeInDB))	// NO I18N
                {
                    String devNameFromSerialNo =  CustomFieldsDBUtil.getInstance().getMONameUsingSerialNo(serialNo);
                    if(deviceName.equalsIgnoreCase(dnsNameInDB))
                    {
                        resultMap.put("canProceedDiscover","true");
                        resultMap.put("reinstall","true");	// NO I18N
                        AgentLogger.printLog(1,"OPMAGENT-DEVICE DISCOVERY::ReInstall-Agent Case - Going to trigger Network Discovery for Already Existing Agent Monitored Device "+devMoNameInDB);	// NO I18N
                        break;
                    }
                    else if(devNameFromSerialNo != null)
                    {
                        resultMap.put("canProceedDiscover","true");
                        resultMap.put("reinstall","true");	// NO I18N
                        resultMap.put("existDevName", devNameFromSerialNo);	// NO I18N
                        AgentLogger.printLog(1,"OPMAGENT-DEVICE DISCOVERY::ReInstall-Agent Case - Going to trigger Network Discovery for Already Existing Agent Monitored Device "+devNameFromSerialNo);	// NO I18N
                        break;
                    }
                    else
                    {
                        resultMap.put("oldDNSName",dnsNameInDB);
                    }
                }
                else
                {
                    // Agentless rows reopen discovery only while auto-mapping is enabled.
                    if(AgentDiscoveryHandler.isAgentAutoMappingEnabled)
                    {
                        String serialNoInDB = CustomFieldsDBUtil.getInstance().getSerialNoCFsForDevice(devMoNameInDB);
                        // serialNo must not be null on this path; an empty serial number never
                        // matches.
                        if(!serialNo.isEmpty() && serialNo.equalsIgnoreCase(serialNoInDB))
                        {
                            resultMap.put("canProceedDiscover", "true");	// NO I18N
                            resultMap.put("existDevName", devMoNameInDB);	// NO I18N
                            AgentLogger.printLog(1,"OPMAGENT-DEVICE DISCOVERY::Fresh Agent-Existing Device Mapping case - Going to trigger Network Discovery for Already Existing AgentLess Device "+devMoNameInDB);	// NO I18N
                            break;
                        }
                        else if(deviceName.equalsIgnoreCase(dnsNameInDB) && (ipaddress.equalsIgnoreCase(ipAddrInDB) || ipAddrList.contains(ipAddrInDB)))
                        {
                            resultMap.put("canProceedDiscover", "true");	// NO I18N
                            resultMap.put("existDevName", devMoNameInDB);	// NO I18N
                            AgentLogger.printLog(1,"OPMAGENT-DEVICE DISCOVERY::Fresh Agent-Existing Device Mapping case - Going to trigger Network Discovery for Already Existing AgentLess Device "+devMoNameInDB);	// NO I18N
                            break;
                        }
                    }
                }
            }
        } catch(Exception e){
            // An error blocks discovery.
            resultMap.put("canProceedDiscover","false");
            AgentLogger.printErr(1, "OPMAGENT-DEVICE DISCOVERY:: Error Occured on identifying whether the agent device is Already exists in OpManager: device :"+deviceName,e);	// NO I18N
        }
        finally
        {
            try 
            {
                if (rs != null) 
                {
                    rs.close();
                }
            } 
            catch (Exception re) 
            {
                re.printStackTrace();
            }
            try 
            {
                if (stmt != null) 
                {
                    stmt.close();
                }
            } 
            catch (Exception se) 
            {
                se.printStackTrace();
            }
        }
        return resultMap;
    }

    /**
     * Maps each agent not in status 1 to its OS, using Windows when the OS is not recorded.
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
                if (status != 1)
                {
                    String agentKey = ((Long)agentRow.get("AGENTKEY")).toString();
                    String agentResType = agentRow.getString("OS");
                    // The Windows default also decides how updateStandByServerDetails-style
                    // callers treat an agent with no OS recorded.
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
     * Returns the keys of agents selected by the STATUS and MANAGED criteria, joined through their
     * mapping to the managed object.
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
    
    /**
     * Maps the agent to the device first and sets TYPE 3, named Monitoring Agent by
     * getAgentTypeDetail, only if that succeeded.
     */
    public static boolean updateAgentTypeAndMoMapping(String agentKey, Long mappedDevMoid) {
        if(updateAgentMapping(agentKey, mappedDevMoid))
        {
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
               if (rs.next())
               {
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

       /**
        * Returns the cached time as a long, or 0 when the agent has no entry or the value is not a
        * number; callers treat 0 or less as a sign to read the database instead.
        */
       public static long getLastUpdateTimeFromCache(String agentKey) {
        long ret = 0;
        String lastUpdatedTime = (String)AgentAvailabilityHandler.agentVsTimeMap.get(agentKey);
        try {
            if (lastUpdatedTime != null) {
                ret = Long.valueOf(lastUpdatedTime);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Returns device name, display name with IP, and status for agents selected by the STATUS,
     * TYPE and OS criteria, sorted by display name. A row that cannot be read is logged and
     * skipped, while query errors go to the caller.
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
        SortColumn dsSort = new SortColumn("ManagedObject", "DISPLAYNAME", true);
        sqi.addSortColumn(dsSort);
        DataObject dobj = DataAccess.get(sqi);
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
     * Returns the overall collection interval in minutes for the agent's device: 1 when there is
     * no key or device, 1440 for a device flagged as an availability node, otherwise the smallest
     * active CLI or SPOLL period divided by 60. Example: periods 300 and 900 give 5.
     */
    public static int getDataCollPollIntervalForItomAgent(String agentKey) {
        int pollPeriod = 1;
        String devMoName = null;
        if (agentKey != null && !"".equals(agentKey)) {
            devMoName = getDeviceNameForAgentKey(agentKey);
            if (devMoName == null) {
                return pollPeriod;
            }
            DeviceCache device = DeviceCacheHandler.getInstance().getDevice(devMoName);
            // The availability-node check comes before the query, so such devices never read their
            // PD periods.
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
                // With no matching PD, MIN gives NULL, getInt gives 0 and the result is 0.
                if (rs.next()) {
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
     * True when the agent mapped to this MOID has TYPE 2, named Log File Agent by
     * getAgentTypeDetail; only the first row is read.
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
     * Finds agent-monitored nodes matching by IP, DNS name, serial number or the serial-number
     * custom field, plus display name when unique system names are on. The isPgSQL/isKingbase path
     * uses ILIKE and the isMSSQL path LIKE. The custom field column comes from the SerialNumber
     * alias and is placed into the SQL text.
     */
    public static List getMoNameForInventoryMatch(String serialNo, String dnsName, String displayName, String ipAddress) {
        List moNameList = new ArrayList();
        try {
            String serialNoAliasName = (String) OpManagerServerUtil.fieldAlaisNames.get("SerialNumber");
            StringBuilder query = new StringBuilder();
            ITOMDBParamUtil itomdbParamUtil = ITOMDBParamUtil.getInstance();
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
            // Uses the same condition as the bind below, so the fifth placeholder exists exactly
            // when it is bound.
            if (DiscoveryUtil.uniqueSysName && !displayName.equals("")) {
                if (itomdbParamUtil.isPgSQL() || ITOMDBParamUtil.getInstance().isKingbase()) {
                    query.append(" OR ManagedObject.DISPLAYNAME ILIKE ?");
                } else if (itomdbParamUtil.isMSSQL()) {
                    query.append(" OR ManagedObject.DISPLAYNAME LIKE ?");
                }
            }
            // Closes the OR group, so ISNODE applies to every match.
            query.append(" ) AND ISNODE=\'true\'");
            AgentLogger.printRegLog(3, "VM Clone Identification - Inventory Match Query : " + query.toString());
            ResultSet rs = null;
            PreparedStatement stmt = null;
            try {
                // Binds in placeholder order: IP, DNS name, serial number twice, then display name
                // when that clause was added.
                stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query.toString());
                stmt.setString(1, ipAddress);
                stmt.setString(2, dnsName);
                stmt.setString(3, serialNo);
                stmt.setString(4, serialNo);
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
