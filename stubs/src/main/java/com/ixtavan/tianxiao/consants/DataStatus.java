/*
 * Replacement for the maker's outside tianxiao library, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.tianxiao.consants;

/**
 * The del_status of a row: NORMAL (0) is not deleted.
 */
public enum DataStatus {
    NORMAL(0);

    private final int value;

    DataStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
