/*
 * Replacement for the maker's outside sqlbuilder library, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.tianxiao.sqlbuilder.bean;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;

/**
 * One WHERE condition. It names properties (or raw column names) and values; the builder that
 * renders it turns them into quoted columns and named parameters.
 */
public interface Expression {

    String toSql(SingleSqlBuilder<?> builder);
}
