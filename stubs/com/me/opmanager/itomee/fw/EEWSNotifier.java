// Stands in for the server's websocket registry: the ids of the open sessions of a UI module (PNSProvider's sessions of that module).
package com.me.opmanager.itomee.fw;

import com.calvodex.server.pns.PNSProvider;
import java.util.List;
import java.util.stream.Collectors;

public class EEWSNotifier
{
    public static Iterable<String> getSessions(String module)
    {
        return PNSProvider.getAllSessions().entrySet().stream()
                .filter(entry -> module.equals(entry.getValue().getUserProperties().get("module")))
                .map(entry -> String.valueOf(entry.getKey())).collect(Collectors.toList());
    }
}
