// Stand-in for the persistence framework's database adapter: the type the migration tool hands to its DBHandler plug-ins.
package com.adventnet.db.adapter;

public interface DBAdapter {
}
