/*
 * Replacement for the maker's outside permission component, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.component.permission.enums;

/**
 * Value of permission.type: MENU marks the permissions that make up the modules and menus.
 */
public enum PermissionType {
    MENU(1);

    private final int type;

    PermissionType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
