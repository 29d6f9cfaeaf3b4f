/*
 * Receives zipped data files from the ITOM agent and hands them to AgentDataHandler under the
 * agent key. Before that, loadZipData throws SecurityException for any FILENAME that contains a
 * "../" or "..\" sequence or does not end in ".zip". The parse, getConsolidatedWMSRequests and
 * getZipKey hooks are empty or return null, so this class gives the base handler no parsed
 * content, WMS requests or zip key.
 */
package com.calvodex.itom.agent.servletImpl;

import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.AgentDataHandler;
import com.site24x7.plus.client.api.handler.FileCollectorHandler;
import com.site24x7.plus.client.util.S247Util;
import com.site24x7.plus.server.util.JSONArrayWrapper;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

public class ITOMAgentFileCollectorImpl extends FileCollectorHandler {

    @Override
    public void setLogRequestId() {
        ITOMAgentRequestProcessor.incrementReqCount();
    }

    /**
     * <p>
     * <b>INFO: </b>
     * Validates the received file name and persists the data through {@code AgentDataHandler.java}
     * </p>
     *
     * @param req {@link HttpServletRequest}
     *
     * @see AgentDataHandler#AgentDataHandler
     */
    @Override
    public void loadZipData(HttpServletRequest req) throws Exception {
        String fileName = req.getParameter("FILENAME");

        ITOMAgentLogger.printLog(1, "Inside ITOMAgentFileCollector call.. AgentKey:" + agentReqObject.getAgentKey() + " EndPointIP:" + Arrays.toString(S247Util.getRemoteAddrInfo(req)));

        // For example, "data.zip" passes, while "../data.zip", "..\data.zip" and "data.tar" are
        // rejected before anything is persisted.
        if (fileName.indexOf("..\\") != -1 || fileName.indexOf("../") != -1 || !fileName.endsWith(".zip")) {
            throw new SecurityException("[ITOM DC File Processor]:: Err : 403 ErrMSG : Invalid FileName!!!");
        }

        AgentDataHandler.getInstance().persistData(agentReqObject.getAgentKey(), fileName, req);
    }

    @Override
    protected void parse() { }

    @Override
    protected JSONArrayWrapper getConsolidatedWMSRequests() {
        return null;
    }

    @Override
    protected String getZipKey() {
        return null;
    }
}
