/*
 * Replacement for the maker's outside permission component, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.component.permission.service;

import java.util.Set;

/**
 * Role-type and permission lookups for a user. A role type is named as in role_ext.ext_name.
 */
public interface UserRoleService {

    /**
     * Whether one of the user's roles carries the role type.
     */
    boolean isExtUser(Long userId, String roleTypeName);

    /**
     * Ids of the users holding a role that carries the role type; empty when there are none.
     */
    Set<Long> getUsersByExt(String roleTypeName);

    /**
     * Names of all permissions granted by the user's roles.
     */
    Set<String> queryUserPermission(Long userId);
}
