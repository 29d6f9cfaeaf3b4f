// Stand-in for the surrounding server's network-management core (NmsStorageException): a device store failure.
package com.adventnet.nms.store;

public class NmsStorageException extends Exception {

    public NmsStorageException(String message) {
        super(message);
    }
}
