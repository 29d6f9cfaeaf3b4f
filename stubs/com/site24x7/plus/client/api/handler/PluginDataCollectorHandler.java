// Stand-in for the agent-communication framework: upload of a plugin-data zip (name in zipname, zip as the body) and the push limits sent back.
package com.site24x7.plus.client.api.handler;

import javax.servlet.http.HttpServletRequest;

public abstract class PluginDataCollectorHandler extends AgentRequestHandler {

    public abstract void loadZipData(HttpServletRequest req) throws Exception;

    protected abstract void parse();

    protected abstract String getZipKey();

    protected abstract String getDcPushDelayIntervalInSecs();

    protected abstract String getDcPushZipsCountLimit();

    @Override
    void process(HttpServletRequest req) throws Exception {
        loadZipData(req);
        parse();
        result.putOpt("zipKey", getZipKey());
        result.putOpt("dcPushDelayIntervalInSecs", getDcPushDelayIntervalInSecs());
        result.putOpt("dcPushZipsCountLimit", getDcPushZipsCountLimit());
    }
}
