/*
 * Data agent handler whose overrides only log and count. setLogRequestId logs and bumps the
 * request counter. updatePluginInventory logs each plugin entry at DEBUG plus a summary, and
 * rethrows any failure. doPostProcessingActions and setResponse only log at DEBUG and write
 * nothing to the response. All messages carry the agent key from the inherited agentReqObject.
 */
package com.calvodex.itom.agent.servletImpl;

import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.logger.ITOMAgentLog;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.site24x7.plus.client.api.handler.DataAgentHandler;
import com.site24x7.plus.client.util.dto.PluginInventoryConfig;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ITOMAgentDataAgentHandlerImpl extends DataAgentHandler
{
      /**
       * Prefix used in every log line from this class.
       */
      private static final String CLASS_NAME = "ITOMAgentDataAgentHandlerImpl";
   
	  @Override
	  public void setLogRequestId()
	  {
	      ITOMAgentLogger.printLog(ITOMAgentLog.INFO, "[" + CLASS_NAME + "] :: setLogRequestId called. AgentKey: " + agentReqObject.getAgentKey());
	      ITOMAgentRequestProcessor.incrementReqCount();
	  }
	  
	  @Override
	  protected void updatePluginInventory(List<PluginInventoryConfig> pluginInventoryInput) throws Exception
	  {
	      String method = "updatePluginInventory";
	      // A null list is logged with a count of 0 before the null check below.
	      ITOMAgentLogger.printLog(ITOMAgentLog.INFO, "[" + CLASS_NAME + "] :: " + method + " called. AgentKey: " + agentReqObject.getAgentKey() + 
	                              ", PluginInventoryCount: " + (pluginInventoryInput != null ? pluginInventoryInput.size() : 0));
	      
	      try
	      {
	          // A null or empty list returns here, so no success summary is logged.
	          if (pluginInventoryInput == null || pluginInventoryInput.isEmpty())
	          {
	              ITOMAgentLogger.printLog(ITOMAgentLog.INFO, "[" + CLASS_NAME + "] :: " + method + " - No plugin inventory data received. AgentKey: " + agentReqObject.getAgentKey());
	              return;
	          }
	          
	          // Entries are only logged, field by field. Nothing is stored or changed.
	          for (PluginInventoryConfig config : pluginInventoryInput)
	          {
	              ITOMAgentLogger.printLog(ITOMAgentLog.DEBUG, 
	                  "[" + CLASS_NAME + "] :: " + method + " - Processing plugin: " +
	                  "PluginName=" + config.getPluginName() + ", " +
	                  "InstanceName=" + config.getInstanceName() + ", " +
	                  "Status=" + config.getStatus() + ", " +
	                  "ErrorMsg=" + config.getErrormsg() + ", " +
	                  "AdditionalInfo=" + String.valueOf(config.getAdditionalInfo()) + ", " +
	                  "AgentKey=" + agentReqObject.getAgentKey());
	              
	          }
	          
	          ITOMAgentLogger.printLog(ITOMAgentLog.INFO, "[" + CLASS_NAME + "] :: " + method + " - Successfully processed " + 
	                                  pluginInventoryInput.size() + " plugin inventory entries. AgentKey: " + agentReqObject.getAgentKey());
	      }
	      catch (Exception ex)
	      {
	          // The same exception is rethrown after logging, so the caller still sees the
	          // failure.
	          ITOMAgentLogger.printErr(ITOMAgentLog.CRITICAL, "[" + CLASS_NAME + "] :: " + method + 
	                                  " - Exception while processing plugin inventory for AgentKey: " + agentReqObject.getAgentKey(), ex);
	          throw ex;
	      }
	  }
	  
	  @Override
	  public void doPostProcessingActions(HttpServletRequest req, HttpServletResponse response)
	  {
	      ITOMAgentLogger.printLog(ITOMAgentLog.DEBUG, 
	          "[" + CLASS_NAME + "] :: doPostProcessingActions called. AgentKey: " + agentReqObject.getAgentKey());

	  }
	  
	  @Override
	  public void setResponse(HttpServletRequest req, HttpServletResponse response)
	  {
	      // No body or status is written here. Only the call is logged.
	      ITOMAgentLogger.printLog(ITOMAgentLog.DEBUG, 
	          "[" + CLASS_NAME + "] :: setResponse called. AgentKey: " + agentReqObject.getAgentKey());
	  }
}
