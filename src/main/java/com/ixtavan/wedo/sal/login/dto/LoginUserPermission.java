package com.ixtavan.wedo.sal.login.dto;

import com.ixtavan.component.permission.enums.Module;
import com.ixtavan.wedo.common.model.BaseLoginUser;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The logged-in user with the menus and permissions of the user's roles; the caller sets it as the
 * current user.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class LoginUserPermission extends BaseLoginUser {

    private static final long serialVersionUID = 1L;

    private List<Module> modules;
    private List<BasePermissionDto> hasPermissions;
}
