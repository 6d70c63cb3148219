/*
 * Replacement for the maker's outside tianxiao library, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.tianxiao.util.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Concatenates the lists of the slices, in slice order.
 */
public class ListBatchQueryTemplate<Q, E> extends BatchQueryTemplate<Q, List<E>> {

    @Override
    protected List<E> emptyResult() {
        return new ArrayList<>();
    }

    @Override
    protected void merge(List<E> result, List<E> part) {
        result.addAll(part);
    }
}
