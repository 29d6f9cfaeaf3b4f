/*
 * Registers monitoring agents and keeps their stored records current. doRegister is the entry
 * point: it normalises the request, may hand it to the data scanner during a rediscovery, runs
 * VM-clone checks, and then either updates an existing agent through updateAgentProps and
 * updateAgentObject or creates one through registerHandler, addAgentDevice and addAgentObject. New
 * or changed devices are queued on AgentDiscoveryHandler.collectedDevice, and waiting discovery
 * threads are woken through its waitForDevices monitor. State is shared through the static server
 * version read when the singleton is built, and through static maps in AgentConstants,
 * AgentAvailabilityHandler and AgentDataScanner.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.tracker.AgentRegistrationEventUtil;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentSecurityUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Singleton reached through getInstance. Most public methods read or write static maps and queues
 * owned by other classes, so concurrent registrations share that state.
 */
public class RegisterAgentImpl {

    /**
     * Server-side agent version that requests are compared against. It stays empty until the first
     * getInstance call runs the constructor, and it is never refreshed after that.
     */
    private static String winCentralversion = "";
    /**
     * Lazily created single instance. Its guard is the class lock taken by the synchronized
     * getInstance.
     */
    private static RegisterAgentImpl registerAgentImpl = null;

    /**
     * Synchronized on the class, so two threads making the first call get the same object and the
     * constructor runs only once.
     */
    public static synchronized RegisterAgentImpl getInstance() {
        if (registerAgentImpl == null) {
            registerAgentImpl = new RegisterAgentImpl();
        }
        return registerAgentImpl;
    }

    /**
     * Reads the version from AgentUpgradeHandler exactly once. An upgrade package that changes
     * later is not seen by this class.
     */
    private RegisterAgentImpl() {
        winCentralversion = AgentUpgradeHandler.getInstance().getWinCentralVersion();
    }

    /**
     * Chooses an upgrade decision code from the version and key in the request. It returns 2 when
     * the versions are equal ignoring case, and 1 when they differ but the agent's device is
     * already cached, which logs that an upgrade is triggered. Any other case returns 4 and logs
     * that the new install is being stopped. The request key "OPMAGENT" means the agent has no key
     * yet, so its agentUniqueID is used instead.
     */
    public int checkAgentUpgrade(Properties agentProps) {
        String agentKeyFromReq = agentProps.getProperty("monagentKey", "OPMAGENT");
        String agentVersion = agentProps.getProperty("agentVersion", "");
        boolean isUpgradePostRegistration = "OPMAGENT".equals(agentKeyFromReq);
        String agentKey = isUpgradePostRegistration ? agentProps.getProperty("agentUniqueID") : agentKeyFromReq;

        int toRet;
        // A request without agentVersion compares "" against the server version, so it counts as a
        // match only while winCentralversion is itself empty.
        if (winCentralversion.equalsIgnoreCase(agentVersion)) {
            toRet = 2;
        } else if (AgentUtil.isAgentDeviceInCache(agentKey)) {
            toRet = 1;
            AgentLogger.printUgrdLog(1, "[RegisterAgent]:: Version MisMatch Found, Triggering Upgrade for AgentKey: " + agentKey + " agentVersion: " + agentVersion + " upgradeType: " + toRet);
        } else {
            AgentLogger.printRegLog(3, "New agent installation with version mismatch and hence stopping it :: agentVersion " + agentVersion + " agentKey " + agentKey);
            toRet = 4;
        }
        return toRet;
    }

