/*
 * Authenticates a login by mobile number and password and builds the user's roles, permission
 * names and two-level module/menu tree. loginValidate looks up the user, checks the password hash
 * and records failures in one cache entry per mobile number. secureCheck, validateCode and
 * exceedsErrorLimit all read and rewrite that entry's error count. After a successful check,
 * getLoginUser walks user roles to role permissions, and wrap turns the permission ids into names,
 * name/tag DTOs and modules with menus. getModules and getOwnPermissions rebuild that whole result
 * and return one part of it, while getUserPermissonNames takes a shorter path that yields only
 * names.
 */
package com.ixtavan.wedo.sal.login.service.impl;

import com.ixtavan.component.permission.dao.PermissionDao;
import com.ixtavan.component.permission.dao.RoleDao;
import com.ixtavan.component.permission.dao.RolePermissionDao;
import com.ixtavan.component.permission.dao.UserRoleDao;
import com.ixtavan.component.permission.enums.Menu;
import com.ixtavan.component.permission.enums.Module;
import com.ixtavan.component.permission.enums.PermissionLevel;
import com.ixtavan.component.permission.enums.PermissionType;
import com.ixtavan.component.permission.po.Permission;
import com.ixtavan.component.permission.po.Role;
import com.ixtavan.component.permission.po.RolePermission;
import com.ixtavan.component.permission.po.UserRole;
import com.ixtavan.component.permission.util.PasswordUtil;
import com.ixtavan.wedo.common.cache.CacheClient;
import com.ixtavan.wedo.common.enums.WedoErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.login.dto.BasePermissionDto;
import com.ixtavan.wedo.sal.login.dto.LoginRequestDto;
import com.ixtavan.wedo.sal.login.dto.LoginUserPermission;
import com.ixtavan.wedo.sal.login.service.LoginService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LoginServiceImpl implements LoginService {

    @Autowired
    private UserDao         userDao;

    @Autowired
    private PermissionDao   permissionDao;

    @Autowired
    private UserRoleDao     userRoleDao;

    @Autowired
    private RoleDao         roleDao;

    @Autowired
    private RolePermissionDao rolePermissionDao;

    @Resource
    private CacheClient defultCache;

    @Override
    @Transactional(readOnly = true)
    public LoginUserPermission loginValidate(String mobile, String password, String code)
                                                                                       throws NoSuchAlgorithmException,
                                                                                       InvalidKeySpecException {

        String hashPwd = "";
        // The failure counter is keyed by the submitted mobile number, so attempts against unknown
        // numbers are counted too.
        String redisKey = "wedo_login_check_" + mobile;
        User user = userDao.queryUserByMobile(mobile);
        if (user == null) {
            // An unknown number is counted like a wrong password and ends in the same
            // PWD_OR_NAME_ERROR, unless the count has reached the limit.
            secureCheck(redisKey);
            throw new BusinessException(WedoErrorCode.PWD_OR_NAME_ERROR);
        } else {
            hashPwd = user.getPassword();
        }
        boolean success = PasswordUtil.validatePassword(password, hashPwd);
        if (success) {
            // With a non-blank code, validateCode must pass. Without one, login is refused once
            // three or more failures are recorded: two wrong passwords leave the count at 2, so a
            // correct password with no code still succeeds.
            if (StringUtils.isNotBlank(code)) {
                // On a match this evicts the entry, which resets the failure count. A wrong or
                // missing entry throws instead.
                validateCode(redisKey, code);
            } else if (exceedsErrorLimit(redisKey)) {
                throw new BusinessException(WedoErrorCode.PWD_OR_NAME_ERROR_MORE_THAN_LIMIT);
            }
            return getLoginUser(user);
        }
        // The third consecutive failure makes secureCheck throw the limit error. Earlier failures
        // fall through to the generic error.
        secureCheck(redisKey);
        throw new BusinessException(WedoErrorCode.PWD_OR_NAME_ERROR);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Module> getModules(Long userId) {
        // Computes the full permission graph only to return its modules. A second lookup repeats
        // all of it.
        User user = userDao.getById(userId);
        LoginUserPermission loginUser = getLoginUser(user);
        return loginUser.getModules();
    }

    @Override
    @Transactional(readOnly = true)
    public List<BasePermissionDto> getOwnPermissions(Long userId) {
        User user = userDao.getById(userId);
        LoginUserPermission loginUser = getLoginUser(user);
        return loginUser.getHasPermissions();
    }

    /**
     * Builds the login result: roles, then each role's permission ids, then wrap. With no roles,
     * modules and hasPermissions stay empty lists and permissions is set to null.
     */
    private LoginUserPermission getLoginUser(User user) {
        LoginUserPermission loginUser = new LoginUserPermission();
        loginUser.setUserId(user.getId());
        loginUser.setUserName(user.getName());
        loginUser.setMobile(user.getMobile());
        Set<String> permissionNames = null;
        // A set, so a permission granted by several roles is counted once and not queried twice in
        // wrap.
        Set<Long> permissionIds = Sets.newHashSet();
        List<Module> modules = Lists.newArrayList();
        List<BasePermissionDto> hasPermissions = Lists.newArrayList();
        List<UserRole> userRoles = userRoleDao.queryUserRoles(user.getId());
        if (!CollectionUtils.isEmpty(userRoles)) { // 获得所有角色
            // Reads the named property reflectively from each element, so the string must match
            // the getter name on UserRole.
            Collection<Long> roleIds = BaseUtils.getPropertiesList(userRoles, "roleId");
            List<Role> roles = roleDao.getByIds(roleIds);
            if (!CollectionUtils.isEmpty(roles)) {
                for (Role role : roles) { // 每个角色所拥有的权限点id
                    long roleId = role.getId();
                    List<RolePermission> permissions = rolePermissionDao.getRolePermission(roleId);
                    if (!CollectionUtils.isEmpty(permissions)) {
                        Collection<Long> pids = BaseUtils.getPropertiesList(permissions, "permissionId");
                        permissionIds.addAll(pids);
                    }
                }
            }
            if(!CollectionUtils.isEmpty(permissionIds)){
                permissionNames = wrap(permissionIds, modules,hasPermissions);
            }else{
                permissionNames = Sets.newHashSet();
            }
        }
        loginUser.setModules(modules);
        loginUser.setHasPermissions(hasPermissions);
        loginUser.setPermissions(permissionNames);
        return loginUser;
    }

    /**
     * Fills the two caller-owned lists in place and returns the permission names. hasPermissions
     * gets one entry per permission found, and modules get only first-level menu permissions in
     * pids.
     */
    private Set<String> wrap(Set<Long> pids, List<Module> modules,List<BasePermissionDto> hasPermissions) {
        Set<String> permissionNames = Sets.newHashSet();
        List<Permission> allpermissions = permissionDao.getByIds(pids);
        if (!CollectionUtils.isEmpty(allpermissions)) {
            permissionNames = BaseUtils.getPropertiesList(allpermissions, "name");
        }
        if (!CollectionUtils.isEmpty(allpermissions)) {
            BasePermissionDto permissiondto = null;
            for (Permission permission : allpermissions) {
                permissiondto = new BasePermissionDto();
                permissiondto.setName(permission.getName());
                permissiondto.setTag(permission.getTag());   
                hasPermissions.add(permissiondto);
            }
        }
        // Same query shape as the per-module lookup below, with 0 in the position where that
        // lookup passes a module's id. This call selects first-level MENU permissions restricted
        // to pids.
        List<Permission> permissions = permissionDao.getPermissionByIds(pids, 0l, PermissionLevel.ONE.getLevel(), PermissionType.MENU.getType());
        if (!CollectionUtils.isEmpty(permissions)) {
            Module module = null;
            for (Permission permission : permissions) {
                module = new Module();
                module.setAlias(permission.getAlias());
                module.setText(permission.getDisplay());
                module.setUrl(permission.getUrl());

                List<Menu> menus = Lists.newArrayList();
                // Passing null ids fetches every second-level menu under this module whether
                // granted or not. The check below then keeps only granted ones.
                List<Permission> mpermissions = permissionDao.getPermissionByIds(null, permission.getId(), PermissionLevel.SECOND.getLevel(), PermissionType.MENU.getType());
                if(!CollectionUtils.isEmpty(mpermissions)){
                    for (Permission mpermission : mpermissions) {
                        // Example: if module 10 has menus 11 and 12 and pids is {10, 11}, only
                        // menu 11 is listed. A menu granted without its module never appears.
                        if (pids.contains(mpermission.getId())) {
                            Menu menu = new Menu();
                            menu.setText(mpermission.getDisplay());
                            menu.setUrl(mpermission.getUrl());
                            menus.add(menu) ;
                        }
                    }
                }
                
                module.setMenus(menus);
                modules.add(module);
            }
        }
        return permissionNames;
    }

    @Override
    public Set<String> getUserPermissonNames(Long userId) {
        return queryUserPermission(userId);
    }

    private Set<String> queryUserPermission(Long userId) {
        // Resolves names in three queries: roles, then all their role permissions in one batch,
        // then permissions by id. Duplicate ids are not removed before the last query.
        List<Long> roleIds = new ArrayList<>();
        // 根据用户id获取 用户所对应的角色id
        List<UserRole> userRoles = userRoleDao.queryUserRoles(userId);
        for (UserRole userRole : userRoles) {
            roleIds.add(userRole.getRoleId());
        }
        // 根据角色id 获取对应权限
        List<RolePermission> rolePermissions = rolePermissionDao.getRolePermissionByRoles(roleIds);
        List<Long> permissionIds = new ArrayList<>();
        for (RolePermission roleRermission : rolePermissions) {
            permissionIds.add(roleRermission.getPermissionId());
        }
        Set<String> userPermissionNames = Sets.newHashSet();
        // With no permission ids the permission lookup is skipped and an empty set is returned.
        if(!CollectionUtils.isEmpty(permissionIds)){
            List<Permission> permissions = permissionDao.getByIds(permissionIds);
            userPermissionNames = BaseUtils.getPropertiesList(permissions, "name");
        }
        return userPermissionNames;
    }
    
    
    /**
     * Only returns true; every other outcome throws. It checks the same cache entry that
     * secureCheck maintains, and a match needs a non-blank verify code stored on it.
     */
    private boolean validateCode(String name, String code) {
        if(defultCache.exists(name)) {
            // 判断验证码是否正确
            LoginRequestDto cache = (LoginRequestDto) defultCache.get(name);
            // The key can expire between exists and get, so a null here is treated as expired.
            if(cache == null) {
                throw new BusinessException(WedoErrorCode.VERIFY_CODE_HAS_EXPIRED);
            }
            String cacheCode = cache.getVerifyCode(); 
            // The comparison ignores case, so a code entered in either case matches.
            if (StringUtils.isNotBlank(cacheCode) && cacheCode.equalsIgnoreCase(code)) {
                // 正确 --> 直接清除
                defultCache.evict(name);
                return true;
            }
            // 错误 -->错误次数+1
            int errCount = cache.getErrCount();
            cache.setErrCount(++errCount);
            // Rewritten with 300 instead of the 600 that secureCheck uses, so the entry's lifetime
            // restarts at the shorter value.
            defultCache.set(name, cache, 300L);
            throw new BusinessException(WedoErrorCode.VERIFY_CODE_ERROR);
        }
        throw new BusinessException(WedoErrorCode.VERIFY_CODE_HAS_EXPIRED);
    }
    
    private boolean exceedsErrorLimit(String name) {
        LoginRequestDto req = (LoginRequestDto) defultCache.get(name);
        // The threshold of 3 matches secureCheck, so the third recorded failure both throws there
        // and blocks later code-less logins here.
        return req != null && req.getErrCount() >= 3;
    }

    // 安全校验(防止恶意攻击)
    private void secureCheck(String name) {
        // Counts one failure. Example: a missing entry starts at 1, the next call stores 2 without
        // throwing, and the third stores 3 and throws the limit error. Each write restarts the
        // entry's 600 lifetime.
        LoginRequestDto req = (LoginRequestDto) defultCache.get(name);
        if(req != null) {
            int errCount = req.getErrCount(); 
            errCount++;
            req.setErrCount(errCount);
            defultCache.set(name, req, 600L);
            if(errCount >= 3) {
                throw new BusinessException(WedoErrorCode.PWD_OR_NAME_ERROR_MORE_THAN_LIMIT);
            }
        } else{
            // The first failure creates a fresh entry that carries no verify code.
            req = new LoginRequestDto();
            req.setErrCount(1);
            req.setName(name);
            defultCache.set(name, req, 600L);
        }
    }

}
