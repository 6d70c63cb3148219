/*
 * Replacement for the maker's outside permission component, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.component.permission.dao;

import com.ixtavan.component.permission.po.Role;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;

import java.util.Collection;
import java.util.List;

public interface RoleDao extends CommonDao<Role> {

    /**
     * The ids among roleIds that have a role row.
     */
    List<Long> getRoleIds(Collection<Long> roleIds);
}
