// Stand-in for the agent-communication framework: the type of every request handler the factory hands out.
package com.site24x7.plus.client.api.handler;

public interface ServerAgentRequestInterface {
}
