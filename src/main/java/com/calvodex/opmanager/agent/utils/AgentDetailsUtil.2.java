package com.calvodex.opmanager.agent.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.agent.AgentDataProcessor;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The counters, agent-to-thread maps and thread caches are static, so every instance routes files
 * through the same worker pools.
 */
public class AgentDetailsUtil {
    private static int fDThreadIdTxt, fDThreadIdZip, dataProcessingThreadCount, dataProcessingThreadCountHuge;

    private static int fDThreadIdTxtHuge, fDThreadIdZipHuge;
    /**
     * agentVsThreadNameMapping maps an agent key to a thread name, and dumperThreadCache maps a
     * thread name to its thread.
     */
    private static Map agentVsThreadNameMappingZip, dumperThreadCacheZip;

    private static Map agentVsThreadNameMappingZipHuge,
            dumperThreadCacheZipHuge;

    /**
     * Round-robin id in 1..dataProcessingThreadCount. It starts at 1, and with a count of 3 it
     * returns 1, 2, 3, 1, ...
     */
    private synchronized int getFDThreadIdTxt() {
        if (fDThreadIdTxt < dataProcessingThreadCount) {
            fDThreadIdTxt++;
        } else {
            fDThreadIdTxt = 1;
        }
        return fDThreadIdTxt;
    }

    private synchronized int getFDThreadIdTxtHuge() {
        if (fDThreadIdTxtHuge < dataProcessingThreadCountHuge) {
            fDThreadIdTxtHuge++;
        } else {
            fDThreadIdTxtHuge = 1;
        }
        return fDThreadIdTxtHuge;
    }

    private synchronized int getFDThreadIdZip() {
        if (fDThreadIdZip < dataProcessingThreadCount) {
            fDThreadIdZip++;
        } else {
            fDThreadIdZip = 1;
        }
        return fDThreadIdZip;
    }

    private synchronized int getFDThreadIdZipHuge() {
        if (fDThreadIdZipHuge < dataProcessingThreadCountHuge) {
            fDThreadIdZipHuge++;
        } else {
            fDThreadIdZipHuge = 1;
        }
        return fDThreadIdZipHuge;
    }

