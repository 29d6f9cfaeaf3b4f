// Stand-in for the surrounding server's JDBC connection pool (PreparedStatementWrapper): a statement lent by the pool.
package com.adventnet.management.transaction;

import java.sql.PreparedStatement;

public class PreparedStatementWrapper {

    private final PreparedStatement preparedStatement;

    public PreparedStatementWrapper(PreparedStatement preparedStatement) {
        this.preparedStatement = preparedStatement;
    }

    public PreparedStatement getPreparedStatement() {
        return preparedStatement;
    }
}
