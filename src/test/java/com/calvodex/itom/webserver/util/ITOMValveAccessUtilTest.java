/*
 * Checks that the access valve publishes access log lines only while a SIEM access log listener is
 * registered. A request made before the registration must produce no ACCESS_LOG property change
 * within the wait. A request made after it must produce exactly one, whose MESSAGE entry carries
 * the request line.
 */
package com.calvodex.itom.webserver.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.service.tpiservice.listener.SIEMListener;
import com.calvodex.itom.webserver.TestServer;

import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

public class ITOMValveAccessUtilTest
{
    @Test
    public void accessLogLineFiresOnlyOnceASIEMListenerIsAdded() throws Exception
    {
        // Each test gets its own temporary server home and free port, so the valve sees only this
        // test's requests.
        TestServer server = new TestServer();
        try
        {
            // A copy-on-write list lets the listener add events from the server's side while the
            // test thread reads the size and first element.
            List<PropertyChangeEvent> events = new CopyOnWriteArrayList<>();
            ITOMValveAccessUtil.getInstance().addPropertyChangeListener(events::add);
            server.get("/before");
            // await polls for up to two seconds, so false here means no event arrived in that
            // whole window, not merely none yet.
            assertEquals(false, TestServer.await(() -> events.size() > 0));

            // The listener does nothing; only its registration matters, since that is what
            // switches the event on.
            SIEMListener.getInstance().addAccessLogListener(e -> { });
            server.get("/after");
            assertTrue(TestServer.await(() -> events.size() > 0));
            // Exactly one event: the earlier request to /before must not be replayed once the
            // listener exists.
            assertEquals(1, events.size());
            assertEquals("ACCESS_LOG", events.get(0).getPropertyName());
            assertTrue(((Map<?, ?>) events.get(0).getNewValue()).get("MESSAGE").toString().contains("GET /after /after -"));
        }
        finally
        {
            // Stopping in finally keeps a failed assertion from leaving the server running.
            server.stop();
        }
    }
}
