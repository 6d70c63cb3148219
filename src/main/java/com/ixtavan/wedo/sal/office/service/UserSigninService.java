/*
 * Declares user sign-in operations: saving a sign-in for a user, counting one user's sign-ins, and
 * paged searches over all sign-ins or over one user's sign-ins.
 */
package com.ixtavan.wedo.sal.office.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.dal.office.dto.SearchUserSigninReqDto;
import com.ixtavan.wedo.sal.office.dto.SearchUserSigninRespDto;
import com.ixtavan.wedo.sal.office.dto.UserSigninReqDto;

import java.util.List;

public interface UserSigninService {
    long saveUserSignin(long userId, UserSigninReqDto dto);

    long getSigninCountByUserId(long userId);

    List<SearchUserSigninRespDto> search(SearchUserSigninReqDto dto, PageDto pageDto);

    List<SearchUserSigninRespDto> searchByUser(Long userId, SearchUserSigninReqDto dto, PageDto page);
}
