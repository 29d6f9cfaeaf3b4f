// Stand-in for the surrounding server's mail server (SendEmail), plain: a mail handed to it is logged and kept in
// the outbox, nothing is sent.
package com.adventnet.nms.eventdb;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class SendEmail {

    /** A mail handed to the mail server. */
    public record Mail(String fromAddress, String[] toAddresses, String subject, String message) {}

    /** The mails handed over, oldest first. */
    public static final List<Mail> OUTBOX = new CopyOnWriteArrayList<>();

    public void sendMail(String message, String format, String cc, Properties mailProps, String subject, String[] toAddresses, String fromAddress, String attachment) {
        OUTBOX.add(new Mail(fromAddress, toAddresses, subject, message));
        Logger.getLogger("SendEmail").info("Mail handed to the mail server: " + subject);
    }
}
