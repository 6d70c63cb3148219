/*
 * Builds enrollment course comment queries with the single-table SQL builder from
 * JdbcTemplateDaoSupport. One method matches on three ids at once; the other adds each filter only
 * when it is given and returns every match.
 */
package com.ixtavan.wedo.dal.office.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.MatchMode;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.office.dao.EnrollCourseCommentDao;
import com.ixtavan.wedo.dal.office.po.EnrollCourseComment;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
public class EnrollCourseCommentDaoImpl extends JdbcTemplateDaoSupport<EnrollCourseComment> implements EnrollCourseCommentDao {
	/**
	 * All three ids are added as equality conditions with no null check, and the single match is
	 * returned through uniqueResult.
	 */
	public EnrollCourseComment getEnrollCourseComment(Long enrollId, Long courseId, Long studentId) {
		SingleSqlBuilder<EnrollCourseComment> builder = createSqlBuilder();
		builder.eq("enrollId", enrollId);
		builder.eq("courseId", courseId);
		builder.eq("studentId", studentId);
		return uniqueResult(builder);
	}

	public List<EnrollCourseComment> searchEnrollComments(Long assistantId, String courseName) {
		SingleSqlBuilder<EnrollCourseComment> builder = createSqlBuilder();
		if (assistantId != null) {
			builder.eq("assistantId", assistantId);
		}
		// isNotBlank skips null, empty and whitespace-only names; otherwise the name matches
		// anywhere in courseName, so "math" also finds "Advanced math".
		if (StringUtils.isNotBlank(courseName)) {
			builder.like("courseName", courseName, MatchMode.ANYWHERE);
		}
		return queryList(builder);
	}
}
