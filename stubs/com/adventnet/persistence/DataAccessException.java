// Stand-in for the surrounding server's persistence framework: a failed database read or write.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
