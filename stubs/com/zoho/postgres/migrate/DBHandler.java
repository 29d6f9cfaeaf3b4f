// Stand-in for the migration tool's hook that runs once the data has reached the new database.
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;

import javax.sql.DataSource;

public interface DBHandler {

    void postHandle(DBAdapter dbAdapter, DataSource dataSource);
}
