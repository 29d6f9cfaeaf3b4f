// Stand-in for the agent-communication framework: upload of the agent's performance-data zip (name in FILENAME, zip as the body).
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.server.util.JSONArrayWrapper;

import javax.servlet.http.HttpServletRequest;

public abstract class FileCollectorHandler extends AgentRequestHandler {

    public abstract void loadZipData(HttpServletRequest req) throws Exception;

    protected abstract void parse();

    protected abstract JSONArrayWrapper getConsolidatedWMSRequests();

    protected abstract String getZipKey();

    @Override
    void process(HttpServletRequest req) throws Exception {
        loadZipData(req);
        parse();
        result.putOpt("actions", getConsolidatedWMSRequests());
        result.putOpt("zipKey", getZipKey());
    }
}
