// Stand-in for the surrounding server's persistence framework: the rows a select query returns,
// from a start index (1 is the first row, and so is 0), at most a count of them; the key search
// of DBDataSource counts its offset the same way.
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
        params.add(Math.max(startIndex - 1, 0));
        return " LIMIT ? OFFSET ?";
    }
}
