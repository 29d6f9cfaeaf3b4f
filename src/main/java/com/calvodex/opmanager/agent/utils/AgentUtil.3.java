package com.calvodex.opmanager.agent.utils;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.me.opmanager.networkpath.server.NetworkPathConstants;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class AgentUtil {
    /**
     * Written only by checkLicenseForAgents. A count of -1 means unlimited.
     */
    public static boolean isLicenseLimitExceeds = false;
    public static int currentLicenseCount = 0;

    // Builds the agent server configuration (primary, secondary and DR servers, proxy and poller settings)
    // and mirrors the resolved values into the agent settings cache.
    public static Map getAgentServerInfo() throws Exception {
       // The caller receives a single entry, "serverInfoJson", holding the ordered configuration
       // map.
       Map serverInfoMap = new LinkedHashMap();
       Map configProps = new LinkedHashMap();
       String serverName = null;
       String ipAddress = null;
       String secServerName = null;
       String serverSecIPAddress = null;
       String drServerName = null;
       String drSecServerName = null;
       String drIpAddress = null;
       String drServerSecIPAddress = null;
       String serverPort = null;
       String secServerPort = null;
       String serverProtocol = null;
       String secServerProtocol = null;
       String virtualIp = null;
       String drVirtualIp = null;

       String natPort1 = null;
       String natPort2 = null;
       String localServerName = null;
       String localIpAddress = null;
       String strLocalPort = null;

       String agentAuthKey = "";
       if(AgentRequestHandler.agentSettingsCache != null && !AgentRequestHandler.agentSettingsCache.isEmpty())
       {
           if(AgentRequestHandler.agentSettingsCache.get("PROXY_ENABLED") != null)
               configProps.put("ProxyEnabled", (String)AgentRequestHandler.agentSettingsCache.get("PROXY_ENABLED"));
           if(AgentRequestHandler.agentSettingsCache.get("PROXY_BYPASS") != null)
               configProps.put(getAESEncryptStr("ProxyByPass"), getAESEncryptStr((String)AgentRequestHandler.agentSettingsCache.get("PROXY_BYPASS")));
           if(AgentRequestHandler.agentSettingsCache.get("PROXY_SERVERNAME") != null)
               configProps.put(getAESEncryptStr("ProxyServerName"), getAESEncryptStr((String)AgentRequestHandler.agentSettingsCache.get("PROXY_SERVERNAME")));
           if(AgentRequestHandler.agentSettingsCache.get("PROXY_USERNAME") != null)
           {
               // Proxy credentials go under the PyKey1 and PyKey2 names, with both name and value
               // encrypted.
               String proxyUserNameEncoded = getAESEncryptStr((String)AgentRequestHandler.agentSettingsCache.get("PROXY_USERNAME"));
               configProps.put(getAESEncryptStr("PyKey1"), proxyUserNameEncoded);
           }
           if(AgentRequestHandler.agentSettingsCache.get("PROXY_PWD") != null)
           {
               String proxyPassEncoded = getAESEncryptStr((String)AgentRequestHandler.agentSettingsCache.get("PROXY_PWD"));
               configProps.put(getAESEncryptStr("PyKey2"), proxyPassEncoded);
           }
           // Get local server name if exists
           if(AgentRequestHandler.agentSettingsCache.get(AgentConstants.REG_FOS_SERVER_NAMELIST[AgentConstants.opm_FOS_TYPE])!= null)
           {
                localServerName = (String)AgentRequestHandler.agentSettingsCache.get("PrimaryHostServer");
           }
           // Get local server IP Address if exists
           if(AgentRequestHandler.agentSettingsCache.get("PrimaryServerIP")!= null)
           {
                localIpAddress = (String)AgentRequestHandler.agentSettingsCache.get("PrimaryServerIP");
           }
       }

       // An empty cache leaves these unset, so the host's canonical name and address are used
       // instead.
       if(localServerName == null || localServerName.equals(""))
           localServerName = InetAddress.getLocalHost().getCanonicalHostName();
       if(localIpAddress == null || localIpAddress.equals(""))
           {
               if(!AgentConstants.isOPMWindows)
                localIpAddress = getLocalServerIPAddress();
               else
                localIpAddress = InetAddress.getLocalHost().getHostAddress();
           }

       Properties failoverProps = FailOverUtil.getFailoverDetails();
       ITOMFosUtil fosUtil = ITOMFosUtil.getInstance();
       boolean isMickeyFosEnabled = fosUtil.isMickeyFosEnabled();
       boolean isMickeyMultiNodeFosEnabled = fosUtil.isMickeyMultiNodeFosEnabled();
       // With virtual-IP addressing, both the virtual IP and the DR virtual IP come from the
       // database. The single-node FOS path gets only one host name or VIP.
       if(isMickeyMultiNodeFosEnabled && fosUtil.getVirtualAddressType().equalsIgnoreCase("VIRTUAL_IP")){
            Map<String, String> vipDetailsFromDB = fosUtil.getAllVipDetailsFromDB();
            virtualIp = vipDetailsFromDB.get("VIRTUAL_IP");
            drVirtualIp = vipDetailsFromDB.get("DR_VIRTUAL_IP");
       }
       else if(isMickeyFosEnabled)
       {
    	   virtualIp = fosUtil.getHostNameOrVip();
       }

       // A missing, "localhost" or standard web client address is replaced by the host name, so
       // the agent never gets a loopback-style value.
       if(localIpAddress == null || localIpAddress.equalsIgnoreCase("localhost") || localIpAddress.equals(NmsUtil.GetString("webclient.standard.ipaddress")))
       {
          localIpAddress = localServerName;
       }
       else if(virtualIp != null && virtualIp.equals(localIpAddress))
       {
    	   localIpAddress = getLocalServerIPAddress();
       }
       // getLocalServerIPAddress may yield null, so the host name is the last fallback.
       if(localIpAddress == null )
       {
          localIpAddress = localServerName;
       }

	   // Multi-node mode takes every host from the FOS configuration and ignores the local name.
	   // Ports and protocols are never read from failover details, so all of them fall back to the
	   // local values below.
	   if(isMickeyMultiNodeFosEnabled){
		   Properties itomFosProps = fosUtil.getFosConfProps();
		   serverName = (String)itomFosProps.getProperty("fos.primary.server");
		   if(serverName != null) {
			   	ipAddress = getIpAddressForHost(serverName);
		   } 
		   secServerName = (String)itomFosProps.getProperty("fos.secondary.server");
		   if(secServerName != null){
               serverSecIPAddress = getIpAddressForHost(secServerName);
           }
		   drServerName = (String)itomFosProps.getProperty("fos.dr.primary.server");
		   if(drServerName != null) {
			   	drIpAddress = getIpAddressForHost(drServerName);
		   }
		   // The DR secondary is optional. An empty value is treated like a missing one, so no IP
		   // is resolved and no DR_Secondary entries are written.
		   drSecServerName = (String)itomFosProps.getProperty("fos.dr.secondary.server");  // secondary is optional
		   if (drSecServerName != null && !drSecServerName.isEmpty()) {
                drServerSecIPAddress = getIpAddressForHost(drSecServerName);
           }  
	   } else if(StartupHandlerUtil.getInstance().isPrimaryServer())
       {
             serverName = localServerName;
             ipAddress = localIpAddress;
          // Failover details are used only when they hold more than one entry. With one entry or
          // none, the secondary name comes from the FOS host name instead, if that mode is on.
          if(failoverProps!= null && failoverProps.size() > 1)
          {
             Properties secServerDetails = (Properties)failoverProps.get("Secondary Server");    // FailoverServer
             if(secServerDetails != null)
             {
                secServerName = secServerDetails.getProperty("Host");
                secServerPort = secServerDetails.getProperty("Port");
                secServerProtocol = secServerDetails.getProperty("Protocol");
             }
          }
          else if(isMickeyFosEnabled)
          {
        	  secServerName = fosUtil.getFosHostName(false);
          }
          if(secServerName != null)
          {
              // Unlike getIpAddressForHost, an unresolvable secondary name here throws
              // UnknownHostException out of the whole method.
              serverSecIPAddress = InetAddress.getByName(secServerName).getHostAddress();
              if(serverSecIPAddress == null || serverSecIPAddress.equalsIgnoreCase("localhost") || serverSecIPAddress.equals(NmsUtil.GetString("webclient.standard.ipaddress")))
              {
            	  serverSecIPAddress = secServerName;
              }
          }
       }
       else
       {
            secServerName = localServerName;
            serverSecIPAddress = localIpAddress;
            if(failoverProps!= null && failoverProps.size() > 1)
            {
              Properties primaryServerDetails = (Properties)failoverProps.get("Primary Server") ;    // FailoverServer
              if(primaryServerDetails != null)
              {
                 serverName = primaryServerDetails.getProperty("Host");
                 serverPort = primaryServerDetails.getProperty("Port");
                 serverProtocol = primaryServerDetails.getProperty("Protocol");
              }
            }
      	    else if(isMickeyFosEnabled)
	        {
    		  serverName = fosUtil.getFosHostName(true);
	        }

            if(serverName != null)
            {
                // An unresolvable primary name throws UnknownHostException to the caller. No
                // partial map is returned.
                ipAddress = InetAddress.getByName(serverName).getHostAddress();
                if(ipAddress == null || ipAddress.equalsIgnoreCase("localhost") || ipAddress.equals(NmsUtil.GetString("webclient.standard.ipaddress")))
                {
                    ipAddress = serverName;
                }
            }
        }
      // Without a virtual IP this is the local host name. With one, it is the virtual IP.
      String serverFlatName = localServerName;    // For Servers which don't have virtual IP, ServerFlatName would be same as the local server name
      if(virtualIp != null)
    	  serverFlatName = virtualIp;


       String strLocalPortConf = (String)AgentRequestHandler.agentSettingsCache.get("PrimaryServerPort");
         if(strLocalPortConf != null && !strLocalPortConf.equals(""))
        {
           strLocalPort = strLocalPortConf;
        }
       else
       {
            strLocalPort = NmsUtil.getWebServerPort();
            if(strLocalPort == null)
            {
                // If no port is cached or configured, 8061 is used.
                strLocalPort = "8061";
                AgentLogger.printLog(1,"OpManagerAgent Json Updation:: Unable to get WebServer port, hence updating it with default Value 8061!!!!!!!!");
            }
       }

       // Ports missing from the failover details default to this node's port. Both servers then
       // share it, and so does NATPort1.
       if(serverPort == null)
          serverPort = strLocalPort;
       if(secServerPort == null)
          secServerPort = strLocalPort;

       String strLocalProtocol = NmsUtil.getProtocolName();
       if (strLocalProtocol== null)
       {
            strLocalProtocol = "https";
            AgentLogger.printLog(1,"OpManagerAgent Json Updation:: Unable to get WebServer protocol, hence updating it with default protocol https!!!!!!!!");
       }
       if(serverProtocol == null)
          serverProtocol = strLocalProtocol;
       if(secServerProtocol == null)
          secServerProtocol = strLocalProtocol;

        // DNS might have '.' at end of hostname. So strip it.
       if (serverName != null && serverName.endsWith(".") )
    	  serverName = serverName.substring(0, serverName.length() - 1);

    	if (ipAddress != null && ipAddress.endsWith("."))
    		ipAddress = ipAddress.substring(0, ipAddress.length() - 1);

    	if (secServerName != null && secServerName.endsWith("."))
    		secServerName = secServerName.substring(0, secServerName.length() - 1);

    	if (serverSecIPAddress != null && serverSecIPAddress.endsWith("."))
    		serverSecIPAddress = serverSecIPAddress.substring(0, serverSecIPAddress.length() - 1);

    	if (serverFlatName != null && serverFlatName.endsWith("."))
    		serverFlatName = serverFlatName.substring(0, serverFlatName.length() - 1);
	 
        // DR names and addresses are only set in multi-node mode, so they are trimmed only there.
        if(isMickeyMultiNodeFosEnabled){
        	if (drServerName != null && drServerName.endsWith("."))
        		drServerName = drServerName.substring(0, drServerName.length() - 1);
        	if (drIpAddress != null && drIpAddress.endsWith("."))
        		drIpAddress = drIpAddress.substring(0, drIpAddress.length() - 1);
        	if (drSecServerName != null && drSecServerName.endsWith("."))
        		drSecServerName = drSecServerName.substring(0, drSecServerName.length() - 1);
            if (drServerSecIPAddress != null && drServerSecIPAddress.endsWith("."))
                drServerSecIPAddress = drServerSecIPAddress.substring(0, drServerSecIPAddress.length() - 1);

       }

        // Only the provisioning key goes through AESDoubleEncryption. Every other encrypted entry
        // uses a single getAESEncryptStr pass on both key and value.
        agentAuthKey =    AESDoubleEncryption(getMonAgentAuthKey());

        configProps.put(getAESEncryptStr("PrimaryHostServer"), getAESEncryptStr(serverName));
        configProps.put(getAESEncryptStr("PrimaryServerIP"), getAESEncryptStr(ipAddress));
        configProps.put(getAESEncryptStr("ServerProtocol"), getAESEncryptStr(serverProtocol));
        configProps.put(getAESEncryptStr("PrimaryServerPort"), getAESEncryptStr(serverPort));
        configProps.put(getAESEncryptStr("NATVirtualIP1"), getAESEncryptStr(serverFlatName));
        configProps.put(getAESEncryptStr("NATPort1"), getAESEncryptStr(serverPort));

         // NCH - PrimaryHostServer
        AgentRequestHandler.agentSettingsCache.put("PrimaryHostServer",serverName);
        // PrimaryServerIP and PrimaryServerPort written here are read back at the start of the
        // next call, as the local IP and as the port override. After the first run, those resolved
        // values win over fresh lookups.
        AgentRequestHandler.agentSettingsCache.put("PrimaryServerIP",ipAddress);
        AgentRequestHandler.agentSettingsCache.put("PrimaryServerPort",serverPort);
        AgentRequestHandler.agentSettingsCache.put("SERVER_PROTOCOL",serverProtocol);
        AgentRequestHandler.agentSettingsCache.put("NATVirtualIP1",serverFlatName);
        AgentRequestHandler.agentSettingsCache.put("NATPort1",serverPort);
        if(isMickeyMultiNodeFosEnabled && fosUtil.getVirtualAddressType().equalsIgnoreCase("VIRTUAL_IP")){
            configProps.put(getAESEncryptStr("NATVirtualIP2"), getAESEncryptStr(drVirtualIp));
            AgentRequestHandler.agentSettingsCache.put("NATVirtualIP2",drVirtualIp);
            AgentRequestHandler.agentSettingsCache.put("NATPort2",serverPort);
       }
        if(secServerName != null)
        {
            configProps.put(getAESEncryptStr("SecondaryHostServer"), getAESEncryptStr(secServerName));
            configProps.put(getAESEncryptStr("SecondaryServerIP"), getAESEncryptStr(serverSecIPAddress));
            configProps.put(getAESEncryptStr("SecondaryServerPort"), getAESEncryptStr(secServerPort));
            configProps.put(getAESEncryptStr("SecondaryServerProtocol"), getAESEncryptStr(secServerProtocol));

              // N/W Change Handler - Sec Server Name
            AgentRequestHandler.agentSettingsCache.put("SecondaryHostServer",secServerName);
            AgentRequestHandler.agentSettingsCache.put("SecondaryServerIP",serverSecIPAddress);
            AgentRequestHandler.agentSettingsCache.put("SecondaryServerPort",secServerPort);
            AgentRequestHandler.agentSettingsCache.put("SEC_SERVER_PROTOCOL",secServerProtocol);

        }

        if(isMickeyMultiNodeFosEnabled)
        {
        	// NATPort2 is written for every multi-node setup, whatever the address type, and
        	// always reuses the primary port.
        	AgentRequestHandler.agentSettingsCache.put("NATPort2",serverPort);
        	configProps.put(getAESEncryptStr("NATPort2"), getAESEncryptStr(serverPort));

            if(drServerName != null)
            {
                configProps.put(getAESEncryptStr("DR_PrimaryHostServer"), getAESEncryptStr(drServerName));
                configProps.put(getAESEncryptStr("DR_PrimaryServerIP"), getAESEncryptStr(drIpAddress));
                // DR servers reuse the primary server protocol. No separate DR protocol is read.
                configProps.put(getAESEncryptStr("DrServerProtocol"), getAESEncryptStr(serverProtocol));

                  // N/W Change Handler - DR Primary Server Name
                AgentRequestHandler.agentSettingsCache.put("DR_PrimaryHostServer",drServerName);
                AgentRequestHandler.agentSettingsCache.put("DR_PrimaryServerIP",drIpAddress);
                AgentRequestHandler.agentSettingsCache.put("DR_SERVER_PROTOCOL",serverProtocol); 
             }
            
            if (drSecServerName != null && !drSecServerName.isEmpty()) { // secondary is optional
                configProps.put(getAESEncryptStr("DR_SecondaryHostServer"), getAESEncryptStr(drSecServerName));
                configProps.put(getAESEncryptStr("DR_SecondaryServerIP"), getAESEncryptStr(drServerSecIPAddress));
                configProps.put(getAESEncryptStr("DrSecondaryServerProtocol"), getAESEncryptStr(serverProtocol));

                  // N/W Change Handler - DR Secondary Server Name
                AgentRequestHandler.agentSettingsCache.put("DR_SecondaryHostServer",drSecServerName);
                AgentRequestHandler.agentSettingsCache.put("DR_SecondaryServerIP",drServerSecIPAddress);
                AgentRequestHandler.agentSettingsCache.put("DR_SEC_SERVER_PROTOCOL",serverProtocol); 
            }      	
        }




        configProps.put(getAESEncryptStr("ProvKey"), agentAuthKey);
        // These entries keep plain keys and values, unlike the encrypted entries above. The same
        // holds for ProxyEnabled and the copied cache flags.
        configProps.put("RequestFlowType", "PUSH_MODEL");

        if(AgentRequestHandler.agentSettingsCache.containsKey("NSConnRefreshFlag"))
            configProps.put("NSConnRefreshFlag", (String)AgentRequestHandler.agentSettingsCache.get("NSConnRefreshFlag"));
        if(AgentRequestHandler.agentSettingsCache.containsKey("NSConnRefreshInterval"))
            configProps.put("NSConnRefreshInterval", (String)AgentRequestHandler.agentSettingsCache.get("NSConnRefreshInterval"));
        if(AgentRequestHandler.agentSettingsCache.containsKey("TimeFormat_timet"))
            configProps.put("TimeFormat_timet", (String)AgentRequestHandler.agentSettingsCache.get("TimeFormat_timet"));
        //Added to disable the Audit Logs
        if(AgentRequestHandler.agentSettingsCache.containsKey("TSAuditDisable"))
            configProps.put("TSAuditDisable", (String)AgentRequestHandler.agentSettingsCache.get("TSAuditDisable"));
        // A null or empty REMOTE_POLL_USING falls back to TRACERT.
        if(NetworkPathConstants.REMOTE_POLL_USING != null && !"".equals(NetworkPathConstants.REMOTE_POLL_USING))
        	configProps.put("NTWKPATH_POLLER",NetworkPathConstants.REMOTE_POLL_USING);	// DEFAULT
        else
        	configProps.put("NTWKPATH_POLLER","TRACERT");												// fallback poller
        //Added to allow the Agent to collect Mounted Partition as part of the hard disk data.
        if(AgentRequestHandler.agentSettingsCache.containsKey("IncludeMPInHarddisk"))
            configProps.put("INCLUDE_MOUNTEDPARTITION_IN_HD", (String)AgentRequestHandler.agentSettingsCache.get("IncludeMPInHarddisk"));

        serverInfoMap.put("serverInfoJson", configProps);

        return serverInfoMap;
     }
   /**
    * Never throws for an unknown host. It returns the host name itself when lookup fails or gives
    * a loopback-style address.
    */
   private static String getIpAddressForHost(String hostName) {
	   String ipAddress = null;
	   try{
		   ipAddress = InetAddress.getByName(hostName).getHostAddress();
           if(ipAddress == null || ipAddress.equalsIgnoreCase("localhost") || ipAddress.equals(NmsUtil.GetString("webclient.standard.ipaddress")))
           {
        	   ipAddress = hostName;
           }
		   } catch(UnknownHostException e){
		    AgentLogger.printErr(1, "getIpAddressForHost:: Unable to get IP Address for Host: "+ hostName,e);
           ipAddress = hostName;
		  }
	   return ipAddress;
	}
   public static String getOPMWebClientUrl() {
	    StringBuilder webUrl = new StringBuilder();
        String strLocalProtocol = NmsUtil.getProtocolName();
        if (strLocalProtocol == null) {
            strLocalProtocol = "https";
            AgentLogger.printLog(1, "[getOPMWebClientUrl] :: Unable to get WebServer protocol, hence updating it with default protocol https!!!");
        }
        String strLocalPort = NmsUtil.getWebServerPort();
        if (strLocalPort == null) {
            strLocalPort = "8061";
            AgentLogger.printLog(1, "[getOPMWebClientUrl] :: Unable to get WebServer port, hence updating it with default Value 8061!!!");
        }
        return webUrl.append(strLocalProtocol).append("://").append(NmsUtil.localHostName).append(":").append(strLocalPort).toString();
    }
   /**
    * The key is created on first use when none is stored. If creating it fails, null or an empty
    * string is returned.
    */
   public static String getMonAgentAuthKey(){

       // The demo mode returns a fixed masked key and never touches the stored key.
       if(OnLineDemoXMLParser.getInstance().isOnLineDemo()) { //Demo key to show Demo servers agent integration 
    	   return "********************************";
       }
       String agentAuthKey = PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT");
       if(agentAuthKey == null || "".equals(agentAuthKey)) {
           if(PluginFrameworkUtil.getInstance().addCommunicationKey("AGENT")) {
                agentAuthKey = PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT");
                AgentLogger.printLog(2, "Agent Default Authkey added into DB successfully");
           }
           else {
                AgentLogger.printLog(2, "Unable to update Agent Default Authkey in DB");
           }
       }
       return agentAuthKey;
    }


   /**
    * Refreshes both static license fields. Any exception is printed and swallowed, so the fields
    * keep their previous values.
    */
   public static void checkLicenseForAgents()
    {
    	try {
	        boolean licensePresent = Wield.getInstance().isModulePresent("Agents");
	        if(licensePresent){
	        	Properties licenseProps = Wield.getInstance().getModuleProperties("Agents");
	        	// If the module has no properties, neither field changes.
	        	if(licenseProps!=null) {
	        		String licenseCount = (String)licenseProps.getProperty("NumberOfAgents");

	        		// "unlimited" is recorded as count -1 and never counts as exceeded.
	        		if(licenseCount.equalsIgnoreCase("unlimited")){
	        			AgentUtil.isLicenseLimitExceeds = false;
	        			AgentUtil.currentLicenseCount = -1;
	        		}else{

	        			AgentUtil.currentLicenseCount = Integer.parseInt(licenseCount);
	        			int agentsCount = Integer.parseInt(getAgentsCount());
	        			// The limit is exceeded only when agents strictly outnumber licenses. With
	        			// 5 licenses, 5 agents is within limit and 6 is over.
	        			if(agentsCount> AgentUtil.currentLicenseCount){
	        				AgentUtil.isLicenseLimitExceeds = true;
	        			}else{
	        				AgentUtil.isLicenseLimitExceeds = false;
	        			}
	        		}

	        	}
	        }
	        else{
	        	  // Without an agent license module, the limit is 5.
	        	  AgentUtil.currentLicenseCount = 5;
	        	  int agentsCount = Integer.parseInt(getAgentsCount());
	        	  if(agentsCount> AgentUtil.currentLicenseCount){
	    			AgentUtil.isLicenseLimitExceeds = true;
	    		  }else{
	    			AgentUtil.isLicenseLimitExceeds = false;
	    		  }
	             }

    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
   /**
    * Returns the count as a string. If the query fails or returns no row, "0" is returned.
    */
   public static String getAgentsCount(){
	    ResultSet rs = null;
        String count = "0";
        try{
        	// Rows whose STATUS is NULL are not counted, since a NULL comparison is never true in
        	// SQL.
        	String query= "Select count(*) from AgentObject where STATUS!=1";
        	rs = NmsUtil.relapi.query(query);

        	if(rs.next()){
        		count = String.valueOf(rs.getInt(1));
        	}

        }catch(Exception e){

        	e.printStackTrace();

        }finally{
        	try{

        		if(rs!= null){
        		     rs.close();
        	    }
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
        return count;
    }
}
