/*
 * The keys and total count are fixed at construction, while the rows are attached afterwards
 * through setResultList. Callers test isEmpty before using the rows.
 */
package com.calvodex.ads.fw.common.db.datasource;

import com.adventnet.ds.query.Column;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The keys that a key-based search matched on one page, the count of all matches, and the rows of
 * those keys.
 */
public class KeyBasedSearchResult {

    private final List<String> searchedList;
    private final long totalCount;
    /**
     * Starts as an empty list, so a result whose rows were never set still yields an empty list.
     */
    private LinkedList<HashMap<Column, Object>> resultList = new LinkedList<>();

    public KeyBasedSearchResult(List<String> searchedList, long totalCount) {
        // The list is kept as given, so later changes by the caller show through.
        this.searchedList = searchedList;
        this.totalCount = totalCount;
    }

    public static KeyBasedSearchResult getEmptyResultSet() {
        return new KeyBasedSearchResult(new ArrayList<>(), 0);
    }

    public boolean isEmpty() {
        // Only the keys of this page count. A page past the last match is empty even when
        // totalCount is, say, 5.
        return searchedList.isEmpty();
    }

    public List<String> getSearchedList() {
        return searchedList;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public LinkedList<HashMap<Column, Object>> getResultList() {
        // Returns the stored list itself, so changes to it change this result.
        return resultList;
    }

    public void setResultList(LinkedList<HashMap<Column, Object>> resultList) {
        this.resultList = resultList;
    }
}
