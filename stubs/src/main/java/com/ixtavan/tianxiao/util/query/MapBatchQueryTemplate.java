/*
 * Replacement for the maker's outside tianxiao library, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.tianxiao.util.query;

import java.util.HashMap;
import java.util.Map;

/**
 * Merges the maps of the slices (Q: key type of the query, K and V: of the result map).
 */
public class MapBatchQueryTemplate<Q, K, V> extends BatchQueryTemplate<Q, Map<K, V>> {

    @Override
    protected Map<K, V> emptyResult() {
        return new HashMap<>();
    }

    @Override
    protected void merge(Map<K, V> result, Map<K, V> part) {
        result.putAll(part);
    }
}
