/*
 * Replacement for the maker's outside permission component, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.component.permission.dao.impl;

import com.ixtavan.component.permission.dao.PermissionDao;
import com.ixtavan.component.permission.po.Permission;
import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PermissionDaoImpl extends JdbcTemplateDaoSupport<Permission> implements PermissionDao {

    @Override
    public List<Permission> getPermissionByIds(Collection<Long> ids, long parentId, int level, int type) {
        if (ids != null && ids.isEmpty()) {
            return new ArrayList<>();
        }
        SingleSqlBuilder<Permission> builder = createSqlBuilder();
        if (ids != null) {
            builder.in("id", ids);
        }
        builder.eq("parentId", parentId);
        builder.eq("level", level);
        builder.eq("type", type);
        builder.asc("id");
        return queryList(builder);
    }
}
