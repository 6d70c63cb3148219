/*
 * Replacement for the maker's outside sqlbuilder library, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.tianxiao.sqlbuilder.support;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Generic DAO over one @Table PO. Property names are PO field names; map keys that are not
 * set-properties become WHERE conditions (= for a value, IN for a Collection).
 */
public interface CommonDao<T> {

    T getById(Serializable id, String... properties);

    List<T> getByIds(Collection<?> ids, String... properties);

    List<T> getAll(String... properties);

    void save(T po, String... properties);

    void saveAll(Collection<T> pos, String... properties);

    void saveAll(Collection<T> pos, boolean writeNulls);

    void saveOrUpdate(T po, String... properties);

    void update(T po, String... properties);

    void update(T po, boolean writeNulls, String... properties);

    int update(Map<String, Object> params, String... setProperties);

    void delById(Serializable id);

    void delByIds(Collection<?> ids);

    void delByCondition(Map<String, Object> condition);
}
