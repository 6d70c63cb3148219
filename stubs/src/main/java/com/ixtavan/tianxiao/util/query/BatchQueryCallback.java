/*
 * Replacement for the maker's outside tianxiao library, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.tianxiao.util.query;

import java.util.Collection;

/**
 * The query of one slice of keys, run by a BatchQueryTemplate.
 */
public interface BatchQueryCallback<Q, R> {

    R doQuery(Collection<Q> querySet);
}
