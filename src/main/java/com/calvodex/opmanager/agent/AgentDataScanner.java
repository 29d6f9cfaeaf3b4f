/*
 * Builds two CSV reports that compare what the database stores for each agent-monitored device
 * with what the device's agent reports after a rediscovery request. initiateScanner first reads
 * every device row in one query, then asks AgentUtil to rediscover each device in turn and takes
 * the agent's reply out of the static realDataCache under that device's agent key. It checks
 * whether the device's default mapping MOID record agrees with the reply, and whether the stored
 * inventory differs from it, appending rows to two StringBuilders. The public static fields
 * isRediscoveryInProgress and rediscoveringAgentKey are set while the loop runs, and
 * generatecsvfile writes both builders to files at the end.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.File;
import java.io.FileWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used as a lazily created singleton through getInstance; it has no instance fields, so all state
 * it shares lives in the static fields.
 */
public class AgentDataScanner {
	private static AgentDataScanner dataScanner = null;
	@SuppressWarnings("rawtypes")
	public static ConcurrentHashMap realDataCache = new ConcurrentHashMap();
	/**
	 * Agent key of the device whose rediscovery is being requested; it is set before each request
	 * and reset to null after the loop.
	 */
	public static String rediscoveringAgentKey =  null;	
	/**
	 * True from just before the per-device loop until just after it ends.
	 */
	public static boolean isRediscoveryInProgress = false;
	
