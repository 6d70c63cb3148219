/*
 * Declares enrollment course comment queries beyond the generic CommonDao operations.
 */
package com.ixtavan.wedo.dal.office.dao;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.office.po.EnrollCourseComment;

import java.util.List;

public abstract interface EnrollCourseCommentDao extends CommonDao<EnrollCourseComment> {
	public abstract EnrollCourseComment getEnrollCourseComment(Long enrollId, Long courseId, Long studentId);

	/**
	 * Either filter may be null or blank, in which case the implementation leaves it out.
	 */
	public abstract List<EnrollCourseComment> searchEnrollComments(Long assistantId, String courseName);
}
