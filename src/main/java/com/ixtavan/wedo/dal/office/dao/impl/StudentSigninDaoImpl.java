/*
 * Queries student sign-in records by date and student, and runs a paged search whose filters come
 * from a loosely typed map. Guava Preconditions reject bad input with IllegalArgumentException
 * before any SQL is built.
 */
package com.ixtavan.wedo.dal.office.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.common.util.DateUtil;
import com.ixtavan.wedo.dal.office.dao.StudentSigninDao;
import com.ixtavan.wedo.dal.office.po.StudentSignin;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository
public class StudentSigninDaoImpl extends JdbcTemplateDaoSupport<StudentSignin> implements StudentSigninDao {
	public StudentSignin getStudentSigninByDate(Date signinDate, long studentId) {
		Preconditions.checkArgument(signinDate != null, "signinDate is null");
		SingleSqlBuilder<StudentSignin> builder = createSqlBuilder();
		builder.eq("signinDate", signinDate);
		builder.eq("studentId", Long.valueOf(studentId));
		return uniqueResult(builder);
	}

	public List<StudentSignin> getStudentSigninByDate(Date signinDate, Collection<Long> studentIds) {
		Preconditions.checkArgument(signinDate != null, "signinDate is null");
		// An empty id set is refused here rather than producing an IN condition with nothing in
		// it.
		Preconditions.checkArgument(CollectionUtils.isNotEmpty(studentIds), "studentIds is empty");
		SingleSqlBuilder<StudentSignin> builder = createSqlBuilder();
		builder.eq("signinDate", signinDate);
		builder.in("studentId", studentIds);
		return queryList(builder);
	}

	/**
	 * Keys read are studentId (Long), studentIds (Set), signinDate (Date), and startTime and
	 * endTime (epoch milliseconds as Long); a value of any other type fails its cast with
	 * ClassCastException.
	 */
	public List<StudentSignin> getStudentSigninByParams(Map<String, Object> params, PageDto page) {
		Preconditions.checkArgument(params != null, "params is null");
		SingleSqlBuilder<StudentSignin> builder = createSqlBuilder();
		if (params.get("studentId") != null) {
			builder.eq("studentId", (Long) params.get("studentId"));
		}
		// If both studentId and studentIds are present, both conditions are added to the same
		// query.
		if (params.get("studentIds") != null) {
			builder.in("studentId", (Set) params.get("studentIds"));
		}
		if (params.get("signinDate") != null) {
			builder.eq("signinDate", (Date) params.get("signinDate"));
		}
		// The range applies only when both bounds are given; otherwise both are ignored. The start
		// is moved with getStartOfDay and the end with getEndOfDay before the between condition is
		// built.
		if ((params.get("startTime") != null) && (params.get("endTime") != null)) {
			Date startTime = new Date(((Long) params.get("startTime")).longValue());
			Date endTime = new Date(((Long) params.get("endTime")).longValue());
			startTime = DateUtil.getStartOfDay(startTime);
			endTime = DateUtil.getEndOfDay(endTime);
			builder.between("signinDate", startTime, endTime);
		}
		// Sorting by descending id makes each page return the highest ids first.
		builder.desc("id");
		builder.setPage(page);
		return queryList(builder);
	}
}
