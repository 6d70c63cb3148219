/*
 * Queries UserSchool link rows through the shared SQL builder. Methods either return whole rows or
 * project one column, schoolId or userId, through queryForList. Every method except
 * getSchoolIdsByUserId rejects an empty or null id collection up front with
 * IllegalArgumentException, so callers must filter out empty input themselves.
 */
package com.ixtavan.wedo.dal.user.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.user.dao.UserSchoolDao;
import com.ixtavan.wedo.dal.user.po.UserSchool;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository
public class UserSchoolDaoImpl extends JdbcTemplateDaoSupport<UserSchool> implements UserSchoolDao {

	@Override
	public List<UserSchool> getUserSchoolBySchooIds(Collection<Long> schoolIds) {
		Preconditions.checkArgument(CollectionUtils.isNotEmpty(schoolIds), "校区ID集合不能为空");
		SingleSqlBuilder<UserSchool> builder = createSqlBuilder();
		builder.in("schoolId", schoolIds);
		return queryList(builder);
	}
	
	@Override
	public int getUserCountBySchoolIds(Collection<Long> schoolIds) {
		Preconditions.checkArgument(CollectionUtils.isNotEmpty(schoolIds), "校区ID集合不能为空");
		SingleSqlBuilder<UserSchool> builder = createSqlBuilder();
		builder.in("schoolId", schoolIds);
		// Counts distinct userId values, so a user linked to several of the given schools counts
		// once; e.g. user 7 in schools 1 and 2 yields 1.
		builder.distinctCount("userId");
		Integer count = queryForObject(builder, Integer.class);
		// A null count from the query is reported as 0.
		return count == null ? 0 : count;
	}

    @Override
    public List<UserSchool> getUserSchoolByUserIds(Collection<Long> userIds) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(userIds), "员工ID集合不能为空");
        SingleSqlBuilder<UserSchool> builder = createSqlBuilder();
        builder.in("userId", userIds);
        return queryList(builder);
    }

    @Override
    public List<Long> getSchoolIdsByUserId(long userId) {
        // Selects only schoolId so each row maps straight to a Long.
        SingleSqlBuilder<UserSchool> builder = createSqlBuilder("schoolId");
        builder.eq("userId", userId);
        return queryForList(builder, Long.class);
    }

	@Override
	public List<UserSchool> getUserSchoolBySchooIds(Collection<Long> schoolIds, Collection<Long> userIds) {
		Preconditions.checkArgument(CollectionUtils.isNotEmpty(schoolIds), "校区ID集合不能为空");
		SingleSqlBuilder<UserSchool> builder = createSqlBuilder();
		builder.in("schoolId", schoolIds);
		// userIds narrows the result only when non-empty; an empty or null set returns every link
		// for the schools.
		if(CollectionUtils.isNotEmpty(userIds)){
			builder.in("userId", userIds);
		}
		return queryList(builder);
	}

	@Override
	public List<Long> getUserIdsByUsersAndSchool(Collection<Long> userIds, long schoolId) {
		// Returns those of the given users that are linked to schoolId.
		Preconditions.checkArgument(CollectionUtils.isNotEmpty(userIds), "用户集合为空");
		SingleSqlBuilder<UserSchool> builder = createSqlBuilder("userId");
		builder.in("userId", userIds);
		builder.eq("schoolId", schoolId);
		return queryForList(builder, Long.class);
	}
}
