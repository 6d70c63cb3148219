/*
 * Replacement for the maker's outside sqlbuilder library, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.tianxiao.sqlbuilder.bean.impl;

import com.ixtavan.tianxiao.sqlbuilder.bean.SQLOperator;

public class LtExp extends CompareExp {

    public LtExp(String field, Object value, SQLOperator operator) {
        super(field, value, operator);
    }
}
