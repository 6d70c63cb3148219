/*
 * Replacement for the maker's outside permission component, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.component.permission.enums;

/**
 * Value of the is_del columns.
 */
public enum DeleteStatus {
    NORMAL(0),
    DELETED(1);

    private final int value;

    DeleteStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
