package com.ixtavan.wedo.sal.login.service;

import com.ixtavan.component.permission.enums.Module;
import com.ixtavan.wedo.sal.login.dto.BasePermissionDto;
import com.ixtavan.wedo.sal.login.dto.LoginUserPermission;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.Set;

/**
 * 登录接口
 */
public interface LoginService {

    /**
     * 登陆验证
     * 
     * @param mobile    登陆手机号
     * @param password  登陆密码
     * @param veriCode  验证码
     * @return          登陆用户详情
     * @throws NoSuchAlgorithmException 
     * @throws InvalidKeySpecException 
     */
    public LoginUserPermission loginValidate(String mobile, String password,String veriCode) throws NoSuchAlgorithmException, InvalidKeySpecException;

    /**
     * 获取用户权限列表
     * @param userId
     * @return
     */
    public List<Module> getModules(Long userId);
    
    /**
     * 获取用户所拥有的具体权限 （用于前端工具类）
     * @param userId
     * @return
     */
    public List<BasePermissionDto> getOwnPermissions(Long userId);
    /**
     * 获取用户权限
     * @param userId
     * @return Set<String>
     */
    public Set<String> getUserPermissonNames(Long userId);

}
