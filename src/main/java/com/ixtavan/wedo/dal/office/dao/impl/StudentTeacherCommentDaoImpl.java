/*
 * Reads student-teacher comments for one comment id with optional teacher and sub-type filters,
 * and searches across many comment ids with paging. The two shorter overloads delegate to the
 * three-argument version, passing null for the filters they lack.
 */
package com.ixtavan.wedo.dal.office.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.office.dao.StudentTeacherCommentDao;
import com.ixtavan.wedo.dal.office.po.StudentTeacherComment;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository
public class StudentTeacherCommentDaoImpl extends JdbcTemplateDaoSupport<StudentTeacherComment> implements StudentTeacherCommentDao {
	public List<StudentTeacherComment> getTeacherCommentListByCommentId(Long commentId) {
		return getTeacherCommentListByCommentId(commentId, null, null);
	}

	public List<StudentTeacherComment> getTeacherCommentListByCommentId(Long commentId, Long subTypeId) {
		return getTeacherCommentListByCommentId(commentId, null, subTypeId);
	}

	public List<StudentTeacherComment> getTeacherCommentListByCommentId(Long commentId, Long teacherId, Long subTypeId) {
		SingleSqlBuilder<StudentTeacherComment> builder = createSqlBuilder();
		// commentId is always added, unlike the teacher and sub-type filters, which are dropped
		// when null.
		builder.eq("commentId", commentId);
		if (teacherId != null) {
			builder.eq("teacherId", teacherId);
		}
		if (subTypeId != null) {
			builder.eq("subTypeId", subTypeId);
		}
		return queryList(builder);
	}

	public List<StudentTeacherComment> searchCommentByParams(Collection<Long> commentIds, Long teacherId, Long subTypeId, PageDto pageDto) {
		SingleSqlBuilder<StudentTeacherComment> builder = createSqlBuilder();
		// A null or empty id set adds no commentId condition, so the search then spans every
		// comment matching the other filters.
		if (CollectionUtils.isNotEmpty(commentIds)) {
			builder.in("commentId", commentIds);
		}
		if (teacherId != null) {
			builder.eq("teacherId", teacherId);
		}
		if (subTypeId != null) {
			builder.eq("subTypeId", subTypeId);
		}
		// Without a page the whole matching set is returned, newest id first.
		if (pageDto != null) {
			builder.setPage(pageDto);
		}
		builder.desc("id");
		return queryList(builder);
	}
}
