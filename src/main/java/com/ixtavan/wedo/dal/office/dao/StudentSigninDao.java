/*
 * Declares student sign-in queries on top of CommonDao: one student on a date, many students on a
 * date, or a paged search driven by a map of optional filters.
 */
package com.ixtavan.wedo.dal.office.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.office.po.StudentSignin;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract interface StudentSigninDao extends CommonDao<StudentSignin> {
	public abstract StudentSignin getStudentSigninByDate(Date signinDate, long studentId);

	public abstract List<StudentSignin> getStudentSigninByDate(Date signinDate, Collection<Long> studentIds);

	public abstract List<StudentSignin> getStudentSigninByParams(Map<String, Object> params, PageDto page);
}
