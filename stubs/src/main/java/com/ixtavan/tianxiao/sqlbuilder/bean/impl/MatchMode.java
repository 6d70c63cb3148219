/*
 * Replacement for the maker's outside sqlbuilder library, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.tianxiao.sqlbuilder.bean.impl;

/**
 * Where a LIKE value may match: ANYWHERE wraps it in % wildcards.
 */
public enum MatchMode {
    ANYWHERE
}
