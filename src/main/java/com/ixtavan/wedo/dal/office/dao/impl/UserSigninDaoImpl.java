/*
 * Counts a user's sign-ins and searches sign-in records by user ids and a time window, paged and
 * ordered by sign-in time.
 */
package com.ixtavan.wedo.dal.office.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.common.util.DateUtil;
import com.ixtavan.wedo.dal.office.dao.UserSigninDao;
import com.ixtavan.wedo.dal.office.dto.SearchUserSigninReqDto;
import com.ixtavan.wedo.dal.office.po.UserSignin;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.stereotype.Repository;

@Repository
public class UserSigninDaoImpl extends JdbcTemplateDaoSupport<UserSignin> implements UserSigninDao {
	public long getSigninCountByUserId(long userId) {
		SingleSqlBuilder<UserSignin> builder = createSqlBuilder();
		builder.eq("userId", Long.valueOf(userId));
		builder.count("id");
		Long count = queryForObject(builder, Long.class);
		// A null count result is reported as 0 rather than passed on.
		return count == null ? NumberUtils.LONG_ZERO : count.longValue();
	}

	public List<UserSignin> getSigninByParams(SearchUserSigninReqDto params, Collection<Long> userIds,
			PageDto pageDto) {
		SingleSqlBuilder<UserSignin> builder = createSqlBuilder();
		// A null or empty user id set drops the user filter, so the search covers all users.
		if (CollectionUtils.isNotEmpty(userIds)) {
			builder.in("userId", userIds);
		}
		// The window needs both ends; if only one is given, no time condition is added.
		if ((params.getStartTime() != null) && (params.getEndTime() != null)) {
			Date startTime = new Date(params.getStartTime().longValue());
			Date endTime = new Date(params.getEndTime().longValue());
			// The start is moved with getStartOfDay only when start equals end to the millisecond;
			// otherwise the caller's exact start instant is kept. The end is moved with
			// getEndOfDay in both cases.
			if (startTime.getTime() == endTime.getTime()) {
				startTime = DateUtil.getStartOfDay(startTime);
			}
			endTime = DateUtil.getEndOfDay(endTime);

			builder.between("signinTime", startTime, endTime);
		}

		if (pageDto != null) {
			builder.setPage(pageDto);
		}
		builder.desc("signinTime");
		return queryList(builder);
	}
}
