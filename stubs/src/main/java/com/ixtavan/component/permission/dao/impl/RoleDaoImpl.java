/*
 * Replacement for the maker's outside permission component, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.component.permission.dao.impl;

import com.ixtavan.component.permission.dao.RoleDao;
import com.ixtavan.component.permission.po.Role;
import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class RoleDaoImpl extends JdbcTemplateDaoSupport<Role> implements RoleDao {

    @Override
    public List<Long> getRoleIds(Collection<Long> roleIds) {
        if (roleIds == null || roleIds.isEmpty()) {
            return new ArrayList<>();
        }
        SingleSqlBuilder<Role> builder = createSqlBuilder("id");
        builder.in("id", roleIds);
        return queryForList(builder, Long.class);
    }
}
