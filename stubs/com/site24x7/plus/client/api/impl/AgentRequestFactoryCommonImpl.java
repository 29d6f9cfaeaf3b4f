// Stand-in for the agent-communication framework: the factory a product plugs in, named in conf/agent_communication.conf.
package com.site24x7.plus.client.api.impl;

import com.site24x7.plus.client.api.handler.AgentRequestValidator;
import com.site24x7.plus.client.api.handler.ServerAgentRequestInterface;

import java.util.logging.Logger;

public abstract class AgentRequestFactoryCommonImpl {

    public abstract Logger getLogger();

    public abstract AgentRequestValidator getValidatorImpl();

    public abstract ServerAgentRequestInterface getRegisterAgentImpl();

    public abstract ServerAgentRequestInterface getFileCollectorImpl();

    public abstract ServerAgentRequestInterface getStatusUpdateImpl();

    public abstract ServerAgentRequestInterface getConfigurationServletImpl();

    public abstract ServerAgentRequestInterface getChildDiscoveryServletImpl();

    public abstract ServerAgentRequestInterface getInventoryReceiverImpl();

    public abstract ServerAgentRequestInterface getStatusActionCheckImpl();

    public abstract ServerAgentRequestInterface getAgentConfigurationServletImpl();

    public abstract ServerAgentRequestInterface getWMSResponseServletImpl();

    public abstract ServerAgentRequestInterface getChecksumValidatorImpl();

    public abstract ServerAgentRequestInterface getDownloadFileServletImpl();

    public abstract ServerAgentRequestInterface getPluginServletImpl();

    public abstract ServerAgentRequestInterface getPluginDataCollectorImpl();

    public abstract ServerAgentRequestInterface getScriptResultHandlerImpl();

    public abstract ServerAgentRequestInterface getDataAgentHandlerServletImpl();
}
