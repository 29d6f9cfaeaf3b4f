package com.calvodex.ads.fw.common.db;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;

/**
 * Hands out the server's persistence service; both methods return the same object.
 */
public class DBHandler {

    private static final Persistence PERSISTENCE = new PersistenceImpl();

    public static Persistence getPersistence() {
        return PERSISTENCE;
    }

    public static Persistence getPersistenceObject() {
        return PERSISTENCE;
    }
}
