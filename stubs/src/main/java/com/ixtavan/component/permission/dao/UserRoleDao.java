/*
 * Replacement for the maker's outside permission component, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.component.permission.dao;

import com.ixtavan.component.permission.po.UserRole;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * All queries see only rows with is_del NORMAL, and return empty results rather than null.
 */
public interface UserRoleDao extends CommonDao<UserRole> {

    List<UserRole> queryUserRoles(Long userId);

    List<Long> queryUserRoleIds(Long userId);

    /**
     * userId to the ids of that user's roles; users without roles are absent.
     */
    Map<Long, List<Long>> queryUserRolesMap(Collection<Long> userIds);

    List<UserRole> queryUserRoleByRoles(Collection<Long> roleIds);
}
