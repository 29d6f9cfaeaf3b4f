// Stand-in for the surrounding server's network-management core (PolledData): one monitor of a device, a row
// of the PolledData table. Its key is name, agent (device) and oid joined by tabs.
package com.adventnet.nms.poll;

import java.util.Properties;

public class PolledData {

    private long id;
    private String name;
    private String agent;
    private String oid;
    private String policyName;
    private String parentObj;
    private String protocol;
    private String ownerName;
    private String threadProcessID;
    private int period;
    private int numericType;
    private boolean active = true;
    private boolean threshold;
    private boolean statsEnabled = true;
    private boolean isMultiplePolledData;
    private long lastTimeValue;
    private long scheduleTime;
    private Properties properties = new Properties();
    /** The connection settings (community, port, user, ...) the poll is made with. */
    private final Properties settings = new Properties();
    /** Set while a real-time listener waits for this monitor's next value. */
    public Object rt_listener;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return name + "\t" + agent + "\t" + oid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getParentObj() {
        return parentObj;
    }

    public void setParentObj(String parentObj) {
        this.parentObj = parentObj;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getThreadProcessID() {
        return threadProcessID;
    }

    public void setThreadProcessID(String threadProcessID) {
        this.threadProcessID = threadProcessID;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    /** 3 for a decimal value, else a whole number. */
    public int getNumericType() {
        return numericType;
    }

    public void setNumericType(int numericType) {
        this.numericType = numericType;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getThreshold() {
        return threshold;
    }

    public void setThreshold(boolean threshold) {
        this.threshold = threshold;
    }

    public boolean isStatsEnabled() {
        return statsEnabled;
    }

    public void enableStats(boolean statsEnabled) {
        this.statsEnabled = statsEnabled;
    }

    public boolean getIsMultiplePolledData() {
        return isMultiplePolledData;
    }

    public void setIsMultiplePolledData(boolean isMultiplePolledData) {
        this.isMultiplePolledData = isMultiplePolledData;
    }

    public long getLastTimeValue() {
        return lastTimeValue;
    }

    public void setLastTimeValue(long lastTimeValue) {
        this.lastTimeValue = lastTimeValue;
    }

    public long getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(long scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public void setCommunity(String community) {
        settings.put("community", community);
    }

    public void setContextName(String contextName) {
        settings.put("contextName", contextName);
    }

    public void setDnsName(String dnsName) {
        settings.put("dnsName", dnsName);
    }

    public void setPort(int port) {
        settings.put("port", port);
    }

    public void setReportingServer(String reportingServer) {
        settings.put("reportingServer", reportingServer);
    }

    public void setSnmpVersion(String snmpVersion) {
        settings.put("snmpVersion", snmpVersion);
    }

    public void setUserName(String userName) {
        settings.put("userName", userName);
    }

    public void setSnmpRetries(Object snmpRetries) {
        settings.put("snmpRetries", snmpRetries);
    }

    public void setSnmpTimeout(Object snmpTimeout) {
        settings.put("snmpTimeout", snmpTimeout);
    }
}
