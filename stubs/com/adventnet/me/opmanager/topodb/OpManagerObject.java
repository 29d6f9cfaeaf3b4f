// Stand-in for the surrounding monitoring server (OpManagerObject): a monitored device with its
// OpManagerObject columns.
package com.adventnet.me.opmanager.topodb;

import com.adventnet.nms.topodb.Node;

public class OpManagerObject extends Node {

    protected String category;
    protected String type;
    protected String agentType;
    protected String virtualType;
    protected int snmpTimeout;
    protected int snmpRetries;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /** Plain: the device's text encoding is not kept here. */
    public void setEncoding(String encoding) {
    }

    public String getType() {
        return type;
    }

    public String getAgentType() {
        return agentType;
    }

    public void setAgentType(String agentType) {
        this.agentType = agentType;
    }

    public String getVirtualType() {
        return virtualType;
    }

    public int getSnmpTimeout() {
        return snmpTimeout;
    }

    public int getSnmpRetries() {
        return snmpRetries;
    }

    /** Fills the device from its table columns. */
    public void read(String displayName, int state, int status, boolean managed, String category, String type, String agentType) {
        this.displayName = displayName;
        this.state = state;
        this.status = status;
        this.managed = managed;
        this.category = category;
        this.type = type;
        this.agentType = agentType;
    }

    public String getUserProperty(String key) {
        return properties.getProperty(key);
    }
}
