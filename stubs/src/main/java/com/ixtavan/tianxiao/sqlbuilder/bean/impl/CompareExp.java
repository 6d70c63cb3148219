/*
 * Replacement for the maker's outside sqlbuilder library, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.tianxiao.sqlbuilder.bean.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.bean.Expression;
import com.ixtavan.tianxiao.sqlbuilder.bean.SQLOperator;

/**
 * "field op :value", the common part of GeExp, GtExp, LeExp and LtExp. The field is a property or
 * a raw column name.
 */
abstract class CompareExp implements Expression {

    private final String field;
    private final Object value;
    private final SQLOperator operator;

    CompareExp(String field, Object value, SQLOperator operator) {
        this.field = field;
        this.value = value;
        this.operator = operator;
    }

    @Override
    public String toSql(SingleSqlBuilder<?> builder) {
        return builder.column(field) + " " + operator + " " + builder.param(value);
    }
}
