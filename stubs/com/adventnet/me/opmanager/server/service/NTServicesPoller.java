// Stand-in for the surrounding monitoring server (NTServicesPoller): a Windows agent's service poll stored for the
// device's service monitors (see WinServicesDBUtil), 1 for a running service and 0 for one that is not, at the
// poll's collection time. The agent's rows are not in the first commit: "windows_services" is taken to hold the rows
// of the queryconf's query (the running ones of the device's services, each with its "Name"); without it nothing
// is stored.
package com.adventnet.me.opmanager.server.service;

import com.adventnet.me.opmanager.server.process.ProcessPoller;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.StoreData;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NTServicesPoller {

    private static final Logger LOGGER = Logger.getLogger(NTServicesPoller.class.getName());

    /** The number of service values stored, or null when the poll holds no rows or cannot be stored. */
    public Object saveNTpollsUsingAgent(Map processData) {
        if (!(processData.get("windows_services") instanceof List)) {
            return null;
        }
        try {
            Set<String> running = new HashSet<>();
            for (Object row : (List) processData.get("windows_services")) {
                running.add(String.valueOf(((Map) row).get("Name")).trim().toLowerCase());
            }
            String deviceName = (String) processData.get("deviceName");
            CollectedInfo info = new CollectedInfo();
            info.setAgent(deviceName);
            info.setTime(ProcessPoller.collectionTime(processData));
            int stored = 0;
            for (Object pd : WinServicesDBUtil.getServicePolls(deviceName)) {
                info.setValue((PolledData) pd, running.contains(((PolledData) pd).getOid().toLowerCase()) ? 1L : 0L, null);
                stored++;
            }
            new StoreData(info);
            return stored;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot store the service poll of " + processData.get("deviceName"), e);
            return null;
        }
    }
}
