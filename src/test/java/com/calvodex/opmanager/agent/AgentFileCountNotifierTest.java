/*
 * Checks the agent data-file flood notifier with one agent that has status 5 and was updated just
 * now. It writes mail-server and diagnostic-recipient files under conf and empty zip files in
 * agent/data/received, then calls checkAndNotifyAgentFilesFlood four times: once with no zips and
 * three times over the limit. The banner is read through OpManagerInfoFetcher and the mail through
 * SendEmail.OUTBOX. finally removes the zips, the config files, the flag and the rows.
 */
package com.calvodex.opmanager.agent;

import static com.calvodex.opmanager.agent.AgentJobsTest.value;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.adventnet.nms.eventdb.SendEmail;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.server.info.OpManagerInfoFetcher;

/**
 * The data-file flood check: an active agent's zips over the limit raise the banner every run and, with mail alerts
 * on, hand one mail to the mail server on the third run in a row; under the limit nothing.
 */
public class AgentFileCountNotifierTest
{
    @Test
    public void zipsOverTheLimitRaiseTheBannerAndTheThirdRunMails() throws Exception
    {
        AgentJobsTest.home();
        String device = "fc-" + System.nanoTime();
        String moid = value("INSERT INTO ManagedObject (NAME, DISPLAYNAME, STATE, STATUS, MANAGED) VALUES (?, ?, 1, 1, true) RETURNING MOID", device, device);
        // LASTUPDATEDTIME is set to now in epoch milliseconds.
        String key = value("INSERT INTO AgentObject (HOSTNAME, OS, STATUS, TYPE, LASTUPDATEDTIME) VALUES (?, 'Windows 10', 5, 3, ?) RETURNING AGENTKEY", device, System.currentTimeMillis());
        value("INSERT INTO AgentVsMOMappings (AGENTID, MOID, DEFAULTMAPPINGID) VALUES (?, ?, ?)", Long.parseLong(key), Long.parseLong(moid), Long.parseLong(moid));
        File conf = new File(PureUtils.rootDir, "conf");
        // Gives the sender and mail host that the last assertions expect.
        Files.write(new File(conf, "mail_server.conf").toPath(), "host=127.0.0.1\nfromemailid=opm@test.example\n".getBytes(StandardCharsets.UTF_8));
        // Lists two recipients, comma-separated; the mail is expected to carry them in this order.
        Files.write(new File(conf, "diagnostic_settings.conf").toPath(), "toEmailIDs=ops@test.example,admin@test.example\n".getBytes(StandardCharsets.UTF_8));
        File received = new File(PureUtils.rootDir, "agent/data/received");
        received.mkdirs();
        // set from AGENT_FILE_COUNT_MAIL_ALERT_ENABLED in conf/nms_params.conf when the request handler starts
        AgentConstants.isAgentFileCountMailAlert = true;
        OpManagerInfoFetcher banners = OpManagerInfoFetcher.getInstance();
        // The banner and the outbox are cleared first, so state left by earlier runs cannot
        // satisfy the assertions.
        banners.removeInstantAlert(AgentConstants.AGENT_FILE_COUNT_ALERT_KEY);
        SendEmail.OUTBOX.clear();
        // Sized one above twice the filtered agent count plus ten. With a count of 1 that is 2 *
        // (1 + 10) + 1 = 23 files. The array is created before try so that finally can walk it,
        // and its slots stay null until the files are made.
        File[] zips = new File[2 * (AgentUtil.getFilteredAgentsCount(3, 1, 7) + 10) + 1];
        try
        {
            AgentFileCountNotifier.checkAndNotifyAgentFilesFlood();
            // The first run happens before any zip exists, so no banner may appear.
            assertNull(banners.getInstantAlert(AgentConstants.AGENT_FILE_COUNT_ALERT_KEY));

            for (int i = 0; i < zips.length; i++)
            {
                zips[i] = new File(received, "fc-" + i + ".zip");
                zips[i].createNewFile();
            }
            AgentFileCountNotifier.checkAndNotifyAgentFilesFlood();
            assertNotNull(banners.getInstantAlert(AgentConstants.AGENT_FILE_COUNT_ALERT_KEY));
            // The second run over the limit must not send mail; the third consecutive run sends
            // exactly one.
            AgentFileCountNotifier.checkAndNotifyAgentFilesFlood();
            assertEquals(0, SendEmail.OUTBOX.size());
            AgentFileCountNotifier.checkAndNotifyAgentFilesFlood();
            assertEquals(1, SendEmail.OUTBOX.size());
            assertEquals("opm@test.example", SendEmail.OUTBOX.get(0).fromAddress());
            assertArrayEquals(new String[] {"ops@test.example", "admin@test.example"}, SendEmail.OUTBOX.get(0).toAddresses());
        }
        finally
        {
            for (File zip : zips)
            {
                // Skips slots never filled when file creation failed partway.
                if (zip != null)
                {
                    zip.delete();
                }
            }
            AgentConstants.isAgentFileCountMailAlert = false;
            new File(conf, "mail_server.conf").delete();
            new File(conf, "diagnostic_settings.conf").delete();
            value("DELETE FROM AgentVsMOMappings WHERE AGENTID = ?", Long.parseLong(key));
            value("DELETE FROM AgentObject WHERE AGENTKEY = ?", Long.parseLong(key));
            value("DELETE FROM ManagedObject WHERE NAME = ?", device);
        }
    }
}