    /**
     * Handles one registration request and returns the properties sent back to the agent. The
     * result always holds agentKey, first as the key in the request. Retry cases add
     * RETRY_REQUIRED=TRUE, and successful registrations add zipPassword, sessionID and possibly
     * AGENT_UID. agentProps is modified in place, and later steps read those changes.
     */
    public Properties doRegister(Properties agentProps) {
        final String agentKeyFromReq = agentProps.getProperty("monagentKey", "OPMAGENT");
        Properties agentDetails = new Properties();
        // Seeded before any work so that each early return and the catch-all path still tell the
        // agent which key was processed.
        agentDetails.put("agentKey", agentKeyFromReq);
        try {

            String agentVersion = agentProps.getProperty("agentVersion", "");
            String monagentDNS = agentProps.getProperty("monagentDNS", "");
            String agentIpAddr = agentProps.getProperty("IpAddress", "");
            AgentLogger.printRegLog(4, "[doRegister] :: agentKeyFromReq : " + agentKeyFromReq + " agentVersion : " + agentVersion + " monagentDNS : " + monagentDNS + " agentIpAddr : " + agentIpAddr);

            // Drops the dots so that versions compare as integers; for example "9.13.23" becomes
            // 91323. A missing or non-numeric version throws here, and the outer catch returns
            // agentDetails holding only agentKey.
            final int agentVersionInt = Integer.parseInt(agentVersion.replace(".", ""));

            // Agents at 91323 or above have their ramSize and diskSize rewritten through
            // AgentUtil.sizeConvertion, with selector 0 for RAM and 1 for disk. A missing size is
            // passed as 0.
            if (agentVersionInt >= 91323) {
                agentProps.setProperty("ramSize", String.valueOf(AgentUtil.sizeConvertion(Long.parseLong(agentProps.getProperty("ramSize", "0")), 0)));
                agentProps.setProperty("diskSize", String.valueOf(AgentUtil.sizeConvertion(Long.parseLong(agentProps.getProperty("diskSize", "0")), 1)));
            }

            final String defaultIP = "0.0.0.0";

            if (agentIpAddr != null && (defaultIP.equals(agentIpAddr) || (agentIpAddr.equals(NmsUtil.GetString("webclient.standard.ipaddress"))))) {
                try {
                    InetAddress ip = InetAddress.getByName(monagentDNS);
                    agentIpAddr = ip.getHostAddress();
                    // The resolved address replaces IpAddress only when it is not "localhost" and
                    // not the server's own address. Otherwise the reported value stays in
                    // agentProps.
                    if (agentIpAddr != null && !agentIpAddr.equalsIgnoreCase("localhost") && !agentIpAddr.equals(NmsUtil.GetString("webclient.standard.ipaddress"))) {
                        agentProps.setProperty("IpAddress", agentIpAddr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            AgentLogger.printRegLog(3, "[doRegister] :: Checking for Rediscovery in Progress for agentKey - DataScanner case : " + agentKeyFromReq);

            // Short-circuit for a rediscovery that the data scanner is running for this exact key.
            // The request is not registered at all: it is stored in realDataCache and returned at
            // once, but only if the mapped device is managed and the request carries
            // agentDiscoverType.
            if (AgentDataScanner.isRediscoveryInProgress && AgentDataScanner.rediscoveringAgentKey != null && AgentDataScanner.rediscoveringAgentKey.equals(agentKeyFromReq)) {
                String devMoNameRedis = AgentDetailsUtil.getDeviceNameForAgentKey(agentKeyFromReq);
                if (devMoNameRedis != null) {
                    DeviceCache mo = DeviceCacheHandler.getInstance().getDevice(devMoNameRedis);
                    if (mo.getManaged()) {
                        String discoverType = agentProps.getProperty("agentDiscoverType");
                        if (discoverType != null) {
                            // A REDISCOVER_DEVICE request with an id consumes the matching pending
                            // request before the data is cached. With the MSP probe flag set,
                            // agentUniqueID is also forced to the request key.
                            if (agentProps.getProperty("reDiscoverId") != null) {
                                if (discoverType.equals("REDISCOVER_DEVICE")) {
                                    AgentRequestHandler.getInstance().setAndDeleteAgentRequest(agentProps.getProperty("reDiscoverId"), "REDISCOVER_DEVICE");
                                    if (NmsUtil.isMSPProbe) {
                                        agentProps.put("agentUniqueID", agentKeyFromReq);
                                    }
                                }
                            }
                            // Copies the key into agentProps so that whoever reads realDataCache
                            // sees it inside the cached properties.
                            agentProps.setProperty("agentKey", agentKeyFromReq);
                            AgentDataScanner.realDataCache.put(agentKeyFromReq, agentProps);
                            return agentDetails;
                        }
                    }
                }
            }

            String agentKey;

            boolean isCloneAgent = false;
            // The placeholder "OPMAGENT" marks a first contact after install or upgrade. The real
            // identity then comes from agentUniqueID.
            boolean isFreshRegistration = "OPMAGENT".equals(agentKeyFromReq);
            agentKey = isFreshRegistration ? agentProps.getProperty("agentUniqueID") : agentKeyFromReq;
            final boolean isExistingAgent = AgentUtil.isAgentDevice(agentKey);
            final boolean isUpgradePostRegistration = isFreshRegistration && isExistingAgent;
            String discoverType = agentProps.getProperty("agentDiscoverType");
            // Clone detection runs only for plain registrations, meaning those without
            // agentDiscoverType, and only while the detection flag is on. Discovery-driven
            // requests skip straight to the update and registration steps below.
            if (discoverType == null && AgentConstants.isVMClonedAgentDetectionEnabled) {
                final String agentDNS = agentProps.getProperty("monagentDNS");
                final String agentIP = agentProps.getProperty("IpAddress");
                final String agentSerialNo = agentProps.getProperty("serialNo");
                final boolean isvmCloneWithPartitionDetailsUpdateAllowed = AgentConstants.isVMCloneWithPartitionDetailsUpdateAllowed;
                AgentLogger.printRegLog(3, "[doRegister] - VM Clone Identification :: isvmCloneWithPartitionDetailsUpdateAllowed : " + isvmCloneWithPartitionDetailsUpdateAllowed + " isExistingAgent : " + isExistingAgent + " isUpgradePostRegistration : " + isUpgradePostRegistration);

                // Keys queued in AgentUpgradeHandler.defaultUpgradeVec are treated like fresh
                // agents here and skip the clone comparison.
                if (isExistingAgent && !AgentUpgradeHandler.defaultUpgradeVec.contains(agentKey)) {
                    // TYPE defaults to 1 when the agent has no stored value. Type 1 is checked by
                    // host name further below, and any other type is checked against its device's
                    // serial number, IP address and DNS name.
                    int agentType = 1;
                    Object agentTypeObj = AgentUtil.getAgentProperty(agentKey, "TYPE");
                    if (agentTypeObj != null) {
                        agentType = (Integer) agentTypeObj;
                    }
                    if (agentType != 1) {
                        final Map cloneLogDetailsMap = new HashMap();
                        String devMoName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);

                        AgentLogger.printRegLog(3, "[doRegister] - VM Clone Identification :: agentKey : " + agentKey + " agentDNS : " + agentDNS + " devMoName : " + devMoName + " agentType : " + agentType);
                        // Without a mapped device there is nothing to compare against. The agent
                        // is told to refresh and retry, and no registration takes place.
                        if (devMoName == null) {
                            AgentLogger.printRegLog(3, "[doRegister] - VM Clone Identification :: Registration retry initiated as devMoName not detected for Agent :: agentKey : " + agentKey + " agentDNS : " + agentDNS);
                            AgentUtil.sendRequestType(agentKey, "REFRESH_DEVICE");
                            agentDetails.setProperty("RETRY_REQUIRED", "TRUE");
                            AgentRegistrationEventUtil.track(agentKey, "AGENT_REGISTRATION_fail_retry_stale_agent_type", agentProps);
                            return agentDetails;
                        }
                        // Same retry response when the device name exists but the device cache has
                        // no entry for it.
                        DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(devMoName);
                        if (deviceCache == null) {
                            AgentLogger.printRegLog(3, "[doRegister] - VM Clone Identification :: Device Cache not found for Device : " + devMoName + " for agentKey : " + agentKey + " agentDNS : " + agentDNS + ". Hence sending REFRESH_DEVICE request.");
                            AgentUtil.sendRequestType(agentKey, "REFRESH_DEVICE");
                            agentDetails.setProperty("RETRY_REQUIRED", "TRUE");
                            AgentRegistrationEventUtil.track(agentKey, "AGENT_REGISTRATION_fail_retry_devcache_missing", agentProps);
                            return agentDetails;
                        }
                        final String devIpInDB = deviceCache.getIpAddress();
                        final String devDNSInDB = deviceCache.getDnsName();

                        final String devCustomSerialNoInDB = CustomFieldsDBUtil.getInstance().getSerialNoCFsForDevice(devMoName);
                        // The serial number stored on the device is preferred unless it is null,
                        // empty or the literal text "NULL". In those cases the serial taken from
                        // custom fields is used, and that value may itself be null.
                        final String devSerialNoInDB = (deviceCache.getSerialNumber() != null && !"".equals(deviceCache.getSerialNumber()) && !"NULL".equals(deviceCache.getSerialNumber())) ? deviceCache.getSerialNumber() : devCustomSerialNoInDB;
                        if (devCustomSerialNoInDB != null) {
                            cloneLogDetailsMap.put("devCustomSerialNoInDB", devCustomSerialNoInDB);

                        }
                        cloneLogDetailsMap.put("agentdeviceCache", deviceCache);

                        // A null stored serial never matches, and a non-null one matches the
                        // agent's serial ignoring case.
                        final boolean isSerialNoMatched = (devSerialNoInDB != null) && devSerialNoInDB.equalsIgnoreCase(agentSerialNo);

                        boolean isAgentAlive = AgentUtil.isAgentAlive(agentKey);
                        AgentLogger.printRegLog(3, "[doRegister] - VM Clone Identification :: isAgentAlive " + isAgentAlive);
                        // Decision rules follow. If the serial matches and the agent is alive, the
                        // agent retries. If it matches and the agent is not alive, the normal
                        // update path continues. If the serial differs and the agent is alive, the
                        // agent retries when the IP or DNS matches, and otherwise it is a clone.
                        // If the serial differs and the agent is not alive, matching both IP and
                        // DNS means no clone, matching neither means a clone, and matching one
                        // leaves the choice to the partition-update flag.
                        if (isSerialNoMatched) {
                            AgentLogger.printRegLog(3, "[doRegister] - VM Clone Identification :: Serial No Matched for agentKey : " + agentKey + " agentDNS : " + agentDNS + " DBSerialNo : " + devSerialNoInDB + " AgentSerialNo : " + agentSerialNo);
                            if (isAgentAlive) {
                                AgentLogger.printRegLog(3, "[doRegister] - VM Clone Identification :: Registration retry initiated for agentKey : " + agentKey + " agentDNS : " + agentDNS + " Existing Dev - devDNSInDB : " + devDNSInDB + " devIpInDB : " + devIpInDB + " since Agent is alive currently.");
                                AgentUtil.sendRequestType(agentKey, "REFRESH_DEVICE");
                                agentDetails.setProperty("RETRY_REQUIRED", "TRUE");
                                AgentRegistrationEventUtil.track(agentKey, "AGENT_REGISTRATION_fail_retry_agentalive", agentProps);
                                return agentDetails;
                            }
                            AgentLogger.printRegLog(4, "[doRegister] - VM Clone Identification :: Proceeding with Existing Update Flow for agentKey : " + agentKey + " agentDNS : " + agentDNS + " since Agent is not alive currently.");
                        } else {
                            AgentLogger.printRegLog(3, "[doRegister] - VM Clone Identification :: Serial No Mismatch Detected for agentKey : " + agentKey);
                            AgentLogger.printRegLog(3, "[doRegister] - VM Clone Identification :: properties -> DBSerialNo : " + devSerialNoInDB + " AgentSerialNo : " + agentSerialNo + " DBIP : " + devIpInDB + " AgentIP : " + agentIP + " DBDNS : " + devDNSInDB + " AgentDNS : " + agentDNS);
                            // The stored values are compared ignoring case with the address and
                            // DNS name reported in this request. A null stored value counts as a
                            // mismatch.
                            boolean isIpMatches = devIpInDB != null && devIpInDB.equalsIgnoreCase(agentIP);
                            boolean isDNSMatches = devDNSInDB != null && devDNSInDB.equalsIgnoreCase(agentDNS);
                            if (isAgentAlive) {
                                if (isIpMatches || isDNSMatches) {
                                    AgentLogger.printRegLog(3, "[doRegister] - VM Clone Identification :: Registration retry initiated for agentKey : " + agentKey + ". Agent is alive and IP/DNS matched. isIpMatches - " + isIpMatches + " isDNSMatches - " + isDNSMatches);
                                    AgentUtil.sendRequestType(agentKey, "REFRESH_DEVICE");
                                    agentDetails.setProperty("RETRY_REQUIRED", "TRUE");
                                    AgentRegistrationEventUtil.track(agentKey, "AGENT_REGISTRATION_fail_retry_vmclonepartial", agentProps);
                                    return agentDetails;
                                } else {
                                    isCloneAgent = true;
                                    AgentLogger.printRegLog(3, "[doRegister] - VM Clone Identification :: VM Clone Detected for agentKey : " + agentKey + " agentDNS : " + agentDNS);
                                }
                            } else {
                                AgentLogger.printRegLog(3, "[doRegister] - VM Clone Identification :: case - Serial No Mismatch and Agent is not alive for agentKey : " + agentKey + " agentDNS : " + agentDNS);
                                if (isIpMatches && isDNSMatches) {
                                    AgentLogger.printRegLog(3, "[doRegister] - VM Clone Identification :: Both IP/DNS matched for agentKey : " + agentKey + " . Marking as non-clone!!!");
                                } else if (!isIpMatches && !isDNSMatches) {
                                    isCloneAgent = true;
                                    AgentLogger.printRegLog(3, "[doRegister] - VM Clone Identification :: VM Clone Detected for agentKey : " + agentKey + " agentDNS : " + agentDNS + " since all 3 parameters SerialNo/IP/DNS mismatched.");
                                } else {
                                    AgentLogger.printRegLog(3, "[doRegister] - VM Clone Identification :: Either IP/DNS matched for agentKey : " + agentKey + " agentDNS : " + agentDNS + " DBIP : " + devIpInDB + " AgentIP : " + agentIP + " DBDNS : " + devDNSInDB + " AgentDNS : " + agentDNS);

                                    // In the one-of-two case the details are logged before the
                                    // decision, and that happens whether or not it ends up as a
                                    // clone.
                                    logVMCloneDetails(agentProps, cloneLogDetailsMap);
                                    if (isvmCloneWithPartitionDetailsUpdateAllowed) {
                                        AgentLogger.printRegLog(3, "[doRegister] - VM Clone Identification :: Proceeding with Same Device Update since isvmCloneWithPartitionDetailsUpdateAllowed is enabled for agentKey : " + agentKey + " agentDNS : " + agentDNS);
                                    } else {
                                        isCloneAgent = true;
                                        AgentLogger.printRegLog(3, "[doRegister] - VM Clone Identification :: VM Clone Detected for agentKey : " + agentKey + " agentDNS : " + agentDNS + " since isvmCloneWithPartitionDetailsUpdateAllowed is disabled.");
                                    }
                                }
                            }
                        }

                        // A detected clone is registered as a new agent under a fresh key. First,
                        // every other device whose inventory matches the clone's is told to
                        // refresh.
                        if (isCloneAgent) {
                            AgentRegistrationEventUtil.track(agentKey, "AGENT_REGISTRATION_success_vmclone", agentProps);
                            List agentDevWithSameInventoryDetails = AgentDetailsUtil.getMoNameForInventoryMatch(agentSerialNo, agentDNS, agentProps.getProperty("monagentID"), agentIP);
                            if (!agentDevWithSameInventoryDetails.isEmpty()) {
                                AgentLogger.printRegLog(3, "[doRegister] - VM Clone Identification :: Clone VM Inventory Details matched with other existing devices for agentKey : " + agentKey + " agentDNS : " + agentDNS + " DeviceList : " + agentDevWithSameInventoryDetails);
                                for (Iterator devIt = agentDevWithSameInventoryDetails.iterator(); devIt.hasNext(); ) {
                                    final String devMOName = (String) devIt.next();
                                    AgentUtil.sendRequestTypeForMoName(devMOName, "REFRESH_DEVICE");
                                }
                                // When same-device updates are allowed and other devices share the
                                // inventory, the agent only retries. In that case no new agent is
                                // created.
                                if (isvmCloneWithPartitionDetailsUpdateAllowed) {
                                    agentDetails.setProperty("RETRY_REQUIRED", "TRUE");
                                    AgentLogger.printRegLog(3, "[doRegister] - VM Clone Identification :: Registration retry initiated for agentKey : " + agentKey + " agentDNS : " + agentDNS + " since other existing devices with same inventory details found. isvmCloneWithPartitionDetailsUpdateAllowed is enabled.");
                                    AgentRegistrationEventUtil.track(agentKey, "AGENT_REGISTRATION_fail_retry_inventoryconflict", agentProps);
                                    return agentDetails;
                                }
                            }
                            // NewAgentID=YES makes addAgentObject leave AGENTKEY unset so the
                            // persistence layer generates one. With isCloneAgent true,
                            // registerHandler also reuses the original key's session id and
                            // password.
                            agentProps.setProperty("NewAgentID", "YES");
                            logVMCloneDetails(agentProps, cloneLogDetailsMap);
                            registerHandler(agentProps, agentDetails, isCloneAgent);
                            return agentDetails;
                        }


                    } else {
                        // Type 1 path: the only identity check is the stored host name compared
                        // with monagentID from the request.
                        final String agentHost = agentProps.getProperty("monagentID");
                        AgentLogger.printRegLog(1, "[doRegister] - VM Clone Identification :: Clone Identification - Idle Agent Request for agentKey : " + agentKey + " agentDNS : " + agentDNS + " agentHost : " + agentHost);

                        boolean isHostMatches = false;
                        final boolean isAgentAlive = AgentUtil.isAgentAlive(agentKey);
                        Object agentHostObj = AgentUtil.getAgentProperty(agentKey, "HOSTNAME");
                        if (agentHostObj != null) {
                            isHostMatches = agentHostObj.toString().equalsIgnoreCase(agentHost);
                        }
                        // The request counts as an install or reinstall of the same agent only
                        // when the old agent is not alive and the host names match. A missing
                        // stored host name can never match, so that case always ends as a clone.
                        if (!isAgentAlive && isHostMatches) {
                            AgentLogger.printRegLog(1, "[doRegister] - VM Clone Identification :: Install/Reinstall case for agentKey : " + agentKey);
                        } else {

                            isCloneAgent = true;
                            AgentLogger.printRegLog(3, "[doRegister] - VM Clone Identification :: VM Clone Detected for agentKey : " + agentKey + " DBAgentHost : " + agentHostObj + " -> isAgentAlive : " + isAgentAlive + " isHostMatches : " + isHostMatches);
                        }
                        if (isCloneAgent) {
                            AgentRegistrationEventUtil.track(agentKey, "AGENT_REGISTRATION_success_vmclone", agentProps);
                            Map mp = new HashMap();
                            // There is no device cache on this path, so the log gets the stored
                            // host name instead, which logVMCloneDetails writes when
                            // agentdeviceCache is absent.
                            mp.put("agentHostInDB", agentHostObj);
                            logVMCloneDetails(agentProps, mp);
                            agentProps.setProperty("NewAgentID", "YES");
                            registerHandler(agentProps, agentDetails, isCloneAgent);
                            return agentDetails;
                        }
                    }
                } else {
                    AgentLogger.printRegLog(1, "[doRegister] - VM Clone Identification :: Fresh Registration Case [New AgentID] for agentKey : " + agentKey + " agentDNS : " + agentDNS);
                }
            }
            // Records this contact time under the resolved key for every request that gets past
            // the clone checks.
            AgentAvailabilityHandler.agentVsTimeMap.put(agentKey, String.valueOf(System.currentTimeMillis()));
            // A request that already carries a real key is an existing agent checking in. Its
            // stored record is updated and the response keeps the request key.
            if (!agentKeyFromReq.equals("OPMAGENT")) {
                updateAgentProps(agentKeyFromReq, agentProps);
                return agentDetails;
            } else {
                // A first-contact request whose version differs from the server's gets back only
                // agentKey and is not registered. The version check in checkAgentUpgrade decides
                // what happens to it next.
                if (!winCentralversion.equalsIgnoreCase(agentVersion)) {

                    return agentDetails;

                } else {
                    // A known agent sending the placeholder key has just been upgraded. It gets
                    // back its existing password, encrypted twice, along with its session id. Its
                    // pending upgrade entry is removed and the upgrade is audited.
                    if (isExistingAgent) {
                        final String agentPassword = AgentUtil.getAgentPassword(agentKey);
                        if ((agentPassword == null) || (agentPassword.equals(""))) {
                            AgentLogger.printRegLog(1, "DoRegister :: Unable to get the zip password for the agent " + monagentDNS + " agentKey : " + agentKey + " from cache");
                        } else {
                            agentDetails.setProperty("zipPassword", AgentUtil.AESDoubleEncryption(agentPassword));
                        }
                        // monagentKey must hold the real key before updateAgentProps runs, because
                        // updateAgentObject finds the AgentObject row by that value.
                        agentProps.setProperty("monagentKey", agentKey);
                        updateAgentProps(agentKey, agentProps);
                        AgentUtil.sendDownLoadRequestForAgentKey(agentKey);
                        AgentUpgradeHandler.getInstance().removeUpgradeEntry(agentKey);
                        agentDetails.put("agentKey", agentKey);
                        agentDetails.put("sessionID", AgentDetailsUtil.getAgentSessionId(agentKey));
                        if (AgentConstants.isAgentAccessProtectionEnabled) {
                            agentDetails.put("AGENT_UID", AgentSecurityUtil.getAgentUID());
                        }
                        Properties auditProps = new Properties();
                        auditProps.put("OPERATIONID", "" + OpManagerServerUtil.auditOperations.get("webclient.audit.agent.upgrade"));
                        auditProps.put("TIME", "" + System.currentTimeMillis());
                        auditProps.put("DESCRIPTION", MessageFormat.format((NmsUtil.GetString("webclient.audit.agent.upgrade.success")), (agentProps.getProperty("monagentDNS"))));
                        auditProps.put("MOID", AgentUtil.getMOIDForAgent(agentKey).toString());
                        auditProps.put("USERNAME", "System");
                        // CLIENTADDRESS is moved out of agentProps into the audit record. From
                        // here on it no longer travels with the agent properties.
                        auditProps.put("CLIENTADDRESS", (agentProps.remove("CLIENTADDRESS")));
                        auditProps.put("LEVEL", 3);
                        AuditUtil.getInstance().auditEntry(auditProps);
                    } else {
                        // An unknown key is a new install. If another agent is already stored
                        // under the same DNS name, its details are deleted first and the new one
                        // is flagged as a reinstall.
                        String reInstallAgentKey = AgentDetailsUtil.getAgentKeyForDnsName(monagentDNS);
                        if (reInstallAgentKey != null) {
                            AgentDetailsUtil.deleteAgentDetails(reInstallAgentKey);
                            agentProps.setProperty("reinstall", "true");
                        }
                        registerHandler(agentProps, agentDetails, false);
                    }
                }
            }

        } catch (Exception rex) {
            AgentLogger.printRegErr(1, "DoRegister :: Error Occured on registering Agent Using Network Discovery., AgentKey : " + agentKeyFromReq, rex);
        }
        return agentDetails;
    }

    /**
     * Gives a new or cloned agent its session id and zip password, stores it, and fills the
     * response. The response is filled only if addAgentDevice reports that the AgentObject row was
     * added; otherwise agentConfig keeps only the fields set by the caller.
     */
    private void registerHandler(Properties agentProps, Properties agentConfig, boolean isCloneAgent) {
        try {
            String agentKey = agentProps.getProperty("monagentKey");
            if (agentKey.equals("OPMAGENT")) {
                agentKey = agentProps.getProperty("agentUniqueID");
            }
            // Clones take over the original key's current session id and stored password. Every
            // other agent gets two freshly generated values.
            String sessionId = isCloneAgent ? AgentConstants.agentKeyVsSessionId.get(agentKey) : AgentUtil.generateAgentAuthkey();
            agentProps.setProperty("agentSessionID", sessionId);

            String zipPassword = isCloneAgent ? AgentUtil.getAgentPassword(agentKey) : AgentUtil.generateAgentAuthkey();
            agentProps.setProperty("zipPassword", zipPassword);

            if (addAgentDevice(agentProps)) {
                checkLicenseExpiry();
                // Must be read after addAgentDevice, because addAgentObject replaces agentUniqueID
                // with the generated key when a new id was needed. Both caches and the response
                // are keyed by that final value.
                String agentKeyFinal = agentProps.getProperty("agentUniqueID");
                ITOMCacheUtil.getInstance().put("AgentZipPassword", agentKeyFinal, zipPassword);
                AgentConstants.agentKeyVsSessionId.put(agentKeyFinal, sessionId);
                // The password is sent encrypted twice, while the session id is sent as it is.
                agentConfig.put("zipPassword", AgentUtil.AESDoubleEncryption(zipPassword));
                agentConfig.put("sessionID", sessionId);
                agentConfig.put("agentKey", agentKeyFinal);
                if (AgentConstants.isAgentAccessProtectionEnabled) {
                    agentConfig.put("AGENT_UID", AgentSecurityUtil.getAgentUID());
                }
            }
        } catch (Exception ex) {
            AgentLogger.printRegErr(1, "[DoRegister-registerHandler] :: Error Occured on registering Agent Using Network Discovery. Agentprops : " + agentProps, ex);
        }
    }

    /**
     * Applies a check-in from an existing agent. For a TYPE 3 agent whose mapped device is
     * managed, a discovery request is queued, or otherwise inventory is updated. Every agent type
     * then has its AgentObject row refreshed through updateAgentObject.
     */
    public void updateAgentProps(String agentKey, Properties agentProps) {
        Object agentTypeObj = AgentUtil.getAgentProperty(agentKey, "TYPE");
        if (agentTypeObj != null && (Integer) agentTypeObj == 3) {
            String devMoName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
            if (devMoName != null && AgentUtil.isManagedDevice(devMoName)) {
                String discoverType = agentProps.getProperty("agentDiscoverType");
                // Any discovery type other than REFRESH_DEVICE triggers a full discovery of the
                // existing device. A missing type or REFRESH_DEVICE only updates inventory
                // properties.
                if (discoverType != null && !"REFRESH_DEVICE".equals(discoverType)) {
                    try {
                        if (agentProps.getProperty("reDiscoverId") != null && discoverType.equals("REDISCOVER_DEVICE")) {
                            AgentRequestHandler.getInstance().setAndDeleteAgentRequest(agentProps.getProperty("reDiscoverId"), "REDISCOVER_DEVICE");
                            if (NmsUtil.isMSPProbe) {
                                agentProps.put("agentUniqueID", agentProps.getProperty("monagentKey"));
                            }
                        } else {
                            // For other discovery types, every pending request of that type for
                            // this key is deleted before the device is queued.
                            AgentRequestHandler.getInstance().deleteAgentRequestsForReqType(new String[]{discoverType}, agentKey);
                        }

                        // existDevName tells the discovery consumer to reuse this device instead
                        // of creating a new one.
                        agentProps.setProperty("existDevName", devMoName);
                        AgentLogger.printRegLog(3, "RegisterAgent: Going to Trigger NetworkDiscovery for Action:: " + discoverType + " for Device::" + devMoName + " AgentKey::" + agentKey);
                        // A copy is queued because updateAgentObject and the caller keep using
                        // agentProps, and the queued entry should not change along with it.
                        AgentDiscoveryHandler.collectedDevice.offer(((Properties) agentProps.clone()));
                        // The flag is set before notifyAll, and notifyAll runs while holding
                        // waitForDevices, so a consumer waiting on that monitor wakes and sees
                        // both the flag and the queued entry.
                        AgentDiscoveryHandler.deviceAvailableToDiscover = true;

                        synchronized (AgentDiscoveryHandler.waitForDevices) {
                            AgentDiscoveryHandler.waitForDevices.notifyAll();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    APIUtil.getInstance().UpdateDevInventProps(devMoName, agentProps);
                    // parseBoolean returns false for a missing value, so the download request is
                    // skipped only when ITOMLinuxAgent is exactly "true", ignoring case.
                    if (!Boolean.parseBoolean(agentProps.getProperty("ITOMLinuxAgent"))) {
                        AgentUtil.sendDownLoadRequestForAgentKey(agentKey);
                    }
                }
            } else {
                AgentLogger.printRegLog(4, "[updateAgentProps:-] Unbale to get agent Mapped Device / Agent Device is in unManaged state: devMoName:" + devMoName + " Agentkey:" + agentKey);
            }
        }
        updateAgentObject(agentProps);
    }

    /**
     * Sets the static limit-exceeded flag once the agent count goes over the licensed count.
     * Example: 26 agents against a count of 25 sets it. A licensed count of -1 never sets it, and
     * nothing here clears it once set.
     */
    public void checkLicenseExpiry() {
        try {
            if (!AgentUtil.isLicenseLimitExceeds) {
                // A non-numeric count throws, and the exception is printed and ignored, leaving
                // the flag unchanged.
                final int currentCount = Integer.parseInt(AgentUtil.getAgentsCount());
                if (AgentUtil.currentLicenseCount != -1 && currentCount > AgentUtil.currentLicenseCount) {
                    AgentUtil.isLicenseLimitExceeds = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the agent through addAgentObject and then decides whether its device should be
     * discovered. It returns true as soon as the row is stored, even when discovery is skipped,
     * and false when the row could not be added or the initial steps fail.
     */
    public boolean addAgentDevice(Properties agentProp) {
        boolean toRet = Boolean.FALSE;
        String agentDNSName = agentProp.getProperty("monagentDNS");
        String agentKey = agentProp.getProperty("agentUniqueID");
        try {
            if (addAgentObject(agentProp)) {
                toRet = true;
                // Read again because addAgentObject may have replaced agentUniqueID with a
                // generated key, and the logs and queued entry must use that key.
                agentKey = agentProp.getProperty("agentUniqueID");
                Properties auditProps = new Properties();
                auditProps.put("TIME", "" + System.currentTimeMillis());
                auditProps.put("OPERATIONID", "" + OpManagerServerUtil.auditOperations.get("webclient.audit.agent.deploy"));
                auditProps.put("USERNAME", "System");
                auditProps.put("CLIENTADDRESS", NmsUtil.localHostName);
                auditProps.put("LEVEL", 3);

                // A new-id agent while clone detection is disabled is stored but gets no device
                // discovery, only an install audit entry.
                if ("YES".equals(agentProp.getProperty("NewAgentID")) && !AgentConstants.isVMClonedAgentDetectionEnabled) {
                    AgentLogger.printRegLog(1, "performCloneVMDiscovery :: Clone VM Detected but Discovery Flag has been disabled, hence skipping Device Addition for newAgentKey : " + agentKey + " agentDNSName : " + agentDNSName);

                    auditProps.put("DESCRIPTION", MessageFormat.format((NmsUtil.GetString("webclient.audit.agent.install.success")), agentDNSName));
                    AuditUtil.getInstance().auditEntry(auditProps);
                    return toRet;
                }

                // AgentDetailsUtil checks whether the agent's inventory matches an existing
                // device. The map it returns selects one of three outcomes below.
                Map allowAgentDiscovery = AgentDetailsUtil.allowAgentDevDiscovery(agentDNSName, agentProp.getProperty("IpAddress"), agentProp.getProperty("monagentID", ""), agentProp.getProperty("ipAddressList", ""), agentProp.getProperty("serialNo", ""));
                // The value is compared with the string "true". If any other object is stored
                // under canProceedDiscover, or the key is missing, discovery is skipped.
                if (allowAgentDiscovery != null && allowAgentDiscovery.containsKey("canProceedDiscover") && allowAgentDiscovery.get("canProceedDiscover").equals("true")) {
                    auditProps.put("DESCRIPTION", MessageFormat.format((NmsUtil.GetString("webclient.audit.agent.discovery.started")), agentDNSName));
                    AuditUtil.getInstance().auditEntry(auditProps);

                    AgentLogger.printRegLog(3, "RegisterAgent : Going to Trigger NetworkDiscovery for Action:: addAgentDevice for Device::" + agentDNSName + " AgentKey::" + agentKey);
                    if (allowAgentDiscovery.containsKey("existDevName")) {
                        // When the check found a device to reuse, its name is passed on so
                        // discovery updates that device.
                        agentProp.setProperty("existDevName", (String) allowAgentDiscovery.get("existDevName"));
                    }
                    AgentDiscoveryHandler.collectedDevice.offer(((Properties) agentProp.clone()));
                    AgentDiscoveryHandler.deviceAvailableToDiscover = true;

                    synchronized (AgentDiscoveryHandler.waitForDevices) {
                        AgentDiscoveryHandler.waitForDevices.notifyAll();
                    }
                    // The reinstall flag is copied only after the clone is queued. The queued
                    // entry therefore lacks it, and it affects only the audit text chosen below.
                    if (allowAgentDiscovery.containsKey("reinstall")) {
                        if ((allowAgentDiscovery.get("reinstall").equals("true"))) {
                            agentProp.setProperty("reinstall", "true");
                        }
                    }
                } else if (allowAgentDiscovery != null && allowAgentDiscovery.containsKey("oldDNSName")) {
                    AgentLogger.printRegLog(3, "RegisterAgent : Device with same IP Address already exists as device " + allowAgentDiscovery.get("oldDNSName").toString() + " - Skipped NetworkDiscovery for Device::" + agentDNSName + " AgentKey::" + agentKey);
                } else {
                    AgentLogger.printRegLog(3, "RegisterAgent : Device Already Exists as an Agentless Device - Skipped NetworkDiscovery for Device::" + agentDNSName + " AgentKey::" + agentKey);
                }
                // Reinstall can be set here or earlier by doRegister, when an old agent with the
                // same DNS name was deleted.
                if (agentProp.containsKey("reinstall") && (agentProp.getProperty("reinstall").equals("true"))) {
                    auditProps.put("DESCRIPTION", MessageFormat.format((NmsUtil.GetString("webclient.audit.agent.reinstall.success")), agentDNSName));
                } else {
                    auditProps.put("DESCRIPTION", MessageFormat.format((NmsUtil.GetString("webclient.audit.agent.install.success")), agentDNSName));
                }
                AuditUtil.getInstance().auditEntry(auditProps);
            } else {
                AgentLogger.printRegLog(1, "RegisterAgent : AddAgentObject failed for device " + agentDNSName);
            }
        } catch (Exception addErr) {
            AgentLogger.printRegErr(1, "RegisterAgent : Error occured on Processing addAgentDevice for Device::" + agentDNSName + " AgentKey::" + agentKey, addErr);
        }
        return toRet;
    }

    /**
     * Inserts the AgentObject row and its AgentVsMOMappings row in a single add, so both are
     * written by the same call. Returns true only if that add succeeds. With a generated key, the
     * new key is written back into prop.agentUniqueID.
     */
    public boolean addAgentObject(Properties prop) {
        boolean added = false;
        String customerName = "DefaultCustomer";
        long probeID = -1;
        // Only with the MSP probe flag set, the customer becomes the first customer id returned by
        // OpmeeHandler and the probe id comes from NOCServerCommAPI. Otherwise the defaults of
        // DefaultCustomer and -1 are stored.
        if (NmsUtil.isMSPProbe) {
            customerName = OpmeeHandler.getInstance().getAllCustomerIDs().get(0).toString();
            probeID = NOCServerCommAPI.getInstance().getProbeID();
        }
        try {
            // The MSP probe flag always forces a generated key, even when the agent sent its own
            // agentUniqueID.
            boolean newAgentIdRequired = "YES".equals(prop.getProperty("NewAgentID")) || NmsUtil.isMSPProbe;
            String agentUniqueId = prop.getProperty("agentUniqueID");
            DataObject dobj = DataAccess.constructDataObject();
            Row row = new Row("AgentObject");
            row.set("HOSTNAME", prop.getProperty("monagentID"));
            row.set("FULLNAME", prop.getProperty("monagentDNS"));
            if (!newAgentIdRequired) {
                // A reused key must be numeric. A non-numeric agentUniqueID throws here and the
                // method returns false without adding anything.
                row.set("AGENTKEY", new Long(agentUniqueId));

            }
            row.set("OS", prop.getProperty("osName"));
            row.set("CUSTOMERNAME", customerName);
            row.set("LASTUPDATEDTIME", System.currentTimeMillis());
            // timeDiff must be present and numeric. Otherwise the Long constructor throws and
            // nothing is added.
            row.set("TIMEDIFF", new Long(prop.getProperty("timeDiff")));
            // New rows start with status 5, which updateAgentObject later checks when choosing the
            // status event to report.
            row.set("STATUS", new Integer(5));
            if (prop.getProperty("isMasterAgent") != null && prop.getProperty("isMasterAgent").equals("YES")) {
                row.set("ISMASTERAGENT", true);
            } else {
                row.set("ISMASTERAGENT", false);
            }
            if( prop.containsKey("MACAddress") ) {
            	row.set("MAC_ADDRESS", prop.getProperty("MACAddress"));
            }
            row.set("AGENT_VERSION", prop.getProperty("agentVersion"));
            row.set("AGENTUNIQUEID", agentUniqueId);
            row.set("AGENTSESSIONID", prop.getProperty("agentSessionID"));
            row.set("AGENTPASSWORD", prop.getProperty("zipPassword"));
            row.set("TYPE", 1);
            row.set("PROBEID", probeID);

            dobj.addRow(row);
            // When AGENTKEY was not set, this returns the placeholder the persistence layer uses
            // for a generated value. Placing it in the mapping row makes that row share the
            // generated key.
            Object agentUniqueIdObj = row.get("AGENTKEY");

            // Gets -1 when no managed object matches, and that value is still stored as the
            // default mapping.
            Long detectedMOID = fetchMOIDForAgent(prop.getProperty("monagentDNS"), prop.getProperty("IpAddress"), prop.getProperty("ipAddressList"), prop.getProperty("serialNo"));
            Row moMappingRow = new Row("AgentVsMOMappings");
            if (newAgentIdRequired) {
                moMappingRow.set("AGENTID", agentUniqueIdObj);
            } else {
                // A reused key is stored as a plain long value.
                moMappingRow.set("AGENTID", ((Long) agentUniqueIdObj).longValue());
            }
            moMappingRow.set("DEFAULTMAPPINGID", detectedMOID);
            dobj.addRow(moMappingRow);

            DataAccess.add(dobj);
            added = true;
            if (newAgentIdRequired) {
                // After the add, the placeholder holds the generated key, which is passed on to
                // callers through agentUniqueID.
                prop.setProperty("agentUniqueID", ((UniqueValueHolder) agentUniqueIdObj).getValue().toString());
                if (NmsUtil.isMSPProbe) {
                    ITOMEEDataTransfer.getInstance().sendData(dobj, 385, 0, 1);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return added;
    }

    /**
     * Loads the AgentObject row whose AGENTKEY equals monagentKey and overwrites its identity and
     * version fields. If needed it assigns a session id, reports a status change, and makes sure a
     * MasterAgentDetails row exists for master agents. Returns false when no row matches, when the
     * master row cannot be added, or when an exception occurs.
     */
    public boolean updateAgentObject(Properties prop) {
        boolean updated = false;
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));
            sqi.addSelectColumn(new Column("AgentObject", "*"));
            Criteria keyCrit = new Criteria(new Column("AgentObject", "AGENTKEY"), prop.getProperty("monagentKey"), 0);
            sqi.setCriteria(keyCrit);
            DataObject dobj = DataAccess.get(sqi);
            Row row = dobj.getRow("AgentObject");
            if (row != null) {
                // The previous status is read before the row is changed, because the status event
                // below is chosen from it.
                int prevAgentObjectState = row.getInt("STATUS");
                String AgentSessionId = (String) row.getString("AGENTSESSIONID");
                row.getString("HOSTNAME");
                // HOSTNAME and FULLNAME are overwritten every time. OS, TIMEDIFF, AGENT_VERSION
                // and MAC_ADDRESS change only when the request contains them.
                row.set("HOSTNAME", prop.getProperty("monagentID"));
                row.set("FULLNAME", prop.getProperty("monagentDNS"));
                if (prop.containsKey("osName")) {
                    row.set("OS", prop.getProperty("osName"));
                }
                if (prop.containsKey("timeDiff")) {
                    row.set("TIMEDIFF", Long.parseLong(prop.getProperty("timeDiff")));
                }
                row.set("LASTUPDATEDTIME", System.currentTimeMillis());
                if (prop.getProperty("isMasterAgent") != null && prop.getProperty("isMasterAgent").equals("YES")) {
                    row.set("ISMASTERAGENT", true);
                } else {
                    row.set("ISMASTERAGENT", false);
                }
                if (prop.containsKey("agentVersion")) {
                    row.set("AGENT_VERSION", prop.getProperty("agentVersion"));
                }

                row.set("AGENTUNIQUEID", prop.getProperty("agentUniqueID"));
                // A row without a session id gets a new one, stored in the row and in the
                // in-memory map under monagentKey.
                if (AgentSessionId == null || ("").equals(AgentSessionId)) {
                    String newSessionId = AgentUtil.generateAgentAuthkey();
                    AgentConstants.agentKeyVsSessionId.put(prop.getProperty("monagentKey"), newSessionId);
                    row.set("AGENTSESSIONID", newSessionId);
                }
                if( prop.containsKey("MACAddress") ) {
                	row.set("MAC_ADDRESS", prop.getProperty("MACAddress"));
                }
                dobj.updateRow(row);

                // The copy taken before DataAccess.update is what gets sent on when the MSP probe
                // flag is set.
                DataObject updateClone = (DataObject) dobj.clone();
                DataAccess.update(dobj);
                if (NmsUtil.isMSPProbe) {
                    ITOMEEDataTransfer.getInstance().sendData(updateClone, 385, 1, 2);
                }
                String currentStatus = "AGENT_COMMUNICATED";
                // uttSec must be stored as a Long object, not a string, or the cast throws and the
                // method returns false after the row has already been updated.
                Long agentSevUpTime = (Long) prop.get("uttSec");
                // An uptime of 180 or less means the device was rebooted, and this is always
                // reported. Otherwise the previous status maps as 1 to REINSTALLED, 2 to
                // DEVICE_UP, 3, 6 or 8 to AGENT_UP, and anything else to AGENT_COMMUNICATED,
                // reported only when the previous status was not 5. Example: previous status 3
                // with uptime 600 reports AGENT_UP, while previous status 5 with uptime 600
                // reports nothing.
                if (agentSevUpTime != null && agentSevUpTime <= 180) {
                    if (prevAgentObjectState != 5) {
                        currentStatus = "DEVICE_REBOOTED_ALERT";
                    } else {
                        currentStatus = "DEVICE_REBOOTED";
                    }
                    AgentStatusHandler.updateAgentStatus(prop.getProperty("monagentKey"), currentStatus);
                } else {
                    if (prevAgentObjectState == 1) {
                        currentStatus = "REINSTALLED";
                    } else if (prevAgentObjectState == 2) {
                        currentStatus = "DEVICE_UP";
                    } else if (prevAgentObjectState == 3 || prevAgentObjectState == 6 || prevAgentObjectState == 8) {
                        currentStatus = "AGENT_UP";
                    } else if (prevAgentObjectState == 4) {
                        currentStatus = "AGENT_COMMUNICATED";
                    }
                    if (prevAgentObjectState != 5) {
                        AgentStatusHandler.updateAgentStatus(prop.getProperty("monagentKey"), currentStatus);
                    }

                }
                String isMasterAgent = prop.getProperty("isMasterAgent", "NO");
                // Master agents need a MasterAgentDetails row, so one with the remark "--" is
                // added when none exists for the key.
                if (isMasterAgent.equals("YES")) {
                    SelectQueryImpl sqi1 = new SelectQueryImpl(new Table("MasterAgentDetails"));
                    sqi1.addSelectColumn(new Column("MasterAgentDetails", "*"));
                    Criteria keyCrit1 = new Criteria(new Column("MasterAgentDetails", "AGENTKEY"), prop.getProperty("monagentKey"), 0);
                    sqi1.setCriteria(keyCrit1);
                    DataObject dobj1 = DataAccess.get(sqi1);
                    if (dobj1.size("MasterAgentDetails") < 1) {
                        if (!addMasterAgentObject(prop.getProperty("monagentKey"), "--")) {
                            // The AgentObject update has already been committed at this point, so
                            // false here refers only to the master row.
                            return false;
                        }
                    }
                }
                updated = true;
            } else {
                AgentLogger.printRegLog(3, "RegisterAgentImpl::Unable to update the agent object because there is no row matched for the criteria  " + keyCrit + " and properties of request are " + prop);
                updated = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            updated = false;
        }
        return updated;
    }

    /**
     * Adds one MasterAgentDetails row for the key and returns false on any persistence error,
     * including a rejected duplicate.
     */
    public boolean addMasterAgentObject(String masterAgentKey, String remarks) {
        boolean added = false;
        try {
            DataObject dobj = DataAccess.constructDataObject();
            Row row = new Row("MasterAgentDetails");
            row.set("AGENTKEY", masterAgentKey);
            row.set("REMARKS", remarks);
            dobj.addRow(row);
            DataAccess.add(dobj);
            added = true;
        } catch (Exception e) {
            added = false;
            e.printStackTrace();
        }
        return added;
    }

    /**
     * Looks up the MOID of the first managed object whose name contains the DNS name, or whose
     * IpAddress is the given address or any address in the comma-separated list. Returns -1 when
     * nothing matches or the query fails. When several objects match, the row the database returns
     * first wins.
     */
    public long fetchMOIDForAgent(String dnsName, String ipAddress, String ipAddressList, String serialNo) {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        int index = 0;
        // Spaces are removed before splitting. A null or empty list adds no placeholders.
        String[] ipAddrList = ((ipAddressList != null) && !(ipAddressList.equals("")) ? ipAddressList.replace(" ", "").split(",") : new String[0]);

        try {
            // A device found by serial number takes priority, because its name replaces the DNS
            // name in the LIKE pattern.
            String devMOName = CustomFieldsDBUtil.getInstance().getMONameUsingSerialNo(serialNo);
            if (devMOName != null) {
                dnsName = devMOName;
            }
            String query = "select MOID from ManagedObject,TopoObject,opmanagerobject where managedobject.name=topoobject.name"
                    + " and topoobject.name=opmanagerobject.name and (topoobject.name like ? or IpAddress in (?";
            if (ipAddrList.length > 0) {
                for (int i = 0; i < ipAddrList.length; i++) {
                    query = query + ",?";
                }
            }
            query = query + "))";
            stmt = NmsUtil.relapi.getConnectionPool().getConnection().prepareStatement(query);
            // Wrapped in % so the name matches as a substring, which means a short DNS name can
            // match longer device names.
            stmt.setString(++index, "%" + dnsName + "%");
            stmt.setString(++index, ipAddress);
            if (ipAddrList.length > 0) {
                for (int i = 0; i < ipAddrList.length; i++) {
                    stmt.setString(++index, ipAddrList[i]);
                }
            }
            rs = stmt.executeQuery();
            if (rs != null) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Creates a device for an agent, named after its DNS name with ".agent" appended, and attaches
     * a fixed set of performance graphs to it. Returns the new MOID as a string, or null when the
     * input is null, the MOID cannot be created, or adding it to topology fails. moProps loses
     * monagentDNS and osName and gains tester, dnsName and uClass entries.
     */
    public String addDevice(Properties moProps) {

        Properties resProps = new Properties();
        if (moProps != null) {
            ManagedObject mo = new OpManagerObject();
            try {
                // remove returns null for a missing entry, so a request without monagentDNS is
                // named "null.agent".
                String fullName = (String) moProps.remove("monagentDNS") + ".agent";
                String type = (String) moProps.remove("osName");
                mo.setName(fullName);
                mo.setOwnerName(null);
                mo.setStatusPollEnabled(false);
                mo.setClassname("OpManagerObject");
                mo.setType(type);

                moProps.setProperty("tester", "usertest");
                moProps.setProperty("dnsName", fullName);
                moProps.setProperty("uClass", "com.adventnet.me.opmee.test.OpmgrAgentTester");
                ((OpManagerObject) mo).setEncoding("ISO-8859-1");

                Long moid = null;
                try {
                    // The MOID must exist before the object is completed and added to topology. A
                    // null result or an exception stops here with null.
                    moid = MODBUtil.getInstance().addMODetails(mo);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
                if (moid == null) {
                    return null;
                } else {
                    String category = moProps.getProperty("category");
                    mo.setProperties(moProps);
                    mo.setMoID(moid);
                    mo.setName(fullName);
                    if (moProps.getProperty("webNMS") != null) {
                        mo.setWebNMS(moProps.getProperty("webNMS"));
                    }
                    mo.setStatus(5);
                    ((TopoObject) mo).setIsSNMP(false);
                    ((TopoObject) mo).setIpAddress(moProps.getProperty("IpAddress"));

                    // Only "Workstation" and "Server", ignoring case, are mapped, to Desktop and
                    // Server. Every other value, including a missing one, becomes Unknown.
                    if (category != null && category.equalsIgnoreCase("Workstation")) {
                        ((OpManagerObject) mo).setCategory("Desktop");
                    } else if (category != null && category.equalsIgnoreCase("Server")) {
                        ((OpManagerObject) mo).setCategory("Server");
                    } else {
                        ((OpManagerObject) mo).setCategory("Unknown");
                    }

                    try {
                        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                        topoAPI.addObject(mo);
                        try {
                            // Each listed name must be known to CustomGraphInfoParser. The first
                            // graph that fails ends the loop, but the device stays added and its
                            // MOID is still returned.
                            String[] monitors = {"BytesReceivedPerSec", "BytesTransmittedPerSec", "BytesTotalPerSec", "FileReadOperationsPerSec", "FileWriteOperationsPerSec",
                                "FileReadBytesPerSec", "FileWriteBytesPerSec", "SystemProcessorQueueLength", "ContextSwitchesPerSec", "PercentPrivilegedTime", "PercentProcessorTime",
                                "PercentUserTime", "PageFaultsPerSec", "PageReadsPerSec", "PageWritesPerSec", "PagesPerSec", "FreePhysicalMemory", "DiskReadsPerSec",
                                "DiskWritesPerSec", "CurrentDiskQueueLength", "WMI-CPUUtilization", "WMI-MemoryUtilization", "WMI-DiskUtilization"};

                            for (int i = 0; i < monitors.length; i++) {
                                String graphName = monitors[i];
                                TopoAPI topo = null;
                                Node nodeMO = null;
                                Properties graphProp = null;
                                // The template is cloned so that setting per-device port,
                                // community and interval does not change the shared graph
                                // definition.
                                graphProp = (Properties) CustomGraphInfoParser.getInstance().getSingleGraphInfo(graphName).clone();
                                topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                                nodeMO = (Node) topo.getByName(fullName);
                                graphProp.setProperty("port", String.valueOf(nodeMO.getSnmpport()));
                                graphProp.setProperty("community", nodeMO.getCommunity());
                                graphProp.setProperty("snmpVersion", nodeMO.getVersion());
                                int interval = Integer.parseInt(graphProp.getProperty(GraphConstants.TIMEINTERVAL));
                                // Integer division converts the template's interval from seconds
                                // to minutes; for example 300 becomes 5, and anything under 60
                                // becomes 0.
                                interval = interval / 60;
                                graphProp.setProperty(GraphConstants.TIMEINTERVAL, String.valueOf(interval));
                                graphProp.getProperty("policyName");
                                DataCollectionForDevice.getInstance().addGraphForDevice(fullName, graphProp);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } catch (NmsStorageException nse) {
                        nse.printStackTrace();
                        return null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                return String.valueOf(moid);

            } catch (Exception xp) {
                xp.printStackTrace();
                resProps.setProperty("result", "Exception while adding Agent Object: " + xp.getMessage());
            }
        } else {
            resProps.setProperty("result", "Unable to add agent device");
        }
        return null;
    }

    /**
     * Returns 1 when AgentUpgradeHandler starts an upgrade for the key, and 3 otherwise, including
     * on any error. The upgrade is forced for a post-registration upgrade or when the agent's
     * dotless version is higher than the server's; for example agent 9.2.0 (920) against server
     * 9.1.5 (915) forces it.
     */
    private int getUpgradeType(String agentKey, String agentVersion, boolean isUpgradePostRegistration) {
        int upgradeType = 3;
        boolean isForceUpgrade = false;
        try {
            if (isUpgradePostRegistration || (Integer.parseInt(agentVersion.replace(".", "")) > Integer.parseInt(winCentralversion.replace(".", "")))) {
                isForceUpgrade = true;
            }
            if (AgentUpgradeHandler.getInstance().checkForUpgrade(agentKey, false, isForceUpgrade)) {
                upgradeType = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return upgradeType;
    }

    /**
     * Stores the version without dots under the key. A null or empty version leaves any earlier
     * entry unchanged.
     */
    public void addAgentVersionInCache(String agentKey, String agentVersion) {
        if ((agentVersion != null) && (!(agentVersion.equals("")))) {
            AgentConstants.agentKeyVsVersion.put(agentKey, agentVersion.replace(".", ""));
        }
    }

    /**
     * Builds the credentials sent to an agent that is upgrading again: its session id,
     * AES-encrypted, and its zip password, encrypted twice. A value that is missing or comes out
     * empty is left out instead of failing, and any exception returns whatever was set before it.
     */
    public Properties getPropsForReupgrade(String agentKey) {
        Properties toRet = new Properties();
        try {

            String sessionID = AgentUtil.getInstance().getAESEncryptStr((AgentConstants.agentKeyVsSessionId.get(agentKey)));
            if ((sessionID != null) && (!("".equals(sessionID)))) {
                toRet.setProperty("sessionID", sessionID);
            }
            String zipPassword = AgentUtil.getAgentPassword(agentKey);
            if ((zipPassword == null) || (zipPassword.equals(""))) {
                AgentLogger.printRegLog(1, " DoRegister :: Unable to get the zip password for the agentKey : " + agentKey + " from cache");
            } else {
                toRet.setProperty("zipPassword", AgentUtil.getInstance().AESDoubleEncryption(zipPassword));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }

    /**
     * Appends one line per detected clone to MonAgentCloneVMEntries_0.txt under the agent
     * directory of rootDir, with one rotated copy kept. The line holds the clone's reported DNS
     * name, IP address, serial number and address list next to the stored device details, or the
     * stored host name when there is no device cache. Errors are logged and never reach the
     * caller.
     */
    public void logVMCloneDetails(final Properties agentProps, final Map cloneVMLogInfo) {
        final String agentKey = agentProps.getProperty("monagentKey");
        FileOutputStream fileOutputStream = null;
        try {
            final File file = new File(PureUtils.rootDir + "agent" + File.separator + "MonAgentCloneVMEntries_0.txt");
            if (!file.exists()) {
                // createNewFile needs the agent directory to exist already. If it is missing the
                // call throws, and the catch below logs the error without writing anything.
                file.createNewFile();
            }
            // Rotation: once the file is over 10 MB, any old _1 file is deleted and _0 is renamed
            // to _1. The File object still names _0, so the append below starts a new _0 file.
            if (file.exists() && (file.length() > 10 * 1024 * 1024)) { //more than 10 MB
                AgentLogger.printRegLog(1, "performCloneVMDiscovery :: MonAgentCloneVMEntries_0 file size greater than 10 MB, since rotating the file.");
                final File fileTemp = new File(PureUtils.rootDir + "agent" + File.separator + "MonAgentCloneVMEntries_1.txt");
                if (fileTemp.exists()) {
                    fileTemp.delete();
                }
                file.renameTo(fileTemp);
            }

            DeviceCache deviceCache = (DeviceCache) cloneVMLogInfo.get("agentdeviceCache");
            final Properties deviceProps = new Properties();
            // A device cache is passed only from the full serial, IP and DNS comparison. The type
            // 1 host-name path passes agentHostInDB instead.
            if (deviceCache != null) {
                deviceProps.setProperty("IPAddress", deviceCache.getIpAddress());
                deviceProps.setProperty("DNSName", deviceCache.getDnsName());
                deviceProps.setProperty("DeviceName", deviceCache.getName());
                deviceProps.setProperty("DeviceMOID", deviceCache.getMoID() + "");
                deviceProps.setProperty("serialNumber", deviceCache.getSerialNumber());
            } else {
                deviceProps.setProperty("HostName", ((String) cloneVMLogInfo.get("agentHostInDB")));
            }

            final Properties agentPropsClone = new Properties();
            agentPropsClone.setProperty("DNSName", agentProps.getProperty("monagentDNS"));
            agentPropsClone.setProperty("IPAddress", agentProps.getProperty("IpAddress"));
            agentPropsClone.setProperty("SerialNumber", agentProps.getProperty("serialNo"));
            agentPropsClone.setProperty("ipAddressList", agentProps.getProperty("ipAddressList"));

            // Opened in append mode so earlier entries are kept until the next rotation.
            fileOutputStream = new FileOutputStream(file, true);
            // Timestamp in day.month.year 24-hour form, converted to bytes with the platform
            // default charset.
            fileOutputStream.write(("[" + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()) + "]").getBytes());
            fileOutputStream.write((" :: Clone VM found for agentkey : " + agentKey + " :: AgentProps from Cloned agent : " + agentPropsClone + " :: Existing deviceProps : " + deviceProps + "\n").getBytes());

            AgentLogger.printRegLog(1, "performCloneVMDiscovery :: Clone VM found for agentkey : " + agentKey);

        } catch (final Exception e) {
            AgentLogger.printRegErr(1, "performCloneVMDiscovery :: Exception occured while logging Clone VM details for agentkey : " + agentKey, e);
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (final IOException ex) {
                AgentLogger.printRegErr(1, "performCloneVMDiscovery :: Ignore!!! Exception occured while closing the file output stream", ex);
            }
        }
    }
}
