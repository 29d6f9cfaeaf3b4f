/*
 * Turns an agent's inventory report into a Properties set and passes it to RegisterAgentImpl to
 * update the agent record. processInventoryData first fills host, DNS, size, address and OS fields
 * from inventoryInput. It then adds a discovery type taken from pending agent requests. A "-"
 * value in the inventory is treated as absent: it leaves the matching property unset or the domain
 * unused. Failures are logged, not rethrown.
 */
package com.calvodex.itom.agent.servletImpl;

import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.RegisterAgentImpl;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.site24x7.plus.client.api.handler.InventoryReceiverHandler;
import com.site24x7.plus.server.util.S247ServerUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class ITOMAgentInventoryReceiverImpl extends InventoryReceiverHandler {

    @Override
    public void setLogRequestId() {
        ITOMAgentRequestProcessor.incrementReqCount();
    }

    @Override
    public void logJSONDataForDebugging(JSONObject data) {
        ITOMAgentLogger.printLog(4,"[ITOMAgentInventoryReceiver]:: data - "+data);
    }

    @Override
    public void processInventoryData() {
        // Built fresh for each report. If setDevInventoryProps throws, updateAgentProps is never
        // reached.
        Properties agentProps = new Properties();
        try {
            setDevInventoryProps(agentProps);
            setRequestDetails(agentProps);
            RegisterAgentImpl.getInstance().updateAgentProps(agentReqObject.getAgentKey(), agentProps);
        } catch (Exception ex) {
            ITOMAgentLogger.printErr(1,"[ITOMAgentInventoryReceiver]:: Error Occured while Processing the Inventory Data Received!!! - AgentKey : "+agentReqObject.getAgentKey()+" device : "+agentProps.getProperty("monagentDNS"),ex);
        }
    }
    /**
     * Derives the short host name (monagentID) and the qualified name (monagentDNS). For example,
     * host "web1.corp.local" with domain "corp.local." gives monagentID "web1" and monagentDNS
     * "web1.corp.local". Host "web1" with domain "corp.local" keeps monagentID "web1" and appends
     * the domain to give monagentDNS "web1.corp.local".
     */
    private void setDevInventoryProps(Properties agentProps){
        String monAgentKey = agentReqObject.getAgentKey();
        String domainName=inventoryInput.getDomainName();
        String agentHost=inventoryInput.getHostName();
        String dnsName = inventoryInput.getHostName();
        if(!"-".equals(domainName)){
            // A trailing dot is stripped first so the suffix test below matches host names written
            // without it.
            if(S247ServerUtil.isNotEmpty(domainName) && domainName.charAt(domainName.length()-1) == '.'){
                domainName=domainName.substring(0,domainName.length()-1);
            }
            if(S247ServerUtil.isNotEmpty(domainName)) {
                if(agentHost.endsWith("."+domainName)){
                    agentHost=agentHost.substring(0,agentHost.length()-(domainName.length()+1));
                }else {
                    dnsName=dnsName+"."+domainName;
                }
            }
        }
        agentProps.setProperty("monagentKey",monAgentKey);
        agentProps.setProperty("agentUniqueID",monAgentKey);
        agentProps.setProperty("monagentDNS",dnsName);
        agentProps.setProperty("monagentID",agentHost);
        agentProps.setProperty("ramSize",String.valueOf((long) inventoryInput.getRamsizeMb()));
        // Disk size is divided by 1024 with integer division, so 51199 MB is stored as "49".
        agentProps.setProperty("diskSize",String.valueOf(inventoryInput.getDiskTotalSizeMB().longValue()/1024L));
        agentProps.setProperty("IpAddress",inventoryInput.getPrimaryIp());
        agentProps.setProperty("osName", AgentUtil.getAgentProperty(monAgentKey,"OS").toString());
        // timeDiff is the gap in milliseconds between server time and the reported collection
        // time. It is set only when a positive collection time was sent; for example, data
        // collected 1500 ms ago gives "1500".
        if(inventoryInput.getCollectionTime()>0){
            agentProps.setProperty("timeDiff",String.valueOf(System.currentTimeMillis()-inventoryInput.getCollectionTime()));
        }
        if(!"-".equals(inventoryInput.getSerialNo())){
            agentProps.setProperty("serialNo",inventoryInput.getSerialNo());
        }
        if(!"-".equals(inventoryInput.getIpaddress())){
            agentProps.setProperty("ipAddressList",inventoryInput.getIpaddress());
        }
        agentProps.setProperty("ITOMLinuxAgent","true");
    }
    private void setRequestDetails(Properties agentProps){
        // MAPPING_DEVICE wins over REDISCOVER_DEVICE when both are pending. For a rediscovery, the
        // first request id in its list becomes reDiscoverId. Errors are logged here, so the device
        // properties are still saved without a discovery type.
        String []reqTypes = {"MAPPING_DEVICE", "REDISCOVER_DEVICE"};
        try {
            Map reqMap = AgentRequestHandler.getInstance().getRequestIdforAgentReqTypes(reqTypes, agentReqObject.getAgentKey());
            if(!reqMap.isEmpty()) {
                if (reqMap.containsKey("MAPPING_DEVICE")) {
                    agentProps.setProperty("agentDiscoverType", "MAPPING_DEVICE");
                } else if (reqMap.containsKey("REDISCOVER_DEVICE")) {
                    agentProps.setProperty("agentDiscoverType", "REDISCOVER_DEVICE");
                    agentProps.setProperty("reDiscoverId", (String) ((ArrayList) reqMap.get("REDISCOVER_DEVICE")).get(0));
                }
            }
        } catch (Exception re) {
            ITOMAgentLogger.printErr(1, "[ITOMAgentInventoryReceiver]:: Exception Occured while updating request details on Inventory data Processing for device:" + agentProps.getProperty("monagentDNS"), re);
        }
    }
}
