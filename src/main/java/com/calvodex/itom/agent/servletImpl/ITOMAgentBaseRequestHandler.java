/*
 * Abstract base for agent request handlers that reports debug as enabled for every request,
 * whatever the request object holds.
 */
package com.calvodex.itom.agent.servletImpl;

import com.site24x7.plus.client.api.handler.AgentRequestHandler;
import com.site24x7.plus.client.util.AgentRequestObject;

public abstract class ITOMAgentBaseRequestHandler extends AgentRequestHandler
{
    @Override
    protected boolean isDebugEnabled(AgentRequestObject agentReqObject)
	{
        return true;
	}

}
