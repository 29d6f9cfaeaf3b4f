// Stand-in for the surrounding server's persistence framework: the comparators of a Criteria.
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int IN = 8;
    int NOT_IN = 9;
}
