// Stand-in for the surrounding monitoring server (ProcessUtil): a Windows agent's top processes by CPU and by memory,
// as "name - value%" entries joined by ";" (the form of a Unix agent's top processes), highest first. The agent's rows
// are not in the first commit; each comes as its values in the order of its column names. For CPU, proc_CPU and
// proc_Key5 are two samples, taken one after the other, of Win32_PerfRawData_PerfProc_Process rows with IDProcess,
// Name, PercentProcessorTime and Timestamp_Sys100NS: a process's share is the growth of its processor time over the
// growth of the time stamp, spread over the processors (_Total and Idle left out). For memory, proc_CPU holds
// Win32_Process rows with Name and WorkingSetSize (bytes): a process's share is its working set of the device's RAM.
// A name shows once, with its highest value.
package com.adventnet.me.opmanager.server.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.Vector;

public class ProcessUtil {

    private static final ProcessUtil INSTANCE = new ProcessUtil();

    public static ProcessUtil getInstance() {
        return INSTANCE;
    }

    /** The top processes by CPU (name to percent) from the two samples. */
    public Object getCounterTypeMap(Vector firstSample, Vector secondSample, int topProcessCount, int cpuCount) {
        Map<String, List> first = new HashMap<>();
        for (Object row : firstSample) {
            first.put(String.valueOf(((List) row).get(0)), (List) row);
        }
        List<Object[]> usage = new ArrayList<>();
        for (Object entry : secondSample) {
            List row = (List) entry;
            List before = first.get(String.valueOf(row.get(0)));
            String name = String.valueOf(row.get(1));
            if (before == null || "_Total".equals(name) || "Idle".equals(name)) {
                continue;
            }
            double time = number(row.get(3)) - number(before.get(3));
            if (time > 0) {
                usage.add(new Object[] {name, (number(row.get(2)) - number(before.get(2))) * 100 / time / Math.max(cpuCount, 1)});
            }
        }
        return top(usage, topProcessCount);
    }

    /** The top processes by memory, as their string; null without the device's RAM size. */
    public Object processTop3ProcessMemForAgent(Vector rows, String ramSizeInMB, String deviceName, int topProcessCount) {
        if (rows == null || ramSizeInMB == null || number(ramSizeInMB) <= 0) {
            return null;
        }
        List<Object[]> usage = new ArrayList<>();
        for (Object entry : rows) {
            List row = (List) entry;
            usage.add(new Object[] {String.valueOf(row.get(0)), number(row.get(1)) * 100 / (number(ramSizeInMB) * 1024 * 1024)});
        }
        return getStringFromMap(top(usage, topProcessCount));
    }

    /** "name - value%" for each entry of the map, joined by ";"; null for no entries. */
    public Object getStringFromMap(Object top) {
        if (!(top instanceof Map) || ((Map) top).isEmpty()) {
            return null;
        }
        StringJoiner joined = new StringJoiner(";");
        for (Object entry : ((Map) top).entrySet()) {
            joined.add(((Map.Entry) entry).getKey() + " - " + ((Map.Entry) entry).getValue() + "%");
        }
        return joined.toString();
    }

    /** The count highest of {name, value}, each name once, values rounded to two places. */
    private static Map<String, Double> top(List<Object[]> usage, int count) {
        usage.sort((a, b) -> Double.compare((Double) b[1], (Double) a[1]));
        Map<String, Double> top = new LinkedHashMap<>();
        for (Object[] process : usage) {
            if (top.size() < count) {
                top.putIfAbsent((String) process[0], Math.round((Double) process[1] * 100) / 100.0);
            }
        }
        return top;
    }

    private static double number(Object value) {
        return Double.parseDouble(String.valueOf(value).trim());
    }
}
