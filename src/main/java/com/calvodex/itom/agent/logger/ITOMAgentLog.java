/*
 * Integer level constants for ITOMAgentLogger, with values from NONE (0) to DEBUG (4).
 */
package com.calvodex.itom.agent.logger;

public class ITOMAgentLog {
	public static final int NONE = 0, 
            CRITICAL  = 1, 
            MAJOR     = 2, 
            INFO      = 3, 
            DEBUG     = 4
		;
}
