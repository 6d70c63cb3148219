/*
 * Replacement for the maker's outside permission component, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.component.permission.dao;

import com.ixtavan.component.permission.po.RoleExt;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;

import java.util.Collection;
import java.util.List;

/**
 * Empty collections give empty results.
 */
public interface RoleExtsDao extends CommonDao<RoleExt> {

    /**
     * The role_ext rows of these roles whose extId is one of the types.
     */
    List<RoleExt> hasRoleType(Collection<Long> roleIds, Collection<Integer> types);

    List<RoleExt> getRoleExtByRoles(Collection<Long> roleIds);

    /**
     * The role_ext rows that carry this role type name.
     */
    List<RoleExt> getRoleExtByName(String extName);
}
