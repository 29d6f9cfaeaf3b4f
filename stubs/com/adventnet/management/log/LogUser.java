// Stand-in for the surrounding server's logging framework (LogUser): a named log.
package com.adventnet.management.log;

public interface LogUser {

    void log(String message, int logLevel);

    void logException(Throwable ex, int logLevel);
}
