/*
 * Replacement for the maker's outside permission component, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.component.permission.service;

import com.ixtavan.component.permission.po.Role;

import java.util.List;

public interface RoleService {

    /**
     * Every role, with only the given properties loaded (all of them when none are given).
     */
    List<Role> getAllRoles(String... properties);
}
