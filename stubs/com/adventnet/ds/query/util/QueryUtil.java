// Stand-in for the surrounding server's persistence framework (QueryUtil).
package com.adventnet.ds.query.util;

import com.adventnet.ds.query.SelectQuery;

import com.adventnet.ds.query.Criteria;
import java.util.HashMap;

/**
 * Both methods return a fixed null here, whatever their arguments, unlike the framework's
 * QueryUtil, which builds the query or criteria.
 */
public class QueryUtil {

    public static SelectQuery getSelectQuery(Long selQueryID) {
        return null;
    }

    public static Criteria getTemplateReplacedCriteria(Criteria cri, HashMap criteriaReplaceProps) {
        return null;
    }
}
