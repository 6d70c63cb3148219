package com.ixtavan.wedo.sal.office.dto;

import com.ixtavan.wedo.dal.office.po.UserSignin;

import java.util.Date;

import lombok.Data;

@Data
public class UserSigninReqDto {
    /**
     * Storage ids of the sign-in photos, comma separated.
     */
    private String storageIds;

    /**
     * A sign-in is taken at the time it is saved.
     */
    public static void toUserSignin(UserSigninReqDto dto, UserSignin userSignin) {
        userSignin.setSigninTime(new Date());
        userSignin.setStorageIds(dto.getStorageIds());
    }
}