	/**
	 * Double-checked creation: the outer check skips the lock once the instance exists, and the
	 * inner re-check stops two threads that both saw null from each creating an instance.
	 */
	public static AgentDataScanner getInstance() {
		if(dataScanner == null) {
			synchronized(AgentDataScanner.class)
		    {
				dataScanner = dataScanner == null ? new AgentDataScanner() : dataScanner;
		    }
		}
		return dataScanner;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public void initiateScanner() {
		try {
			AgentLogger.printErr(1,"[Scanner] Initiating realtime Data Scanning & Report Generation Process!!!"); //No I18N
			ArrayList agentDevList = new ArrayList(300);
			Map devDetails = null;
			StringBuilder defaultIDReportStr = new StringBuilder();
			// 17 columns: each data row is the 9-field device prefix, 5 default-mapping fields and
			// 3 serial numbers. The HOSTNAMEREAL column is filled from the agent's monagentID
			// value.
			defaultIDReportStr.append("MONAME,MOID,IPADDRESSOPM,DNSOPM,DISPLAYNAMEOPM,IPADDRESSREAL,DNSREAL,HOSTNAMEREAL,AGENTKEY,DEFAULTMONAME,DEFAULTMOID,DEFAULTIPADDRESS,DEFAULTDNS,DEFAULTDISPLAYNAME,SERIALNO_OPM,SERIALNO_CF,SERIALNO_REAL\n"); //No I18N
			StringBuilder inventoryReportStr = new StringBuilder();
			// 18 columns: the 9-field device prefix, the default id, 5 fields of the candidate
			// real device and 3 serial numbers. Rows with no candidate use "-" for the last 8
			// fields, keeping the count at 18.
			inventoryReportStr.append("MONAME,MOID,IPADDRESSOPM,DNSOPM,DISPLAYNAMEOPM,IPADDRESSREAL,DNSREAL,HOSTNAMEREAL,AGENTKEY,DEFAULTMOID,REALMONAME,REALMOID,REALIPADDRESSOPM,REALDNSOPM,REALDISPLAYNAMEOPM,SERIALNO_OPM,SERIALNO_CF,SERIALNO_REAL\n"); //No I18N
			
			ResultSet rs = null;
			PreparedStatement stmt = null;
			try {
				AgentLogger.printErr(1,"[Scanner] going to fetch complete data of all agent devices from DB."); //No I18N
				// Returns one row per agent mapping of a MON-AGENT device whose agent status is 5.
				// The inner joins drop any device that lacks a row in a joined table, custom
				// fields included. The column order fixes the indexes read below.
				String query = "select obj.name, mobj.moid, tobj.ipaddress, node.dnsname, mobj.displayname, aobj.agentkey, amo.defaultmappingid,amo.moid, obj.serialnumber, cfd.udf1 from opmanagerobject obj inner join managedobject mobj on mobj.name=obj.name inner join topoobject tobj on tobj.name=mobj.name inner join node on node.name=mobj.name inner join agentvsmomappings amo on amo.moid=mobj.moid inner join agentobject aobj on aobj.agentkey=amo.agentid inner join customfieldsfordevices cfd on mobj.name=cfd.devicename where obj.agenttype='MON-AGENT' and aobj.status=5";
				stmt = ConnectionPool.getInstance().getPreparedStatement(query); //No I18N
				rs = stmt.executeQuery();
	    		
	    		// All rows are copied into maps and the statement is closed before any agent
	    		// request is made, so no cursor stays open during the slow per-device calls. A row
	    		// that fails to read is skipped and the rest are kept.
	    		while(rs.next()) {
	    			try {
		    			devDetails = new HashMap();
		    			devDetails.put("monameOPM", rs.getString(1));
		    			devDetails.put("moidOPM", rs.getLong(2));
		    			devDetails.put("ipaddressOPM", rs.getString(3));
		    			devDetails.put("dnsOPM", rs.getString(4));
		    			devDetails.put("displaynameOPM", rs.getString(5));
		    			devDetails.put("agentkeyOPM", rs.getLong(6));
		    			devDetails.put("agentdefaultIdOPM", rs.getLong(7));
		    			devDetails.put("agentmoidOPM", rs.getLong(8));
		    			devDetails.put("serialNumberOPM", rs.getString(9));
		    			devDetails.put("serialNumberCF", rs.getString(10));
		    			AgentLogger.printErr(1,"[Scanner] Fetched Device Details :: "+devDetails); //No I18N
		    			agentDevList.add(devDetails);
	    			}catch(Exception dev) {
	    				dev.printStackTrace();
	    			}
	    		}		    		
			}catch(Exception e) {
				AgentLogger.printErr(1,"[Scanner] Exception occured while fetching agent device's data from DB",e); //No I18N
			} finally {
				try{if(rs != null) { rs.close(); }}catch(Exception re) {re.printStackTrace();}
				try{if(stmt != null) { stmt.close(); }}catch(Exception se) {se.printStackTrace();}
			}
			
			AgentLogger.printErr(1,"[Scanner] Scan Report Generator for Device count :: "+agentDevList.size()); //No I18N
			
			isRediscoveryInProgress = true;
			for(int devIter=0; devIter<agentDevList.size(); devIter++) {
				try {
					HashMap devDetailsDB = (HashMap) agentDevList.get(devIter);
					String monameOPM = (String) devDetailsDB.get("monameOPM");
					AgentLogger.printErr(1,"[Scanner] Initiating process for Agent Device :: "+monameOPM); //No I18N
					long moidOPM = (Long) devDetailsDB.get("moidOPM");
					String ipaddressOPM = (String) devDetailsDB.get("ipaddressOPM");
					String dnsOPM = (String) devDetailsDB.get("dnsOPM");
					String displaynameOPM = (String) devDetailsDB.get("displaynameOPM");
					// The cache is looked up with this string form; for example, a stored key of
					// 42 becomes "42".
					String agentkeyOPM = String.valueOf(devDetailsDB.get("agentkeyOPM")); 
					long agentdefaultIdOPM = (Long) devDetailsDB.get("agentdefaultIdOPM");
					long agentmoidOPM = (Long) devDetailsDB.get("agentmoidOPM");
					String serialNoOPM = (String) devDetailsDB.get("serialNumberOPM");
					String serialNOCF = (String) devDetailsDB.get("serialNumberCF");
					
					// Drops a trailing root dot so that, for example, "host.corp." compares equal
					// to the agent's "host.corp". A null DNS name throws here and the per-device
					// catch skips the device.
					if(dnsOPM.endsWith(".")) {
						dnsOPM = dnsOPM.substring(0, dnsOPM.length()-1);
					}
					
					Properties realDataProps = null;
					Properties requestDetails = new Properties();
					requestDetails.setProperty("REQUEST_TYPE", "REDISCOVER_DEVICE");
					// Set before the request so the key is exposed while this device's rediscovery
					// is under way.
					rediscoveringAgentKey = agentkeyOPM;
					Map resultMap = (Map) AgentUtil.getDataforRequestViaAgent(requestDetails, monameOPM, Boolean.TRUE);
					// An empty or null result still uses a cached reply if one is present. A
					// result carrying ErrMsg, or one whose REDISCOVER_DEVICE value is not SUCCESS,
					// skips the device. SUCCESS still needs a cache entry before the device can be
					// used.
					if(resultMap == null || resultMap.isEmpty() ) {
						AgentLogger.printErr(1,"[Scanner] Rediscovery failed for device :: "+monameOPM); //No I18N
						if(!realDataCache.containsKey(agentkeyOPM)) {
							AgentLogger.printErr(1,"[Scanner], Rediscovery requested but data not received for device :: "+monameOPM); //No I18N
							continue;
						}
						realDataProps = (Properties) realDataCache.remove(agentkeyOPM);
					}else if(resultMap.containsKey("ErrMsg")) {
						AgentLogger.printErr(1,"[Scanner] "+NmsUtil.GetString("webclient.agent.rediscovery.request.duplicate")+" for device :: "+monameOPM); //No I18N
						continue;
					}else if(!((String) resultMap.get("REDISCOVER_DEVICE")).equalsIgnoreCase("SUCCESS")) { //No I18N
						AgentLogger.printErr(1,"[Scanner] "+NmsUtil.GetString("webclient.agent.rediscovery.request.duplicate")+" for device :: "+monameOPM); //No I18N
						continue;
					} else {
						if(!realDataCache.containsKey(agentkeyOPM)) {
							AgentLogger.printErr(1,"[Scanner], Rediscovery requested but data not received for device :: "+monameOPM); //No I18N
							continue;
						}
						realDataProps = (Properties) realDataCache.remove(agentkeyOPM);
						AgentLogger.printErr(3,"AgentDataScanner.initScanner() :: Data from agent "+agentkeyOPM+" is "+realDataProps);
					}
					
					// These property names must be in the agent's reply. dnsREAL, displayNameREAL
					// and serialNoREAL are dereferenced below, so a missing one throws and the
					// device is skipped.
					String ipAddressListREAL = realDataProps.getProperty("ipAddressList");
					String ipAddressREAL = realDataProps.getProperty("IpAddress"); 
					String displayNameREAL = realDataProps.getProperty("monagentID"); 
					String dnsREAL = realDataProps.getProperty("monagentDNS");
					String serialNoREAL = realDataProps.getProperty("serialNo");
					
					if(dnsREAL.endsWith(".")) {
						dnsREAL = dnsREAL.substring(0, dnsREAL.length()-1);
					}
					
					AgentLogger.printErr(1,"[Scanner] ipAddressListREAL :: "+ipAddressListREAL+" ipAddressREAL :: "+ipAddressREAL+" dnsREAL :: "+dnsREAL+" displayNameREAL :: "+displayNameREAL); //No I18N
					
					// Shared 9-field prefix, ending in a comma, that starts every row this device
					// adds to either report.
					StringBuilder opmDevReportStr = new StringBuilder();
					opmDevReportStr.append(monameOPM).append(",").append(moidOPM).append(",").append(ipaddressOPM).append(",").append(dnsOPM).append(",").append(displaynameOPM); //No I18N
					opmDevReportStr.append(",").append(ipAddressREAL).append(",").append(dnsREAL).append(",").append(displayNameREAL).append(",").append(agentkeyOPM).append(","); //No I18N
					
					// The default-mapping check is skipped when the default id is -1 or equals the
					// device's own mapped MOID.
					if(agentdefaultIdOPM != -1 && agentdefaultIdOPM != agentmoidOPM) { 
						try {
							boolean isMatches = false;
							AgentLogger.printErr(1,"[Scanner] going to fetch default mapping MOID details, agentdefaultIdOPM "+agentdefaultIdOPM); //No I18N
							String query = "select obj.name, mobj.moid, tobj.ipaddress, node.dnsname, mobj.displayname, obj.serialnumber, cfd.udf1 from opmanagerobject obj inner join managedobject mobj on mobj.name=obj.name inner join topoobject tobj on tobj.name=mobj.name inner join node on node.name=mobj.name inner join customfieldsfordevices cfd on mobj.name=cfd.devicename where mobj.moid=?"; //No I18N
							// Reuses rs and stmt, which the earlier finally block has already
							// closed; this block's own finally closes the new ones.
							stmt = ConnectionPool.getInstance().getPreparedStatement(query); //No I18N
							stmt.setLong(1, agentdefaultIdOPM);
							rs = stmt.executeQuery();
				    		
				    		// Only the first row for the MOID is read.
				    		if(rs.next()) {
				    			String defaultIP = rs.getString(3);
				    			String defaultDNS = rs.getString(4);
				    			if(defaultDNS != null && defaultDNS.endsWith(".")) {
				    				defaultDNS = defaultDNS.substring(0, defaultDNS.length()-1);
				    			}
								String defaultDisplayname = rs.getString(5);
								String serialNoOPM_DB = rs.getString(6);
								String serialNOCF_DB = rs.getString(7);
								
				    			if(ipAddressListREAL != null && Arrays.asList(ipAddressListREAL.replace(" ", "").split(",")).contains(defaultIP)) {
				    				isMatches = true;
				    			}else if(dnsREAL.equalsIgnoreCase(defaultDNS) || displayNameREAL.equalsIgnoreCase(defaultDisplayname)) {
									isMatches = true;
								}else if(serialNoREAL.equalsIgnoreCase(serialNoOPM_DB) || serialNoREAL.equalsIgnoreCase(serialNOCF_DB)){
									isMatches = true;
								}
				    			
				    			if(isMatches) {
					    			AgentLogger.printErr(1,"[Scanner] DEFAULTMOID CHECK MATCHES - monameOPM :: "+monameOPM+" defaultIDMoName :: "+rs.getString(1)); //No I18N
				    				defaultIDReportStr.append(opmDevReportStr);
					    			defaultIDReportStr.append(rs.getString(1)).append(",").append(rs.getLong(2)).append(",").append(defaultIP).append(",").append(defaultDNS).append(",").append(defaultDisplayname).append(","); //No I18N
					    			defaultIDReportStr.append(serialNoOPM_DB).append(",").append(serialNOCF_DB).append(",").append(serialNoREAL).append("\n");
				    			}else {
					    			AgentLogger.printErr(1,"[Scanner] DEFAULTMOID CHECK NOT MATCHES - monameOPM :: "+monameOPM+" defaultIDMoName :: "+rs.getString(1)); //No I18N
				    			}
				    		}else {
				    			AgentLogger.printErr(1,"[Scanner] No data matches, may be that moid device got deleted, agentdefaultIdOPM :: "+agentdefaultIdOPM); //No I18N
				    		}
						}catch(Exception e) {
							AgentLogger.printErr(1,"[Scanner] Exception occured while fetching DB data for default mapping MOID :: "+agentdefaultIdOPM,e); //No I18N
						} finally {
							try{if(rs != null) { rs.close(); }}catch(Exception re) {re.printStackTrace();}
							try{if(stmt != null) { stmt.close(); }}catch(Exception se) {se.printStackTrace();}
						}
					}
					
					try {
						boolean isMisMatches = false;
						// Any single difference counts as a mismatch. The IP test is skipped when
						// the agent sent no IP list; in that case the names and serial numbers
						// decide. The serial matches when either stored column holds it, as in the
						// default-mapping check above.
						if(ipAddressListREAL != null && !Arrays.asList(ipAddressListREAL.replace(" ", "").split(",")).contains(ipaddressOPM)) {
		    				isMisMatches = true;
		    			}else if(!dnsOPM.equalsIgnoreCase(dnsREAL) || !displaynameOPM.equalsIgnoreCase(displayNameREAL)) {
							isMisMatches = true;
						}else if(!serialNoREAL.equalsIgnoreCase(serialNoOPM) && !serialNoREAL.equalsIgnoreCase(serialNOCF)) {
								isMisMatches = true;
						}
						
		    			// On a mismatch, looks for stored devices that could be the one the agent
		    			// really describes, searching by name, IP, display name or DNS name.
		    			if(isMisMatches) {
		    				boolean emptyData = true;
		    				AgentLogger.printErr(1,"[Scanner] Inventory MisMatch CHECK MATCHES - monameOPM :: "+monameOPM); //No I18N
		    				ResultSet rsInvtDefault = null;
		    				PreparedStatement stmtIvtDefault = null;
		    				try {
		    					
		    					AgentLogger.printErr(1,"[Scanner] Inventory MisMatch - going to fetch it's real device in DB"); //No I18N
		    					String domainName = NetWatchUtil.getDomainName("");
		    					// The candidate object name is built from the agent's DNS name and
		    					// the domain name, lowercased and trimmed so it compares with
		    					// stored names.
		    					String opmObjName = NetWatchUtil.getRealName(dnsREAL, domainName).toLowerCase().trim();
		                        List<String> ipAddrList = ipAddressListREAL != null && !ipAddressListREAL.equals("") ? Arrays.asList(ipAddressListREAL.replace(" ", "").split(",")) : new ArrayList<>(); //No I18N
		                        String ipAddrName = "";
		                        String query = "Select ManagedObject.NAME, ManagedObject.MOID, TopoObject.IPADDRESS, Node.DNSNAME, ManagedObject.DISPLAYNAME, OpManagerObject.SERIALNUMBER, UDF1 "+  //No I18N
		        						"from TopoObject INNER JOIN ManagedObject ON TopoObject.NAME = ManagedObject.NAME INNER JOIN Node ON ManagedObject.NAME=Node.NAME "+  //No I18N
		        						"INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME INNER JOIN CustomFieldsForDevices ON ManagedObject.NAME=CustomFieldsForDevices.DEVICENAME where (ManagedObject.NAME like ?"; 	//No I18N
		        					if(ipAddressREAL != null && !ipAddressREAL.equals("")) { 	//No I18N
		        						query = query + " OR ManagedObject.NAME = ? OR IPADDRESS in (?";	//No I18N
		        						ipAddrName = NetWatchUtil.getRealName(ipAddressREAL, domainName).toLowerCase().trim(); 
		                                if(!ipAddrList.isEmpty()) {
		                                	for(int i=0; i<ipAddrList.size(); i++) {
		                                		query = query + ",?";	//No I18N
		                                	}
		                                }
		                                query = query + ")";	//No I18N
		        					}
		        					if(!displayNameREAL.equals("")) { //NO I18N
		        						query = query + " OR ManagedObject.DISPLAYNAME = ?";    //No I18N
		        					}
		        					query = query + " OR Node.DNSNAME = ?)";	//No I18N
		        					// Placed outside the closing parenthesis, so ISNODE='true'
		        					// applies to every OR branch.
		        					query = query + "  AND ISNODE='true'"; 	//No I18N
		        					stmtIvtDefault = ConnectionPool.getInstance().getPreparedStatement(query); 
		        					
		        					int queryIndex = 0;
		        					// No wildcard is added, so LIKE acts as equality unless the
		        					// name itself holds % or _.
		        					stmtIvtDefault.setString(++queryIndex, opmObjName); 
		        					if(ipAddressREAL != null && !ipAddressREAL.equals("")) {  //NO I18N
		        						stmtIvtDefault.setString(++queryIndex, ipAddrName); 
		        						stmtIvtDefault.setString(++queryIndex, ipAddressREAL); 
		                                for(int i=0; i<ipAddrList.size(); i++) { 
		                                	stmtIvtDefault.setString(++queryIndex, ipAddrList.get(i));
		                                }
		        					}
		        					if(!displayNameREAL.equals("")) { //NO I18N
		        						stmtIvtDefault.setString(++queryIndex, displayNameREAL);
		        					}
		        					stmtIvtDefault.setString(++queryIndex, dnsREAL);
		        					
				                	rsInvtDefault = stmtIvtDefault.executeQuery();
				                	
				                	// Every candidate row becomes its own report row. The first is
				                	// handled apart so that emptyData is cleared only when at
				                	// least one row exists.
				                	if(rsInvtDefault.next()) {
				                		emptyData = false;
				                		inventoryReportStr.append(opmDevReportStr);
				                		inventoryReportStr.append(agentdefaultIdOPM).append(","); //No I18N
				                		inventoryReportStr.append(rsInvtDefault.getString(1)).append(",").append(rsInvtDefault.getLong(2)).append(","); //No I18N
				                		inventoryReportStr.append(rsInvtDefault.getString(3)).append(",").append(rsInvtDefault.getString(4)).append(","); //No I18N
				                		inventoryReportStr.append(rsInvtDefault.getString(5)).append(",").append(rsInvtDefault.getString(6)).append(","); //No I18N
				                		inventoryReportStr.append(rsInvtDefault.getString(7)).append(",").append(serialNoREAL).append("\n"); //No I18N
				                		while(rsInvtDefault.next()) {
				                			inventoryReportStr.append(opmDevReportStr);
					                		inventoryReportStr.append(agentdefaultIdOPM).append(","); //No I18N
					                		inventoryReportStr.append(rsInvtDefault.getString(1)).append(",").append(rsInvtDefault.getLong(2)).append(","); //No I18N
					                		inventoryReportStr.append(rsInvtDefault.getString(3)).append(",").append(rsInvtDefault.getString(4)).append(","); //No I18N
					                		inventoryReportStr.append(rsInvtDefault.getString(5)).append(",").append(rsInvtDefault.getString(6)).append(","); //No I18N
					                		inventoryReportStr.append(rsInvtDefault.getString(7)).append(",").append(serialNoREAL).append("\n"); //No I18N
				                		}
				                	}
				                	
		    				}catch(Exception invtdef) {
		    					AgentLogger.printErr(1,"[Scanner] Exception occured while processing Inventory MisMatch - real device fetch In DB :: ",invtdef); //No I18N
		    				} finally {
		    					try{if(rsInvtDefault != null) { rsInvtDefault.close(); }}catch(Exception re) {re.printStackTrace();}
		    					try{if(stmtIvtDefault != null) { stmtIvtDefault.close(); }}catch(Exception se) {se.printStackTrace();}
		    				}
		    				
		    				// Reached when the query found nothing or threw; a single placeholder
		    				// row still records the mismatch.
		    				if(emptyData) {
		    					inventoryReportStr.append(opmDevReportStr);
		                		inventoryReportStr.append(agentdefaultIdOPM).append(","); //No I18N
		                		inventoryReportStr.append("-").append(",").append("-").append(",").append("-").append(","); //No I18N
		                		inventoryReportStr.append("-").append(",").append("-").append(",").append("-").append(",").append("-").append(",").append("-").append("\n"); //No I18N
		    				}
		    			}
					}catch(Exception invt) {
						AgentLogger.printErr(1,"[Scanner] Exception occured while processing Inventory MisMatch based report :: ",invt); //No I18N
					}
				}catch(Exception devex) {
					AgentLogger.printErr(1,"[Scanner] Exception occured while processing device specific data",devex); //No I18N
				}
			}
			// Reset only after the whole loop, so both fields stay set between devices.
			isRediscoveryInProgress = false;
			rediscoveringAgentKey = null;
			
			// Both files are written on every run, holding only the header when no device
			// qualified.
			generatecsvfile("AGENT_DEFAULTMOIDCHECK_REPORT.csv", defaultIDReportStr);
			generatecsvfile("AGENT_INVENTORYCHECK_REPORT.csv", inventoryReportStr);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		AgentLogger.printErr(1,"[Scanner] REALTIME AGENT DEVICES SCAN REPORT GENERATOR TOOL PROCESS ENDED!!!"); //No I18N
	}
	
	/**
     * Writes the given report data to a CSV file under the agent scan report directory.
     *
     * @param fileName name of the report file
     * @param strData report contents
     * @return always false
     */
    private boolean generatecsvfile(String fileName, StringBuilder strData) {
    	boolean isGenerated = false;
        FileWriter fw = null;
        try {
        	AgentLogger.printErr(1,"[Scanner] Initiated generatecsvfile for file :: "+fileName); //No I18N
            // Reports go to agent/scanReport under the product root directory. The directory is
            // created on first use, and any failure to create it shows up as a logged FileWriter
            // exception.
            String reportPath = PureUtils.rootDir + File.separator + "agent" + File.separator + "scanReport"; //No I18N
          //generating File
            File reportPathFile = new File(reportPath);
            if (!reportPathFile.exists()) {
            	reportPathFile.mkdirs();
            }
            String filePath = reportPath + File.separator + fileName;            
            // FileWriter replaces any existing file with this name and uses the platform default
            // charset.
            fw = new FileWriter(new File(filePath));
            fw.write(strData.toString());
        }catch (Exception ex) {
        	AgentLogger.printErr(1,"[Scanner] Exception occured while generatecsvfile for file :: "+fileName,ex); //No I18N
        } finally {
        	// Flush and close run in finally, so the file handle is released even when the write
        	// throws.
        	try {
                if (fw != null) {
                    fw.flush();
                    fw.close();
                }
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        return isGenerated;
    }
    
}
