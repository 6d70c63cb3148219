/*
 * Replacement for the maker's outside sqlbuilder library, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.tianxiao.sqlbuilder.bean;

/**
 * Comparison operators of the expression beans; toString gives the SQL symbol.
 */
public enum SQLOperator {
    GT(">"), GE(">="), LT("<"), LE("<=");

    private final String symbol;

    SQLOperator(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public String toString() {
        return symbol;
    }
}
