/*
 * Declares user sign-in queries: a total sign-in count for one user and a paged, time-ordered
 * search filtered by user ids and a time window.
 */
package com.ixtavan.wedo.dal.office.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.office.dto.SearchUserSigninReqDto;
import com.ixtavan.wedo.dal.office.po.UserSignin;

import java.util.Collection;
import java.util.List;

public abstract interface UserSigninDao extends CommonDao<UserSignin> {
	public abstract long getSigninCountByUserId(long userId);

	public abstract List<UserSignin> getSigninByParams(SearchUserSigninReqDto params, Collection<Long> userIds, PageDto pageDto);
}
