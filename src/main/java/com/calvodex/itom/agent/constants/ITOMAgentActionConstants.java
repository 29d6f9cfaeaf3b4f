/*
 * Maps request-type strings to ServerAgentWMSActions values in a static table filled once when the
 * class loads. Several request names share an action: both stop requests map to STOP_MONITORING,
 * and every server, port, VIP and protocol change maps to FETCH_FAILOVER_CONFIG.
 */
package com.calvodex.itom.agent.constants;

import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.site24x7.plus.server.util.enums.ServerAgentWMSActions;

import java.util.HashMap;
import java.util.Map;

public class ITOMAgentActionConstants {
    /**
     * A plain HashMap filled only in the static block below. A lookup for an unlisted request type
     * returns null.
     */
    public static final Map<String, ServerAgentWMSActions> OPMREQ_VS_ITOMREQ_MAP = new HashMap<>();
    static
    {
        try
        {
            // UNMANAGE_DEVICE and DEVICE_DOWNTIME both map to STOP_MONITORING, so a reverse lookup
            // from action to request is not unique.
            OPMREQ_VS_ITOMREQ_MAP.put("UNMANAGE_DEVICE", ServerAgentWMSActions.STOP_MONITORING);
            OPMREQ_VS_ITOMREQ_MAP.put("DEVICE_DOWNTIME", ServerAgentWMSActions.STOP_MONITORING);
            OPMREQ_VS_ITOMREQ_MAP.put("START_MONITORING", ServerAgentWMSActions.START_MONITORING);
            OPMREQ_VS_ITOMREQ_MAP.put("DOWNLOAD_QUERYCONF", ServerAgentWMSActions.START_MONITORING);
            OPMREQ_VS_ITOMREQ_MAP.put("POLL_INTERVAL", ServerAgentWMSActions.POLL_INTERVAL);
            OPMREQ_VS_ITOMREQ_MAP.put("DELETE_MONITORING", ServerAgentWMSActions.DELETE_MONITORING);
            OPMREQ_VS_ITOMREQ_MAP.put("UPDATE_CONFIG", ServerAgentWMSActions.UPDATE_CONFIG);
            OPMREQ_VS_ITOMREQ_MAP.put("UPDATE_METRIC_PROFILE", ServerAgentWMSActions.UPDATE_METRIC_PROFILE);
            // Both process requests map to the same CL_DPS action.
            OPMREQ_VS_ITOMREQ_MAP.put("DISCOVER_PROCESS", ServerAgentWMSActions.CL_DPS);
            OPMREQ_VS_ITOMREQ_MAP.put("ACTIVE_PROCESS", ServerAgentWMSActions.CL_DPS);
            OPMREQ_VS_ITOMREQ_MAP.put("RESTART_AGENT", ServerAgentWMSActions.AGENT_RESTART);
            OPMREQ_VS_ITOMREQ_MAP.put("AGENT_UPGRADE", ServerAgentWMSActions.AGENT_UPGRADE);
            OPMREQ_VS_ITOMREQ_MAP.put("REDISCOVER_DEVICE", ServerAgentWMSActions.FETCH_SERVER_INVENTORY);
            OPMREQ_VS_ITOMREQ_MAP.put("MAPPING_DEVICE", ServerAgentWMSActions.FETCH_SERVER_INVENTORY);
            OPMREQ_VS_ITOMREQ_MAP.put("DELETE_DEVICE", ServerAgentWMSActions.UNINSTALL_AGENT);
            // Five configuration-change requests, plus FETCH_FAILOVER_CONFIG itself, all map to
            // the failover-config fetch action.
            OPMREQ_VS_ITOMREQ_MAP.put("SERVER_CONFIG_UPDATE", ServerAgentWMSActions.FETCH_FAILOVER_CONFIG);
            OPMREQ_VS_ITOMREQ_MAP.put("SEC_SERVER_INFO", ServerAgentWMSActions.FETCH_FAILOVER_CONFIG);
            OPMREQ_VS_ITOMREQ_MAP.put("WEBPORT_UPDATE", ServerAgentWMSActions.FETCH_FAILOVER_CONFIG);
            OPMREQ_VS_ITOMREQ_MAP.put("SERVER_VIP_UPDATE", ServerAgentWMSActions.FETCH_FAILOVER_CONFIG);
            OPMREQ_VS_ITOMREQ_MAP.put("SECURE_PROTOCOL_UPDATE", ServerAgentWMSActions.FETCH_FAILOVER_CONFIG);
            OPMREQ_VS_ITOMREQ_MAP.put("FETCH_FAILOVER_CONFIG", ServerAgentWMSActions.FETCH_FAILOVER_CONFIG);

        }
        catch (Exception e)
        {
            // If a put throws, the failure is logged and the map keeps only the entries added
            // before it.
            ITOMAgentLogger.printErr(1,"[ITOMAgent Module DC Initialization], Exception occured while populating DC Oids.",e);
        }
    }
}
