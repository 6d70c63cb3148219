/*
 * Replacement for the maker's outside permission component, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.component.permission.dao;

import com.ixtavan.component.permission.po.Permission;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;

import java.util.Collection;
import java.util.List;

public interface PermissionDao extends CommonDao<Permission> {

    /**
     * Permissions with the given parent, level and type, ordered by id. A null ids means no id
     * filter; otherwise only those ids (none for an empty collection).
     */
    List<Permission> getPermissionByIds(Collection<Long> ids, long parentId, int level, int type);
}
