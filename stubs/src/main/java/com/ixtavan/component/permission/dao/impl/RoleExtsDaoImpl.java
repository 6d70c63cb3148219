/*
 * Replacement for the maker's outside permission component, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.component.permission.dao.impl;

import com.ixtavan.component.permission.dao.RoleExtsDao;
import com.ixtavan.component.permission.po.RoleExt;
import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class RoleExtsDaoImpl extends JdbcTemplateDaoSupport<RoleExt> implements RoleExtsDao {

    @Override
    public List<RoleExt> hasRoleType(Collection<Long> roleIds, Collection<Integer> types) {
        if (roleIds == null || roleIds.isEmpty() || types == null || types.isEmpty()) {
            return new ArrayList<>();
        }
        SingleSqlBuilder<RoleExt> builder = createSqlBuilder();
        builder.in("roleId", roleIds);
        builder.in("extId", types);
        return queryList(builder);
    }

    @Override
    public List<RoleExt> getRoleExtByRoles(Collection<Long> roleIds) {
        if (roleIds == null || roleIds.isEmpty()) {
            return new ArrayList<>();
        }
        SingleSqlBuilder<RoleExt> builder = createSqlBuilder();
        builder.in("roleId", roleIds);
        return queryList(builder);
    }

    @Override
    public List<RoleExt> getRoleExtByName(String extName) {
        SingleSqlBuilder<RoleExt> builder = createSqlBuilder();
        builder.eq("extName", extName);
        return queryList(builder);
    }
}
