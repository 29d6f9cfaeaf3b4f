/*
 * Holds six static log channels (output and error for general agent work, upgrades and
 * registration) and thin static print methods that pass a message and level to the matching
 * channel. The static initializer resolves each channel by name from LogMgr when the class loads,
 * so the print methods can assume their field is non-null. Callers pick the channel by method
 * name, and the level is passed through unchanged.
 */
package com.calvodex.opmanager.agent.logger;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

public class AgentLogger {

	/**
	 * Written only by the static initializer here, but public and non-final, so code that
	 * reassigns it redirects the matching print methods.
	 */
	public static LogUser agentOutLogger = null;
	public static LogUser agentErrLogger = null;
	public static LogUser agentUgrdOutLogger = null;
	public static LogUser agentUgrdErrLogger = null;
	public static LogUser agentRegOutLogger = null;
	public static LogUser agentRegErrLogger = null;

	static {

		//Initiated the Logs Info
		if (agentOutLogger == null) {
			// Each block asks LogMgr for a log registered under the given name and, if none
			// exists, falls back to a DefaultLogUser, so the field is non-null even when that name
			// is not configured.
			agentOutLogger = LogMgr.getLogUser("AGENTOUT");
			if (agentOutLogger == null) {
				agentOutLogger = new DefaultLogUser(null, 3, null);
			}
		}
		if (agentErrLogger == null) {
			agentErrLogger = LogMgr.getLogUser("AGENTERROR");
			if (agentErrLogger == null) {
				agentErrLogger = new DefaultLogUser(null, 3, null);
			}
		}
		if (agentUgrdOutLogger == null) {
			agentUgrdOutLogger = LogMgr.getLogUser("AGENTUPGRADE");
			if (agentUgrdOutLogger == null) {
				agentUgrdOutLogger = new DefaultLogUser(null, 3, null);
			}
		}
		if (agentUgrdErrLogger == null) {
			// Looks up the same AGENTUPGRADE log as the upgrade output logger, so upgrade errors
			// and output share one destination; the registration pair below does the same with
			// AGENTREGISTER.
			agentUgrdErrLogger = LogMgr.getLogUser("AGENTUPGRADE");
			if (agentUgrdErrLogger == null) {
				agentUgrdErrLogger = new DefaultLogUser(null, 3, null);
			}
		}
		if (agentRegOutLogger == null) {
			agentRegOutLogger = LogMgr.getLogUser("AGENTREGISTER");
			if (agentRegOutLogger == null) {
				agentRegOutLogger = new DefaultLogUser(null, 3, null);
			}
		}
		if (agentRegErrLogger == null) {
			agentRegErrLogger = LogMgr.getLogUser("AGENTREGISTER");
			if (agentRegErrLogger == null) {
				agentRegErrLogger = new DefaultLogUser(null, 3, null);
			}
		}

	}

	/**
	 * msg must be non-null, because toString() is called on it before logging.
	 */
	public static void printLog(int logLevel, Object msg) {
		agentOutLogger.log(msg.toString(), logLevel);
	}

	public static void printErr(int logLevel, Object msg) {
		agentErrLogger.log(msg.toString(), logLevel);
	}
	
	/**
	 * Writes the message first and then the throwable at the same level; a null ex logs only the
	 * message.
	 */
	public static void printErr(int logLevel, Object msg, Throwable ex) {
		agentErrLogger.log(msg.toString(), logLevel);
		if(ex != null) {
			agentErrLogger.logException(ex, logLevel);
		}
	}
	
	public static void printUgrdLog(int logLevel, Object msg) {
		agentUgrdOutLogger.log(msg.toString(), logLevel);
	}

	public static void printUgrdErr(int logLevel, Object msg) {
		agentUgrdErrLogger.log(msg.toString(), logLevel);
	}
	
	public static void printUgrdErr(int logLevel, Object msg, Throwable ex) {
		agentUgrdErrLogger.log(msg.toString(), logLevel);
		if(ex != null) {
			agentUgrdErrLogger.logException(ex, logLevel);
		}
	}
	
	public static void printRegLog(int logLevel, Object msg) {
		agentRegOutLogger.log(msg.toString(), logLevel);
	}

	public static void printRegErr(int logLevel, Object msg) {
		agentRegErrLogger.log(msg.toString(), logLevel);
	}

	public static void printRegErr(int logLevel, Object msg, Throwable ex) {
		agentRegErrLogger.log(msg.toString(), logLevel);
		if(ex != null) {
			agentRegErrLogger.logException(ex, logLevel);
		}
	}
	
}
