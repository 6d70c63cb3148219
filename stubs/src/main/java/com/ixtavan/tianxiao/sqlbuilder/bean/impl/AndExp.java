/*
 * Replacement for the maker's outside sqlbuilder library, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.tianxiao.sqlbuilder.bean.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.bean.Expression;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * "(e1 AND e2 ...)".
 */
public class AndExp implements Expression {

    private final Expression[] expressions;

    public AndExp(Expression... expressions) {
        this.expressions = expressions;
    }

    @Override
    public String toSql(SingleSqlBuilder<?> builder) {
        return Arrays.stream(expressions).map(e -> e.toSql(builder))
                .collect(Collectors.joining(" AND ", "(", ")"));
    }
}
