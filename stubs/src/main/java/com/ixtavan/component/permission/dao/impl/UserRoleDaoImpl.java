/*
 * Replacement for the maker's outside permission component, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.component.permission.dao.impl;

import com.ixtavan.component.permission.dao.UserRoleDao;
import com.ixtavan.component.permission.enums.DeleteStatus;
import com.ixtavan.component.permission.po.UserRole;
import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class UserRoleDaoImpl extends JdbcTemplateDaoSupport<UserRole> implements UserRoleDao {

    @Override
    public List<UserRole> queryUserRoles(Long userId) {
        SingleSqlBuilder<UserRole> builder = createSqlBuilder();
        builder.eq("userId", userId);
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        builder.asc("id");
        return queryList(builder);
    }

    @Override
    public List<Long> queryUserRoleIds(Long userId) {
        SingleSqlBuilder<UserRole> builder = createSqlBuilder("roleId");
        builder.eq("userId", userId);
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        return queryForList(builder, Long.class);
    }

    @Override
    public Map<Long, List<Long>> queryUserRolesMap(Collection<Long> userIds) {
        Map<Long, List<Long>> result = new HashMap<>();
        if (userIds == null || userIds.isEmpty()) {
            return result;
        }
        SingleSqlBuilder<UserRole> builder = createSqlBuilder("userId", "roleId");
        builder.in("userId", userIds);
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        builder.asc("id");
        for (UserRole userRole : queryList(builder)) {
            result.computeIfAbsent(userRole.getUserId(), k -> new ArrayList<>()).add(userRole.getRoleId());
        }
        return result;
    }

    @Override
    public List<UserRole> queryUserRoleByRoles(Collection<Long> roleIds) {
        if (roleIds == null || roleIds.isEmpty()) {
            return new ArrayList<>();
        }
        SingleSqlBuilder<UserRole> builder = createSqlBuilder();
        builder.in("roleId", roleIds);
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        return queryList(builder);
    }
}
