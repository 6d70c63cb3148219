/*
 * Replacement for the maker's outside permission component, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.component.permission.service.impl;

import com.ixtavan.component.permission.dao.PermissionDao;
import com.ixtavan.component.permission.dao.RoleExtsDao;
import com.ixtavan.component.permission.dao.RolePermissionDao;
import com.ixtavan.component.permission.dao.UserRoleDao;
import com.ixtavan.component.permission.po.Permission;
import com.ixtavan.component.permission.po.RoleExt;
import com.ixtavan.component.permission.po.RolePermission;
import com.ixtavan.component.permission.po.UserRole;
import com.ixtavan.component.permission.service.UserRoleService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserRoleServiceImpl implements UserRoleService {

    @Autowired
    private UserRoleDao userRoleDao;

    @Autowired
    private RoleExtsDao roleExtsDao;

    @Autowired
    private RolePermissionDao rolePermissionDao;

    @Autowired
    private PermissionDao permissionDao;

    @Override
    public boolean isExtUser(Long userId, String roleTypeName) {
        List<Long> roleIds = userRoleDao.queryUserRoleIds(userId);
        for (RoleExt roleExt : roleExtsDao.getRoleExtByRoles(roleIds)) {
            if (roleExt.getExtName() != null && roleExt.getExtName().equals(roleTypeName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Set<Long> getUsersByExt(String roleTypeName) {
        Set<Long> roleIds = new HashSet<>();
        for (RoleExt roleExt : roleExtsDao.getRoleExtByName(roleTypeName)) {
            roleIds.add(roleExt.getRoleId());
        }
        Set<Long> userIds = new HashSet<>();
        for (UserRole userRole : userRoleDao.queryUserRoleByRoles(roleIds)) {
            userIds.add(userRole.getUserId());
        }
        return userIds;
    }

    @Override
    public Set<String> queryUserPermission(Long userId) {
        List<Long> roleIds = userRoleDao.queryUserRoleIds(userId);
        Set<Long> permissionIds = new HashSet<>();
        for (RolePermission rolePermission : rolePermissionDao.getRolePermissionByRoles(roleIds)) {
            permissionIds.add(rolePermission.getPermissionId());
        }
        Set<String> names = new HashSet<>();
        if (!permissionIds.isEmpty()) {
            for (Permission permission : permissionDao.getByIds(permissionIds)) {
                names.add(permission.getName());
            }
        }
        return names;
    }
}
