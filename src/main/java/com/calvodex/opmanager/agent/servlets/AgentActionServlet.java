/*
 * Receives agent posts, authenticates them by session id and agent key, records the agent's last
 * contact time, and for the triggerFileMonitoringAlert operation turns the agent's report into a
 * file monitor event. The path runs from handle through a device lookup, an edition and status
 * filter, two queries for the monitor's settings and name, message building in customizeMessage,
 * event creation and a status update. It ends with a SUCCESS or FAILED body. Requests that fail
 * authentication get the unauthorized response, and other operations return with no body.
 */
package com.calvodex.opmanager.agent.servlets;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.util.OpmDataUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.fault.alarmsuppression.SuppressAlarmDBUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.regex.Matcher;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentActionServlet extends HttpServlet {

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		handle(request, response);
	}

	public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String agentKey = request.getParameter("agentKey");
		AgentLogger.printLog(3, "Inside AgentActionServlet call.. AgentKey:-" + agentKey);
		// The request is counted before authentication, so rejected calls are counted too.
		AgentRequestHandler.incrementReqCount();
		String sessionId = AgentUtil.getAgentSessionId(request);
		// Both values must be non-null and non-empty before the session check; otherwise control
		// falls through to the unauthorized response at the end.
		if (sessionId != null && !"".equals(sessionId) && agentKey != null && !"".equals(agentKey)) {
			if (AgentUtil.checkIfSessionIdExists(sessionId, agentKey)) {
				PrintWriter out = null;
				ResultSet rs = null;
				ResultSet rsfile = null;
				try {
					// Stores the current time in milliseconds as a string, keyed by agent key, for
					// every authenticated request whatever the operation.
					AgentAvailabilityHandler.agentVsTimeMap.put(agentKey, String.valueOf(System.currentTimeMillis()));
					// When currentStatus is 1, threads waiting on waitForUpdate are woken;
					// notifyAll needs that monitor held, hence the synchronized block.
					if (AgentAvailabilityHandler.currentStatus == 1) {
						synchronized (AgentAvailabilityHandler.waitForUpdate) {
							AgentAvailabilityHandler.waitForUpdate.notifyAll();
						}
					}
					
					String operation = request.getParameter("operation");
					// Other operations end here with an empty body; this return leaves handle
					// directly, so the unauthorized response is not sent.
					if(operation==null || !operation.equals("triggerFileMonitoringAlert")){
						return; //no action to be done for other operation.
					}

					try {
						final String deviceName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
						if(deviceName == null || deviceName.equals("")) {
							AgentLogger.printLog(4, "[AgentActionServlet:-] Agent-Device Mapping problem, Unbale to deviceMoName for AgentKey:" + agentKey);
							return; //it shouldn't come here.
						}
						OpManagerObject mObj = APIUtil.getInstance().getMO(deviceName);
						// Lite edition skips every device; Standard edition skips only devices
						// whose agent type is MON-AGENT. A null mObj passes this check but then
						// skips the block below, so no body is written.
						if(NmsUtil.isOPMLiteEdition || (NmsUtil.isOPMStandardEdition && mObj != null && mObj.getAgentType() != null && mObj.getAgentType().equals("MON-AGENT")) ) { //No Need to log the File Monitor Alarm for LiteEdition and Agent Monitored Devices so returning here
							AgentLogger.printLog(4, "[AgentActionServlet:-] Log File Monitoring is not supported for LiteEdition and Standard Edition (Agent Monitoring devices) deviceName:" + deviceName);
							return; //it shouldn't come here.
						}
						if(mObj!=null){
							int statusOfmObj = mObj.getStatus();
							int stateOfmObj = mObj.getState();
							String messFromAgent = request.getParameter("message");
							String monitorId = request.getParameter("monitorId");
							 // Messages -2 and -10 count as clear events; they bypass the
							 // suppression check and get the UP alarm code and severity 5.
							 boolean isClearEvent = messFromAgent!= null &&(messFromAgent.equals("-2") || messFromAgent.equals("-10"));
							// An event is raised only when status is not 7 and state is not 2, and
							// then either for a clear event or when the device or monitor is not
							// suppressed; otherwise no body is written.
							if (statusOfmObj != 7 && stateOfmObj != 2 && (isClearEvent || !SuppressAlarmDBUtil.isElementInSuppressionStateIncDevice(mObj.getName(), 27, monitorId, null) ) ) { 
								//ITS NOT-MANAGED device and if its above normal not managed device check for suppression configured for the device/monitor for ABNORMAL events..
							//27 -> FileMonitorId
				  			String fileName = request.getParameter("fileName");

							Event evt = new Event();
							// The alarm code ends with the monitor id, e.g. monitorId 42 gives
							// FileMonitor_FileContains_DOWN_42 for a report and
							// FileMonitor_FileContains_UP_42 for a clear event, both under entity
							// FileMonitor_FileContains_42.
							if (messFromAgent!= null &&(messFromAgent.equals("-2") || messFromAgent.equals("-10")))
								evt.setAlarmCode("FileMonitor_FileContains_UP_" + request.getParameter("monitorId"));
							else
								evt.setAlarmCode("FileMonitor_FileContains_DOWN_" + request.getParameter("monitorId"));
							evt.setCategory(mObj.getCategory());
							evt.setEventType("FileMonitor Alarm");
							evt.setEntity("FileMonitor_FileContains_" + request.getParameter("monitorId"));
							// Non-clear events take severity from the alarmSeverity parameter; a
							// missing or non-numeric value throws NumberFormatException, which the
							// catch below turns into a FAILED reply.
							if (messFromAgent!= null && (messFromAgent.equals("-2") || messFromAgent.equals("-10")))
							evt.setSeverity(5);
							else
							evt.setSeverity(Integer.parseInt(request.getParameter("alarmSeverity")));
							evt.setSource(mObj.getName());
							evt.setDisplayName(mObj.getDisplayName());
							// monitorId is parsed with Long.parseLong before concatenation, so
							// only a numeric id reaches the SQL; a non-numeric one throws and ends
							// in FAILED.
							String queryforFileAssId = "select STRINGVALUE, MESSAGE, FAILURETHRESHOLD from FILECONTAINSVALUES, FILECONTAINSASSOCIATION where FILECONTAINSVALUES.FILECONTAINSID=FILECONTAINSASSOCIATION.FILEASSOCIATIONID and FILECONTAINSASSOCIATION.COMMONPOLLID=" + Long.parseLong(monitorId);
							rs = NmsUtil.relapi.query(queryforFileAssId);
							String stringValue = null;
							String message = null;
							String thresholdvalue=null;
							// Only the first row is read; with no row, stringValue, message and
							// thresholdvalue stay null.
							if(rs.next()){
								stringValue =rs.getString("STRINGVALUE");
								message = rs.getString("MESSAGE");			 
								thresholdvalue = rs.getString("FAILURETHRESHOLD");

							}
							// The default current value is the configured string in single quotes,
							// e.g. ERROR becomes 'ERROR' and a missing value becomes 'null'; the
							// codes -1, -2, -6, -8, -9 and -10 replace it below.
							String currVal = "'" + stringValue +"'";
							AgentLogger.printLog(3, "Inside AgentActionServlet: messFromAgent: = "+ messFromAgent);

							if (messFromAgent!= null && (messFromAgent.equals("-1"))){
								currVal = "-1";
							}
							else if (messFromAgent!= null && (messFromAgent.equals("-2"))){
								currVal = "-2";
							}
							else if (messFromAgent!= null && (messFromAgent.equals("-6"))){
								currVal = "-6";
								}
							else if (messFromAgent!= null && (messFromAgent.equals("-8"))){
								currVal = "-8";
								}
							else if (messFromAgent!= null && (messFromAgent.equals("-9"))){
								currVal = "-9";
								}
							else if (messFromAgent!= null && (messFromAgent.equals("-10"))){
								currVal = "-10";
								}
							// fetch the monitor name and file path for the event message
							String queryforFileName = "select monitorName,filepath from filemonitors where filemonitorid="+ Long.parseLong(monitorId);
							rsfile = NmsUtil.relapi.query(queryforFileName);
							String monitorName = null, filePath=null;
							if(rsfile.next())
							{
								monitorName = rsfile.getString("monitorName");
								filePath = rsfile.getString("filepath");
							}
							String eventMessage = null;
							// the path holds a file name pattern, so use the file name sent by the agent
							if(filePath!=null && !"".equals(filePath) && filePath.contains("${FileNamePattern}"))
							{
								filePath = fileName;
							}
							// Each special code picks its own resource string formatted with file
							// path and monitor name; any other report goes through
							// customizeMessage with the threshold and a count.
							if (currVal.equals("-1"))
							{
								eventMessage = MessageFormat.format(NmsUtil.GetString("webclient.agent.unabletofindfile.logfilemonitor"), filePath , monitorName  );
							}
							else if (currVal.equals("-2"))
							{
								eventMessage = MessageFormat.format(NmsUtil.GetString("webclient.agent.fileavailable.logfilemonitor"),  filePath, monitorName      );
							}
							else if (currVal.equals("-6"))
							{
								eventMessage = MessageFormat.format(NmsUtil.GetString("webclient.agent.regexfail.logfilemonitor"), filePath , monitorName );
							}
							else if (currVal.equals("-8"))
							{
									eventMessage = MessageFormat.format(NmsUtil.GetString("webclient.agent.multiplefilematches.logfilemonitor"),  filePath , monitorName   );
							}
							else if (currVal.equals("-9"))
							{
									eventMessage = MessageFormat.format(NmsUtil.GetString("webclient.agent.filenotfound.notresolved.logfilemonitor"),  filePath, monitorName );
							}
							else if (currVal.equals("-10"))
							{
									eventMessage = MessageFormat.format(NmsUtil.GetString("webclient.agent.uniquefilefound.logfilemonitor"),  filePath, monitorName   );
							}
							else if (APIUtil.getInstance().isNumber(messFromAgent))
							{
								eventMessage = customizeMessage(message,monitorName,currVal,thresholdvalue,"",messFromAgent,filePath);
							}
							else
							{
								eventMessage = customizeMessage(message,monitorName,currVal,thresholdvalue,"","-1",filePath);
							}
							evt.setText(eventMessage);
							evt.setUserProperty("monitorTypeID", String.valueOf(27) );
							evt.setUserProperty("monitorID", request.getParameter("monitorId") );
							EventMgr.emgr.addEvent(evt); //generating the event directly
							// Clear events record severity 5 in the file monitor status; all other
							// reports record the alarmSeverity parameter, parsed again here.
							if(!(currVal.equals("-2")) && !(currVal.equals("-10"))){
								FileMonitorDBUtil.getInstance().updateFileMonitorStatus(Long.parseLong(monitorId), "FileContains", Integer.parseInt(request.getParameter("alarmSeverity")), 1, 0);
							}
							else if((currVal.equals("-2")) || (currVal.equals("-10"))){
								FileMonitorDBUtil.getInstance().updateFileMonitorStatus(Long.parseLong(monitorId), "FileContains", 5, 1, 0);
							}
							try {
								out = response.getWriter();
								out.println("SUCCESS");
							} catch (Exception e) {
								e.printStackTrace();
								throw new ServletException();
							}
							finally {
								out.flush();
								out.close();
								rs.close();
								rsfile.close();	
							}
						}
						}
					} catch (Exception e) {
						e.printStackTrace();
						try {
							out = response.getWriter();
							out.println("FAILED");
						} catch (Exception e1) {
							e1.printStackTrace();
							throw new ServletException();
						}
						finally {
							out.flush();
							out.close();
							if (rs != null) {
								rs.close();
							}
							if (rsfile != null) {
								rsfile.close();
							}
						}
					}
				} catch (Exception e) {
					// Failures outside the inner handler, such as in the availability update or
					// while writing the FAILED reply, surface as a ServletException.
					e.printStackTrace();
					throw new ServletException();
				}
				return;
			}
		}
		// Reached when the session id or agent key is missing or empty, or the session check
		// fails.
		AgentUtil.sendUnAuthorizedErrResponse(response);
	}

	/**
	 * Replaces each placeholder in the configured message with its value and returns the result,
	 * or null when currVal is null; every caller in handle passes a non-null currVal.
	 */
	private String customizeMessage(String message, String monitorName, String currVal,
			String threshVal, String units, String count, String file) {
			if (currVal != null) {
				
				OpmDataUtil graphUtil = OpmDataUtil.getInstance();
				// Values go through Matcher.quoteReplacement so a $ or backslash in a name is
				// inserted literally rather than read as a group reference; String.valueOf turns a
				// null file, monitor name or threshold into the text null.
				message = graphUtil.findAndReplaceAll(message, "\\$FILENAME", 
						Matcher.quoteReplacement(String.valueOf(file)));
				message = graphUtil.findAndReplaceAll(message, "\\$MONITOR",
						Matcher.quoteReplacement(String.valueOf(monitorName)));
				message = graphUtil.findAndReplaceAll(message, "\\$CURRENTVALUE", 
						Matcher.quoteReplacement(currVal));
				message = graphUtil.findAndReplaceAll(message, "\\$STRINGCOUNT", 
						Matcher.quoteReplacement(count));
				message = graphUtil.findAndReplaceAll(message,"\\$THRESHOLDVALUE",
						Matcher.quoteReplacement(String.valueOf(threshVal)));
				message = graphUtil.findAndReplaceAll(message,"\\$UNITS",
						Matcher.quoteReplacement(units));
				// $MODIFIEDTIME gets the time of formatting in Date.toString form, not a time
				// reported by the agent.
				message = graphUtil.findAndReplaceAll(message,"\\$MODIFIEDTIME",
						Matcher.quoteReplacement(String.valueOf(new Date())));						
				return message;
			}
			return null;
	}
}
