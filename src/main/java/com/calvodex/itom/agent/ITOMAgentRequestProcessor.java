/*
 * Builds the web URLs agents use to reach the server: the address this node advertises, the NAT
 * address, and an ordered list of failover addresses. Every method reads host names, IPs, ports
 * and protocols from the shared AgentRequestHandler.agentSettingsCache map. The keys it reads
 * depend on whether this node is the primary or the secondary, and on whether opm_FOS_TYPE counts
 * as DR (2 or above). All URLs go through constructWebUrl, which yields null when no host is
 * given, and the list method drops those nulls. In online demo mode the single-URL methods return
 * a masked string and the list comes back empty.
 */
package com.calvodex.itom.agent;

import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentRequestHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ITOMAgentRequestProcessor {

    /**
     * Increments the request counter kept as a static field of AgentRequestHandler; this class
     * holds no state of its own.
     */
    public static void incrementReqCount(){
        AgentRequestHandler.itomAgentReqCount++;
    }

    public static String getPrimaryServerWebUrl(){
        if (OnLineDemoXMLParser.getInstance().isOnLineDemo()) {
            return "***";
        }

        ConcurrentHashMap<String, String> config = AgentRequestHandler.agentSettingsCache;
        // FOS types 2 and above use the DR keys here, as in getFailOverServerWebUrlList, and
        // getNATServerWebUrl uses the ...2 keys for type 2.
        boolean isDR = AgentConstants.opm_FOS_TYPE >= 2;
        // In DR mode the port comes from NATPort2, and that port is also used by the final
        // fallback below.
        String webPort = !isDR ? config.get("PrimaryServerPort") : config.get("NATPort2");
        if (StartupHandlerUtil.getInstance().isPrimaryServer()) {
            // equals is called on the cached value, so the host-server keys must be present. A DR
            // primary whose DR host does not match NATVirtualIP2 still gets the non-DR comparison
            // on the next branch.
            if (isDR && config.get("DR_PrimaryHostServer").equals(config.get("NATVirtualIP2"))) {
                return constructWebUrl(config.get("SERVER_PROTOCOL"), config.get("DR_PrimaryServerIP"), webPort);
            } else if (config.get("PrimaryHostServer").equals(config.get("NATVirtualIP1"))) {
                return constructWebUrl(config.get("SERVER_PROTOCOL"), config.get("PrimaryServerIP"), webPort);
            }
        } else { // isSecondaryServer
            String secWebPort = null;
            String prSecondaryServerIP = null;
            if (!isDR) {
                prSecondaryServerIP = config.get("SecondaryServerIP");
                secWebPort = config.get("SecondaryServerPort");
            } else {
                prSecondaryServerIP = config.get("DR_SecondaryServerIP");
                secWebPort = config.get("NATPort2");
            }
            if (isDR && config.get("DR_SecondaryHostServer").equals(config.get("NATVirtualIP2"))) {
                return constructWebUrl(config.get("SEC_SERVER_PROTOCOL"), prSecondaryServerIP, secWebPort);
            } else if (config.get("SecondaryHostServer").equals(config.get("NATVirtualIP1"))) {
                return constructWebUrl(config.get("SEC_SERVER_PROTOCOL"), prSecondaryServerIP, secWebPort);
            }
        }
        //When the server name is not the NAT virtual host name, use the primary host name.
        return constructWebUrl(config.get("SERVER_PROTOCOL"), config.get("PrimaryHostServer"), webPort);
    }

    /**
     * Types below 2 use the ...1 NAT keys, otherwise the ...2 keys. Example: type 2 with
     * NATVirtualIP2 "nat2" and NATPort2 "9000" gives "<SERVER_PROTOCOL or https>://nat2:9000". A
     * missing NAT IP key yields null.
     */
    public static String getNATServerWebUrl(){
        if (OnLineDemoXMLParser.getInstance().isOnLineDemo()) {
            return "***";
        }
        ConcurrentHashMap<String, String> config = AgentRequestHandler.agentSettingsCache;
        String natIP = AgentConstants.opm_FOS_TYPE < 2 ? config.get("NATVirtualIP1") : config.get("NATVirtualIP2");
        String webPort = AgentConstants.opm_FOS_TYPE < 2 ? config.get("NATPort1") : config.get("NATPort2");
        String natServerWebUrl = constructWebUrl(config.get("SERVER_PROTOCOL"), natIP, webPort);
        return natServerWebUrl;
    }

    /**
     * Sets eight flags by node role, DR flow and isFIour, then appends URLs in a fixed order:
     * primary DNS, secondary DNS, primary IP, secondary IP, DR primary DNS, DR secondary DNS, DR
     * primary IP, DR secondary IP. Example: a secondary node with type 1, isFIour false and
     * SecondaryHostServer equal to NATVirtualIP1 sets only the primary IP and primary DNS flags,
     * giving [primary DNS URL, primary IP URL].
     */
    public static List getFailOverServerWebUrlList(){
        List failOverList = new ArrayList();
        if (OnLineDemoXMLParser.getInstance().isOnLineDemo()) {
            return failOverList;
        }
        String tempUrl = null;
        ConcurrentHashMap<String, String> config = AgentRequestHandler.agentSettingsCache;

        boolean addPrimDnsWebUrl = false;
        boolean addPrimIpWebUrl = false;

        boolean addSecDnsWebUrl = false;
        boolean addSecIpWebUrl = false;

        boolean addDRPrimDnsWebUrl = false;
        boolean addDRPrimIpWebUrl = false;

        boolean addDRSecDnsWebUrl = false;
        boolean addDRSecIpWebUrl = false;

        boolean isFIour = ITOMFosUtil.getInstance().isMickeyMultiNodeFosEnabled();
        // Here type 2 counts as DR, as in getPrimaryServerWebUrl.
        boolean isDRFlow = AgentConstants.opm_FOS_TYPE >= 2;
        // On the primary node, the secondary's DNS and IP URLs are included in every case.
        if (StartupHandlerUtil.getInstance().isPrimaryServer()) {
            addSecDnsWebUrl = true;
            addSecIpWebUrl = true;

            // In this branch the DR primary DNS URL is never added. The DR primary IP is added
            // only when the DR host name is not NATVirtualIP2.
            if (isFIour && isDRFlow) {//To add failover urls of DR.
                //Primary DR
                if (!config.get("DR_PrimaryHostServer").equals(config.get("NATVirtualIP2"))) {
                    addDRPrimIpWebUrl = true;
                }
                addPrimIpWebUrl = true;
                addPrimDnsWebUrl = true;

                //Secondary DR
                addDRSecIpWebUrl = true;
                addDRSecDnsWebUrl = true;
            } else {
                // Without DR flow the primary's own DNS URL is not added, and its IP is added only
                // when its host name is not the NAT virtual IP.
                if (!config.get("PrimaryHostServer").equals(config.get("NATVirtualIP1"))) {
                    addPrimIpWebUrl = true;
                }
                if (isFIour) {
                    //Primary DR
                    addDRPrimIpWebUrl = true;
                    addDRPrimDnsWebUrl = true;
                    //Secondary DR
                    addDRSecIpWebUrl = true;
                    addDRSecDnsWebUrl = true;
                }
            }
        } else { // Secondary Server
            // On the secondary node, the primary IP URL is included in every case.
            addPrimIpWebUrl = true;

            if (isFIour && isDRFlow) {
                //DR Failover
                if (config.get("DR_SecondaryHostServer").equals(config.get("NATVirtualIP2"))) {
                    addDRPrimDnsWebUrl = true;
                } else {
                    addDRSecIpWebUrl = true;
                    addDRSecDnsWebUrl = true;
                }
                addDRPrimIpWebUrl = true;
                //Primary Server failover
                addPrimDnsWebUrl = true;
                //Secondary Server failover
                addSecIpWebUrl = true;
                addSecDnsWebUrl = true;
            } else {
                // Primary Server failover
                if (config.get("SecondaryHostServer").equals(config.get("NATVirtualIP1"))) {
                    addPrimDnsWebUrl = true;
                } else {
                    addSecDnsWebUrl = true;
                    addSecIpWebUrl = true;
                }
                //DR failover
                if (isFIour) {
                    //Primary DR
                    addDRPrimIpWebUrl = true;
                    addDRPrimDnsWebUrl = true;
                    //Secondary DR
                    addDRSecIpWebUrl = true;
                    addDRSecDnsWebUrl = true;
                }
            }
        }
        // Primary and secondary entries use their own port keys. A null from constructWebUrl,
        // caused by a missing host key, is skipped, which shortens the list rather than adding
        // nulls.
        if (addPrimDnsWebUrl) {
            tempUrl = constructWebUrl(config.get("SERVER_PROTOCOL"), config.get("PrimaryHostServer"), config.get("PrimaryServerPort"));
            if (tempUrl != null) {
                failOverList.add(tempUrl);
            }
        }
        if (addSecDnsWebUrl) {
            tempUrl = constructWebUrl(config.get("SEC_SERVER_PROTOCOL"), config.get("SecondaryHostServer"), config.get("SecondaryServerPort"));
            if (tempUrl != null) {
                failOverList.add(tempUrl);
            }
        }
        if (addPrimIpWebUrl) {
            tempUrl = constructWebUrl(config.get("SERVER_PROTOCOL"), config.get("PrimaryServerIP"), config.get("PrimaryServerPort"));
            if (tempUrl != null) {
                failOverList.add(tempUrl);
            }
        }
        if (addSecIpWebUrl) {
            tempUrl = constructWebUrl(config.get("SEC_SERVER_PROTOCOL"), config.get("SecondaryServerIP"), config.get("SecondaryServerPort"));
            if (tempUrl != null) {
                failOverList.add(tempUrl);
            }
        }

        // All four DR entries share NATPort2 as their port, whichever DR host they point at.
        if (addDRPrimDnsWebUrl) {
            tempUrl = constructWebUrl(config.get("SERVER_PROTOCOL"), config.get("DR_PrimaryHostServer"), config.get("NATPort2"));
            if (tempUrl != null) {
                failOverList.add(tempUrl);
            }
        }
        if (addDRSecDnsWebUrl) {
            tempUrl = constructWebUrl(config.get("SEC_SERVER_PROTOCOL"), config.get("DR_SecondaryHostServer"), config.get("NATPort2"));
            if (tempUrl != null) {
                failOverList.add(tempUrl);
            }
        }
        if (addDRPrimIpWebUrl) {
            tempUrl = constructWebUrl(config.get("SERVER_PROTOCOL"), config.get("DR_PrimaryServerIP"), config.get("NATPort2"));
            if (tempUrl != null) {
                failOverList.add(tempUrl);
            }
        }
        if (addDRSecIpWebUrl) {
            tempUrl = constructWebUrl(config.get("SEC_SERVER_PROTOCOL"), config.get("DR_SecondaryServerIP"), config.get("NATPort2"));
            if (tempUrl != null) {
                failOverList.add(tempUrl);
            }
        }
        return failOverList;
    }

    public static String constructWebUrl(String protocol, String ip, String webport) {
        if (ip != null) {
            StringBuilder webUrlBuilder = new StringBuilder();
            if (protocol == null) {
                protocol = "https";
            }
            webUrlBuilder.append(protocol).append("://");
            webUrlBuilder.append(ip).append(":");
            if (webport == null) {
                webport = "8061";
            }
            webUrlBuilder.append(webport);
            return webUrlBuilder.toString();
        }
        return null;
    }
}
