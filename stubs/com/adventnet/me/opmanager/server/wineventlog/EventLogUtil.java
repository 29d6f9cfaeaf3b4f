// Stand-in for the surrounding monitoring server (EventLogUtil): the agent's event query built from a device's rules,
// and an Event raised for each event the agent sends that matches a rule of the device. Neither format is in the
// first commit. The query is a Windows event log structured query (XML), one Query a log file:
// <QueryList><Query Id="0" Path="System"><Select Path="System">*[System[(EventID=7036 or EventID=41)]]</Select></Query></QueryList>.
// Each event of EVENTLOG_DC is taken to be a map with LogFile, EventID, Source, Message and TimeGenerated (epoch
// milliseconds), e.g. {"LogFile":"System","EventID":7036,"Source":"Service Control Manager","Message":"...","TimeGenerated":1765962000000}.
package com.adventnet.me.opmanager.server.wineventlog;

import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventLogUtil {

    private static final Logger LOGGER = Logger.getLogger(EventLogUtil.class.getName());
    private static final EventLogUtil INSTANCE = new EventLogUtil();

    public static EventLogUtil getInstance() {
        return INSTANCE;
    }

    public String getQueryConditonForRules_Agent(Map<String,Set<String>> assocatedLogsAndRules) {
        StringBuilder query = new StringBuilder("<QueryList>");
        int id = 0;
        for (Map.Entry<String, Set<String>> logFile : assocatedLogsAndRules.entrySet()) {
            String path = logFile.getKey().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
            query.append("<Query Id=\"").append(id++).append("\" Path=\"").append(path).append("\"><Select Path=\"").append(path)
                    .append("\">*[System[(EventID=").append(String.join(" or EventID=", logFile.getValue())).append(")]]</Select></Query>");
        }
        return query.append("</QueryList>").toString();
    }

    /** Raises an event for each of the agent's events that matches a rule of the device; false when one cannot be read or raised. */
    public boolean parseEventsFromAgent(String deviceName, List eventList) {
        List<String[]> rules = EventLogDBUtil.getInstance().getRules(deviceName);
        try {
            for (Object item : eventList) {
                Map event = (Map) item;
                String logFile = String.valueOf(event.get("LogFile"));
                String eventId = String.valueOf(event.get("EventID"));
                for (String[] rule : rules) {
                    if (rule[0].equalsIgnoreCase(logFile) && rule[1].equals(eventId)) {
                        Event evt = new Event();
                        evt.setSource(deviceName);
                        evt.setDisplayName(rule[3]);
                        evt.setEntity(deviceName + "_EventLog_" + rule[0] + "_" + eventId);
                        evt.setAlarmCode("EventLog_" + rule[0] + "_" + eventId);
                        evt.setEventType("EventLog Alarm");
                        evt.setSeverity(Integer.parseInt(rule[2]));
                        evt.setText("Event " + eventId + " of " + event.get("Source") + " in the " + logFile + " log: " + event.get("Message"));
                        if (event.get("TimeGenerated") != null) {
                            evt.setTime(Long.parseLong(String.valueOf(event.get("TimeGenerated"))));
                        }
                        evt.setUserProperty("LogFile", logFile);
                        evt.setUserProperty("EventID", eventId);
                        EventMgr.emgr.addEvent(evt);
                        break;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot raise the event log events of " + deviceName, e);
            return false;
        }
    }
}
