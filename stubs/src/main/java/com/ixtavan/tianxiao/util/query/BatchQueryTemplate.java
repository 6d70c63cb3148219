/*
 * Replacement for the maker's outside tianxiao library, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.tianxiao.util.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Runs a query once per slice of at most BATCH_SIZE keys, so IN lists stay short, and merges the
 * results. No keys give an empty result.
 */
public abstract class BatchQueryTemplate<Q, R> {

    public static final int BATCH_SIZE = 500;

    public R batchQuery(Collection<Q> keys, BatchQueryCallback<Q, R> callback) {
        R result = emptyResult();
        List<Q> all = keys == null ? new ArrayList<>() : new ArrayList<>(keys);
        for (int from = 0; from < all.size(); from += BATCH_SIZE) {
            R part = callback.doQuery(new ArrayList<>(all.subList(from, Math.min(all.size(), from + BATCH_SIZE))));
            if (part != null) {
                merge(result, part);
            }
        }
        return result;
    }

    protected abstract R emptyResult();

    protected abstract void merge(R result, R part);
}
