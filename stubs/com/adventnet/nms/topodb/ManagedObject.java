// Stand-in for the surrounding server's network-management core (ManagedObject): a managed device as its
// ManagedObject row holds it.
package com.adventnet.nms.topodb;

import java.util.Properties;

public class ManagedObject {

    protected String name;
    protected String displayName;
    protected int state;
    protected int status;
    protected Long moID;
    protected boolean managed = true;
    protected Properties properties = new Properties();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Plain: owner, status polling, class name, type and server name of a new device are not kept here. */
    public void setOwnerName(String ownerName) {
    }

    public void setStatusPollEnabled(boolean statusPollEnabled) {
    }

    public void setClassname(String classname) {
    }

    public void setType(String type) {
    }

    public void setWebNMS(String webNMS) {
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getState() {
        return state;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Long getMoID() {
        return moID;
    }

    public void setMoID(Long moID) {
        this.moID = moID;
    }

    public boolean getManaged() {
        return managed;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /** Plain: the host's status poll is not run here. */
    public void pollStatus() {
    }
}
