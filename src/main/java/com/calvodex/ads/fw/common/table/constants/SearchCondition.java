package com.calvodex.ads.fw.common.table.constants;

/**
 * How a searched text is matched against the term, which the caller gives in lower case.
 */
public enum SearchCondition {
    CONTAINS_IGNORE_CASE;

    public boolean applyCondition(String value, String lowerCasedTerm) {
        return value.toLowerCase().contains(lowerCasedTerm);
    }
}
