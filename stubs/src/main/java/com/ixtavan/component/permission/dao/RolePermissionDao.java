/*
 * Replacement for the maker's outside permission component, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.component.permission.dao;

import com.ixtavan.component.permission.po.RolePermission;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;

import java.util.Collection;
import java.util.List;

public interface RolePermissionDao extends CommonDao<RolePermission> {

    List<RolePermission> getRolePermission(long roleId);

    /**
     * Empty list for an empty roleIds.
     */
    List<RolePermission> getRolePermissionByRoles(Collection<Long> roleIds);
}
