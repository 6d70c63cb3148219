/*
 * Replacement for the maker's outside permission component, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.component.permission.enums;

/**
 * The component's own role kinds; the label is the name of the role row.
 */
public enum RoleType {
    SYSTEM("超级管理员");

    private final String label;

    RoleType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
