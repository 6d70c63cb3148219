/*
 * Builds one staff list row from a User: convertToDto copies same-named bean properties, then sets
 * status, its label, supervisor fields and login text by hand.
 */
package com.ixtavan.wedo.sal.dto;

import com.ixtavan.wedo.common.enums.UserStatus;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.dal.user.po.User;

import java.util.Collection;

import lombok.Data;

import org.springframework.beans.BeanUtils;

/**
 * 员工列表
 */
@Data
public class UserListResp extends IdAndNameDto {

    private String mobile;
    private Collection<Long> schoolIds;
    private String schoolNames;
    private Long supervisor;
    private String supervisorName;
    private int status;
    private String statusStr;
    private Long creatorId;
    private String creatorName;
    private String loginStatus;
    private String role;


    public static UserListResp convertToDto(User source) {
        UserListResp target = new UserListResp();
        // copyProperties matches by property name, so User's superVisor and superVisorName do not
        // reach supervisor and supervisorName and are copied explicitly below.
        BeanUtils.copyProperties(source, target);
        target.setStatus(source.getStatus());
        target.setStatusStr(UserStatus.fromStatus(source.getStatus()).getLabel());
        target.setSupervisor(source.getSuperVisor());
        target.setSupervisorName(source.getSuperVisorName());
        // Only NORMAL status gives "可登录"; every other status gets "禁止登录".
        if (source.getStatus() == UserStatus.NORMAL.getStatus()) {
            target.setLoginStatus("可登录");
        } else {
            target.setLoginStatus("禁止登录");
        }
        return target;
    }
}
