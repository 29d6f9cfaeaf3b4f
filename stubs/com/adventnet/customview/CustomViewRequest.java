// Stand-in for the surrounding server's custom views: a request to read the rows of a select query.
package com.adventnet.customview;

import com.adventnet.ds.query.SelectQuery;

public class CustomViewRequest {
    private final SelectQuery selectQuery;

    public CustomViewRequest(SelectQuery selectQuery) {
        this.selectQuery = selectQuery;
    }

    public SelectQuery getSelectQuery() {
        return selectQuery;
    }
}
