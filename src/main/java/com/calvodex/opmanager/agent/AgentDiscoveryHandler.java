/*
 * Runs one consumer loop that takes queued agent device properties and turns each one into a
 * discovery task on a named scheduler. Entries in collectedDevice are taken only while
 * deviceAvailableToDiscover is true; otherwise run waits on waitForDevices until it is notified.
 * Each AgentDeviceDetailsHandler task builds a discovery request keyed by IP address and calls
 * NetworkDiscovery. For each object returned, it then updates agent status, reruns rules, applies
 * the type, starts Microsoft-only follow-ups and sends a download request. shutdown clears
 * isRunnable and wakes a waiting thread so the loop ends.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentInterfaceUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AgentDiscoveryHandler implements Runnable
{

	/**
	 * Built lazily by getInstance and set back to null by shutdown, so the next getInstance call
	 * builds a new instance and re-reads its settings.
	 */
	private static AgentDiscoveryHandler discoveryHandler=null;
	
	/**
	 * Read by run without a lock; true means the queue may still hold entries to poll.
	 */
	public static volatile boolean deviceAvailableToDiscover=false;
	/**
	 * Holds one Properties per device and is drained by run one entry per pass.
	 */
	public static ConcurrentLinkedQueue collectedDevice=new ConcurrentLinkedQueue();
	public static Object waitForDevices=new Object();
	/**
	 * Cleared by shutdown to end run's loop; as a static, it stays false for any instance built
	 * later.
	 */
	private static boolean isRunnable=true;
	/**
	 * Pool size used only when the AGENTDEVICE_DISCOVERY scheduler is first created in
	 * scheduleDevicesDiscovery.
	 */
	private static int disThreadCount=5; 
	
	public static boolean isAgentAutoMappingEnabled = false;
	
	public static AgentDiscoveryHandler getInstance()
	{
		if(discoveryHandler==null)
		{
			synchronized(AgentDiscoveryHandler.class)
			{
				// The null check is repeated inside the lock so two callers that both saw null
				// cannot each build an instance.
				discoveryHandler = (discoveryHandler==null) ? new AgentDiscoveryHandler() : discoveryHandler;
			}
		}
		return discoveryHandler;
	}
	
	private AgentDiscoveryHandler()
	{
		try
		{
			// Only a value equal to "true", ignoring case, turns this on; a missing parameter
			// leaves it false.
			isAgentAutoMappingEnabled = "true".equalsIgnoreCase(NmsUtil.getParameter("AGENT_AUTO_MAPPING_ALLOWED")); //No I18N
			int maxThreadNo=Scheduler.getNoOfThreadsSpecified("AGENTDEVICE_DISCOVERY");
			// -1 means no thread count is configured and the default of 5 stays; a configured 8
			// gives a pool of 8. A failure here is printed and the defaults remain.
			if(maxThreadNo!=-1)
				{
				disThreadCount=maxThreadNo;
                }
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		while(isRunnable)
		{
			if(deviceAvailableToDiscover)
			{
				// Only one entry is taken per pass, so every device becomes its own scheduled
				// task.
				Properties deviceProps = (Properties) collectedDevice.poll();
				if(deviceProps != null)
				{
					Vector devicePropsVec = new Vector();
					devicePropsVec.add(deviceProps);
					scheduleDevicesDiscovery(devicePropsVec);
				}
				else
				{
					AgentLogger.printLog(4, "[AgentDiscoveryHandler::]making deviceAvailableToDiscover false");
					deviceAvailableToDiscover=false;
					// The queue is checked again after the flag is cleared, so an entry added
					// between the empty poll and the clear is not left waiting.
					if(!collectedDevice.isEmpty())
					{
						deviceAvailableToDiscover=true;
					}
				}
			}
			else
			{
				try {
					synchronized(waitForDevices){
						AgentLogger.printLog(4, "[AgentDiscoveryHandler::]going to wait for deviceAvailableToDiscover Thread-"+Thread.currentThread().getId());
						// If the flag is already true once the lock is held, the loop skips the
						// wait and goes straight back to polling.
						if(!deviceAvailableToDiscover)
						{
							waitForDevices.wait();
						}
					}
				} catch (InterruptedException e) {
					// An interrupt is only printed; the loop keeps going until isRunnable is
					// false.
					e.printStackTrace();
				}
				
			}
		}
	}
	
	public void shutdown()
	{
		try{
			AgentLogger.printLog(3,"AgentDiscoveryHandler shutdown Called ::");
			if(isRunnable)
			{
				isRunnable=false;
			}
			synchronized(waitForDevices)
			{
				// Wakes a thread blocked in run so it sees isRunnable is false and leaves the
				// loop.
				waitForDevices.notifyAll();
			}
			if(discoveryHandler != null)
			{
				discoveryHandler = null;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	private void scheduleDevicesDiscovery(Vector devicePropsVec)
	{
		String schName ="AGENTDEVICE_DISCOVERY";
		Scheduler sch = Scheduler.getScheduler(schName);
		// The scheduler is looked up by name and created and started only on first use; later
		// calls reuse it.
		if (sch == null)  
		{
			sch = Scheduler.createScheduler(schName,disThreadCount);
			sch.start();
		}
		// The task is scheduled to run 5 ms from now.
		sch.scheduleTask(new AgentDeviceDetailsHandler(devicePropsVec), System.currentTimeMillis()+5);
	}
	
	class AgentDeviceDetailsHandler implements Runnable{
		Vector devicePropsVec;
		public AgentDeviceDetailsHandler(Vector devicePropsVec)
		{
			this.devicePropsVec=devicePropsVec;
		}
		@Override
		public void run() {
			String networkMask=new StringBuilder("255.255.").append("255.0").toString();
			try{
				// Maps agentUniqueID to agentDiscoverType so the type can be found again after
				// discovery through each object's agentKey user property.
				Map agentKeyvsDisType = new HashMap(); 
				Properties discProp = new Properties();
				List devicesList = new ArrayList();	
				for(int i=0;i<devicePropsVec.size();i++)
				{
					Properties prop=(Properties)devicePropsVec.get(i);
					String ipAddress=prop.getProperty("IpAddress");
					devicesList.add(ipAddress);
					Properties deviceDetails = new Properties();
					// agentUniqueID, osName, monagentID and monagentDNS have no defaults. If one
					// is missing, setProperty gets null and throws, and the outer catch logs the
					// failure for the whole batch.
					deviceDetails.setProperty("agentKey",prop.getProperty("agentUniqueID"));
					deviceDetails.setProperty("OSTYPE",prop.getProperty("osName"));
					deviceDetails.setProperty("ramSize",prop.getProperty("ramSize","0"));
					deviceDetails.setProperty("diskSize",prop.getProperty("diskSize","0"));
					deviceDetails.setProperty("isAD",prop.getProperty("isAD","NO"));
					deviceDetails.setProperty("isMSSQL",prop.getProperty("isMSSQL","NO"));
					deviceDetails.setProperty("xchgServer",prop.getProperty("xchgServer","NONE"));
					deviceDetails.setProperty("DisplayName",prop.getProperty("monagentID"));
					deviceDetails.setProperty("DnsName",prop.getProperty("monagentDNS"));
					if(prop.containsKey("ipAddressList"))
					{
						deviceDetails.setProperty("ipAddressList", prop.getProperty("ipAddressList"));
					}
					if(prop.containsKey("serialNo"))
					{
						deviceDetails.setProperty("serialNo", prop.getProperty("serialNo"));
					}
					if(prop.containsKey("existDevName"))
					{
						deviceDetails.setProperty("existDevName", prop.getProperty("existDevName"));
					}
					if(prop.containsKey("agentDiscoverType"))
					{
						deviceDetails.setProperty("agentDiscoverType", prop.getProperty("agentDiscoverType"));
						agentKeyvsDisType.put(prop.getProperty("agentUniqueID"), prop.getProperty("agentDiscoverType"));
					}
					if(prop.containsKey("MACAddress"))
					{
						deviceDetails.setProperty("MACAddress", prop.getProperty("MACAddress"));
					}
					discProp.put(ipAddress, deviceDetails);
				}
				discProp.setProperty("discoveryType", "OPM_AGENT");
				discProp.setProperty("netmask", networkMask);
				discProp.setProperty("ipVersion","4");
				discProp.setProperty("returnObj", "true");
				discProp.put("devicesList", devicesList);
				
				// Each value in the returned map is cast to OpManagerObject below.
				Map discoverDevices = NetworkDiscovery.getInstance().invokeNetworkDiscovery(discProp);
				
				Iterator itr = discoverDevices.values().iterator();
				
				while(itr.hasNext())
				{
					OpManagerObject opmObj = (OpManagerObject) itr.next();
					String agentKey = (String) opmObj.getUserProperty("agentKey");
					try{
						String deviceAlreadyExists=opmObj.getUserProperty("DISCOVER_AgentExistDevice");
						String agentDiscoverType = null;
						if(agentKey != null)
						{
							agentDiscoverType = (String) agentKeyvsDisType.get(agentKey);
						}
						APIUtil.getInstance().clearUserCacheForAgentDiscovery(opmObj.getName());
						// Only an explicit "false" marks the agent REINSTALLED; a null flag skips
						// this step.
						if(deviceAlreadyExists != null && !Boolean.parseBoolean(deviceAlreadyExists))
						{
							AgentStatusHandler.updateAgentStatus(agentKey, "REINSTALLED", opmObj.getName());
						}
						AgentUtil util = AgentUtil.getInstance();
						util.checkForStatusPoll(opmObj) ;
						Long devMoid = opmObj.getMoID();
						if(devMoid != null && devMoid > 0 )
						{
							AgentUtil.rerunRuleEngineForDevices(devMoid);
						}
						// A flag that is present, with either value, or a MAPPING_DEVICE discover
						// type, causes the MO type to be applied again.
						if(deviceAlreadyExists != null || (agentDiscoverType != null && agentDiscoverType.equals("MAPPING_DEVICE")) )
						{
							VirtualizationUtil.applyMOType( opmObj.getName(), opmObj.getType(), null, opmObj.getCategory() );
						}
						String vendorName  = OpManagerUtil.getVendorName(opmObj.getName());
						if("Microsoft".equals(vendorName)) //No I18N
						{
							// Interface discovery is requested only when the device has no
							// recorded discover type or is REDISCOVER_DEVICE, and both
							// interface-discovery switches are on.
							if( (agentDiscoverType == null || "REDISCOVER_DEVICE".equals(agentDiscoverType)) && AgentInterfaceUtil.isInterfaceDiscoveryEnabled() && AgentRequestHandler.isAgentIntfDiscoveryEnabled() ) //No I18N
							{
								Properties requestDetails = new Properties();
								requestDetails.put("agentKey",agentKey);
								requestDetails.put("REQUEST_TYPE","INTERFACE_DISCOVERY"); //No I18N
								requestDetails.put("SERVICE_NAME","InterfaceDiscovery"); //No I18N
								AgentRequestHandler.getInstance().sendRequest(requestDetails);
							}
							if("DomainController".equals(CategoryHandler.getInstance().getParentCategory(opmObj.getCategory()))) 
							{
								AgentUtil.getInstance().queryAndUpdatePropertiesForDC(opmObj);
							}
						}	
					}catch(Exception e){
						// The catch is per device, so one failure does not stop the other objects,
						// and the download request below is still sent.
						AgentLogger.printErr(1,"[AgentDeviceDetailsHandler::]Error Occured on Processing PostDiscovery for device "+opmObj.getName(), e); //No I18N
					}
					if(agentKey!= null)
					{
						AgentUtil.sendDownLoadRequestForAgentKey(agentKey);
					}
				}	
				
			}catch(Exception au){
				// Covers building the request and the discovery call; a failure there skips
				// post-discovery for every device in the batch.
				AgentLogger.printErr(1,"[AgentDeviceDetailsHandler::]Error Occured on processing Agent device Discovery.", au);
			}
		}
	}

}
