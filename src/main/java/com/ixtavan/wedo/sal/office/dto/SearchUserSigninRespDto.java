/*
 * Builds the sign-in search row from a stored sign-in. from() copies the stored fields and leaves
 * userName and pics for the caller to fill.
 */
package com.ixtavan.wedo.sal.office.dto;

import com.ixtavan.wedo.dal.office.po.UserSignin;

import lombok.Data;

@Data
public class SearchUserSigninRespDto {
    private Long id;
    private Long userId;
    private String userName;
    /**
     * Epoch millis.
     */
    private Long signinTime;
    private String storageIds;
    /**
     * URLs of the sign-in photos, comma separated.
     */
    private String pics;

    public static SearchUserSigninRespDto from(UserSignin signin) {
        SearchUserSigninRespDto dto = new SearchUserSigninRespDto();
        dto.setId(signin.getId());
        dto.setUserId(signin.getUserId());
        // A null sign-in time stays null instead of failing on getTime().
        dto.setSigninTime(signin.getSigninTime() == null ? null : signin.getSigninTime().getTime());
        dto.setStorageIds(signin.getStorageIds());
        return dto;
    }
}
