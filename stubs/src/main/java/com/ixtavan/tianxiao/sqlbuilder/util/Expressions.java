/*
 * Replacement for the maker's outside sqlbuilder library, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.tianxiao.sqlbuilder.util;

import com.ixtavan.tianxiao.sqlbuilder.bean.Expression;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.AndExp;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.MatchMode;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Factories of WHERE conditions for SingleSqlBuilder.add / or. Names are properties or raw
 * column names. A null value compares as IS NULL (eq) or IS NOT NULL (ne).
 */
public final class Expressions {

    private Expressions() {
    }

    public static Expression or(Expression... expressions) {
        return builder -> Arrays.stream(expressions).map(e -> e.toSql(builder))
                .collect(Collectors.joining(" OR ", "(", ")"));
    }

    public static Expression and(Expression... expressions) {
        return new AndExp(expressions);
    }

    public static Expression eq(String property, Object value) {
        return builder -> builder.column(property) + (value == null ? " IS NULL" : " = " + builder.param(value));
    }

    public static Expression ne(String property, Object value) {
        return builder -> builder.column(property) + (value == null ? " IS NOT NULL" : " <> " + builder.param(value));
    }

    /** An empty (or null) collection matches no row. */
    public static Expression in(String property, Collection<?> values) {
        return builder -> values == null || values.isEmpty() ? "1 = 0"
                : builder.column(property) + " IN (" + builder.param(values) + ")";
    }

    public static Expression like(String property, String value, MatchMode mode) {
        return builder -> builder.column(property) + " LIKE "
                + builder.param(mode == MatchMode.ANYWHERE ? "%" + value + "%" : value);
    }

    public static Expression isNull(String property) {
        return builder -> builder.column(property) + " IS NULL";
    }

    public static Expression isNotNull(String property) {
        return builder -> builder.column(property) + " IS NOT NULL";
    }
}
