/*
 * Declares queries over UserSchool link rows: links by school or user ids, a distinct user count
 * for a set of schools, and id-only projections in either direction.
 */
package com.ixtavan.wedo.dal.user.dao;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.user.po.UserSchool;

import java.util.Collection;
import java.util.List;

public interface UserSchoolDao extends CommonDao<UserSchool> {

	List<UserSchool> getUserSchoolBySchooIds(Collection<Long> schoolIds);

	int getUserCountBySchoolIds(Collection<Long> schoolIds);

	List<UserSchool> getUserSchoolBySchooIds(Collection<Long> schoolIds, Collection<Long> userIds);

	List<UserSchool> getUserSchoolByUserIds(Collection<Long> userIds);

	List<Long> getSchoolIdsByUserId(long userId);

	List<Long> getUserIdsByUsersAndSchool(Collection<Long> userIds, long schoolId);

}