    public void addZipFilesInThreadQueue(String canonicalfileName, boolean isBulkData) {
        try {
            // This is counted before any check, so it includes files that are later rejected.
            AgentDataProcessor.filesInQueue_zip++;
            if (canonicalfileName.endsWith(".zip")) {
                // The agent key is the second-to-last "_" segment, or the third-to-last when that
                // segment is "Upload". For example, "x_123_5.zip" gives "123", and
                // "x_123_Upload_5.zip" also gives "123". A name with no "_" makes the index
                // negative; that exception is caught below and counted as a failure.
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
                        if (isBulkData && AgentDataProcessor.isHugeDataProcessorEnabled) {

                            String threadName = (String) agentVsThreadNameMappingZipHuge.get(agentKey);

                            FileDumperThreadZipHuge thread = null;

                            // This follows the same pinning and round-robin rules as the regular
                            // pool, but is sized by dataProcessingThreadCountHuge.
                            if (threadName == null && dumperThreadCacheZipHuge.size() < dataProcessingThreadCountHuge) {
                                thread = new FileDumperThreadZipHuge("OPMAgent_FileDumperThreadZipHuge_"
                                        + getFDThreadIdZipHuge());
                                thread.addToFilesList(canonicalfileName);
                                agentVsThreadNameMappingZipHuge.put(agentKey, thread.getName());
                                dumperThreadCacheZipHuge.put(thread.getName(), thread);
                                thread.start();
                            } else {
                                if (threadName == null) {
                                    threadName = "OPMAgent_FileDumperThreadZipHuge_" + getFDThreadIdZipHuge();
                                    agentVsThreadNameMappingZipHuge.put(agentKey, threadName);
                                }
                                thread = (FileDumperThreadZipHuge) dumperThreadCacheZipHuge.get(threadName);
                                thread.addToFilesList(canonicalfileName);
                                synchronized (thread.waitForFilesToAdd) {
                                    thread.waitForFilesToAdd.notifyAll();
                                }
                            }
                        } else {
                            String threadName = (String) agentVsThreadNameMappingZip.get(agentKey);

                            FileDumperThreadZip thread = null;

                            // Each agent stays pinned to one thread name, so all of its files go
                            // to the same thread in arrival order. A new thread is started only
                            // for an unmapped agent while the pool is below
                            // dataProcessingThreadCount.
                            if (threadName == null && dumperThreadCacheZip.size() < dataProcessingThreadCount) {
                                thread = new FileDumperThreadZip("OPMAgent_FileDumperThreadZip_" + getFDThreadIdZip());
                                thread.addToFilesList(canonicalfileName);
                                agentVsThreadNameMappingZip.put(agentKey, thread.getName());
                                dumperThreadCacheZip.put(thread.getName(), thread);
                                thread.start();
                            } else {
                                // The pool is full here, so the next round-robin id names a thread
                                // that already exists. The first dataProcessingThreadCount
                                // creations took ids 1..count in order, which only holds while
                                // that count stays unchanged.
                                if (threadName == null) {
                                    threadName = "OPMAgent_FileDumperThreadZip_" + getFDThreadIdZip();
                                    agentVsThreadNameMappingZip.put(agentKey, threadName);
                                }
                                thread = (FileDumperThreadZip) dumperThreadCacheZip.get(threadName);
                                thread.addToFilesList(canonicalfileName);
                                // The thread already exists and may be waiting for work, so it is
                                // woken here. A newly created thread is started instead.
                                synchronized (thread.waitForFilesToAdd) {
                                    thread.waitForFilesToAdd.notifyAll();
                                }
                            }
                            // Only the regular path records the file in the per-agent queued
                            // count.
                            AgentDataProcessor.incrementAgentZipFilesInQueue(agentKey);
                        }
                    } else {
                        AgentDataProcessor.processingFailedCount_zip++;
                        AgentLogger
                                .printLog(1,
                                        "[addZipFilesInThreadQueue]:: Agent with agentkey " + agentKey
                                                + " is not present in cache and hence skipping file Process!!!");
                        // A file for an agent that is not cached is deleted. Non-zip names and
                        // non-numeric keys are only counted and logged.
                        new File(canonicalfileName).delete();
                    }
                } else {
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
     * This returns empty Properties for a null or empty key, for a non-numeric key (the parse
     * fails and the exception is caught) or when no row matches. Some values are stored as Long or
     * Integer, so callers must read them with get(), since getProperty() returns null for
     * non-String values.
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
                // The LEFT JOIN can return one row per mapping. Each row overwrites the same keys,
                // so the last row wins.
                while (rs.next()) {
                    outputProps.put("agentKey", agentKey);
                    outputProps.put("hostName", rs.getString("HOSTNAME"));
                    // map the agent status to a severity
                    String status = rs.getString("STATUS");
                    // Status 1, 2 or 6 maps to severity 1, 3 to 2, 4 to 3, and anything else to 5.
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
                    long lastUpdatedTime = getLastUpdateTimeFromCache(agentKey);
                    // The cached time is preferred, and the stored column is used only when the
                    // cache gives no positive value.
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
                    // getLong returns 0 for SQL NULL, so agents without a mapping skip the device
                    // lookup. A device missing from the cache leaves the name keys absent.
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

    public static String getAgentSessionId(String agentKey) {
        // This stays "" when no row matches or the lookup fails.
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

    public static Map getNotMappedAgentList() {

        Map devicesMap = new LinkedHashMap();
        String wmiDevQry;
        ResultSet rs = null;
        // These are agents whose mapping has a negative MOID, ordered by FULLNAME. The
        // LinkedHashMap keeps that order, keyed by AGENTKEY.
        wmiDevQry = new String(
                "select * from AgentObject join AgentVsMOMappings on AgentObject.AGENTKEY=AgentVsMOMappings.AGENTID and MOID < 0 "
                        + "ORDER BY FULLNAME");

        int prepareStmtForWMIDevicesQueryID = NmsUtil.relapi.getPreparedStatementID(wmiDevQry);

        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForWMIDevicesQueryID);
        try {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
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
            // The pooled statement is handed back even when the query fails.
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return devicesMap;
    }

    public static Map getNotMappedDeviceList() {

        Map devicesMap = new LinkedHashMap();
        String monitorEntityQry;
        ResultSet rs = null;
        // The query selects devices with no poller assignment and not already mapped to an agent
        // (MOID>0). They must be from a listed server vendor, or be a Nutanix, VMware or Proxmox
        // VM. Hypervisor hosts, clusters and vCenter entries are always excluded. Results are
        // ordered by DISPLAYNAME.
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
                // A device is left out only when OpenFW is enabled, agent migration is disabled
                // for OpenFW devices, and this MOID is an OpenFW device.
                if (!(OpenFWUtil.getInstance().isOpenFWEnabled()
                        && OpenFWUtil.getInstance().isAgentMigrationDisabledForOpenFWDevices() && OpenFWUtil
                            .getInstance().isOpenFWDevice(rs.getLong("MOID")))) {
                    // The value format is "DISPLAYNAME[IPADDRESS]".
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
     * startLimit and endLimit are 1-based and inclusive. A previousPage or nextPage of 0 means
     * there is no such page. A totalCount of 0 sets every field to 0, including NoOfPages.
     */
    public static Properties getPageParameters(int totalCount, int limit, int currentPage) {
        Properties PageParams = new Properties();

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
        // Page 0 is treated as the first page.
        if (currentPage == 0) {
            currentPage = 1;
        }
        int startLimit = 0;
        int endLimit = 0;

        if (totalCount > limit) {
            // This is a ceiling division. For example, totalCount 25 with limit 10 gives 3 pages.
            maxPages = totalCount / limit;
            if ((totalCount % limit) != 0) {
                maxPages++;
            }
            // A page past the end is clamped to the last page.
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
                // For example, with 25 items and limit 10, page 3 gives startLimit 21 and endLimit
                // 25, the real total rather than 30.
                startLimit = (previousPage * limit) + 1;
                endLimit = totalCount;
            } else {
                previousPage = currentPage - 1;
                nextPage = currentPage + 1;
                // For example, with limit 10, page 2 gives startLimit 11 and endLimit 20.
                startLimit = (previousPage * limit) + 1;
                endLimit = startLimit + limit - 1;
            }
        } else {
            // Everything fits on one page, so the requested page is ignored.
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

}
