/*
 * Static helpers that send messages to two LogMgr log users, one for normal output and one for
 * errors. Both are resolved once, when the class loads.
 */
package com.calvodex.itom.agent.logger;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

public class ITOMAgentLogger
{
	public static LogUser itomAgentOutLogger = null;
	public static LogUser itomAgentErrLogger = null;
	
    /**
     * If LogMgr has no log user under a name, a DefaultLogUser at INFO level is used instead, so
     * neither field is null after this block.
     */
    static
    {
        itomAgentOutLogger = LogMgr.getLogUser("ITOMAGENTOUT");
        if(itomAgentOutLogger == null)
        {
        	itomAgentOutLogger = new DefaultLogUser(null, ITOMAgentLog.INFO, null);
        }
        itomAgentErrLogger = LogMgr.getLogUser("ITOMAGENTERROR");
        if(itomAgentErrLogger == null)
        {
        	itomAgentErrLogger = new DefaultLogUser(null, ITOMAgentLog.INFO, null);
        }
    }
	
	/**
	 * message.toString() is called directly, so a null message throws NullPointerException.
	 */
	public static void printLog(int DEBUG_LEVEL, Object message)
	{
		itomAgentOutLogger.log(message.toString(), DEBUG_LEVEL);
	}
	
	public static void printErr(int DEBUG_LEVEL, Object message)
	{
		itomAgentErrLogger.log(message.toString(), DEBUG_LEVEL);
	}
	
	/**
	 * Writes the message first, then the exception at the same level, but only when ex is
	 * non-null.
	 */
	public static void printErr(int DEBUG_LEVEL, Object message, Throwable ex)
	{
		itomAgentErrLogger.log(message.toString(), DEBUG_LEVEL);
		if(ex != null) {
			itomAgentErrLogger.logException(ex, DEBUG_LEVEL);
		}
		
	}
	
}
