/*
 * Replacement for the maker's outside permission component, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.component.permission.enums;

/**
 * Value of permission.level: ONE for a module (top level, parent 0), SECOND for a menu under it.
 */
public enum PermissionLevel {
    ONE(1),
    SECOND(2);

    private final int level;

    PermissionLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
