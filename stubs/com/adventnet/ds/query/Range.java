// Stand-in for the surrounding server's persistence framework: the rows a select query returns,
// from a start offset (0 is the first row), at most a count of them.
package com.adventnet.ds.query;

import java.util.List;

public class Range {
    private final int startIndex;
    private final int numOfObjects;

    public Range(int startIndex, int numOfObjects) {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }

    public String toSQL(List<Object> params) {
        params.add(numOfObjects);
        params.add(startIndex);
        return " LIMIT ? OFFSET ?";
    }
}
