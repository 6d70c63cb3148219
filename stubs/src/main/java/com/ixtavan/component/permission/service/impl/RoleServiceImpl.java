/*
 * Replacement for the maker's outside permission component, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.component.permission.service.impl;

import com.ixtavan.component.permission.dao.RoleDao;
import com.ixtavan.component.permission.po.Role;
import com.ixtavan.component.permission.service.RoleService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RoleServiceImpl implements RoleService {

    @Autowired
    private RoleDao roleDao;

    @Override
    public List<Role> getAllRoles(String... properties) {
        return roleDao.getAll(properties);
    }
}
