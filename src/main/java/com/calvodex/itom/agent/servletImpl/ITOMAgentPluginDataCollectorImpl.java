/*
 * Receives plugin data zips from the agent and hands them to AgentDataHandler under the agent key.
 * loadZipData reads the name from the "zipname" parameter and rejects names containing "../" or
 * "..\" or not ending in ".zip". The push answers follow the server ops config: with a forced
 * delay, the configured delay is returned and the zip limit is "0". Without it, the delay is null
 * and the configured limit is returned.
 */
package com.calvodex.itom.agent.servletImpl;

import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.AgentDataHandler;
import com.site24x7.plus.client.api.handler.PluginDataCollectorHandler;
import com.site24x7.plus.client.util.RequestServiceFactory;
import com.site24x7.plus.client.util.S247Util;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

public class ITOMAgentPluginDataCollectorImpl extends PluginDataCollectorHandler {

    @Override
    protected void parse() {
    }

    @Override
    protected String getZipKey() {
        return "";
    }

    @Override
    public void loadZipData(HttpServletRequest req) throws Exception {
        String fileName = req.getParameter("zipname");
        ITOMAgentLogger.printLog(1, "Inside ITOMAgentPluginDataCollectorImpl call.. AgentKey:" + agentReqObject.getAgentKey() + " EndPointIP:" + Arrays.toString(S247Util.getRemoteAddrInfo(req)));

        // For example, "plugin.zip" passes, while "../plugin.zip" throws SecurityException before
        // anything is persisted.
        if (fileName.contains("..\\") || fileName.contains("../") || !fileName.endsWith(".zip")) {
            throw new SecurityException("[ITOM DC File Processor]:: Err : 403 ErrMSG : Invalid FileName!!!");
        }

        AgentDataHandler.getInstance().persistData(agentReqObject.getAgentKey(), fileName, req);
    }

    @Override
    protected String getDcPushDelayIntervalInSecs() {
        return RequestServiceFactory.getServerOpsConfig().isForceDcPushDelay() ? String.valueOf(RequestServiceFactory.getServerOpsConfig().getDcPushDelayIntervalInSecs()) : null;
    }

    @Override
    protected String getDcPushZipsCountLimit() {
        return RequestServiceFactory.getServerOpsConfig().isForceDcPushDelay() ? "0" : String.valueOf(RequestServiceFactory.getServerOpsConfig().getDcPushZipsCountLimit());
    }
}
