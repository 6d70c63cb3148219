/*
 * Replacement for the maker's outside permission component, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.component.permission.dao.impl;

import com.ixtavan.component.permission.dao.RolePermissionDao;
import com.ixtavan.component.permission.po.RolePermission;
import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class RolePermissionDaoImpl extends JdbcTemplateDaoSupport<RolePermission> implements RolePermissionDao {

    @Override
    public List<RolePermission> getRolePermission(long roleId) {
        SingleSqlBuilder<RolePermission> builder = createSqlBuilder();
        builder.eq("roleId", roleId);
        return queryList(builder);
    }

    @Override
    public List<RolePermission> getRolePermissionByRoles(Collection<Long> roleIds) {
        if (roleIds == null || roleIds.isEmpty()) {
            return new ArrayList<>();
        }
        SingleSqlBuilder<RolePermission> builder = createSqlBuilder();
        builder.in("roleId", roleIds);
        return queryList(builder);
    }
}
