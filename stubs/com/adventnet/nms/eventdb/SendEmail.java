// Stand-in for the surrounding server's network-management core (SendEmail).
package com.adventnet.nms.eventdb;

public class SendEmail {

    public Object sendMail(String message, Object arg1, Object arg2, Object arg3, String title, String[] emailId, Object arg6, Object arg7) {
        return null;
    }
}
